/*
 * Wraps a parsed CMS EncryptedData content and decrypts it either with a ready secret key or with
 * a password. Each constructor reads a ContentInfo, from a stream or from bytes via CMSUtils. It
 * keeps the content encryption algorithm, the inner content type, the optional unprotected
 * attributes and the ciphertext; these fields are set once and only read afterwards. The key-based
 * getContent builds cipher parameters from the stored algorithm identifier. The password-based
 * getContent either reads PBES2 parameters to derive a key for a GOST R 34.12-2015 cipher in
 * CTR-ACPKM mode, or falls back to a GOST28147 derivation with a default salt and iteration count.
 */
package ru.daltevan.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import ru.daltevan.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import ru.daltevan.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.crypto.provider.GOST3413ParameterSpec;
import ru.daltevan.crypto.provider.PKCS5Scheme2PBEKey;
import org.bouncycastle.asn1.cms.EncryptedData;
import ru.daltevan.sccsp_obfuscated.PBES2ParametersReader;

/**
 * general class for handling a CMS encryptedData object
 */
public class CMSEncryptedData
{
    /**
     * Iteration count that getContent(char[]) uses when the algorithm is not PBES2.
     */
    public static final int GOST28147_DEFAULT_ITER = 2048;
    public static final int GOSTR3412_2015_DEFAULT_ITER = 2000;
    /**
     * Kept whole so getEncoded can write the structure back out as it was read.
     */
    private ContentInfo contentInfo;
    private AlgorithmIdentifier encryptionAlgorithm;
    private DERObjectIdentifier contentType;
    /**
     * Null when the message carries no unprotected attributes, and getUnprotectedAttributes passes
     * that null on.
     */
    private ASN1Set unprotectedAttributes;
    private ASN1OctetString encryptedContent;

    public CMSEncryptedData(InputStream encData) throws CMSInternalException
    {
        this(CMSUtils.readContentInfo(encData));
    }

    public CMSEncryptedData(ContentInfo contentInfo) throws CMSInternalException
    {
        this.contentInfo = contentInfo;

        EncryptedData encInfoReader = EncryptedData.getInstance(
            contentInfo.getContent()
        );

        this.encryptionAlgorithm = encInfoReader.getEncryptedContentInfo().getContentEncryptionAlgorithm();
        this.contentType = encInfoReader.getEncryptedContentInfo().getContentType();
        this.unprotectedAttributes = encInfoReader.getUnprotectedAttrs();
        this.encryptedContent = encInfoReader.getEncryptedContentInfo().getEncryptedContent();
    }

    public CMSEncryptedData(byte[] encData) throws CMSInternalException {
        this(CMSUtils.readContentInfo(encData));
    }

    /**
     * DER-encodes any ASN.1 object and returns null for null. That null is how
     * getEncryptionAlgParams reports an absent parameters field.
     */
    private byte[] encodeObject(
            DEREncodable obj)
            throws IOException
    {
        if (obj != null)
        {
            ByteArrayOutputStream   bOut = new ByteArrayOutputStream();
            ASN1OutputStream        aOut = new ASN1OutputStream(bOut);

            aOut.writeObject(obj);

            return bOut.toByteArray();
        }

        return null;
    }

    /**
     * Decrypts with a key supplied by the caller. The cipher is requested by the algorithm OID,
     * while the AlgorithmParameters are requested by the base cipher name that CipherFactory gives
     * for that OID. Any failure, including a key whose algorithm name differs from the parameters'
     * algorithm, is reported as CMSInternalException.
     */
    public byte[] getContent(SecretKey key) throws CMSInternalException
    {
        try {
            Cipher cipher = Cipher.getInstance(this.encryptionAlgorithm.getObjectId().getId());
            String algorithm = CipherFactory.INSTANCE.getBaseCipherName(this.encryptionAlgorithm.getObjectId().getId());
            AlgorithmParameters parameters = AlgorithmParameters.getInstance(algorithm);

            if (algorithm.equalsIgnoreCase("Kuznyechik")) {
                // For Kuznyechik, only the first 8 bytes of the first octet string in the
                // parameter sequence become the IV. A shorter octet string makes arraycopy throw,
                // which ends in the CMSInternalException below.
                ASN1Sequence derObject = (ASN1Sequence) this.encryptionAlgorithm.getParameters().getDERObject();
                byte[] ivBytes = new byte[8];
                System.arraycopy(
                    ((DEROctetString) derObject.getObjectAt(0)).getOctets(),
                    0, ivBytes, 0, ivBytes.length
                );
                // The two integers are passed to the CTR-ACPKM spec as given. The Magma branch
                // passes 64 and 65536 instead.
                GOST3413ParameterSpec.CTR_ACPKM spec = new GOST3413ParameterSpec.CTR_ACPKM(
                    ivBytes, 128, 2097152
                );
                parameters.init(spec);
            } else if (algorithm.equalsIgnoreCase("Magma")) {
                ASN1Sequence derObject = (ASN1Sequence) this.encryptionAlgorithm.getParameters().getDERObject();
                // Magma takes the first 4 bytes of that octet string instead of 8.
                byte[] ivBytes = new byte[4];
                System.arraycopy(
                        ((DEROctetString) derObject.getObjectAt(0)).getOctets(),
                        0, ivBytes, 0, ivBytes.length
                );
                GOST3413ParameterSpec.CTR_ACPKM spec = new GOST3413ParameterSpec.CTR_ACPKM(
                        ivBytes, 64, 65536
                );
                parameters.init(spec);
            } else {
                // Any other cipher gets its parameters from the DER encoding of the algorithm
                // identifier's parameters field.
                parameters.init(this.encryptionAlgorithm.getParameters().getDERObject().getEncoded());
            }
            // The key algorithm name must match the parameters' algorithm name exactly, case
            // included. A mismatch is rejected before the cipher is initialised.
            if (!key.getAlgorithm().equals(parameters.getAlgorithm())) {
                throw new IllegalArgumentException("inappropriate secret key algorithm: " + key.getAlgorithm());
            }

            cipher.init(Cipher.DECRYPT_MODE, key, parameters);
            return cipher.doFinal(this.encryptedContent.getOctets());
        } catch (Exception e) {
            throw new CMSInternalException("unable to decrypt message", e);
        }
    }

    /**
     * A non-PBES2 identifier is handed to the three-argument form with a fresh eight-byte salt
     * array and GOST28147_DEFAULT_ITER. For PBES2, the salt, iteration count and PRF come from the
     * PBKDF2 parameters, and only the Kuznyechik and Magma CTR-ACPKM scheme OIDs are accepted.
     */
    public byte[] getContent(char[] password) throws CMSInternalException {
        if (!this.encryptionAlgorithm.getObjectId().getId().equals(PKCSObjectIdentifiers.id_PBES2.getId())) {
            return getContent(password, new byte[8], GOST28147_DEFAULT_ITER);
        }
        try {
            PBES2ParametersReader pars = new PBES2ParametersReader(
                    (ASN1Sequence) this.encryptionAlgorithm.getParameters()
            );
            PBKDF2Params pBKDF2Params = (PBKDF2Params) pars.getKeyDerivationFunc().getParameters();
            byte[] salt = pBKDF2Params.getSalt();
            int iterations = pBKDF2Params.getIterationCount().intValue();
            String kdf = pBKDF2Params.getPrfAlgorithmId().getObjectId().getId();
            AlgorithmIdentifier encryptionScheme = pars.getEncryptionScheme();
            String OID = encryptionScheme.getObjectId().getId();
            if (OID.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm.getId())) {
                // The PRF must be HMAC with the 2012 512-bit GOST digest. Any other PRF is refused
                // before a key is derived.
                if (!kdf.equals(TC26ObjectIdentifiers.tc26_hmac_gost3411_2012_512.getId())) {
                    throw new IllegalArgumentException("insufficient PRF algorithm: " + kdf);
                }
                ASN1Sequence schemeParams = (ASN1Sequence) encryptionScheme.getParameters();
                ASN1OctetString derSalt = (ASN1OctetString) schemeParams.getObjectAt(0);
                // Here the whole first octet string of the scheme parameters is used as the IV.
                // The key-based getContent, by contrast, cuts it to 8 bytes for Kuznyechik.
                byte[] ivBytes = derSalt.getOctets();

                PKCS5Scheme2PBEKey key = new PKCS5Scheme2PBEKey(password, salt, iterations);
                // Key bytes are derived from password, salt and count for the scheme OID, then
                // wrapped as a Kuznyechik SecretKey through the factory.
                byte[] desKeyData = key.getEncoded(OID);

                Cipher cipher = Cipher.getInstance(OID);
                SecretKey secretKey = SecretKeyFactory
                    .getInstance("Kuznyechik")
                    .generateSecret(new SecretKeySpec(desKeyData, "Kuznyechik"));

                GOST3413ParameterSpec.CTR_ACPKM spec = new GOST3413ParameterSpec.CTR_ACPKM(
                    ivBytes, 128, 2097152
                );
                AlgorithmParameters parameters = AlgorithmParameters.getInstance("Kuznyechik");
                parameters.init(spec);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, parameters);
                return cipher.doFinal(this.encryptedContent.getOctets());
            }
            // Follows the same steps as the Kuznyechik branch, with Magma key and parameter names
            // and the spec values 64 and 65536.
            if (OID.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_magma_ctracpkm.getId())) {
                if (!kdf.equals(TC26ObjectIdentifiers.tc26_hmac_gost3411_2012_512.getId())) {
                    throw new IllegalArgumentException("insufficient PRF algorithm: " + kdf);
                }
                ASN1Sequence schemeParams = (ASN1Sequence) encryptionScheme.getParameters();
                ASN1OctetString derSalt = (ASN1OctetString) schemeParams.getObjectAt(0);
                byte[] ivBytes = derSalt.getOctets();

                PKCS5Scheme2PBEKey key = new PKCS5Scheme2PBEKey(password, salt, iterations);
                byte[] desKeyData = key.getEncoded(OID);

                Cipher cipher = Cipher.getInstance(OID);
                SecretKey secretKey = SecretKeyFactory
                    .getInstance("Magma")
                    .generateSecret(new SecretKeySpec(desKeyData, "Magma"));

                GOST3413ParameterSpec.CTR_ACPKM spec = new GOST3413ParameterSpec.CTR_ACPKM(
                    ivBytes, 64, 65536
                );
                AlgorithmParameters parameters = AlgorithmParameters.getInstance("Magma");
                parameters.init(spec);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, parameters);
                return cipher.doFinal(this.encryptedContent.getOctets());
            }
            // Reached for any other PBES2 encryption scheme. This error and every other failure in
            // the block, decryption errors included, surface as the "could not parse PBES2
            // parameters" CMSInternalException.
            throw new IllegalArgumentException("unknown or unsupported encryption algorithm: " + OID);
        } catch (Exception e) {
            throw new CMSInternalException("could not parse PBES2 parameters", e);
        }
    }

    /**
     * Derives a GOST28147 key from the password, salt and count for the stored algorithm OID. It
     * then decrypts with parameters decoded from the stored DER parameters. Failures come out as
     * an unchecked RuntimeException, not as CMSInternalException.
     */
    public byte[] getContent(char[] password, byte[] salt, int iterationCount) throws CMSInternalException {
        try {
            PKCS5Scheme2PBEKey key = new PKCS5Scheme2PBEKey(password, salt, iterationCount);
            byte[] encoded = key.getEncoded(getEncryptionAlgOID());

            Cipher cipher = Cipher.getInstance(getEncryptionAlgOID());
            SecretKey secretKey = SecretKeyFactory
                .getInstance("GOST28147")
                .generateSecret(new SecretKeySpec(encoded, "GOST28147"));

            AlgorithmParameters parameters = AlgorithmParameters.getInstance(
                    CipherFactory.INSTANCE.getBaseCipherName(this.encryptionAlgorithm.getObjectId().getId())
            );
            parameters.init(encryptionAlgorithm.getParameters().getDERObject().getEncoded());

            cipher.init(Cipher.DECRYPT_MODE, secretKey, parameters);
            return cipher.doFinal(this.encryptedContent.getOctets());
        } catch (Exception ex) {
            throw new RuntimeException("unable to parse encrypted data", ex);
        }
    }

    /**
     * Re-encodes the ContentInfo held since construction.
     */
    public byte[] getEncoded() throws IOException
    {
        ByteArrayOutputStream   bOut = new ByteArrayOutputStream();
        ASN1OutputStream        aOut = new ASN1OutputStream(bOut);

        aOut.writeObject(contentInfo);

        return bOut.toByteArray();
    }

    public String getEncryptionAlgOID()
    {
        return encryptionAlgorithm.getObjectId().getId();
    }

    /**
     * Returns null when the algorithm identifier has no parameters. An encoding error becomes a
     * RuntimeException that carries only the message text, with no cause attached.
     */
    public byte[] getEncryptionAlgParams()
    {
        try
        {
            return encodeObject(encryptionAlgorithm.getParameters());
        }
        catch (Exception e)
        {
            throw new RuntimeException("exception getting encryption parameters " + e);
        }
    }
    
    /**
     * Builds AlgorithmParameters for the named provider through CipherFactory, from the OID and
     * the encoded parameters.
     */
    public AlgorithmParameters getEncryptionAlgorithmParameters(String provider) throws CMSInternalException,
    NoSuchProviderException
    {
        return CipherFactory.INSTANCE.createAlgorithmParameters(
                                       getEncryptionAlgOID(), getEncryptionAlgParams(), provider);
    }

    /**
     * Builds a new AttributeTable on each call, or returns null when no unprotected attributes
     * were present.
     */
    public AttributeTable getUnprotectedAttributes()
    {
        if (unprotectedAttributes == null)
        {
            return null;
        }

        return new AttributeTable(unprotectedAttributes);
    }
}
