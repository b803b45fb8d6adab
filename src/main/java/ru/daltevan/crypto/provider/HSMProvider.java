/*
 * Registers the SCHSM JCA provider, whose name and version are read from the
 * ru.daltevan.crypto.provider.version resource bundle when the class loads. The constructor maps
 * algorithm names to implementation classes for key pair generation, signatures, a key store and a
 * random number generator. It also adds KeySize and ImplementedIn attributes that JCA service
 * lookup can match on.
 */
package ru.daltevan.crypto.provider;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.util.ResourceBundle;

/**
 * <p>
 * Crypto Provider for use with HSM devices.
 * </p>
 */
public class HSMProvider
        extends Provider
{
    /**
     * A missing bundle or key makes class initialization fail with MissingResourceException, so no
     * provider can be created.
     */
    private static final ResourceBundle resources = ResourceBundle.getBundle("ru.daltevan.crypto.provider.version");
    public static final String providerName = resources.getString("product.vendor") + " HSM Provider";

    public static final double version;
    public static final String fullVersion;
    private static final boolean trial;
    static
    {
        trial = Boolean.parseBoolean(resources.getString("product.trial"));
        String verString = resources.getString("product.version");
        String[] tmp = verString.split("\\.");
        // Only the first two version components become the numeric version: "2.5.1" splits into 2,
        // 5 and 1 and gives 2.5. A version string without a dot throws
        // ArrayIndexOutOfBoundsException.
        version = new Double(tmp[0] + "." + tmp[1]);
        // The full version keeps the whole string and marks trial builds. For example, vendor "X",
        // version "2.5.1" and trial true give "X HSM Provider 2.5.1-trial".
        verString = providerName + " " + verString + (trial ? "-trial" : "");
        fullVersion = verString;
    }

    public HSMProvider()
    {
        super("SCHSM", version, fullVersion);

        // Registration runs as a privileged action, so put can change provider properties even
        // when a security manager restricts that for the calling code.
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            @Override
            public Object run()
            {
                // NB: All the ECGOST3410 implementations are to be implemented in hardware.
                put("KeyPairGenerator.ECGOST3410",
                        "ru.daltevan.crypto.provider.HSMKeyPairGenerator$GOSTR3410_2001");
                put("KeyPairGenerator.GOSTR3410-2012-256",
                        "ru.daltevan.crypto.provider.HSMKeyPairGenerator$GOSTR3410_2012_256");
                put("KeyPairGenerator.GOSTR3410-2012-512",
                        "ru.daltevan.crypto.provider.HSMKeyPairGenerator$GOSTR3410_2012_512");
                put("Signature.GOST3411withECGOST3410",
                        "ru.daltevan.crypto.provider.JDKSignature$GOST3411withECGOST3410_HSM");
                // Lets the GOST3411-CP name resolve to the same signature service as
                // GOST3411withECGOST3410.
                put("Alg.Alias.Signature.GOST3411-CPwithECGOST3410",
                        "GOST3411withECGOST3410");
                put("Signature.GOSTR3411-2012-256withGOSTR3410-2012-256",
                        "ru.daltevan.crypto.provider.JDKSignature$GOSTR3411_2012_256withGOSTR3410_2012_256_HSM");
                put("Signature.GOSTR3411-2012-512withGOSTR3410-2012-512",
                        "ru.daltevan.crypto.provider.JDKSignature$GOSTR3411_2012_512withGOSTR3410_2012_512_HSM");
                
	            put("KeyStore.HSM", "ru.daltevan.crypto.provider.JDKHSMKeyStore");
                
                // KeySize is 256 for the 2001 and 2012-256 services and 512 for the 2012-512
                // services.
                put("KeyPairGenerator.ECGOST3410 KeySize", "256");
                put("KeyPairGenerator.GOSTR3410-2012-256 KeySize", "256");
                put("KeyPairGenerator.GOSTR3410-2012-512 KeySize", "512");
                
                put("Signature.GOST3411withECGOST3410 KeySize", "256");
                put("Signature.GOSTR3411-2012-256withGOSTR3410-2012-256 KeySize", "256");
                put("Signature.GOSTR3411-2012-512withGOSTR3410-2012-512 KeySize", "512");

                put("SecureRandom.HSMRNG",
                    "ru.daltevan.crypto.hsm.HSMSecureRandom");

                put("KeyPairGenerator.ECGOST3410 ImplementedIn", "Hardware");
                put("KeyPairGenerator.GOSTR3410-2012-256 ImplementedIn", "Hardware");
                put("KeyPairGenerator.GOSTR3410-2012-512 ImplementedIn", "Hardware");

                put("Signature.GOST3411withECGOST3410 ImplementedIn", "Hardware");
                put("Signature.GOSTR3411-2012-256withGOSTR3410-2012-256 ImplementedIn", "Hardware");
                put("Signature.GOSTR3411-2012-512withGOSTR3410-2012-512 ImplementedIn", "Hardware");

                put("SecureRandom.HSMRNG ImplementedIn", "Hardware");

                return null;
            }
        });
    }
}
