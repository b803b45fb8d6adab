/*
 * Implements java.security.Signature for GOST signatures by pairing a digest with a signer, and
 * each nested subclass fixes the algorithm name, the digest, the signer and the total signature
 * size. An init call must come first. It turns the key into signer parameters, picks the output
 * format from those parameters, swaps or resets the digest to match, and initializes the signer.
 * Update calls only feed the digest. Sign and verify finish the digest into a hash and hand it,
 * with r and s, to the signer. The format flag, digest and random source are instance state shared
 * by these steps, so each init overwrites the format and digest left by the previous one.
 */
package ru.daltevan.crypto.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import ru.daltevan.crypto.params.ECGOST3410PrivateKeyParameters;
import ru.daltevan.crypto.params.ECGOST3410PublicKeyParameters;
import ru.daltevan.crypto.params.GOST3410PrivateKeyParameters;
import ru.daltevan.crypto.params.GOST3410PublicKeyParameters;
import ru.daltevan.crypto.params.PasswordKeyParameters;
import ru.daltevan.crypto.params.TokenKeyParameters;
import ru.daltevan.crypto.provider.interfaces.ECGOST3410PrivateKey;
import ru.daltevan.crypto.provider.interfaces.ECGOST3410PublicKey;
import ru.daltevan.crypto.provider.interfaces.GOST3410Key;
import ru.daltevan.sccsp_obfuscated.AsymmetricKeyParameters;
import ru.daltevan.sccsp_obfuscated.Digest;
import ru.daltevan.sccsp_obfuscated.DummyDigest;
import ru.daltevan.sccsp_obfuscated.Gost3410Signer;
import ru.daltevan.sccsp_obfuscated.Gost341094Signer;
import ru.daltevan.sccsp_obfuscated.Gost3411Digest;
import ru.daltevan.sccsp_obfuscated.Gost3411_2012Digest;
import ru.daltevan.sccsp_obfuscated.GostSigner;
import ru.daltevan.sccsp_obfuscated.HSMSigner;
import ru.daltevan.sccsp_obfuscated.HsmSignatureGenerator;
import ru.daltevan.sccsp_obfuscated.NullDigest;
import ru.daltevan.sccsp_obfuscated.ParametersWithRandom;
import ru.daltevan.sccsp_obfuscated.RandomizedSigner;

public abstract class JDKSignature extends Signature
    implements PKCSObjectIdentifiers, X509ObjectIdentifiers
{
    /**
     * Set by the constructor, but engineInitSign replaces it with a hardware signer for PKCS#11
     * and HSM keys, and the replacement stays for later calls.
     */
    private RandomizedSigner signer;
    private Digest digest;
    private SecureRandom random;
    /**
     * Total length in bytes of a raw-format signature, split evenly between s and r, for example
     * 64 gives two 32-byte halves.
     */
    private final int signatureSize;
    /**
     * Chosen by every init from the key parameters: true gives a fixed-length s-then-r byte
     * string, false gives a DER SEQUENCE of two INTEGERs.
     */
    private boolean rawFormat = true;

    protected JDKSignature(String algorithm, Digest digest, RandomizedSigner signer,
                           int signaturesize)
    {
        super(algorithm);

        this.digest = digest;
        this.signer = signer;
        this.signatureSize = signaturesize;
    }

    /**
     * Produces DER SEQUENCE { INTEGER r, INTEGER s }; the stream is closed in finally even when
     * writing fails.
     */
    private byte[] encodeSignature(BigInteger r, BigInteger s) throws IOException
    {
        ByteArrayOutputStream   bOut = new ByteArrayOutputStream();
        DEROutputStream         dOut = new DEROutputStream(bOut);
        ASN1EncodableVector     v = new ASN1EncodableVector();

        v.add(new DERInteger(r));
        v.add(new DERInteger(s));

        try
        {
            dOut.writeObject(new DERSequence(v));
        }
        finally
        {
            dOut.close();
        }
        return bOut.toByteArray();
    }

    /**
     * Reads only the first ASN.1 object and expects INTEGERs at positions 0 and 1; other shapes
     * throw ClassCastException or an index error, which engineVerify turns into a
     * SignatureException.
     */
    private BigInteger[] decodeSignature(byte[] encoding) throws IOException
    {
        ByteArrayInputStream bIn = new ByteArrayInputStream(encoding);
        ASN1InputStream     aIn = new ASN1InputStream(bIn);

        try
        {
            ASN1Sequence  s = (ASN1Sequence)aIn.readObject();
            BigInteger[] sig = new BigInteger[2];
            sig[0] = ((DERInteger)s.getObjectAt(0)).getValue();
            sig[1] = ((DERInteger)s.getObjectAt(1)).getValue();
            return sig;
        }
        finally
        {
            aIn.close();
        }
    }

    /**
     * Only the name "SecureRandom" is accepted, and the result may be null when no random source
     * has been set or init cleared it.
     */
    protected Object engineGetParameter(String param)
    {
        if (!param.equals("SecureRandom"))
        {
            throw new IllegalArgumentException("unsupported parameter type: " + param);
        }

        return this.random;
    }

    /**
     * The key class selects the branch, and each branch yields signer parameters and the format
     * flag; the digest fix and signer.init then run the same way for every branch.
     */
    protected void engineInitSign(PrivateKey privateKey)
        throws InvalidKeyException
    {

        if(privateKey == null)
            throw new IllegalArgumentException("privateKey is null");

        // The shared default is used only when no random was supplied beforehand, and it can
        // itself be null when JDKUtils set none up.
        if (random == null)
            random = JDKUtils.getDefaultSecureRandom();

        AsymmetricKeyParameters kparam;
        // PKCS#11 token keys are accepted only when their public half is an EC GOST key that
        // ECKeyConverter judges suitable for this signature.
        if (privateKey instanceof JDKPKCS11PrivateKey)
        {
            JDKPKCS11PrivateKey sc = (JDKPKCS11PrivateKey)privateKey;
            PublicKey pKey = sc.getPublicKey();
            if (!(pKey instanceof JDKECGOST3410PublicKey))
                throw new InvalidKeyException("unknown or unsupported algorithm: " + pKey.getAlgorithm());
            if (!ECKeyConverter.isSuitableKey(this, pKey))
                throw new InvalidKeyException("key algorithm is not suitable: " + pKey.getAlgorithm());
            kparam = ECKeyConverter.generateKeyParameter(sc, pKey);
            rawFormat = ((TokenKeyParameters)kparam).isCryptoPro();
            signer = new Gost3410Signer();
            // Clearing random makes the init below pass plain parameters, so a random given
            // through engineInitSign(key, rnd) is dropped for token keys.
            random = null;
        }
        else if(privateKey instanceof JDKHSMPrivateKey)
        {
            // check HSM private key
            JDKHSMPrivateKey sc = (JDKHSMPrivateKey)privateKey;
            PublicKey pKey = sc.getPublicKey();
            if (!(pKey instanceof JDKECGOST3410PublicKey))
                throw new InvalidKeyException("unknown or unsupported algorithm: " + pKey.getAlgorithm());
            if (!ECKeyConverter.isSuitableKey(this, pKey))
                throw new InvalidKeyException("key algorithm is not suitable: " + pKey.getAlgorithm());
            kparam = ECKeyConverter.generateKeyParameter(sc, pKey);
            rawFormat = ((PasswordKeyParameters)kparam).isCryptoPro();
            // The _HSM variants carry a NullDigest and get HsmSignatureGenerator; every other variant gets
            // HSMSigner.
            signer = digest instanceof NullDigest ? new HsmSignatureGenerator() : new HSMSigner();
            // Cleared for the same reason as the token branch: HSM signers are initialized without
            // a random source.
            random = null;
        }
        else if(privateKey instanceof ECGOST3410PrivateKey)
        {
            // check EC private key
            if (privateKey.getAlgorithm().equals("ECGOST3410"))
                throw new InvalidKeyException("obsolete key algorithm: " + privateKey.getAlgorithm());
            kparam = ECKeyConverter.generateKeyParameter(privateKey);
            // Because the default was already filled in above, the key's own random is used only
            // when no random was supplied and the default is null.
            if (random == null)
                random = ((ECGOST3410PrivateKey)privateKey).getParameters().getRandom();
            rawFormat = ((ECGOST3410PrivateKeyParameters)kparam).isCryptoPro();
        }
        else
        if(privateKey instanceof GOST3410Key)
        {
            // check GOST private key
            kparam = GOST3410KeyConverter.generateKeyParameter(privateKey);
            rawFormat = ((GOST3410PrivateKeyParameters)kparam).isCryptoProParameters();
        }
        else
            throw new InvalidKeyException("can't recognize key type: " + privateKey.getClass().getName());

        // fix digest
        if (digest instanceof Gost3411Digest)
            digest = rawFormat ?
                new Gost3411Digest("D-A") :
                new Gost3411Digest("D-DEFAULT");
        else if (digest instanceof DummyDigest)
            digest = new DummyDigest(rawFormat);
        // Before this reset, a Gost3411Digest was replaced by a new one whose parameter name
        // depends on rawFormat, and a DummyDigest was rebuilt with rawFormat. Other digests are
        // kept as they are. The reset discards any data fed before init.
        digest.reset();

        // ParametersWithRandom is used only when a random source exists, as in the software key
        // branches.
        if (random != null)
            signer.init(true, new ParametersWithRandom(kparam, random));
        else
            signer.init(true, kparam);
    }

    /**
     * The random is stored before delegating so the one-argument init sees it; a null rnd falls
     * back to the shared default there.
     */
    protected void engineInitSign(PrivateKey privateKey, SecureRandom rnd)
        throws InvalidKeyException
    {
        this.random = rnd;
        engineInitSign(privateKey);
    }

    /**
     * Only EC GOST and GOST3410 public keys are accepted, and the signer is initialized without
     * any random source.
     */
    protected void engineInitVerify(PublicKey publicKey)
        throws InvalidKeyException
    {

        if(publicKey == null)
            throw new IllegalArgumentException("publicKey is null");

        AsymmetricKeyParameters kparam;
        if(publicKey instanceof ECGOST3410PublicKey)
        {
            // check EC public key
            kparam = ECKeyConverter.generateKeyParameter(publicKey);
            rawFormat = ((ECGOST3410PublicKeyParameters)kparam).isCryptoPro();
        }
        else
        if(publicKey instanceof GOST3410Key)
        {
            // check GOST public key
            kparam = GOST3410KeyConverter.generateKeyParameter(publicKey);
            rawFormat = ((GOST3410PublicKeyParameters)kparam).isCryptoProParameters();
        }
        else
            throw new InvalidKeyException("can't recognize key type");

        // check digest
        if (digest instanceof Gost3411Digest)
            digest = rawFormat ?
                new Gost3411Digest("D-A") :
                new Gost3411Digest("D-DEFAULT");
        else if (digest instanceof DummyDigest)
            digest = new DummyDigest(rawFormat);
        digest.reset();

        // The signer kept in the field is used, and false selects verification mode.
        signer.init(false, kparam);
    }

    /**
     * Both the name and the value type must match. A non-SecureRandom value under the right name
     * still throws.
     */
    protected void engineSetParameter(String param, Object value)
    {
        if (param.equals("SecureRandom") && (value instanceof SecureRandom))
        {
            this.random = (SecureRandom)value;
        }
        else
        {
            throw new IllegalArgumentException("unsupported parameter type: " + param);
        }
    }

    protected void engineSetParameter(AlgorithmParameterSpec param)
    {
        // The new random affects the next init, and also engineSign when the signer has no random
        // of its own.
        if (param instanceof SecureRandomParameterSpec)
            random = ((SecureRandomParameterSpec)param).getRandom();
        else
            throw new IllegalArgumentException("unsupported parameter type");
    }

    /**
     * Finishes the digest into a buffer of getDigestSize bytes, has the signer produce {r, s}, and
     * then encodes the pair in the format chosen at init.
     */
    protected byte[] engineSign()
        throws SignatureException
    {

        if (this.digest == null)
            throw new IllegalStateException("digest not inited");

        byte[] hash = new byte[digest.getDigestSize()];
        digest.doFinal(hash, 0);
        try
        {
            // The stored random is supplied lazily only when the signer reports none.
            if (signer.getRandom() == null)
                signer.setRandom(random);
            BigInteger[] sig = signer.generateSignature(hash);
            if (rawFormat)
            {
                // raw format: s in the first half, r in the second, both unsigned and left-padded
                byte[] sigBytes = new byte[signatureSize];
                byte[] argR = sig[0].toByteArray();
                byte[] argS = sig[1].toByteArray();
                // toByteArray prepends a zero sign byte when the top bit is set, giving 33 bytes
                // for a 32-byte value; that byte is skipped so 32 bytes land at offset 0, while a
                // 31-byte value lands at offset 1.
                if(argS[0] != 0)
                    System.arraycopy(argS, 0, sigBytes, (signatureSize / 2) - argS.length, argS.length);
                else
                    System.arraycopy(argS, 1, sigBytes, (signatureSize / 2) - (argS.length - 1), argS.length - 1);
                if(argR[0] != 0)
                    System.arraycopy(argR, 0, sigBytes, signatureSize - argR.length, argR.length);
                else
                    System.arraycopy(argR, 1, sigBytes, signatureSize - (argR.length - 1), argR.length - 1);

                return sigBytes;
            }
            else
            {
                // return the standard ASN sequence encoding.
                return encodeSignature(sig[0], sig[1]);
            }
        }
        catch (Exception e)
        {
            // Any failure, including DER encoding errors, is rethrown with the original as cause.
            throw new SignatureException("signing error", e);
        }
    }

    protected void engineUpdate(byte b)
        throws SignatureException
    {
        if (this.digest == null)
            throw new IllegalStateException("digest not inited");

        digest.update(b);
    }

    /**
     * Checks run in order: null data, then the bounds, then the digest.
     */
    protected void engineUpdate(byte[] b,
                                int off,
                                int len)
        throws SignatureException
    {
        if(b == null)
            throw new IllegalArgumentException("data is null");
        if(off + len > b.length)
            throw new IllegalArgumentException("illegal data length");

        if (this.digest == null)
            throw new IllegalStateException("digest not inited");

        digest.update(b, off, len);
    }

    /**
     * Decodes r and s in the format chosen at init, then lets the signer check them against the
     * finished hash.
     */
    protected boolean engineVerify(byte[] sigBytes)
        throws SignatureException
    {

        if (this.digest == null)
            throw new IllegalStateException("digest not inited");

        byte[] hash = new byte[digest.getDigestSize()];

        digest.doFinal(hash, 0);

        BigInteger[]    sig;
        try
        {
            if (rawFormat)
            {
                // Raw input holds s in the first half and r in the second, the reverse of the
                // array order {r, s} expected by the signer.
                byte[] r = new byte[signatureSize / 2];
                byte[] s = new byte[signatureSize / 2];
                System.arraycopy(sigBytes, 0, s, 0, signatureSize / 2);
                System.arraycopy(sigBytes, signatureSize / 2, r, 0, signatureSize / 2);
                // Signum 1 reads each half as unsigned, so a half whose top bit is set is not
                // taken as negative.
                sig = new BigInteger[]{new BigInteger(1, r), new BigInteger(1, s)};
            }
            else
                // Parse the signature in ASN.1 notation to get the r & s values
                sig = decodeSignature(sigBytes);
        }
        catch (Exception e)
        {
            // Input shorter than signatureSize or malformed ASN.1 ends up here, and the cause is
            // not attached.
            throw new SignatureException("error decoding signature");
        }

        // verify the signature
        if (signer != null)
            return signer.verifySignature(hash, sig[0], sig[1]);
        // Reached only when the signer field is null.
        throw new IllegalStateException("signer not inited");
    }

    /**
     * The 64 here means 32-byte r and s halves in raw format.
     */
    public static class ECGOST3410 extends JDKSignature
    {
        public ECGOST3410()
        {
            super("GOST3411withECGOST3410", new Gost3411Digest(), new GostSigner(), 64);
        }
    }

    public static class GOST3410 extends JDKSignature
    {
        public GOST3410()
        {
            super("GOST3411withGOST3410", new Gost3411Digest(), new Gost341094Signer(), 64);
        }
    }

    /**
     * DummyDigest is meant for input that is already a hash, and the init rebuilds it to match the
     * key's format.
     */
    public static class NONEwithECGOST3410 extends JDKSignature
    {
        public NONEwithECGOST3410()
        {
            super("NONEwithECGOST3410", new DummyDigest(), new GostSigner(), 64);
        }
    }

    public static class NONEwithGOST3410 extends JDKSignature
    {
        public NONEwithGOST3410()
        {
            super("NONEwithGOST3410", new DummyDigest(), new Gost341094Signer(), 64);
        }
    }
    
    /**
     * Registered under the same algorithm name as ECGOST3410, but its NullDigest also changes how
     * HSM keys are handled in engineInitSign.
     */
    public static class GOST3411withECGOST3410_HSM extends JDKSignature
    {
        public GOST3411withECGOST3410_HSM()
        {
            // Uses a NullDigest, which makes engineInitSign choose HsmSignatureGenerator for HSM keys.
            super("GOST3411withECGOST3410", new NullDigest(), new GostSigner(), 64);
        }
    }

    /** GOST R 34.10-2012 EC DSA with GOST R 34.11-2012 hashing (256 bit). */
    public static class GOSTR3411_2012_256withGOSTR3410_2012_256 extends JDKSignature
    {
        /** Creates a new instance of GOSTR3411_2012_256withGOSTR3410_2012_256 */
        public GOSTR3411_2012_256withGOSTR3410_2012_256()
        {
            super("GOSTR3411-2012-256withGOSTR3410-2012-256",
                  new Gost3411_2012Digest.Digest256(true),
                  new GostSigner(),
                  64);
        }
    }

    /** GOST R 34.10-2012 EC DSA with GOST R 34.11-2012 hashing (512 bit). */
    public static class GOSTR3411_2012_512withGOSTR3410_2012_512 extends JDKSignature
    {
        /** Creates a new instance of GOSTR3411_2012_512withGOSTR3410_2012_512 */
        public GOSTR3411_2012_512withGOSTR3410_2012_512()
        {
            // 128 gives 64-byte r and s halves in raw format, matching the 512-bit variant.
            super("GOSTR3411-2012-512withGOSTR3410-2012-512",
                  new Gost3411_2012Digest.Digest512(true),
                  new GostSigner(),
                  128);
        }
    }

    /** GOST R 34.10-2012 EC DSA without hash (256 bit). */
    public static class NONEwithGOSTR3410_2012_256 extends JDKSignature
    {
        /** Creates a new instance of NONEwithGOSTR3410_2012_256 */
        public NONEwithGOSTR3410_2012_256()
        {
            super("NONEwithGOSTR3410-2012-256",
                  new DummyDigest(),
                  new GostSigner(),
                  64);
        }
    }

    /** GOST R 34.10-2012 EC DSA without hash (512 bit). */
    public static class NONEwithGOSTR3410_2012_512 extends JDKSignature
    {
        /** Creates a new instance of NONEwithGOSTR3410_2012_512 */
        public NONEwithGOSTR3410_2012_512()
        {
            super("NONEwithGOSTR3410-2012-512",
                  new DummyDigest(),
                  new GostSigner(),
                  128);
        }
    }

    /** GOST R 34.10-2012 EC DSA with GOST R 34.11-2012 hashing (256 bit). HARDWARE */
    public static class GOSTR3411_2012_256withGOSTR3410_2012_256_HSM extends JDKSignature
    {
        /** Creates a new instance of GOSTR3411_2012_256withGOSTR3410_2012_256_HSM */
        public GOSTR3411_2012_256withGOSTR3410_2012_256_HSM()
        {
            super("GOSTR3411-2012-256withGOSTR3410-2012-256",
                  new NullDigest(),
                  new GostSigner(),
                  64);
        }
    }

    /** GOST R 34.10-2012 EC DSA with GOST R 34.11-2012 hashing (512 bit). HARDWARE */
    public static class GOSTR3411_2012_512withGOSTR3410_2012_512_HSM extends JDKSignature
    {
        /** Creates a new instance of GOSTR3411_2012_512withGOSTR3410_2012_512_HSM */
        public GOSTR3411_2012_512withGOSTR3410_2012_512_HSM()
        {
            super("GOSTR3411-2012-512withGOSTR3410-2012-512",
                  new NullDigest(),
                  new GostSigner(),
                  128);
        }
    }
}
