/*
 * Writes CMS SignedData in BER while the content streams through. open emits the ContentInfo
 * header, version, digest algorithm set and content type, then returns a stream that copies each
 * write into the octet string (unless detached) and into every signer's digest. Closing that
 * stream ends the content and writes certificates, CRLs, one SignerInfo per added Signer and then
 * those of signers held by the base class. generate runs open, write and close over a byte array
 * and parses the result. Signers must be added before open, since the digest set and digest chain
 * are fixed there.
 */
package ru.daltevan.cms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import ru.daltevan.crypto.cms.Signer;

/**
 * Generates CMS signed data: streaming through open(), or at once through generate(). Each
 * Signer's signed attributes and signature are made when the content stream is closed.
 */
public class CMSSignedDataGenerator extends CMSSignedGenerator {

    /**
     * SignerInf entries in the order they were added. open and close both walk this list, so its
     * order decides the order of digest algorithms and signer infos.
     */
    private final List signerInfs = new ArrayList();
    /**
     * Digests from addDigest, looked up in SignerInf with the signer's getDigest() value as key.
     */
    private final Map digests = new HashMap();
    /**
     * Buffer size for the encapsulated octet string stream. A value of 0 calls
     * getOctetOutputStream() with no buffer argument.
     */
    private int bufferSize = 1000;

    public CMSSignedDataGenerator() {
        super();
    }

    /**
     * The given digest is used, instead of a new one, by signers whose digest algorithm is name.
     */
    public void addDigest(String name, MessageDigest digest) {
        // The key must equal a signer's getDigest() value, since that is what SignerInf looks up.
        // With any other key the entry is not used and a new digest is created.
        digests.put(name, digest);
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void addSigner(Signer signer) throws NoSuchAlgorithmException, NoSuchProviderException, CMSInternalException {
        try {
            // SignerInf initialises its Signature immediately, so a key the provider rejects fails
            // here rather than at close.
            signerInfs.add(new SignerInf(signer));
        } catch (InvalidKeyException e) {
            throw new CMSInternalException("invalid signer key", e);
        }
    }

    public void addSigners(Collection signers) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, CMSInternalException {
        for (Iterator it = signers.iterator(); it.hasNext();) {
            // Uses the same construction as addSigner, but InvalidKeyException passes through
            // unwrapped. A failure partway through keeps the signers already added.
            signerInfs.add(new SignerInf((Signer) it.next()));
        }
    }

    /**
     * Signs content at once and returns the result parsed back.
     */
    public SignedDataParser generate(String contentType, byte[] content, boolean encapsulate) throws CMSInternalException {
        // These set generator state, which persists into later open calls on this instance.
        setSignedContentType(contentType);
        setDetached(!encapsulate);
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        try {
            OutputStream out = open(bOut);
            // Only close produces the signer infos. Without it, the buffer holds an unfinished
            // structure.
            out.write(content);
            out.close();
        } catch (IOException e) {
            throw new CMSInternalException("error generating signed data", e);
        }
        return new SignedDataParser(new ByteArrayInputStream(bOut.toByteArray()));
    }

    public OutputStream open(OutputStream out) throws IOException {
        // The outer ContentInfo is the signedData OID, then the SignedData sequence under explicit
        // context tag 0.
        BERSequenceGenerator cGen = new BERSequenceGenerator(out);
        cGen.addObject(CMSObjectIdentifiers.signedData);
        BERSequenceGenerator sGen = new BERSequenceGenerator(cGen.getRawOutputStream(), 0, true);
        sGen.addObject(new DERInteger(1));

        ASN1EncodableVector digestAlgs = new ASN1EncodableVector();
        // New signers' digest algorithms come first, then those of base-class signers. This is the
        // same order close uses for signer infos.
        for (Iterator it = signerInfs.iterator(); it.hasNext();) {
            digestAlgs.add(getAlgorithmIdentifier(((SignerInf) it.next()).digestOid));
        }
        for (Iterator it = signers.iterator(); it.hasNext();) {
            digestAlgs.add(((SignerInformation) it.next()).toSignerInfo().getDigestAlgorithm());
        }
        // The DER set is written whole through the raw stream, inside the still-open BER sequence.
        sGen.getRawOutputStream().write(new DERSet(digestAlgs).getEncoded());

        BERSequenceGenerator eiGen = new BERSequenceGenerator(sGen.getRawOutputStream());
        eiGen.addObject(new DERObjectIdentifier(getSignedContentType()));
        // Discard sink for detached mode: digests still see every byte, but nothing reaches the
        // output.
        OutputStream contentOut = new OutputStream() {
            public void write(int b) {
            }
        };
        BEROctetStringGenerator octGen = null;
        if (!isDetached()) {
            // eContent is written as an explicit [0] BER octet string. With a buffer, the content
            // goes out in segments of bufferSize bytes.
            octGen = new BEROctetStringGenerator(eiGen.getRawOutputStream(), 0, true);
            contentOut = bufferSize != 0 ? octGen.getOctetOutputStream(new byte[bufferSize]) : octGen.getOctetOutputStream();
        }
        for (Iterator it = signerInfs.iterator(); it.hasNext();) {
            // Each pass wraps the previous stream. For signers S1 and S2, a write reaches the
            // content sink, then S1's digest, then S2's, and close follows the same path down to
            // the octet stream.
            contentOut = new TeeStream(contentOut, new DigestOutputStream(((SignerInf) it.next()).digest));
        }
        return new SignedDataOutputStream(contentOut, cGen, sGen, eiGen);
    }

    /**
     * Per-signer state made at addSigner: the digest fed by the content stream and a Signature
     * already initialised for signing.
     */
    private class SignerInf {
        final Signer signer;
        final String digestOid;
        final MessageDigest digest;
        final Signature signature;

        SignerInf(Signer signer) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {
            CMSSignedHelper helper = CMSSignedHelper.INSTANCE;
            this.signer = signer;
            this.digestOid = signer.getDigest();
            // A digest from addDigest is used as given, so any bytes it already holds become part
            // of the hash.
            MessageDigest given = (MessageDigest) digests.get(digestOid);
            String digestName = helper.getDigestName(digestOid);
            this.digest = given != null ? given : helper.getDigest(digestName, null);
            String encOid = getEncryptionAlgorithmOid(signer.getPrivateKey(), digestOid);
            // The JCA name joins the two names; for example, SHA256 and RSA give SHA256withRSA. A
            // SecureRandom is passed to initSign only when the signer has one.
            this.signature = helper.createSignature(digestName + "with" + helper.getKeyAlgorithmName(encOid), null);
            if (signer.getRandom() != null) {
                signature.initSign(signer.getPrivateKey(), signer.getRandom());
            } else {
                signature.initSign(signer.getPrivateKey());
            }
        }

        /**
         * Called from close once the content is fully digested, once per signer.
         */
        SignerInfo toSignerInfo(DERObjectIdentifier contentType) throws IOException, SignatureException, CertificateEncodingException, NoSuchAlgorithmException, NoSuchProviderException {
            // digest() completes the hash and resets the digest. A copy is stored per digest OID,
            // and a later signer with the same OID overwrites it.
            byte[] hash = digest.digest();
            generatedDigests.put(digestOid, hash.clone());
            ASN1EncodableVector attrs = new ASN1EncodableVector();
            if (signer.isAddContentType()) {
                attrs.add(new Attribute(CMSAttributes.contentType, new DERSet(contentType)));
            }
            if (signer.isAddSigningTime()) {
                attrs.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
            }
            // The message digest attribute is always added, because the signature covers only the
            // attributes and reaches the content through this hash.
            attrs.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(hash))));
            byte[] certBytes = signer.getCertificate().getEncoded();
            if (signer.isAddSigningCertificateV2()) {
                // ESSCertIDv2 hashes the certificate with the signer's own digest algorithm, while
                // ESSCertID below always uses SHA-1.
                MessageDigest certDigest = CMSSignedHelper.INSTANCE.getDigest(CMSSignedHelper.INSTANCE.getDigestName(digestOid), null);
                attrs.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(
                        new ESSCertIDv2[] { new ESSCertIDv2(getAlgorithmIdentifier(digestOid), certDigest.digest(certBytes)) }))));
            }
            if (signer.isAddSigningCertificate()) {
                attrs.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate, new DERSet(new SigningCertificate(
                        new ESSCertID(CMSSignedHelper.INSTANCE.getDigest("SHA1", null).digest(certBytes))))));
            }
            if (signer.getContentTimeStamp() != null) {
                // The timestamp bytes must hold one DER-encoded object; a parse failure surfaces
                // as IOException from close.
                attrs.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_contentTimestamp, new DERSet(ASN1Object.fromByteArray(signer.getContentTimeStamp()))));
            }
            ASN1Set signedAttrs = new DERSet(attrs);
            // The SET encoding is what gets signed, even though SignerInfo stores the attributes
            // under implicit [0]. DERSet puts them in DER order, so the signed bytes match what
            // verifiers re-encode.
            signature.update(signedAttrs.getEncoded());
            X509CertificateStructure cert = X509CertificateStructure.getInstance(ASN1Object.fromByteArray(certBytes));
            String encOid = getEncryptionAlgorithmOid(signer.getPrivateKey(), digestOid);
            // The signer is identified by its certificate's issuer and serial number. Unsigned
            // attributes are left out.
            return new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(cert.getIssuer(), cert.getSerialNumber().getValue())),
                    getAlgorithmIdentifier(digestOid), signedAttrs, getAlgorithmIdentifier(encOid), new DEROctetString(signature.sign()), null);
        }
    }

    /**
     * Content stream handed out by open. Writes go to the digest chain, and close finishes the
     * whole SignedData.
     */
    private class SignedDataOutputStream extends OutputStream {
        private final OutputStream out;
        private final BERSequenceGenerator cGen;
        private final BERSequenceGenerator sGen;
        private final BERSequenceGenerator eiGen;

        SignedDataOutputStream(OutputStream out, BERSequenceGenerator cGen, BERSequenceGenerator sGen, BERSequenceGenerator eiGen) {
            this.out = out;
            this.cGen = cGen;
            this.sGen = sGen;
            this.eiGen = eiGen;
        }

        public void write(int b) throws IOException {
            out.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
        }

        /**
         * Ends the content, then writes the certificates, CRLs and signer infos.
         */
        public void close() throws IOException {
            // Close follows the SignedData layout: content and EncapsulatedContentInfo end first,
            // then certificates [0], CRLs [1] and signer infos. An empty certificate or CRL list
            // is left out rather than written as an empty set.
            out.close();
            eiGen.close();
            if (!certificates.isEmpty()) {
                sGen.getRawOutputStream().write(new DERTaggedObject(false, 0, CMSUtils.createSetFromList(certificates)).getEncoded());
            }
            if (!crls.isEmpty()) {
                sGen.getRawOutputStream().write(new DERTaggedObject(false, 1, CMSUtils.createSetFromList(crls)).getEncoded());
            }
            ASN1EncodableVector signerInfos = new ASN1EncodableVector();
            DERObjectIdentifier contentType = new DERObjectIdentifier(getSignedContentType());
            for (Iterator it = signerInfs.iterator(); it.hasNext();) {
                try {
                    // Any failure while building a SignerInfo is rethrown as IOException, the only
                    // checked type close may throw.
                    signerInfos.add(((SignerInf) it.next()).toSignerInfo(contentType));
                } catch (Exception e) {
                    throw new IOException("error creating signer info", e);
                }
            }
            for (Iterator it = signers.iterator(); it.hasNext();) {
                // Base-class SignerInformation entries are copied as they are, after the newly
                // made infos.
                signerInfos.add(((SignerInformation) it.next()).toSignerInfo());
            }
            sGen.getRawOutputStream().write(new DERSet(signerInfos).getEncoded());
            // Closing sGen, then cGen, ends the SignedData and ContentInfo BER sequences.
            sGen.close();
            cGen.close();
        }
    }

    /**
     * Sends every write and the close to a first, then b. An exception from a stops b from
     * receiving that call.
     */
    private static class TeeStream extends OutputStream {
        private final OutputStream a;
        private final OutputStream b;

        TeeStream(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        public void write(int v) throws IOException {
            a.write(v);
            b.write(v);
        }

        public void write(byte[] buf, int off, int len) throws IOException {
            a.write(buf, off, len);
            b.write(buf, off, len);
        }

        public void close() throws IOException {
            a.close();
            b.close();
        }
    }

    /**
     * Feeds bytes into a Signature. The single-byte write goes through the array write, so both
     * paths share the SignatureException conversion, which keeps only the exception's text.
     */
    static class SignatureOutputStream extends OutputStream {
        private final Signature sig;

        SignatureOutputStream(Signature sig) {
            this.sig = sig;
        }

        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            try {
                sig.update(b, off, len);
            } catch (SignatureException e) {
                throw new IOException(e.toString());
            }
        }
    }

    /**
     * Feeds bytes into a MessageDigest. Its close is the inherited no-op, so closing the chain
     * leaves the hash for toSignerInfo to finish.
     */
    static class DigestOutputStream extends OutputStream {
        private final MessageDigest digest;

        DigestOutputStream(MessageDigest digest) {
            this.digest = digest;
        }

        public void write(int b) {
            digest.update((byte) b);
        }

        public void write(byte[] b, int off, int len) {
            digest.update(b, off, len);
        }
    }
}
