/*
 * Wraps one CMS SignerInfo, unpacking its signer identifier, algorithms, signed and unsigned
 * attribute sets and signature bytes into fields when it is built. Both verify methods end in
 * verifyWithKey, which hashes the content (or takes rawContent as the digest), checks it against
 * the messageDigest attribute and verifies the signature. When there are neither signed attributes
 * nor content, verifyWithKey hands off to verifyRawSignature instead. The certificate form of
 * verify first checks signing time and the ESS signing-certificate attributes. contentDigest is
 * assigned only inside verifyWithKey, so getContentDigest needs a prior verify. Attribute-changing
 * methods never alter this object; they return a new instance built by replaceUnsignedAttributes.
 */
package ru.daltevan.cms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import ru.daltevan.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.OtherSigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Name;
import ru.daltevan.crypto.cms.Signer;
import ru.daltevan.sccsp_obfuscated.CmsAttributeIdentifiers;
import ru.daltevan.sccsp_obfuscated.SignedAttributeOids;
import org.bouncycastle.asn1.cms.Time;

/**
 * One signer's entry, readable through getters and checkable through verify; it keeps no link to
 * the signed-data structure it came from.
 */
public class SignerInformation {
    /**
     * Digest used during the last verify: computed from content, or taken from rawContent when
     * content is null; null until verify runs, and may stay null on the raw path.
     */
    private byte[] contentDigest;
    /**
     * Kept unchanged so toSignerInfo can return it and replaceUnsignedAttributes can copy every
     * part except the unsigned attributes.
     */
    private SignerInfo signerInfo;
    private SignerId signerId;
    private DERObjectIdentifier contentType;
    private AlgorithmIdentifier digestAlgorithm;
    private ASN1Set signedAttributes;
    private ASN1Set unsignedAttributes;
    private AlgorithmIdentifier digestEncryptionAlgorithm;
    private byte[] signature;
    /**
     * Streamed through the digest, and also through the signature when there are no signed
     * attributes; when null, rawContent is treated as an already computed digest.
     */
    private CMSProcessable content;
    private byte[] rawContent;

    /**
     * A tagged SID carries a subject key identifier; an untagged one carries issuer and serial
     * number. Only the issuer re-encoding can raise IOException here, and it is turned into
     * IllegalArgumentException.
     */
    public SignerInformation(SignerInfo signerInfo, DERObjectIdentifier contentType, CMSProcessable content, byte[] rawContent) {
        this.signerInfo = signerInfo;
        this.contentType = contentType;
        this.signerId = new SignerId();
        try {
            SignerIdentifier sid = signerInfo.getSID();
            if (sid.isTagged()) {
                this.signerId.setSubjectKeyIdentifier(ASN1OctetString.getInstance(sid.getId()).getOctets());
            } else {
                IssuerAndSerialNumber encSid = IssuerAndSerialNumber.getInstance(sid.getId());
                ByteArrayOutputStream issuerStream = new ByteArrayOutputStream();
                // SignerId stores the issuer as encoded bytes, so the name is written out with
                // ASN1OutputStream first.
                new ASN1OutputStream(issuerStream).writeObject(encSid.getName());
                this.signerId.setIssuer(issuerStream.toByteArray());
                this.signerId.setSerialNumber(encSid.getSerialNumber().getValue());
            }
            this.digestAlgorithm = signerInfo.getDigestAlgorithm();
            this.signedAttributes = signerInfo.getAuthenticatedAttributes();
            this.unsignedAttributes = signerInfo.getUnauthenticatedAttributes();
            this.digestEncryptionAlgorithm = signerInfo.getDigestEncryptionAlgorithm();
            this.signature = signerInfo.getEncryptedDigest().getOctets();
            this.content = content;
            this.rawContent = rawContent;
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid sid in SignerInfo");
        }
    }

    /**
     * Rejects a block whose first byte is not 48, then parses one sequence. The re-encoded
     * DigestInfo must have the same length as the block, so trailing bytes fail: a 35-byte block
     * whose DigestInfo encodes to 34 bytes throws "malformed RSA signature".
     */
    private DigestInfo decodeDigestInfo(byte[] sigBlock) throws IOException, CMSInternalException {
        if (sigBlock[0] != 48) {
            throw new IOException("not a digest info object");
        }
        ASN1InputStream aIn = new ASN1InputStream(sigBlock);
        DigestInfo digInfo = new DigestInfo((ASN1Sequence) aIn.readObject());
        if (digInfo.getEncoded().length == sigBlock.length) {
            return digInfo;
        }
        throw new CMSInternalException("malformed RSA signature");
    }

    /**
     * The serial must equal the SID serial. The issuer is compared only when one of the
     * GeneralNames has tag 4; the first such name is used, and with none the issuer goes
     * unchecked.
     */
    private void checkIssuerSerial(IssuerSerial issuerSerial) throws CMSInternalException {
        if (!issuerSerial.getSerial().getValue().equals(getSID().getSerialNumber())) {
            throw new CMSInternalException("serial number does not match certID");
        }
        ASN1Encodable issuer = null;
        GeneralName[] names = issuerSerial.getIssuer().getNames();
        int i = 0;
        while (true) {
            if (i == names.length) {
                break;
            } else if (names[i].getTagNo() == 4) {
                issuer = X509Name.getInstance(names[i].getName());
                break;
            } else {
                i++;
            }
        }
        try {
            if (issuer != null) {
                if (!Arrays.equals(issuer.getEncoded(), getSID().getIssuer().getEncoded())) {
                    throw new CMSInternalException("issuer does not match certID");
                }
            }
        } catch (IOException e) {
            throw new CMSInternalException("issuer name encoding problem");
        }
    }

    /**
     * The algorithm name is the helper's digest name, then "with", then its key algorithm name: if
     * these are X and Y, the name is "XwithY". Mismatches found here raise SignatureException,
     * which leaves as CMSInternalException, while a signature that merely fails returns false.
     */
    private boolean verifyWithKey(PublicKey key, AttributeTable tbl, String providerName) throws CMSInternalException, NoSuchAlgorithmException, NoSuchProviderException {
        CMSSignedHelper helper = CMSSignedHelper.INSTANCE;
        String digestName = helper.getDigestName(getDigestAlgOID());
        Signature sig = helper.createSignature(digestName + "with" + helper.getKeyAlgorithmName(getEncryptionAlgOID()), providerName);
        MessageDigest digest = helper.getDigest(digestName, providerName);
        try {
            sig.initVerify(key);
            // Without signed attributes the signature covers the content itself.
            if (this.signedAttributes == null) {
                // With neither signed attributes nor content, rawContent is taken as the digest,
                // and the signature is checked against it directly.
                if (this.content == null) {
                    this.contentDigest = this.rawContent;
                    return verifyRawSignature(this.contentDigest, key, getSignature(), providerName);
                }
                // The content is written twice, once into the signature and once into the digest,
                // so the CMSProcessable must be writable more than once.
                this.content.write(new CMSSignedDataGenerator.SignatureOutputStream(sig));
                this.content.write(new CMSSignedDataGenerator.DigestOutputStream(digest));
                this.contentDigest = digest.digest();
            } else {
                // With signed attributes, the signature covers their encoding, and the content is
                // tied in only through the messageDigest attribute.
                if (this.content != null) {
                    this.content.write(new CMSSignedDataGenerator.DigestOutputStream(digest));
                    this.contentDigest = digest.digest();
                } else {
                    this.contentDigest = this.rawContent;
                }
                Attribute hash = tbl.get(CmsAttributeIdentifiers.messageDigest);
                Attribute contentTypeAttr = tbl.get(CmsAttributeIdentifiers.contentType);
                if (hash == null) {
                    throw new SignatureException("messageDigest attribute not found");
                }
                // Only the first value of the attribute is examined.
                DERObject hashObj = hash.getAttrValues().getObjectAt(0).getDERObject();
                if (hashObj instanceof ASN1OctetString) {
                    if (!MessageDigest.isEqual(this.contentDigest, ((ASN1OctetString) hashObj).getOctets())) {
                        throw new SignatureException("messageDigest attribute does not match hash");
                    }
                } else if ((hashObj instanceof DERNull) && this.contentDigest != null) {
                    throw new SignatureException("invalid messageDigest attribute");
                }
                // The contentType attribute is optional; when present it must equal the content
                // type given to the constructor.
                if (contentTypeAttr != null) {
                    if (!((DERObjectIdentifier) contentTypeAttr.getAttrValues().getObjectAt(0)).equals(this.contentType)) {
                        throw new SignatureException("invalid contentType");
                    }
                }
                sig.update(getEncodedSignedAttributes());
            }
            return sig.verify(getSignature());
        } catch (InvalidKeyException e) {
            throw new CMSInternalException("inappropriate key", e);
        } catch (IOException e) {
            throw new CMSInternalException("can't parse signature", e);
        } catch (SignatureException e) {
            throw new CMSInternalException(e);
        }
    }

    /**
     * Checks a signature over an existing digest rather than over data. RSA goes through a Cipher
     * in mode 2, whose output must parse as a DigestInfo with this signer's digest OID, absent or
     * NULL parameters and equal digest bytes; any mismatch returns false. The GOST key algorithms
     * use their "NONEwith" signatures, fed the digest bytes as they are. Any other key algorithm
     * throws.
     */
    private boolean verifyRawSignature(byte[] digest, PublicKey key, byte[] signatureBytes, String providerName) throws NoSuchAlgorithmException, NoSuchProviderException, CMSInternalException {
        String keyAlgorithm = CMSSignedHelper.INSTANCE.getKeyAlgorithmName(getEncryptionAlgOID());
        try {
            if (keyAlgorithm.equals("RSA")) {
                Cipher cipher;
                if (providerName != null) {
                    cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", providerName);
                } else {
                    cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                }
                cipher.init(2, key);
                DigestInfo digInfo = decodeDigestInfo(cipher.doFinal(signatureBytes));
                if (!digInfo.getAlgorithmId().getObjectId().equals(this.digestAlgorithm.getObjectId())) {
                    return false;
                }
                if (!isNullParameter(digInfo.getAlgorithmId().getParameters())) {
                    return false;
                }
                return MessageDigest.isEqual(digest, digInfo.getDigest());
            }
            Signature verifier;
            if (keyAlgorithm.equals("ECGOST3410")) {
                if (providerName != null) {
                    verifier = Signature.getInstance("NONEwithECGOST3410", providerName);
                } else {
                    verifier = Signature.getInstance("NONEwithECGOST3410");
                }
                verifier.initVerify(key);
                verifier.update(digest);
                return verifier.verify(signatureBytes);
            } else if (keyAlgorithm.equals("GOSTR3410-2012-256")) {
                if (providerName != null) {
                    verifier = Signature.getInstance("NONEwithGOSTR3410-2012-256", providerName);
                } else {
                    verifier = Signature.getInstance("NONEwithGOSTR3410-2012-256");
                }
                verifier.initVerify(key);
                verifier.update(digest);
                return verifier.verify(signatureBytes);
            } else if (keyAlgorithm.equals("GOSTR3410-2012-512")) {
                if (providerName != null) {
                    verifier = Signature.getInstance("NONEwithGOSTR3410-2012-512", providerName);
                } else {
                    verifier = Signature.getInstance("NONEwithGOSTR3410-2012-512");
                }
                verifier.initVerify(key);
                verifier.update(digest);
                return verifier.verify(signatureBytes);
            } else {
                throw new CMSInternalException("not supported algorithm: " + keyAlgorithm);
            }
        } catch (NoSuchAlgorithmException ex) {
            throw ex;
        } catch (NoSuchProviderException ex2) {
            throw ex2;
        } catch (GeneralSecurityException e) {
            throw new CMSInternalException("exception processing signature", e);
        } catch (IOException e2) {
            throw new CMSInternalException("exception decoding signature", e2);
        }
    }

    /**
     * Returns null for an absent object, so missing algorithm parameters come back as null rather
     * than an empty array.
     */
    private byte[] encodeToBytes(DEREncodable object) throws IOException {
        if (object == null) {
            return null;
        }
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        new ASN1OutputStream(byteOut).writeObject(object);
        return byteOut.toByteArray();
    }

    /**
     * Absent parameters and an explicit ASN.1 NULL count the same.
     */
    private boolean isNullParameter(DEREncodable derEncodable) {
        return (derEncodable instanceof ASN1Null) || derEncodable == null;
    }

    /**
     * Rebuilds the SignerInfo with every field but the unsigned attributes copied over; a null
     * table drops the unsigned set. rawContent is not carried over, so the copy can only verify
     * through content or, lacking it, on the raw path with a null digest.
     */
    public static SignerInformation replaceUnsignedAttributes(SignerInformation signerInformation, AttributeTable unsignedAttributes) {
        SignerInfo sInfo = signerInformation.signerInfo;
        DERSet derUnsignedAttr = null;
        if (unsignedAttributes != null) {
            derUnsignedAttr = new DERSet(unsignedAttributes.toASN1EncodableVector());
        }
        return new SignerInformation(new SignerInfo(sInfo.getSID(), sInfo.getDigestAlgorithm(), sInfo.getAuthenticatedAttributes(), sInfo.getDigestEncryptionAlgorithm(), sInfo.getEncryptedDigest(), derUnsignedAttr), signerInformation.contentType, signerInformation.content, null);
    }

    /**
     * Signs this signer's signature bytes as content with a new generator and takes the first
     * signer it produces. The passed Signer is changed so it adds no contentType attribute. The
     * result is stored as a countersignature attribute in a new instance; this one stays as it
     * was.
     */
    public SignerInformation addCounterSignature(Signer signer) throws NoSuchAlgorithmException, NoSuchProviderException, CMSInternalException {
        CMSSignedDataGenerator sigGen = new CMSSignedDataGenerator();
        signer.setAddContentType(false);
        sigGen.addSigner(signer);
        SignerInformation counterSigInf = (SignerInformation) sigGen.generate("1.2.840.113549.1.7.1", this.signature, false).getSignerInfos().getSigners().iterator().next();
        String counterSigOid = SignedAttributeOids.counterSignatureOid;
        Attribute unsignedAttr = new Attribute(new DERObjectIdentifier(counterSigOid), new DERSet(counterSigInf.toSignerInfo()));
        AttributeTable unsignedAttributes = getUnsignedAttributes();
        if (unsignedAttributes == null) {
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(unsignedAttr);
            unsignedAttributes = new AttributeTable(v);
        } else {
            unsignedAttributes.addAttribute(new DERObjectIdentifier(counterSigOid), unsignedAttr);
        }
        return replaceUnsignedAttributes(this, unsignedAttributes);
    }

    /**
     * Chains the additions, each building on the previous result; an empty collection returns this
     * instance.
     */
    public SignerInformation addCounterSignatures(Collection signers) throws NoSuchAlgorithmException, NoSuchProviderException, CMSInternalException {
        Iterator iterator = signers.iterator();
        SignerInformation res = this;
        while (iterator.hasNext()) {
            res = res.addCounterSignature((Signer) iterator.next());
        }
        return res;
    }

    /**
     * value must hold a complete encoded ASN.1 object: it is parsed and wrapped as the attribute's
     * single value. Parse errors become CMSInternalException, and the result is a new instance.
     */
    public SignerInformation addUnsignedAttribute(DERObjectIdentifier oid, byte[] value) throws CMSInternalException {
        Attribute unsignedAttr;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            byteOut.write(value);
            unsignedAttr = new Attribute(oid, new DERSet(new ASN1InputStream(new ByteArrayInputStream(byteOut.toByteArray())).readObject()));
            AttributeTable unsignedAttributes = getUnsignedAttributes();
            if (unsignedAttributes == null) {
                ASN1EncodableVector v = new ASN1EncodableVector();
                v.add(unsignedAttr);
                unsignedAttributes = new AttributeTable(v);
            } else {
                unsignedAttributes.addAttribute(oid, unsignedAttr);
            }
            return replaceUnsignedAttributes(this, unsignedAttributes);
        } catch (IOException e) {
            throw new CMSInternalException("attribute decoding problem", e);
        }
    }

    /**
     * Returns a copy, and throws until a verify call has set a digest.
     */
    public byte[] getContentDigest() {
        byte[] digest = this.contentDigest;
        if (digest != null) {
            return digest.clone();
        }
        throw new IllegalStateException("method can only be called after verify");
    }

    /**
     * Reads the contentType signed attribute, not the contentType field; null when there are no
     * signed attributes or no such attribute.
     */
    public String getContentType() {
        AttributeTable signedAttr = getSignedAttributes();
        if (signedAttr != null) {
            Attribute ctAttr = signedAttr.get(CmsAttributeIdentifiers.contentType);
            if (ctAttr != null) {
                return DERObjectIdentifier.getInstance(ctAttr.getAttrValues().getObjectAt(0).getDERObject()).getId();
            }
            return null;
        }
        return null;
    }

    /**
     * Each value of each countersignature attribute becomes its own SignerInformation whose
     * content is this signer's signature bytes, so verifying it checks the countersignature over
     * those bytes. Empty when there are no unsigned attributes.
     */
    public Collection getCounterSignatures() {
        List<SignerInformation> counters = new ArrayList<>();
        AttributeTable unsignedAttrs = getUnsignedAttributes();
        if (unsignedAttrs == null) {
            return counters;
        }
        DEREncodableVector allAttrs = unsignedAttrs.getAll(CmsAttributeIdentifiers.counterSignature);
        for (int i = 0; i < allAttrs.size(); i++) {
            Enumeration values = Attribute.getInstance(allAttrs.get(i)).getAttrValues().getObjects();
            while (values.hasMoreElements()) {
                SignerInformation signerInformation = new SignerInformation(SignerInfo.getInstance(values.nextElement()), this.contentType, new CMSProcessableByteArray(getSignature()), null);
                counters.add(signerInformation);
            }
        }
        return counters;
    }

    public String getDigestAlgOID() {
        return this.digestAlgorithm.getObjectId().getId();
    }

    public byte[] getDigestAlgParams() {
        try {
            return encodeToBytes(this.digestAlgorithm.getParameters());
        } catch (Exception e) {
            throw new RuntimeException("exception getting digest parameters", e);
        }
    }

    /**
     * This DER encoding is what verifyWithKey feeds to the signature when signed attributes exist;
     * null when there are none.
     */
    public byte[] getEncodedSignedAttributes() throws IOException {
        if (this.signedAttributes != null) {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            new DEROutputStream(bOut).writeObject(this.signedAttributes);
            return bOut.toByteArray();
        }
        return null;
    }

    public String getEncryptionAlgOID() {
        return this.digestEncryptionAlgorithm.getObjectId().getId();
    }

    public byte[] getEncryptionAlgParams() {
        try {
            return encodeToBytes(this.digestEncryptionAlgorithm.getParameters());
        } catch (Exception e) {
            throw new RuntimeException("exception getting encryption parameters", e);
        }
    }

    /**
     * Returns the first value of the messageDigest signed attribute, or null when that attribute
     * or the whole signed set is missing.
     */
    public byte[] getMessageDigest() {
        AttributeTable signedAttr = getSignedAttributes();
        if (signedAttr != null) {
            Attribute md = signedAttr.get(CmsAttributeIdentifiers.messageDigest);
            if (md != null) {
                return ASN1OctetString.getInstance(md.getAttrValues().getObjectAt(0).getDERObject()).getOctets();
            }
            return null;
        }
        return null;
    }

    public SignerId getSID() {
        return this.signerId;
    }

    /**
     * A copy each call, so callers cannot alter the stored signature.
     */
    public byte[] getSignature() {
        return this.signature.clone();
    }

    /**
     * Builds a new table from the stored set on each call, which lets the attribute methods edit
     * the result and then copy it into a new instance.
     */
    public AttributeTable getSignedAttributes() {
        if (this.signedAttributes == null) {
            return null;
        }
        return new AttributeTable(this.signedAttributes);
    }

    public Date getSigningTime() {
        AttributeTable signedAttrTable = getSignedAttributes();
        if (signedAttrTable != null) {
            Attribute signingTime = signedAttrTable.get(CmsAttributeIdentifiers.signingTime);
            if (signingTime != null) {
                return Time.getInstance(signingTime.getAttrValues().getObjectAt(0).getDERObject()).getDate();
            }
            return null;
        }
        return null;
    }

    public AttributeTable getUnsignedAttributes() {
        if (this.unsignedAttributes == null) {
            return null;
        }
        return new AttributeTable(this.unsignedAttributes);
    }

    public int getVersion() {
        return this.signerInfo.getVersion().getValue().intValue();
    }

    /**
     * Always returns a new instance; when there are no unsigned attributes, the copy simply has
     * none.
     */
    public SignerInformation removeUnsignedAttribute(DERObjectIdentifier oid) throws CMSInternalException {
        AttributeTable unsignedAttributes = getUnsignedAttributes();
        if (unsignedAttributes != null) {
            unsignedAttributes.removeAttribute(oid);
        }
        return replaceUnsignedAttributes(this, unsignedAttributes);
    }

    public SignerInfo toSignerInfo() {
        return this.signerInfo;
    }

    public boolean verify(PublicKey pubKey, String sigProvider) throws NoSuchAlgorithmException, NoSuchProviderException, CMSInternalException {
        return verifyWithKey(pubKey, getSignedAttributes(), sigProvider);
    }

    /**
     * When a signingTime attribute exists, the certificate must be valid at that time, or the
     * certificate exceptions are thrown. Each ESS attribute present (v1, v2, other) is checked on
     * its own, using only its first cert ID: the issuer/serial must match the SID and the
     * certificate hash must match. v1 always hashes with SHA-1, the others with the algorithm
     * named in the ID. Only then is the signature checked with the certificate's key.
     */
    public boolean verify(X509Certificate idSafeCert, String sigProvider) throws NoSuchAlgorithmException, NoSuchProviderException, CertificateExpiredException, CertificateNotYetValidException, CMSInternalException {
        Attribute signingTimeAttr;
        AttributeTable tbl = getSignedAttributes();
        if (tbl != null && (signingTimeAttr = tbl.get(CmsAttributeIdentifiers.signingTime)) != null) {
            Time signTime = Time.getInstance(signingTimeAttr.getAttrValues().getObjectAt(0).getDERObject());
            idSafeCert.checkValidity(signTime.getDate());
        }
        if (tbl != null) {
            byte[] certHash = null;
            Attribute certAttr = tbl.get(CmsAttributeIdentifiers.signingCertificate);
            if (certAttr != null) {
                ESSCertID certID = SigningCertificate.getInstance(certAttr.getAttrValues().getObjectAt(0).getDERObject()).getCerts()[0];
                if (certID.getIssuerSerial() != null) {
                    checkIssuerSerial(certID.getIssuerSerial());
                }
                try {
                    certHash = MessageDigest.getInstance("SHA-1").digest(idSafeCert.getEncoded());
                } catch (CertificateEncodingException e) {
                    throw new CMSInternalException("certificate encoding problem", e);
                }
                if (!MessageDigest.isEqual(certID.getCertHash(), certHash)) {
                    throw new CMSInternalException("certificate hash does not match certID");
                }
            }
            Attribute certV2Attr = tbl.get(CmsAttributeIdentifiers.signingCertificateV2);
            if (certV2Attr != null) {
                ESSCertIDv2 certIDv2 = SigningCertificateV2.getInstance(certV2Attr.getAttrValues().getObjectAt(0).getDERObject()).getCerts()[0];
                if (certIDv2.getIssuerSerial() != null) {
                    checkIssuerSerial(certIDv2.getIssuerSerial());
                }
                try {
                    certHash = MessageDigest.getInstance(CMSUtils.getDigestName(certIDv2.getHashAlgorithm().getObjectId().getId())).digest(idSafeCert.getEncoded());
                } catch (CertificateEncodingException e2) {
                    throw new CMSInternalException("certificate encoding problem", e2);
                }
                if (!MessageDigest.isEqual(certIDv2.getCertHash(), certHash)) {
                    throw new CMSInternalException("certificate hash does not match certID");
                }
            }
            Attribute otherCertAttr = tbl.get(CmsAttributeIdentifiers.otherSigningCertificate);
            if (otherCertAttr != null) {
                OtherCertID otherCertID = OtherSigningCertificate.getInstance(otherCertAttr.getAttrValues().getObjectAt(0).getDERObject()).getCerts()[0];
                if (otherCertID.getIssuerSerial() != null) {
                    checkIssuerSerial(otherCertID.getIssuerSerial());
                }
                try {
                    certHash = MessageDigest.getInstance(CMSUtils.getDigestName(otherCertID.getAlgorithmHash().getObjectId().getId())).digest(idSafeCert.getEncoded());
                } catch (CertificateEncodingException e3) {
                    throw new CMSInternalException("certificate encoding problem", e3);
                }
                if (!MessageDigest.isEqual(otherCertID.getCertHash(), certHash)) {
                    throw new CMSInternalException("certificate hash does not match certID");
                }
            }
        }
        return verifyWithKey(idSafeCert.getPublicKey(), tbl, sigProvider);
    }
}
