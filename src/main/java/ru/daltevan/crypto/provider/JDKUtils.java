/*
 * Static helpers for the provider: a shared default SecureRandom set up once when the class loads,
 * a public-key comparison by normalized encoding, and a check for GOST28147 random sources. The
 * default random exists only when a system property names a seed source. It is looked up from
 * provider "SC" under "GOST28147PRNG", the same pair isGost28147SecureRandom accepts, and
 * JDKSignature reads it when no random was given.
 */
package ru.daltevan.crypto.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ru.daltevan.crypto.rand.Gost28147SecureRandom;

public class JDKUtils
{

    /**
     * Stays null when the property is unset or the lookup fails, so callers must handle a null
     * default.
     */
    private static SecureRandom defaultRandom = null;

    static
    {
    	
        // Properties are read in privileged blocks so the lookup also works under a security
        // manager that grants this class access.
        String pse = (String) AccessController.doPrivileged(new PrivilegedAction(){
            public Object run()
            {
                return System.getProperty("ru.daltevan.crypto.rand.pse");
            }
        });

        if(pse != null) {
            String psePassword = (String) AccessController.doPrivileged(new PrivilegedAction(){
                public Object run()
                {
                    return System.getProperty("ru.daltevan.crypto.rand.psePassword");
                }
            });
        	// The seed string is assembled from the two properties, for example pse "a" and
        	// password "b" give "a;Password=b;NonInteractive", and without a password
        	// "a;NonInteractive".
        	if(psePassword != null)
                pse += ";Password=" + psePassword;
        	pse += ";NonInteractive";
    	
            try
            {
                defaultRandom =
                    SecureRandom.getInstance("GOST28147PRNG", "SC");
                // The string is turned into bytes with the platform default charset and passed as
                // seed material.
                defaultRandom.setSeed(pse.getBytes());
            }
            catch (NoSuchAlgorithmException e)
            {
                defaultRandom = null;
            }
            catch (NoSuchProviderException e)
            {
                defaultRandom = null;
            }
        }
    }

    /**
     * Two null keys compare equal, since both encodings are null and Arrays.equals treats two
     * nulls as equal.
     */
    public static boolean equals(PublicKey a, PublicKey b)
    {
        return Arrays.equals(getEncoded(a), getEncoded(b));
    }

    public static synchronized SecureRandom getDefaultSecureRandom()
    {
        return defaultRandom;
    }

    /**
     * Re-encodes the key with trimmed parameters for the two listed algorithm identifiers, and
     * returns the key's own encoding for everything else.
     */
    public static byte[] getEncoded(PublicKey pubKey)
    {
        if (pubKey == null) return null;
        ASN1InputStream   bIn = null;
        try
        {
            bIn = new ASN1InputStream(
                new ByteArrayInputStream(pubKey.getEncoded()));
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(bIn.readObject());

            AlgorithmIdentifier algId = info.getAlgorithmId();

            // for these algorithms only the first element of the parameters is kept
            switch (algId.getObjectId().getId()) {
            case "1.2.643.7.1.1.1.1":
            case "1.2.643.7.1.1.1.2":
                ASN1Sequence params = (DERSequence)algId.getParameters();
                // Keys that differ only in the later parameter elements therefore produce
                // identical encodings and compare equal in equals.
                AlgorithmIdentifier algorithmId = new AlgorithmIdentifier(algId.getObjectId(), new DERSequence(params.getObjectAt(0)));
                SubjectPublicKeyInfo modifiedInfo = new SubjectPublicKeyInfo(algorithmId, info.getPublicKey());
                return modifiedInfo.getEncoded();
            default:
                break;
            }
            return pubKey.getEncoded();
        }
        catch (IOException ioe)
        {
            // If the encoding cannot be parsed, the raw encoding is returned as it is.
            return pubKey.getEncoded();
        }
        finally
        {
            if (bIn != null)
            {
                try
                {
                    bIn.close();
                }
                catch (IOException ex) {}
            }
        }
    }

    /**
     * Accepts either the class itself or a JCA instance whose algorithm name ends with
     * "GOST28147PRNG" and whose provider is named "SC"; anything else gives false.
     */
    public static boolean isGost28147SecureRandom(SecureRandom rnd)
        throws IllegalArgumentException
    {
        if (rnd == null)
            throw new IllegalArgumentException("secure random required");
        if (rnd instanceof Gost28147SecureRandom)
            return true;
        if (!rnd.getAlgorithm().endsWith("GOST28147PRNG") ||
            !rnd.getProvider().getName().equals("SC"))
            return false;
        return true;
    }
}
