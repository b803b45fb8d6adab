/*
 * Implements a JCA SecretKeyFactory that re-labels raw key bytes with the factory's algorithm
 * name. Only SecretKeySpec is accepted as input or output spec, and each result is a new
 * SecretKeySpec built from the encoded bytes. The Kuznyechik and Magma subclasses only set that
 * name; the KDF_TREE subclass also derives new key material from a KDFKeySpec and falls back to
 * the plain copy for any other spec.
 */
package ru.daltevan.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

import ru.daltevan.crypto.agreement.kdf.GostR3411_2012_256_KDFParameters;
import ru.daltevan.crypto.agreement.kdf.GostR3411_2012_256_KDF_TREE;

/**
 * Turns raw key bytes into a secret key of the factory's algorithm.
 */
public class JCESecretKeyFactory extends SecretKeyFactorySpi
{
    protected String algName;

    protected JCESecretKeyFactory(String algName)
    {
        this.algName = algName;
    }

    protected SecretKey engineGenerateSecret(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        if (keySpec instanceof SecretKeySpec)
        {
            // The bytes keep their value but take algName, whatever algorithm the given spec
            // named.
            return new SecretKeySpec(((SecretKeySpec)keySpec).getEncoded(), algName);
        }

        throw new InvalidKeySpecException("invalid KeySpec");
    }

    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
        throws InvalidKeySpecException
    {
        if (keySpec == null)
        {
            throw new InvalidKeySpecException("keySpec parameter is null");
        }
        if (key == null)
        {
            throw new InvalidKeySpecException("key parameter is null");
        }
        // Accepts SecretKeySpec or a subclass of it; asking for KeySpec.class itself is refused.
        if (SecretKeySpec.class.isAssignableFrom(keySpec))
        {
            return new SecretKeySpec(key.getEncoded(), algName);
        }

        throw new InvalidKeySpecException("invalid KeySpec");
    }

    protected SecretKey engineTranslateKey(SecretKey key)
        throws InvalidKeyException
    {
        if (key == null)
        {
            throw new InvalidKeyException("key parameter is null");
        }
        // The name check ignores case, so a key labelled MAGMA translates in the Magma factory.
        if (!key.getAlgorithm().equalsIgnoreCase(algName))
        {
            throw new InvalidKeyException("Key not of type " + algName + ".");
        }

        return new SecretKeySpec(key.getEncoded(), algName);
    }

    public static class Kuznyechik extends JCESecretKeyFactory
    {
        public Kuznyechik()
        {
            super("Kuznyechik");
        }
    }

    public static class Magma extends JCESecretKeyFactory
    {
        public Magma()
        {
            super("Magma");
        }
    }

    /**
     * KDF_TREE_GOSTR3411_2012_256 (R 50.1.113-2016) over a KDFKeySpec, with a one-byte counter.
     * The output length of the spec is in bytes.
     */
    public static class KDF_TREE_GOSTR3411_2012_256 extends JCESecretKeyFactory
    {
        public KDF_TREE_GOSTR3411_2012_256()
        {
            super("KDF_TREE_GOSTR3411_2012_256");
        }

        protected SecretKey engineGenerateSecret(KeySpec keySpec)
            throws InvalidKeySpecException
        {
            if (keySpec instanceof KDFKeySpec)
            {
                KDFKeySpec spec = (KDFKeySpec)keySpec;
                GostR3411_2012_256_KDF_TREE kdf = new GostR3411_2012_256_KDF_TREE();
                // The buffer is sized by the spec; a length of 0 makes the SecretKeySpec
                // constructor throw IllegalArgumentException, and a negative one fails here.
                byte[] out = new byte[spec.getOutputLength()];

                kdf.init(new GostR3411_2012_256_KDFParameters(spec.getKey(), spec.getLabel(), spec.getSeed(), 1));
                kdf.generateBytes(out, 0, out.length);

                // The derived key is labelled with the spec's algorithm, not with this factory's
                // name.
                return new SecretKeySpec(out, spec.getAlgorithm());
            }

            // Any other spec gets the base treatment: a SecretKeySpec is copied and labelled
            // KDF_TREE_GOSTR3411_2012_256.
            return super.engineGenerateSecret(keySpec);
        }
    }
}
