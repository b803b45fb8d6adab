/*
 * Provides one lazily created DalteVanProvider instance bound to an Android Context. At class load
 * it tries to load the native library and records the outcome in nativeLoaded. It then sets system
 * properties for the entropy generator and the wrap algorithm. getInstance creates the instance on
 * its first call and returns that same object afterwards.
 */
package ru.daltevan.crypto.provider;

import android.content.Context;

import ru.daltevan.crypto.rand.BRNGEntropyGenerator;
import ru.daltevan.sccsp_obfuscated.BooleanFlags;

public class JCEAndroidProvider extends DalteVanProvider
{
    private static JCEAndroidProvider instance;
    private Context context;
    public static boolean nativeLoaded;

    static
    {
        try
        {
            // A load failure is only printed to standard error; the class still loads and
            // nativeLoaded stays false.
            System.loadLibrary("ecc");
            nativeLoaded = true;
        }
        catch (UnsatisfiedLinkError e)
        {
            nativeLoaded = false;
            System.err.println(e);
        }

        // The entropy generator property is set to BRNGEntropyGenerator only when
        // BooleanFlags.TRUE_VALUE is false.
        if (!BooleanFlags.TRUE_VALUE)
        {
            System.setProperty("ru.daltevan.crypto.rand.EntropyGenerator",
                BRNGEntropyGenerator.class.getName());
        }

        System.setProperty("ru.daltevan.crypto.pse.wrapAlgorithm", "Kuznyechik");
    }
    
    private JCEAndroidProvider(Context context)
    {
        this.context = context;
    }

    /**
     * The context from the first call is kept, and later calls return the same instance and ignore
     * their argument. A null context is rejected only when BooleanFlags.TRUE_VALUE is false.
     */
    public static synchronized JCEAndroidProvider getInstance(Context context)
    {
        if (instance == null)
        {
            if (!BooleanFlags.TRUE_VALUE && context == null)
            {
                throw new IllegalArgumentException("null context passed");
            }
            JCEAndroidProvider.instance = new JCEAndroidProvider(context);
        }

        return JCEAndroidProvider.instance;
    }

    public Context getContext()
    {
        return this.context;
    }

}
