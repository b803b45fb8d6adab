package ru.daltevan.cms;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;

/**
 * Looks up the ciphers, keys and parameters of CMS content and key encryption. A null provider
 * name means the default provider lookup.
 */
class CipherFactory
{
    static final CipherFactory INSTANCE = new CipherFactory();

    private static final String KUZNYECHIK_ARC = "1.2.643.7.1.1.5.2";
    private static final String MAGMA_ARC = "1.2.643.7.1.1.5.1";

    /**
     * Kuznyechik and Magma content OIDs (TC 26 arcs 1.2.643.7.1.1.5.2 and .5.1) give those names;
     * every other content OID is GOST 28147-89.
     */
    String getBaseCipherName(String encryptionOid)
    {
        if (encryptionOid.startsWith(KUZNYECHIK_ARC))
        {
            return "Kuznyechik";
        }
        if (encryptionOid.startsWith(MAGMA_ARC))
        {
            return "Magma";
        }
        return "GOST28147";
    }

    /**
     * The secret key of a content OID belongs to its base cipher.
     */
    String getKeyAlgorithmName(String encryptionOid)
    {
        return getBaseCipherName(encryptionOid);
    }

    /**
     * Key size in bits: all three base ciphers take 256-bit keys.
     */
    int getKeySize(String encryptionOid)
    {
        return 256;
    }

    /**
     * The algorithm that wraps keys of the given key algorithm.
     */
    String getKeyWrapAlgorithm(String keyAlgorithm)
    {
        if (keyAlgorithm.equals("Kuznyechik") || keyAlgorithm.equals("Magma"))
        {
            return keyAlgorithm + "WRAP-KExp15";
        }
        return "GOST28147WRAP2";
    }

    Cipher createCipher(String algorithm, String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
    {
        return provider == null ? Cipher.getInstance(algorithm) : Cipher.getInstance(algorithm, provider);
    }

    Cipher createWrapCipher(String wrapOid, String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException
    {
        return createCipher(wrapOid, provider);
    }

    KeyGenerator createKeyGenerator(String encryptionOid, String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException
    {
        String name = getKeyAlgorithmName(encryptionOid);
        return provider == null ? KeyGenerator.getInstance(name) : KeyGenerator.getInstance(name, provider);
    }

    /**
     * Parameters of the content cipher, read from their encoding when one is given.
     */
    AlgorithmParameters createAlgorithmParameters(String encryptionOid, byte[] encodedParams, String provider)
        throws CMSInternalException, NoSuchProviderException
    {
        String name = getBaseCipherName(encryptionOid);
        try
        {
            AlgorithmParameters params = provider == null
                ? AlgorithmParameters.getInstance(name) : AlgorithmParameters.getInstance(name, provider);
            if (encodedParams != null)
            {
                params.init(encodedParams);
            }
            return params;
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new CMSInternalException("can't find parameters for algorithm", e);
        }
        catch (IOException e)
        {
            throw new CMSInternalException("can't parse parameters", e);
        }
    }

    /**
     * KImp15: unwraps a content key exported with KExp15 under the key agreed with the originator.
     * The IV is taken from the UKM at offset 24, as the sender took it: 8 bytes for Kuznyechik,
     * 4 for Magma.
     */
    static byte[] unwrapKey(String cipherName, byte[] wrappedKey, byte[] sharedSecret, byte[] ukm)
        throws GeneralSecurityException
    {
        String wrapName = cipherName + "WRAP-KExp15";
        Cipher cipher = Cipher.getInstance(wrapName, "SC");
        cipher.init(Cipher.UNWRAP_MODE, new SecretKeySpec(sharedSecret, cipherName),
            new IvParameterSpec(ukm, 24, cipherName.equals("Kuznyechik") ? 8 : 4));
        return cipher.unwrap(wrappedKey, cipherName, Cipher.SECRET_KEY).getEncoded();
    }
}
