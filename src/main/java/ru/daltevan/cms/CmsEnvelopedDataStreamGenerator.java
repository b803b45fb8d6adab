/*
 * Writes a CMS EnvelopedData structure as a stream. It generates a fresh content key and wraps it
 * for each registered recipient, then writes the BER header and recipient set. It returns a stream
 * that encrypts whatever the caller writes into the encrypted-content octet string. For the two
 * TC26 CTR-ACPKM-OMAC algorithm OIDs, the generated key is only the input to a KDF tree; the
 * cipher key and MAC key are derived from it, and the stream also computes a MAC that is encrypted
 * and appended as an attribute on close. Callers must close the returned stream, because that is
 * the only step that finishes the nested sequences.
 */
package ru.daltevan.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import ru.daltevan.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import ru.daltevan.asn1.gost.GOST28147NamedParameters;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import ru.daltevan.crypto.Mac;
import ru.daltevan.crypto.agreement.kdf.GostR3411_2012_256_KDFParameters;
import ru.daltevan.crypto.agreement.kdf.GostR3411_2012_256_KDF_TREE;
import ru.daltevan.crypto.gost3413.KuznyechikMacEngine;
import ru.daltevan.crypto.gost3413.MagmaMacEngine;
import ru.daltevan.crypto.io.MacOutputStream;
import ru.daltevan.crypto.params.KeyParameter;
import ru.daltevan.crypto.provider.GOST3413ParameterSpec;
import ru.daltevan.sccsp_obfuscated.RecipientInfo;

public class CmsEnvelopedDataStreamGenerator
        extends CmsEnvelopedGenerator
{
    /**
     * Read only by computeVersion; when it is non-null, the envelope version becomes 2.
     */
    private Object originatorInfo = null;
    private AttributeTable unprotectedAttrs = null;
    /**
     * Chunk size for the BER octet string that holds the ciphertext; the constructor sets it to
     * 1000, and 0 selects the generator's unchunked octet stream in buildStream.
     */
    private int bufferSize;
    private boolean berEncoding;

    /**
     * Forwards every write to the wrapped cipher or MAC stream and owns the three open BER
     * generators. It closes them innermost-first so each nested sequence is terminated in order.
     */
    private class EnvelopingOutputStream
            extends OutputStream {
        /**
         * Only set in close when the wrapped stream is a MacOutputStream; it is then emitted as
         * the implicit [1] element after the encrypted content.
         */
        private AttributeTable macAttributes = null;

        private OutputStream out;
        private BERSequenceGenerator envelopeGen;
        private BERSequenceGenerator recipientGen;
        private BERSequenceGenerator contentGen;
        private Cipher cipher;


        public EnvelopingOutputStream(OutputStream out, BERSequenceGenerator envelopeGen, BERSequenceGenerator recipientGen, BERSequenceGenerator contentGen) {
            this.out = out;
            this.envelopeGen = envelopeGen;
            this.recipientGen = recipientGen;
            this.contentGen = contentGen;
        }

        public EnvelopingOutputStream(OutputStream out, BERSequenceGenerator envelopeGen, BERSequenceGenerator recipientGen, BERSequenceGenerator contentGen, Cipher cipher) {
            this.out = out;
            this.envelopeGen = envelopeGen;
            this.recipientGen = recipientGen;
            this.contentGen = contentGen;
            this.cipher = cipher;
        }

        public void close()
                throws IOException {
            if (this.out instanceof MacOutputStream) {
                // encrypt the computed MAC and keep it as an attribute
                MacOutputStream mOut = (MacOutputStream) this.out;
                byte[] mac = new byte[mOut.getMac().getMacSize()];
                mOut.getMac().doFinal(mac, 0);
                // This runs before out.close(), so the MAC passes through the same cipher object
                // the content stream uses, continuing from its current state. Closing the cipher
                // stream first would finalise the cipher before the MAC was processed.
                byte[] result = this.cipher.update(mac);
                LinkedHashMap authenticatedAttrs = new LinkedHashMap<>();
                authenticatedAttrs.put(
                        new DERObjectIdentifier("1.2.643.7.1.0.6.1.1"),
                        new Attribute(new DERObjectIdentifier("1.2.643.7.1.0.6.1.1"),
                                new DERSet(new DEROctetString(result))));
                this.macAttributes = new AttributeTable(authenticatedAttrs);
            }
            // Closing the cipher stream flushes and finalises the ciphertext. Only then can the
            // content sequence be closed, followed by the attributes, the recipient-level sequence
            // and the outer envelope.
            this.out.close();
            this.contentGen.close();

            if (this.macAttributes != null) {
                ASN1EncodableVector v = this.macAttributes.toASN1EncodableVector();
                // Implicit tag 1 places the MAC attribute sequence inside the EnvelopedData
                // sequence, after the encrypted content info.
                DERTaggedObject tmp = new DERTaggedObject(false, 1, new DERSequence(v));
                this.recipientGen.addObject(tmp);
            }
            this.recipientGen.close();
            this.envelopeGen.close();
        }

        public void write(int b)
                throws IOException {
            this.out.write(b);
        }


        public void write(byte[] bytes)
                throws IOException {
            this.out.write(bytes);
        }


        public void write(byte[] bytes, int off, int len)
                throws IOException {
            this.out.write(bytes, off, len);
        }
    }


    /**
     * The random source is handed to the superclass, which getRandom() later returns to open().
     */
    public CmsEnvelopedDataStreamGenerator(SecureRandom random) {
        super(random);
        this.bufferSize = 1000;
    }

    /**
     * Generates the content key, wraps it for every recipient, and for the OMAC algorithms
     * replaces it with KDF-derived keys before handing everything to buildStream. The ukm value is
     * passed unchanged to each recipient's wrapKey.
     */
    private OutputStream buildEnvelope(OutputStream out, String encKeyAlgorithmOid, String sBoxAlgorithmName, KeyGenerator keyGen, SecureRandom random, String ukm)
            throws NoSuchAlgorithmException, NoSuchProviderException, CMSInternalException {
        // For OIDs under these three arcs, the random source is checked by CMSUtils before any key
        // or parameters are generated from it.
        if (encKeyAlgorithmOid.startsWith("1.2.643.2.2") || encKeyAlgorithmOid.startsWith("1.3.6.1.4.1.5849") || encKeyAlgorithmOid.startsWith("1.2.643.7.1")) {
            CMSUtils.checkSecureRandom(random);
        }

        // parameter set used for the content encryption parameters only
        String paramSetName;
        // Under the 1.2.643.2.2 arc, an S-box name that GOST28147NamedParameters does not
        // recognise falls back to "E-ISO". The 1.3.6.1.4.1.5849 arc always uses "E-DEFAULT", and
        // any other OID uses the name as given.
        if (encKeyAlgorithmOid.startsWith("1.2.643.2.2") && GOST28147NamedParameters.getByName(sBoxAlgorithmName) == null) {
            paramSetName = "E-ISO";
        } else if (encKeyAlgorithmOid.startsWith("1.3.6.1.4.1.5849")) {
            paramSetName = "E-DEFAULT";
        } else {
            paramSetName = sBoxAlgorithmName;
        }


        String encryptionProvider = keyGen.getProvider().getName();

        // The key size is taken from the content algorithm OID, not from the key generator's
        // defaults.
        keyGen.init(cipherHelper.getKeySize(encKeyAlgorithmOid), random);

        SecretKey encKey = keyGen.generateKey();
        Mac mac = null;
        AlgorithmParameters parameters = createAlgorithmParameters(encKeyAlgorithmOid, paramSetName, encKey, encryptionProvider, random);
        // Each recipient wraps the key generated above, before any KDF step replaces encKey. This
        // lets a recipient that unwraps it repeat the same derivation.
        Iterator iteratorRec = this.recipients.iterator();
        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();

        while (iteratorRec.hasNext()) {
            KeyRecipient recipient = (KeyRecipient) iteratorRec.next();
            try {
                recipientInfos.add(recipient.wrapKey(encKey, sBoxAlgorithmName, random, ukm));

            } catch (IOException e) {
                throw new CMSInternalException("error encoding recipient infos", e);
            } catch (InvalidKeyException e) {
                // InvalidKeyException is caught before GeneralSecurityException because it is a
                // subclass, so key problems get their own message.
                throw new CMSInternalException("key inappropriate for algorithm", e);
            } catch (GeneralSecurityException e) {
                throw new CMSInternalException("error making encrypted content", e);
            }
        }


        // Only the Kuznyechik and Magma CTR-ACPKM-OMAC OIDs take this branch; all other algorithms
        // encrypt directly with the generated key and no MAC.
        if (encKeyAlgorithmOid.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm_omac.getId())
                || encKeyAlgorithmOid.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_magma_ctracpkm_omac.getId())) {

            byte[] output = null;
            byte[] macKey = null;

            try {
                output = new byte[64];
                macKey = new byte[32];

                GOST3413ParameterSpec params = parameters.getParameterSpec(GOST3413ParameterSpec.class);
                byte[] iv = params.getIv();

                byte[] kdf_seed = new byte[8];

                // The KDF seed is the last 8 bytes of the IV; for a 16-byte IV that is bytes 8 to
                // 15. An IV shorter than 8 bytes makes arraycopy throw.
                System.arraycopy(iv, iv.length - 8, kdf_seed, 0, kdf_seed.length);

                GostR3411_2012_256_KDF_TREE kdf = new GostR3411_2012_256_KDF_TREE();

                // The generated content key is the KDF input key, with the label "kdf tree", the
                // IV-derived seed and 1 as the final argument. The 64 output bytes are then split
                // into two 32-byte keys.
                GostR3411_2012_256_KDFParameters kdfParams =
                        new GostR3411_2012_256_KDFParameters(encKey.getEncoded(), "kdf tree".getBytes(), kdf_seed, 1);

                kdf.init(kdfParams);

                kdf.generateBytes(output, 0, output.length);

                // MAC key is the second half of the KDF output
                System.arraycopy(output, 32, macKey, 0, 32);


                // content encryption key is the first half, for the chosen cipher
                if (encKeyAlgorithmOid.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm_omac.getId())) {
                    SecretKeyFactory factory = SecretKeyFactory.getInstance("Kuznyechik", "SC");
                    // Bytes 0 to 31 of the KDF output become the Kuznyechik content key; the Magma
                    // branch below uses the same bytes.
                    SecretKeySpec spec = new SecretKeySpec(output, 0, 32, factory.getAlgorithm());
                    encKey = factory.generateSecret(spec);
                    mac = new KuznyechikMacEngine.OMAC();
                } else {
                    SecretKeyFactory factory = SecretKeyFactory.getInstance("Magma", "SC");
                    SecretKeySpec spec = new SecretKeySpec(output, 0, 32, factory.getAlgorithm());
                    encKey = factory.generateSecret(spec);
                    mac = new MagmaMacEngine.OMAC();
                }

                // The MAC is keyed here, before buildStream places it in front of the cipher
                // stream, so it is ready when the first byte is written.
                mac.init(new KeyParameter(macKey));
                return this.buildStream(out, encKeyAlgorithmOid, encKey, mac, parameters, recipientInfos, encryptionProvider);

            } catch (InvalidKeySpecException e) {
                throw new CMSInternalException("invalid key spec", e);
            } catch (InvalidParameterSpecException e) {
                throw new CMSInternalException("invalid parameters", e);
            } finally {
                // Runs on both the normal return and any exception, so the derived key bytes in
                // these two buffers are always overwritten with zeros.
                if (output != null)
                    Arrays.fill(output, (byte) 0);
                if (macKey != null)
                    Arrays.fill(macKey, (byte) 0);
            }
        }


        // Non-OMAC path: mac stays null, and buildStream builds a plain cipher stream.
        return buildStream(out, encKeyAlgorithmOid, encKey, mac, parameters, recipientInfos, encryptionProvider);
    }

    /**
     * Returns 0 only when there is no originator info, no unprotected attributes, and every
     * recipient info has version 0. For example, recipient versions {0, 2} give 2, and an empty or
     * null vector gives 0.
     */
    private DERInteger computeVersion(ASN1EncodableVector infos) {
        if (this.originatorInfo == null && this.unprotectedAttrs == null) {
            for (int i = 0; infos != null && i < infos.size(); i++) {
                RecipientInfo info = (RecipientInfo) infos.get(i);
                if ((info.getVersion().getValue()).intValue() != 0) {
                    return new DERInteger(2);
                }
            }
            return new DERInteger(0);
        }
        return new DERInteger(2);
    }


    /**
     * The content type OID serves both as the key generator algorithm and, through buildEnvelope,
     * as the cipher algorithm; no ukm is supplied.
     */
    public OutputStream open(OutputStream out)
            throws NoSuchAlgorithmException, NoSuchProviderException, CMSInternalException, IOException {
        try {
            KeyGenerator keyGen = CipherFactory.INSTANCE.createKeyGenerator(getContentType(), null);
            return buildEnvelope(out, getContentType(), getSboxName(), keyGen, getRandom(), null);
        } catch (NoSuchAlgorithmException e) {
            throw new CMSInternalException("can't find key generation algorithm", e);
        }
    }


    /**
     * Writes the ContentInfo header: the envelopedData OID and an explicit [0] EnvelopedData
     * holding the version and recipient set. It then writes an EncryptedContentInfo with the
     * content OID and algorithm identifier, and leaves an implicit [0] octet string open for the
     * ciphertext.
     */
    protected OutputStream buildStream(OutputStream out, String encKeyAlgorithmOid, SecretKey encKey, Mac mac, AlgorithmParameters parameters, ASN1EncodableVector recipientInfos, String encryptionProviderName)
            throws NoSuchAlgorithmException, NoSuchProviderException, CMSInternalException {
        try {
            BERSequenceGenerator mainGen = new BERSequenceGenerator(out);
            mainGen.addObject(CMSObjectIdentifiers.envelopedData);

            BERSequenceGenerator envGen = new BERSequenceGenerator(mainGen.getRawOutputStream(), 0, true);
            // The OMAC algorithms add unprotected attributes [1] on close, which requires version 2.
            boolean omacContent = encKeyAlgorithmOid.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm_omac.getId())
                    || encKeyAlgorithmOid.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_magma_ctracpkm_omac.getId());
            envGen.addObject(omacContent ? new DERInteger(2) : computeVersion(recipientInfos));

            // The recipient infos are written as a complete encoded set, either BER or DER
            // depending on berEncoding.
            if (this.berEncoding) {
                envGen.getRawOutputStream().write(new BERSet(recipientInfos).getEncoded());
            } else {
                envGen.getRawOutputStream().write(new DERSet(recipientInfos).getEncoded());
            }

            Cipher cipher = CipherFactory.INSTANCE.createCipher(encKeyAlgorithmOid, encryptionProviderName);

            // Mode 1 is Cipher.ENCRYPT_MODE; the parameters created in buildEnvelope fix the IV
            // that the KDF seed was taken from.
            cipher.init(1, encKey, parameters);

            BERSequenceGenerator octetGen = new BERSequenceGenerator(envGen.getRawOutputStream());
            octetGen.addObject(new DERObjectIdentifier(getContentOid()));

            // If no parameters were created, the algorithm identifier uses whatever parameters the
            // cipher generated during init.
            ASN1Encodable enc = getAlgorithmIdentifier(encKeyAlgorithmOid, (parameters != null) ? parameters : cipher.getParameters());

            octetGen.getRawOutputStream().write(enc.getEncoded());
            BEROctetStringGenerator octetGen2 = new BEROctetStringGenerator(octetGen.getRawOutputStream(), 0, false);
            CipherOutputStream confCipherStream = null;

            // With bufferSize 1000, ciphertext is emitted as octet-string chunks of up to 1000
            // bytes.
            if (this.bufferSize != 0) {
                confCipherStream = new CipherOutputStream(octetGen2.getOctetOutputStream(new byte[this.bufferSize]), cipher);
            } else {

                confCipherStream = new CipherOutputStream(octetGen2.getOctetOutputStream(), cipher);
            }

            // Wrapping the cipher stream in MacOutputStream puts the MAC in front of encryption.
            // The cipher is passed in as well so close() can encrypt the final MAC with it.
            if (encKeyAlgorithmOid.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm_omac.getId())
                    || encKeyAlgorithmOid.equals(TC26ObjectIdentifiers.tc26_gostr3412_2015_magma_ctracpkm_omac.getId())) {

                MacOutputStream macOut = new MacOutputStream(confCipherStream, mac);
                return new EnvelopingOutputStream(macOut, mainGen, envGen, octetGen, cipher);
            }


            return new EnvelopingOutputStream(confCipherStream, mainGen, envGen, octetGen);
        } catch (NoSuchAlgorithmException e) {
            throw new CMSInternalException("unknown or unsupported algorithm", e);
        } catch (InvalidKeyException e) {
            throw new CMSInternalException("invalid key", e);
        } catch (NoSuchPaddingException e) {
            throw new CMSInternalException("required padding not supported", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CMSInternalException("invalid algorithm parameters", e);
        } catch (IOException e) {
            throw new CMSInternalException("error encoding algorithm parameters", e);
        }
    }


    /**
     * Affects only streams opened after the call; 0 switches to the unchunked octet stream.
     */
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }
}
