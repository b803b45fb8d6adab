/*
 * Exposes the dotted-decimal object identifiers of several CMS signed-attribute types as String
 * constants. They are taken once from Bouncy Castle's PKCSObjectIdentifiers via getId, so they can
 * be compared by equals with other getId results.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public interface SignedAttributeOids {

    public static final String signingTimeOid                   = PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId();
    public static final String counterSignatureOid              = PKCSObjectIdentifiers.pkcs_9_at_counterSignature.getId();
    public static final String signatureTimeStampTokenOid       = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId();
    public static final String signingCertificateOid            = PKCSObjectIdentifiers.id_aa_signingCertificate.getId();
    public static final String signingCertificateV2Oid          = PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId();

}
