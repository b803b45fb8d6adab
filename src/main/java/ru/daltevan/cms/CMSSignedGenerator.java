/*
 * Base for CMS signed-data generators. It collects the certificates, CRLs, existing signers and
 * content settings that a subclass gathers before signing, and it maps a private key to the digest
 * and signature algorithm OIDs for a signer. The two OID lookups pick from the static constants by
 * key class and algorithm name, and they return null when no case matches.
 * createSignedAttributeMap, toAttributeSet and getAlgorithmIdentifier build the pieces a subclass
 * assembles into a signer. The add methods append to the shared lists; certificates and CRLs that
 * are already present are skipped.
 */
package ru.daltevan.cms;

import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import ru.daltevan.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AttributeCertificate;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import ru.daltevan.crypto.provider.JDKECGOST3410PublicKey;
import ru.daltevan.crypto.provider.JDKHSMPrivateKey;
import ru.daltevan.crypto.provider.JDKPKCS11PrivateKey;
import ru.daltevan.crypto.provider.MSCAPIPrivateKey;
import ru.daltevan.crypto.provider.interfaces.ECGOST3410PrivateKey;
import org.bouncycastle.x509.X509AttributeCertificate;
import org.bouncycastle.x509.X509Store;

public class CMSSignedGenerator {
    public static final String DATA;
    public static final String DIGEST_SHA1;
    public static final String DIGEST_MD5;
    public static final String DIGEST_GOST3411;
    public static final String DIGEST_GOST3411_CP;
    public static final String DIGEST_GOSTR3411_2012_256;
    public static final String DIGEST_GOSTR3411_2012_512;
    public static final String ENCRYPTION_RSA;
    public static final String ENCRYPTION_GOST3410;
    public static final String ENCRYPTION_GOST3410_CP;
    public static final String ENCRYPTION_ECGOST3410;
    public static final String ENCRYPTION_ECGOST3410_CP;
    public static final String ENCRYPTION_GOSTR3410_2012_256;
    public static final String ENCRYPTION_GOSTR3410_2012_512;
    /**
     * OIDs in this set get an AlgorithmIdentifier without parameters from getAlgorithmIdentifier;
     * the static block creates it empty.
     */
    private static final Set noParamAlgorithms;
    /**
     * Holds both X509CertificateStructure entries from addCertificatesAndCRLs and implicitly
     * tagged attribute certificates from addAttributeCertificates, in the order they were added.
     */
    protected List certificates;
    protected List crls;
    protected List signers;
    /**
     * Exposed only as a copy through getGeneratedDigests, so callers cannot alter this map.
     */
    protected Map generatedDigests;
    private String signedContentType;
    private boolean detached;
    static {
        DATA = PKCSObjectIdentifiers.data.getId();
        DIGEST_SHA1 = OIWObjectIdentifiers.idSHA1.getId();
        DIGEST_MD5 = PKCSObjectIdentifiers.md5.getId();
        DIGEST_GOST3411 = DalteVanObjectIdentifiers.gostR3411.getId();
        DIGEST_GOST3411_CP = CryptoProObjectIdentifiers.gostR3411.getId();
        DIGEST_GOSTR3411_2012_256 = TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId();
        DIGEST_GOSTR3411_2012_512 = TC26ObjectIdentifiers.tc26_gost3411_2012_512.getId();
        ENCRYPTION_RSA = PKCSObjectIdentifiers.rsaEncryption.getId();
        ENCRYPTION_GOST3410 = DalteVanObjectIdentifiers.gostR3410_94.getId();
        ENCRYPTION_GOST3410_CP = CryptoProObjectIdentifiers.gostR3410_94.getId();
        ENCRYPTION_ECGOST3410 = DalteVanObjectIdentifiers.gostR3410_2001.getId();
        ENCRYPTION_ECGOST3410_CP = CryptoProObjectIdentifiers.gostR3410_2001.getId();
        ENCRYPTION_GOSTR3410_2012_256 = TC26ObjectIdentifiers.tc26_gost3410_2012_256.getId();
        ENCRYPTION_GOSTR3410_2012_512 = TC26ObjectIdentifiers.tc26_gost3410_2012_512.getId();
        noParamAlgorithms = new HashSet();
    }

    protected CMSSignedGenerator() {
        this.certificates = new ArrayList();
        this.crls = new ArrayList();
        this.signers = new ArrayList();
        this.generatedDigests = new HashMap();
        // The default content type is a dotted OID string, which setSignedContentType can replace.
        this.signedContentType = "1.2.840.113549.1.7.1";
        this.detached = false;
    }

    /**
     * Picks the digest OID from the key: RSA keys get SHA-1, and GOST keys get the hash that
     * matches their algorithm name and parameter set; any other key yields null.
     */
    protected String getDigestAlgorithmOid(final PrivateKey privateKey) {
        String s = null;
        if (privateKey instanceof RSAPrivateKey || "RSA".equalsIgnoreCase(privateKey.getAlgorithm())) {
            s = DIGEST_SHA1;
        } else if (privateKey instanceof ECGOST3410PrivateKey || "ECGOST3410".equalsIgnoreCase(privateKey.getAlgorithm())) {
            final ECGOST3410PrivateKey ecgost3410PrivateKey = (ECGOST3410PrivateKey)privateKey;
            if (ecgost3410PrivateKey.getAlgorithm().equals("ECGOST3410")) {
                // The same GOST R 34.10-2001 key maps to the CryptoPro or the DalteVan hash OID,
                // depending on its parameter set.
                s = (ecgost3410PrivateKey.getParameters().isCryptoPro() ? CMSSignedGenerator.DIGEST_GOST3411_CP : CMSSignedGenerator.DIGEST_GOST3411);
            } else if (ecgost3410PrivateKey.getAlgorithm().equals("GOSTR3410-2012-256")) {
                s = CMSSignedGenerator.DIGEST_GOSTR3411_2012_256;
            } else if (ecgost3410PrivateKey.getAlgorithm().equals("GOSTR3410-2012-512")) {
                s = CMSSignedGenerator.DIGEST_GOSTR3411_2012_512;
            }
        }
        return s;
    }

    /**
     * Returns the signature algorithm OID for the key; the second argument is not read. It yields
     * null when no branch matches or when reading a token key's public key throws.
     */
    protected String getEncryptionAlgorithmOid(final PrivateKey privateKey, final String s) {
        String s2 = null;
        // PKCS#11 and HSM keys are tested first and classified by their public key, so they never
        // reach the RSA or name-based checks below. A public key that is not a
        // JDKECGOST3410PublicKey leaves the result null.
        if (privateKey instanceof JDKPKCS11PrivateKey) {
            try {
                final Key publicKey = ((JDKPKCS11PrivateKey)privateKey).getPublicKey();
                if (publicKey instanceof JDKECGOST3410PublicKey) {
                    if (publicKey.getAlgorithm().equals("GOSTR3410-2012-256")) {
                        s2 = CMSSignedGenerator.ENCRYPTION_GOSTR3410_2012_256;
                    }
                    else if (publicKey.getAlgorithm().equals("GOSTR3410-2012-512")) {
                        s2 = CMSSignedGenerator.ENCRYPTION_GOSTR3410_2012_512;
                    }
                    else if (((JDKECGOST3410PublicKey)publicKey).getParameters().isCryptoPro()) {
                        s2 = CMSSignedGenerator.ENCRYPTION_ECGOST3410_CP;
                    }
                    else {
                        s2 = CMSSignedGenerator.ENCRYPTION_ECGOST3410;
                    }
                }
            }
            catch (Exception e) {
                // Any failure while reading the token's public key makes the whole lookup return
                // null instead of propagating.
                return null;
            }
        }
        else if (privateKey instanceof JDKHSMPrivateKey) {
            try {
                final JDKHSMPrivateKey jdkhsmPrivateKey = (JDKHSMPrivateKey)privateKey;
                final Key hsmPublicKey = jdkhsmPrivateKey.getPublicKey();
                if (hsmPublicKey instanceof JDKECGOST3410PublicKey) {
                    if (hsmPublicKey.getAlgorithm().equals("GOSTR3410-2012-256")) {
                        s2 = CMSSignedGenerator.ENCRYPTION_GOSTR3410_2012_256;
                    }
                    else if (hsmPublicKey.getAlgorithm().equals("GOSTR3410-2012-512")) {
                        s2 = CMSSignedGenerator.ENCRYPTION_GOSTR3410_2012_512;
                    }
                    else if (((JDKECGOST3410PublicKey)hsmPublicKey).getParameters().isCryptoPro()) {
                        s2 = CMSSignedGenerator.ENCRYPTION_ECGOST3410_CP;
                    }
                    else {
                        s2 = CMSSignedGenerator.ENCRYPTION_ECGOST3410;
                    }
                }
            }
            catch (Exception e) {
                return null;
            }
        }
        else if (privateKey instanceof RSAPrivateKey || "RSA".equalsIgnoreCase(privateKey.getAlgorithm())) {
            s2 = CMSSignedGenerator.ENCRYPTION_RSA;
        }
        else if (privateKey instanceof ECGOST3410PrivateKey || "ECGOST3410".equalsIgnoreCase(privateKey.getAlgorithm())) {
            final ECGOST3410PrivateKey ecgost3410PrivateKey = (ECGOST3410PrivateKey)privateKey;
            if (privateKey.getAlgorithm().equals("GOSTR3410-2012-256")) {
                s2 = CMSSignedGenerator.ENCRYPTION_GOSTR3410_2012_256;
            }
            else if (privateKey.getAlgorithm().equals("GOSTR3410-2012-512")) {
                s2 = CMSSignedGenerator.ENCRYPTION_GOSTR3410_2012_512;
            }
            else if (privateKey.getAlgorithm().equals("ECGOST3410")) {
                s2 = (ecgost3410PrivateKey.getParameters().isCryptoPro() ? CMSSignedGenerator.ENCRYPTION_ECGOST3410_CP : CMSSignedGenerator.ENCRYPTION_ECGOST3410);
            }
        }
        else if (privateKey instanceof MSCAPIPrivateKey) {
            // CAPI keys return their own algorithm string unchanged, not one of this class's OID
            // constants.
            return ((MSCAPIPrivateKey)privateKey).getAlgorithm();
        }
        return s2;
    }

    /**
     * Gathers the inputs for signed attributes under fixed string keys. Null arguments are left
     * out, except digestAlgId, which is always stored, even when null.
     */
    protected Map createSignedAttributeMap(final DERObjectIdentifier contentType, final AlgorithmIdentifier digestAlgId, final byte[] digest, final X509Certificate signingCert, final byte[] contentTimeStamp) {
        final HashMap hashMap = new HashMap();
        if (contentType != null) {
            hashMap.put("contentType", contentType);
        }
        hashMap.put("digestAlgID", digestAlgId);
        if (digest != null) {
            // Stores a copy, so later changes to the caller's array do not alter the attributes.
            hashMap.put("digest", digest.clone());
        }
        if (signingCert != null) {
            // The same certificate is stored under both keys, so either signing-certificate
            // attribute form can be built from this map.
            hashMap.put("signingCertificateV2", signingCert);
            hashMap.put("signingCertificate", signingCert);
        }
        if (contentTimeStamp != null) {
            hashMap.put("contentTimeStamp", contentTimeStamp);
        }
        return hashMap;
    }

    /**
     * Wraps the table's attributes in a DER set; a null table gives null, meaning no attribute
     * set.
     */
    protected ASN1Set toAttributeSet(final AttributeTable attributeTable) {
        if (attributeTable != null) {
            return new DERSet(attributeTable.toASN1EncodableVector());
        }
        return null;
    }

    /**
     * For example, the SHA-1 OID is not in noParamAlgorithms, so it gets an explicit DERNull
     * parameter.
     */
    protected AlgorithmIdentifier getAlgorithmIdentifier(final String s) {
        if (CMSSignedGenerator.noParamAlgorithms.contains(s)) {
            return new AlgorithmIdentifier(new DERObjectIdentifier(s));
        }
        return new AlgorithmIdentifier(new DERObjectIdentifier(s), new DERNull());
    }

    public void addAttributeCertificates(final X509Store x509Store) throws CMSInternalException {
        try {
            // Passes a null selector to the store, then re-encodes each attribute certificate and
            // parses it as an ASN.1 AttributeCertificate.
            for (final X509AttributeCertificate x509AttributeCertificate : (Collection<X509AttributeCertificate>) x509Store.getMatches(null)) {
                // Each one is wrapped in an implicit [2] tag, the CertificateChoices form for
                // version 2 attribute certificates, and stored alongside the plain certificates.
                this.certificates.add(new DERTaggedObject(false, 2, AttributeCertificate.getInstance(ASN1Object.fromByteArray(x509AttributeCertificate.getEncoded()))));
            }
        }
        catch (IllegalArgumentException ex) {
            // Parse failures and encoding failures are both reported as CMSInternalException with
            // the same message.
            throw new CMSInternalException("error processing attribute certs", ex);
        }
        catch (IOException ex2) {
            throw new CMSInternalException("error processing attribute certs", ex2);
        }
    }

    public void addCertificatesAndCRLs(final CertStore certStore) throws CertStoreException, CMSInternalException {
        for (final X509CertificateStructure cert : (List<X509CertificateStructure>) CMSUtils.getCertificatesFromStore(certStore)) {
            // Duplicates are detected with equals, so adding the same store twice adds nothing
            // new.
            if (!this.certificates.contains(cert)) {
                this.certificates.add(cert);
            }
        }
        for (final CertificateList crl : (List<CertificateList>) CMSUtils.getCRLsFromStore(certStore)) {
            if (!this.crls.contains(crl)) {
                this.crls.add(crl);
            }
        }
    }

    /**
     * Appends every signer from the store as is, with no check for duplicates.
     */
    public void addSigners(final SignerInformationStore signerInformationStore) {
        final Iterator<SignerInformation> iterator = signerInformationStore.getSigners().iterator();
        while (iterator.hasNext()) {
            this.signers.add(iterator.next());
        }
    }

    public Map getGeneratedDigests() {
        // Returns a shallow copy: callers can change the map, but the digest values inside are
        // shared.
        return new HashMap(this.generatedDigests);
    }

    public String getSignedContentType() {
        return this.signedContentType;
    }

    public boolean isDetached() {
        return this.detached;
    }

    public void setDetached(final boolean detached) {
        this.detached = detached;
    }

    public void setSignedContentType(final String signedContentType) {
        this.signedContentType = signedContentType;
    }
}
