/*
 * Defines how a CMS attribute table is produced from a parameter map, and the string keys callers
 * use to fill that map. An implementation reads the entries it needs under these keys and turns
 * them into attributes.
 */
package ru.daltevan.cms;

import java.util.Map;

import ru.daltevan.asn1.cms.AttributeTable;
import ru.daltevan.sccsp_obfuscated.WrappedException;

public interface CMSAttributeTableGenerator {
    String CMS_ALGORITHM_PROTECTION = "cmsAlgorithmProtection";
    String CONTENT_TIME_STAMP = "contentTimeStamp";

    String CONTENT_TYPE = "contentType";
    String DEVICE_FINGERPRINT = "deviceFingerprint";
    String DIGEST = "digest";
    String DIGEST_ALGORITHM_IDENTIFIER = "digestAlgID";
    String LOCAL_KEY_ID = "localKeyId";

    String RANDOM_NONCE = "randomNonce";
    String SEQUENCE_NUMBER = "sequenceNumber";
    String SIGNATURE = "encryptedDigest";
    String SIGNING_CERTIFICATE = "signingCertificate";
    String SIGNING_CERTIFICATE_V2 = "signingCertificateV2";

    String SIGNING_TIME = "signingTime";
    String UNSTRUCTURED_NAME = "unstructuredName";

    /**
     * Parameters form a raw Map keyed by the constants above.
     */
    AttributeTable getAttributes(Map parameters) throws WrappedException;
}
