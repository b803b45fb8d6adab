/*
 * Implements a JCE cipher that only wraps and unwraps keys, delegating the cryptography to the
 * KeyWrapper held in wrapEngine, which each nested subclass supplies. The spec-based engineInit
 * turns the key and parameter spec into a chain of CipherParameters layers and initializes the
 * wrapper for the wrap or unwrap direction; the other two init overloads funnel into it.
 * engineWrap then encrypts the key's encoding, and engineUnwrap decrypts bytes and rebuilds a Key
 * object of the requested type. Init must come before wrap or unwrap, since the wrapper is only
 * keyed there.
 */
package ru.daltevan.crypto.provider;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.params.KeyParameter;
import ru.daltevan.sccsp_obfuscated.ParametersWithData;
import ru.daltevan.sccsp_obfuscated.ParametersWithIV;
import ru.daltevan.sccsp_obfuscated.CipherOperationException;
import ru.daltevan.sccsp_obfuscated.KeyWrapper;

/**
 * Cipher SPI that only wraps and unwraps keys through a KeyWrapper chosen by each subclass.
 * Update calls throw, and encrypt or decrypt modes are rejected at init.
 */
public abstract class WrapCipherSpi extends CipherSpi {
    /**
     * The AlgorithmParameters init overload tries these spec classes in this order and keeps the
     * first one the parameters convert to, so IvParameterSpec wins over PBEParameterSpec.
     */
    private final Class[] paramSpecClasses = {IvParameterSpec.class, PBEParameterSpec.class};

    protected int blockSize = 0;
    protected int keySize = 0;
    protected AlgorithmParameters algParams = null;
    /**
     * IV length in bytes; while it is 0, a supplied IV is not length-checked and the generic
     * IV-generation step in init is skipped.
     */
    private int ivLength = 0;
    protected KeyWrapper wrapEngine;
    /**
     * Set by init to the parameter layer carrying the IV whenever one is built or generated.
     */
    private ParametersWithData lastParameters;

    /**
     * With a null wrapEngine, engineInit throws IllegalStateException, while engineWrap and
     * engineUnwrap route through engineDoFinal instead of a wrapper.
     */
    protected WrapCipherSpi() {
        wrapEngine = null;
    }

    protected WrapCipherSpi(KeyWrapper wrapEngine) {
        this.wrapEngine = wrapEngine;
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, BadPaddingException {
        return 0;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        return null;
    }

    @Override
    protected int engineGetBlockSize() {
        return 0;
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected int engineGetKeySize(Key key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        // Starts from the encoded length in bytes; for example a 32-byte key reports 256 unless
        // the property below is true, in which case it reports 32.
        int keyLen = key.getEncoded().length;

        // The property is read inside a privileged block so the lookup works under a security
        // manager; Boolean.valueOf treats any value but a case-insensitive "true" as false.
        if (!Boolean.valueOf((String) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
                return System.getProperty("ru.daltevan.crypto.provider.CryptoAllPermission", "false");
            }
        })).booleanValue()) {
            // size in bits unless all crypto permissions are granted
            keyLen = keyLen * 8;
        }

        return keyLen;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return -1;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Null params pass a null spec on, which the spec overload then rejects.
        AlgorithmParameterSpec aps = null;

        if (params != null) {
            for (int i = 0; i != paramSpecClasses.length; i++) {
                try {
                    aps = params.getParameterSpec(paramSpecClasses[i]);

                    break;
                } catch (Exception e) {
                    // try again if possible
                }
            }

            if (aps == null) {
                throw new InvalidAlgorithmParameterException("can't handle parameter " + params.toString());
            }
        }

        // Stored before delegating; the GOST28147 branch of the spec overload replaces it with
        // freshly built parameters.
        this.algParams = params;

        engineInit(opmode, key, aps, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        try {
            // The null spec always makes the spec overload throw, either for a null key or a null
            // spec. Its checked exception becomes IllegalArgumentException because this signature
            // declares only InvalidKeyException.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        CipherParameters param;

        // Checked in this order: key, spec, then wrapper, so a null key is reported before a
        // missing spec or an uninitialized wrapper.
        if (key == null) {
            throw new IllegalArgumentException("Key is null");
        }

        if (params == null) {
            throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec is null");
        }

        KeyWrapper engine = wrapEngine;

        if (engine == null) {
            throw new IllegalStateException("wrap engine not inited");
        }

        // PBE keys are matched on key type before the spec type is looked at. A PBEParameterSpec
        // derives parameters for the wrapper's algorithm name; any other spec requires parameters
        // already held by the key.
        if (key instanceof PBEKey) {
            PBEKey k = (PBEKey) key;

            if (params instanceof PBEParameterSpec) {
                param = PrivateKeyEncryptor.makePBEParameters(k, params, engine.getAlgorithmName());
            } else {
                if (k.getParam() == null) {
                    throw new InvalidAlgorithmParameterException("PBE requires PBE parameters to be set");
                }
                param = k.getParam();
            }
        } else if (params instanceof IvParameterSpec) {
            if (ivLength != 0) {
                IvParameterSpec p = (IvParameterSpec) params;

                if (p.getIV().length != ivLength) {
                    throw new InvalidAlgorithmParameterException("IV must be " + ivLength + " bytes long");
                }

                param = new ParametersWithData(new KeyParameter(key.getEncoded()), p.getIV());
                lastParameters = (ParametersWithData) param;
            } else {
                param = new KeyParameter(key.getEncoded());
            }
        } else if (params instanceof GOST28147ParameterSpec) {
            GOST28147ParameterSpec gost28147Param = (GOST28147ParameterSpec) params;
            // The S-box from the spec rides in a ParametersWithIV layer around the key, and the IV
            // goes in an outer ParametersWithData layer.
            ParametersWithIV ivParam = new ParametersWithIV(new KeyParameter(key.getEncoded()), gost28147Param.getSbox());

            if (gost28147Param.getIV() != null) {
                param = new ParametersWithData(ivParam, gost28147Param.getIV());
                lastParameters = (ParametersWithData) param;
            } else {
                // Without a caller-supplied IV, 8 random bytes are generated, matching the 64-bit
                // GOST 28147-89 block, and written back into the caller's spec through setIV so
                // the chosen IV can be read back.
                if (random == null) {
                    random = new SecureRandom();
                }

                byte[] iv = new byte[8];

                random.nextBytes(iv);
                param = new ParametersWithData(ivParam, iv);
                lastParameters = (ParametersWithData) param;
                gost28147Param.setIV(iv);
            }

            // algParams is rebuilt from the spec via the "SC" provider; any failure here, such as
            // a missing provider, surfaces as InvalidAlgorithmParameterException.
            try {
                algParams = AlgorithmParameters.getInstance("GOST28147", "SC");
                algParams.init(params);
            } catch (Exception e) {
                throw new InvalidAlgorithmParameterException("unknown parameter type");
            }
        } else {
            throw new InvalidAlgorithmParameterException("unknown parameter type");
        }

        // A random IV of ivLength bytes is added only when no IV layer exists yet and the mode is
        // encrypt or wrap; decrypt and unwrap keep the chain without one.
        if ((ivLength != 0) && !(param instanceof ParametersWithData)) {
            if (random == null) {
                random = new SecureRandom();
            }

            if ((opmode == Cipher.ENCRYPT_MODE) || (opmode == Cipher.WRAP_MODE)) {
                byte[] iv = new byte[ivLength];

                random.nextBytes(iv);
                param = lastParameters = new ParametersWithData(param, iv);
            }
        }

        // The IV from an IvParameterSpec is added as a further outer layer on top of whatever
        // chain was built above.
        if (params instanceof IvParameterSpec) {
            IvParameterSpec iv = (IvParameterSpec) params;

            param = new ParametersWithData(param, iv.getIV());
        }

        // Only wrap and unwrap reach the wrapper: true selects wrapping, false unwrapping. Encrypt
        // and decrypt are rejected only after the parameter work above, including any setIV on a
        // GOST28147 spec, has already run.
        switch (opmode) {
            case Cipher.ENCRYPT_MODE:
            case Cipher.DECRYPT_MODE:
                throw new IllegalArgumentException("engine only valid for wrapping");
            case Cipher.UNWRAP_MODE:
                engine.init(false, param);
                break;
            case Cipher.WRAP_MODE:
                engine.init(true, param);
                break;
            default:
                throw new IllegalArgumentException("unknown opmode: " + opmode);
        }
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // No mode can be selected; the algorithm's own mode is fixed.
        throw new NoSuchAlgorithmException("can't support mode " + mode);
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        // Likewise, no padding name is accepted.
        throw new NoSuchPaddingException("padding " + padding + " unknown");
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int wrappedKeyType) throws InvalidKeyException {
        byte[] out;

        if (wrappedKey == null) {
            throw new IllegalArgumentException("wrapped key is null");
        }

        if (algorithm == null) {
            throw new IllegalArgumentException("wrapped key algorithm is null");
        }

        // Wrapper and padding errors from decryption are all reported as InvalidKeyException, the
        // only checked exception unwrap declares.
        try {
            KeyWrapper engine = wrapEngine;

            if (engine == null) {
                out = engineDoFinal(wrappedKey, 0, wrappedKey.length);
            } else {
                out = engine.decrypt(wrappedKey, 0, wrappedKey.length);
            }
        } catch (CipherOperationException e) {
            throw new InvalidKeyException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new InvalidKeyException(e.getMessage());
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException(e.getMessage());
        }

        // A secret key is returned as a SecretKeySpec over the decrypted bytes under the caller's
        // algorithm name, with no parsing.
        if (wrappedKeyType == Cipher.SECRET_KEY) {
            return new SecretKeySpec(out, algorithm);
        } else if (algorithm.equals("") && wrappedKeyType == Cipher.PRIVATE_KEY) {
            ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(out));

            try {
                // A top-level object that is not a sequence fails this cast and is caught below.
                ASN1Sequence seq = (ASN1Sequence) aIn.readObject();
                PrivateKeyInfo privInfo = new PrivateKeyInfo(seq);
                ASN1Object algOid = privInfo.getAlgorithmId().getObjectId();

                if (algOid.equals(DalteVanObjectIdentifiers.gostR3410_2001)
                        || algOid.equals(CryptoProObjectIdentifiers.gostR3410_2001)
                        || algOid.equals(TC26ObjectIdentifiers.tc26_gost3410_2012_256)
                        || algOid.equals(TC26ObjectIdentifiers.tc26_gost3410_2012_512)) {
                    return new JDKECGOST3410PrivateKey(privInfo);
                } else if (algOid.equals(PKCSObjectIdentifiers.rsaEncryption)) {
                    return new JDKRSAPrivateKey(privInfo);
                } else {
                    throw new InvalidKeyException("unknown algorithm");
                }
            } catch (Exception e) {
                // This catch also takes the "unknown algorithm" exception thrown inside the try,
                // so callers see "invalid key encoding" for both cases.
                throw new InvalidKeyException("invalid key encoding");
            }
        }

        try {
            // Other named keys are rebuilt by the "SC" KeyFactory: public keys from X.509
            // encoding, private keys from PKCS#8.
            KeyFactory kFact = KeyFactory.getInstance(algorithm, "SC");

            if (wrappedKeyType == Cipher.PUBLIC_KEY) {
                return kFact.generatePublic(new X509EncodedKeySpec(out));
            } else if (wrappedKeyType == Cipher.PRIVATE_KEY) {
                return kFact.generatePrivate(new PKCS8EncodedKeySpec(out));
            }
        } catch (NoSuchProviderException e) {
            throw new InvalidKeyException("unknown key type " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException("unknown key type " + e.getMessage());
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException("unknown key type " + e.getMessage());
        }

        // Reached for key types other than secret, public or private, though a KeyFactory lookup
        // failure for the name is reported first.
        throw new InvalidKeyException("unknown key type " + wrappedKeyType);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        // Data can only pass through wrap and unwrap, so both update forms throw.
        throw new RuntimeException("not supported for wrapping");
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        throw new RuntimeException("not supported for wrapping");
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        if (key == null) {
            throw new IllegalArgumentException("Key is null");
        }

        // The key's own encoding is what gets wrapped, so unwrap must be told the matching type
        // and algorithm to rebuild it.
        byte[] encoded = key.getEncoded();

        if (encoded == null) {
            throw new InvalidKeyException("cannot wrap key, null encoding");
        }

        try {
            KeyWrapper engine = wrapEngine;

            if (engine == null) {
                return engineDoFinal(encoded, 0, encoded.length);
            } else {
                return engine.encrypt(encoded, 0, encoded.length);
            }
        } catch (BadPaddingException e) {
            // Mapped because wrap declares only IllegalBlockSizeException and InvalidKeyException.
            throw new IllegalBlockSizeException(e.getMessage());
        }
    }

    /**
     * Each nested class below only passes its own KeyWrapper instance to the superclass
     * constructor.
     */
    static public class GOST28147_WRAP2 extends WrapCipherSpi {
        public GOST28147_WRAP2() {
            super(new ru.daltevan.sccsp_obfuscated.GOST28147Wrap2KeyWrapper("E-A"));
        }
    }

    static public class GOST28147CP extends WrapCipherSpi {
        public GOST28147CP() {
            super(new ru.daltevan.sccsp_obfuscated.GOST28147KeyWrapper.CryptoProKeyWrapper());
        }
    }

    static public class GOST28147CP_NONE extends WrapCipherSpi {
        public GOST28147CP_NONE() {
            super(new ru.daltevan.sccsp_obfuscated.GOST28147KeyWrapper.NoneKeyWrapper());
        }
    }

    static public class Magma extends WrapCipherSpi {
        public Magma() {
            super(new ru.daltevan.sccsp_obfuscated.BlockKeyWrapper.MagmaKeyWrapper());
        }
    }

    static public class Kuznyechik extends WrapCipherSpi {
        public Kuznyechik() {
            super(new ru.daltevan.sccsp_obfuscated.BlockKeyWrapper.KuznyechikKeyWrapper());
        }
    }
}
