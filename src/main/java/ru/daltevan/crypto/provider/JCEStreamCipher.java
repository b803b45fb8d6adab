/*
 * Implements a JCA Cipher for Kuznyechik and Magma in CTR-ACPKM mode on top of a ModeCipher.
 * engineInit checks the GOST3413ParameterSpec, keeps a copy of the leading IV bytes, and passes
 * key, IV, s and section size to the mode. update and doFinal then run the mode with output
 * exactly as long as input, and doFinal resets it afterwards. The spec kept at init is also what
 * engineGetParameters hands back.
 */
package ru.daltevan.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import ru.daltevan.crypto.params.KeyParameter;
import ru.daltevan.sccsp_obfuscated.CipherParametersWrapper;
import ru.daltevan.sccsp_obfuscated.KuznyechikCtrEngine;
import ru.daltevan.sccsp_obfuscated.MagmaCtrCipher;
import ru.daltevan.sccsp_obfuscated.ModeCipher;
import ru.daltevan.sccsp_obfuscated.ParametersWithData;
import ru.daltevan.sccsp_obfuscated.SectionSizeParameters;

/**
 * Adapts a GOST R 34.13 stream mode to the CipherSpi. The parameters are a GOST3413ParameterSpec:
 * its IV (of which the first half block is the CTR IV), s and the section size n.
 */
public class JCEStreamCipher extends CipherSpi
{
    private ModeCipher cipher;
    private String baseName;
    /**
     * Number of IV bytes the mode takes: 8 for Kuznyechik and 4 for Magma, as set by the
     * subclasses.
     */
    private int ivLength;
    private byte[] iv;
    private GOST3413ParameterSpec spec;

    protected JCEStreamCipher(ModeCipher engine, String baseName, int ivLength)
    {
        this.cipher = engine;
        this.baseName = baseName;
        this.ivLength = ivLength;
    }

    protected int engineGetBlockSize()
    {
        // Zero marks a stream cipher to the JCA, so callers need not align input to blocks.
        return 0;
    }

    protected byte[] engineGetIV()
    {
        return (iv != null) ? iv.clone() : null;
    }

    protected int engineGetKeySize(Key key)
    {
        // Key size in bits from the raw encoding, e.g. a 32-byte key gives 256.
        return key.getEncoded().length * 8;
    }

    protected int engineGetOutputSize(int inputLen)
    {
        return inputLen;
    }

    protected AlgorithmParameters engineGetParameters()
    {
        if (spec == null)
        {
            return null;
        }
        try
        {
            // Rebuilds the parameters from the stored spec through the SC provider under the base
            // name, so the encoding comes from that provider's Kuznyechik or Magma parameters.
            AlgorithmParameters params = AlgorithmParameters.getInstance(baseName, "SC");
            params.init(spec);
            return params;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        if (!mode.equalsIgnoreCase("CTR-ACPKM"))
        {
            throw new NoSuchAlgorithmException("can't support mode " + mode);
        }
    }

    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        if (!padding.equalsIgnoreCase("NoPadding"))
        {
            throw new NoSuchPaddingException("Padding " + padding + " unknown.");
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // A missing spec or a spec without an IV is rejected, so every init path needs an IV from
        // the caller.
        if (!(params instanceof GOST3413ParameterSpec) || ((GOST3413ParameterSpec)params).getIv() == null)
        {
            throw new InvalidAlgorithmParameterException("GOST3413ParameterSpec with an IV required");
        }
        spec = (GOST3413ParameterSpec)params;
        if (spec.getIv().length < ivLength)
        {
            throw new InvalidAlgorithmParameterException("IV must be at least " + ivLength + " bytes long");
        }
        // Only the first ivLength bytes are kept, e.g. a 12-byte ukm for Magma gives a 4-byte IV;
        // the rest of the spec's IV is ignored.
        iv = new byte[ivLength];
        System.arraycopy(spec.getIv(), 0, iv, 0, ivLength);

        try
        {
            // ENCRYPT and WRAP select the encrypting direction and any other mode the decrypting
            // one; the key bytes and IV are wrapped with s and 0, and the outer layer adds the
            // section size n.
            cipher.init(opmode == javax.crypto.Cipher.ENCRYPT_MODE || opmode == javax.crypto.Cipher.WRAP_MODE,
                new SectionSizeParameters(
                    new CipherParametersWrapper(new ParametersWithData(new KeyParameter(key.getEncoded()), iv), spec.getS(), 0),
                    spec.getN()));
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException from the mode is reported as InvalidKeyException.
            throw new InvalidKeyException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        AlgorithmParameterSpec paramSpec = null;

        if (params != null)
        {
            try
            {
                // Null parameters leave paramSpec null, which the spec overload then rejects for
                // lacking an IV.
                paramSpec = params.getParameterSpec(GOST3413ParameterSpec.class);
            }
            catch (InvalidParameterSpecException e)
            {
                throw new InvalidAlgorithmParameterException("can't handle parameter " + params.toString());
            }
        }

        engineInit(opmode, key, paramSpec, random);
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        try
        {
            // No IV is generated here, so this form always ends in InvalidKeyException carrying
            // the missing-IV message.
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        byte[] out = new byte[inputLen];

        // Empty input returns an empty array without touching the mode.
        if (inputLen > 0)
        {
            cipher.processBlock(input, inputOffset, inputLen, out, 0);
        }

        return out;
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException
    {
        // Room is checked before processing, so a short buffer leaves the mode state unchanged.
        if (outputOffset + inputLen > output.length)
        {
            throw new ShortBufferException("output buffer too short for input.");
        }
        if (inputLen > 0)
        {
            cipher.processBlock(input, inputOffset, inputLen, output, outputOffset);
        }

        return inputLen;
    }

    /**
     * After the final block the mode restarts from the IV, so the next message is processed as
     * after init.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    {
        byte[] out = engineUpdate(input, inputOffset, inputLen);

        cipher.reset();

        return out;
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException
    {
        int len = engineUpdate(input, inputOffset, inputLen, output, outputOffset);

        cipher.reset();

        return len;
    }

    public static class Kuznyechik_CTR extends JCEStreamCipher
    {
        public Kuznyechik_CTR()
        {
            super(new KuznyechikCtrEngine(), "Kuznyechik", 8);
        }
    }

    public static class Magma_CTR extends JCEStreamCipher
    {
        public Magma_CTR()
        {
            super(new MagmaCtrCipher(), "Magma", 4);
        }
    }
}
