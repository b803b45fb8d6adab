/*
 * Collects the OIDs of CMS signed and authenticated attributes as interface constants, which are
 * implicitly public static final, so any code can refer to them by name. Most are BouncyCastle's
 * PKCSObjectIdentifiers objects; the rest are built from dotted strings.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Attribute types of CMS signed and authenticated attributes.
 */
public interface CmsAttributeIdentifiers
{
    DERObjectIdentifier contentType             = PKCSObjectIdentifiers.pkcs_9_at_contentType;
    DERObjectIdentifier messageDigest           = PKCSObjectIdentifiers.pkcs_9_at_messageDigest;
    DERObjectIdentifier signingTime             = PKCSObjectIdentifiers.pkcs_9_at_signingTime;
    DERObjectIdentifier counterSignature        = PKCSObjectIdentifiers.pkcs_9_at_counterSignature;
    DERObjectIdentifier unstructuredName        = PKCSObjectIdentifiers.pkcs_9_at_unstructuredName;
    DERObjectIdentifier localKeyId              = PKCSObjectIdentifiers.pkcs_9_at_localKeyId;
    /**
     * The constants built from dotted strings, here and below, are new DERObjectIdentifier
     * instances, so match attribute types with equals rather than ==.
     */
    DERObjectIdentifier randomNonce             = new DERObjectIdentifier("1.2.840.113549.1.9.25.3");
    DERObjectIdentifier sequenceNumber          = new DERObjectIdentifier("1.2.840.113549.1.9.25.4");
    DERObjectIdentifier cmsAlgorithmProtection  = new DERObjectIdentifier("1.2.840.113549.1.9.52");
    DERObjectIdentifier signingCertificate      = PKCSObjectIdentifiers.id_aa_signingCertificate;
    DERObjectIdentifier signingCertificateV2    = PKCSObjectIdentifiers.id_aa_signingCertificateV2;
    DERObjectIdentifier otherSigningCertificate = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.19");
    /** the library's device fingerprint attribute */
    DERObjectIdentifier deviceFingerprint       = new DERObjectIdentifier("1.3.6.1.4.1.5849.2.1.3");
}
