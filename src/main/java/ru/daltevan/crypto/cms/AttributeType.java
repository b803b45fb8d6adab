/*
 * Maps PKCS#9 and related CMS attribute object identifiers to short display names and back, using
 * two static lookup tables filled once when the class loads. The OID constants are the values of
 * one table and the keys of the other, so each registered attribute appears in both. Lookups are
 * exact string matches, and unknown or null input yields null rather than an exception.
 */
package ru.daltevan.crypto.cms;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the type of the PKCS#9 attribute.
*/
public class AttributeType {

	/** Content type */
	public final static String CONTENT_TYPE = "1.2.840.113549.1.9.3";                                              
	/** Message digest */
	public final static String MESSAGE_DIGEST = "1.2.840.113549.1.9.4";                                             
	/** Signing time */
	public final static String SIGNING_TIME = "1.2.840.113549.1.9.5";                                               
	/** Signing certificate */
	public final static String SIGNING_CERTIFICATE = "1.2.840.113549.1.9.16.2.12";                                 
	/** Signing certificate v2 */
	public final static String SIGNING_CERTIFICATE_V2 = "1.2.840.113549.1.9.16.2.47";                              
	/** Other signing certificate */
	public final static String OTHER_SIGNING_CERTIFICATE = "1.2.840.113549.1.9.16.2.19";                           
	/** Signature policy identifier */
	public final static String SIGNATURE_POLICY_IDENTIFIER = "1.2.840.113549.1.9.16.2.15";                         
	/** Counter signature */
	public final static String COUNTER_SIGNATURE = "1.2.840.113549.1.9.6";                                          
	/** Signature timestamp */
	public final static String SIGNATURE_TIME_STAMP = "1.2.840.113549.1.9.16.2.14";                                
	/** CMS algorithm protection */
	public static final String CMS_ALGORITHM_PROTECTION = "1.2.840.113549.1.9.52";                                  
	/** Content timestamp */
	public final static String CONTENT_TIME_STAMP = "1.2.840.113549.1.9.16.2.20";                                  
	/** Complete certificate ref's */
	public final static String COMPLETE_CERTIFICATE_REFERENCES = "1.2.840.113549.1.9.16.2.21";                     
	/** Complete revocation ref's */
	public final static String COMPLETE_REVOCATION_REFERENCES = "1.2.840.113549.1.9.16.2.22";
	/** Certificate values */
	public final static String CERTIFICATE_VALUES = "1.2.840.113549.1.9.16.2.23";                                  
	/** Revocation values */
	public final static String REVOCATION_VALUES = "1.2.840.113549.1.9.16.2.24";                                   
	/** CAdES-C timestamp token */
	public final static String ESC_TIME_STAMP_TOKEN = "1.2.840.113549.1.9.16.2.25";                                
	/** Time stamped certificates CRLs references */
	public final static String TIME_STAMPED_CERTS_CRLS_REFERENCES = "1.2.840.113549.1.9.16.2.26";                  
	/** Archive timestamp */
    public final static String ARCHIVE_TIME_STAMP = "1.2.840.113549.1.9.16.2.48";                                  
    /** Unstructured name */
	public static final String UNSTRUCTURED_NAME = "1.2.840.113549.1.9.2";                                          
    /** Local key ID */
	public static final String LOCAL_KEY_ID = "1.2.840.113549.1.9.21";                                              
    /** Random nonce */
	public static final String RANDOM_NONCE = "1.2.840.113549.1.9.25.3";                                             
    /** Sequence number */
	public static final String SEQUENCE_NUMBER = "1.2.840.113549.1.9.25.4";                                         
    /** Device fingerprint */
	public static final String DEVICE_FINGERPRINT = "1.3.6.1.4.1.5849.2.1.3";
	
	/**
	 * Name-to-OID table. Keys are case-sensitive, so "SigningTime" finds SIGNING_TIME while
	 * "signingtime" returns null.
	 */
	private static final Map<String, String> nameToOid = new HashMap<String, String>();
	/**
	 * Reverse table that must hold exactly the inverse of nameToOid. A new attribute needs a put
	 * in both blocks below, or one direction of lookup returns null for it.
	 */
	private static final Map<String, String> oidToName = new HashMap<String, String>();

	/**
	 * Runs once at class initialization, before any getName or getOID call can read the maps, and
	 * nothing shown writes to them afterwards. CMS_ALGORITHM_PROTECTION has no entry here, so both
	 * lookups return null for that OID.
	 */
	static
	{
		nameToOid.put("ContentType", CONTENT_TYPE);
		nameToOid.put("MessageDigest", MESSAGE_DIGEST);
		nameToOid.put("SigningTime", SIGNING_TIME);
		nameToOid.put("SigningCertificate", SIGNING_CERTIFICATE);
		nameToOid.put("SigningCertificateV2", SIGNING_CERTIFICATE_V2);
		nameToOid.put("OtherSigningCertificate", OTHER_SIGNING_CERTIFICATE);
		nameToOid.put("SignaturePolicyIdentifier", SIGNATURE_POLICY_IDENTIFIER);
		// The key is spelled "Countersignature" with a lower-case s, unlike the constant
		// COUNTER_SIGNATURE, and callers of getOID must use this exact spelling.
		nameToOid.put("Countersignature", COUNTER_SIGNATURE);
		nameToOid.put("SignatureTimeStamp", SIGNATURE_TIME_STAMP);
		nameToOid.put("ContentTimeStamp", CONTENT_TIME_STAMP);
		nameToOid.put("CompleteCertificateReferences", COMPLETE_CERTIFICATE_REFERENCES);
		nameToOid.put("CompleteRevocationReferences", COMPLETE_REVOCATION_REFERENCES);
		nameToOid.put("CertificateValues", CERTIFICATE_VALUES);
		nameToOid.put("RevocationValues", REVOCATION_VALUES);
		// The display name for ESC_TIME_STAMP_TOKEN differs from the constant's own name, so
		// getOID needs "CAdES-C-TimeStamp", hyphens included.
		nameToOid.put("CAdES-C-TimeStamp", ESC_TIME_STAMP_TOKEN);
		nameToOid.put("TimeStampedCertsCRLsReferences", TIME_STAMPED_CERTS_CRLS_REFERENCES);
		nameToOid.put("ArchiveTimeStamp", ARCHIVE_TIME_STAMP);		
		nameToOid.put("UnstructuredName", UNSTRUCTURED_NAME);
		nameToOid.put("LocalKeyId", LOCAL_KEY_ID);		
		nameToOid.put("RandomNonce", RANDOM_NONCE);		
		nameToOid.put("SequenceNumber", SEQUENCE_NUMBER);		
		nameToOid.put("DeviceFingerprint", DEVICE_FINGERPRINT);
		
		oidToName.put(CONTENT_TYPE, "ContentType");
		oidToName.put(MESSAGE_DIGEST, "MessageDigest");
		oidToName.put(SIGNING_TIME, "SigningTime");
		oidToName.put(SIGNING_CERTIFICATE, "SigningCertificate");
		oidToName.put(SIGNING_CERTIFICATE_V2, "SigningCertificateV2");
		oidToName.put(OTHER_SIGNING_CERTIFICATE, "OtherSigningCertificate");
		oidToName.put(SIGNATURE_POLICY_IDENTIFIER, "SignaturePolicyIdentifier");
		oidToName.put(COUNTER_SIGNATURE, "Countersignature");
		oidToName.put(SIGNATURE_TIME_STAMP, "SignatureTimeStamp");
		oidToName.put(CONTENT_TIME_STAMP, "ContentTimeStamp");
		oidToName.put(COMPLETE_CERTIFICATE_REFERENCES, "CompleteCertificateReferences");
		oidToName.put(COMPLETE_REVOCATION_REFERENCES, "CompleteRevocationReferences");
		oidToName.put(CERTIFICATE_VALUES, "CertificateValues");
		oidToName.put(REVOCATION_VALUES, "RevocationValues");
		oidToName.put(ESC_TIME_STAMP_TOKEN, "CAdES-C-TimeStamp");
		oidToName.put(TIME_STAMPED_CERTS_CRLS_REFERENCES, "TimeStampedCertsCRLsReferences");
		oidToName.put(ARCHIVE_TIME_STAMP, "ArchiveTimeStamp");		
		oidToName.put(UNSTRUCTURED_NAME, "UnstructuredName");
		oidToName.put(LOCAL_KEY_ID, "LocalKeyId");		
		oidToName.put(RANDOM_NONCE, "RandomNonce");		
		oidToName.put(SEQUENCE_NUMBER, "SequenceNumber");		
		oidToName.put(DEVICE_FINGERPRINT, "DeviceFingerprint");
	}
	
	/**
	 * Returns the display name for an OID; for example, getName(MESSAGE_DIGEST) gives
	 * "MessageDigest". A null or unregistered OID returns null, so callers must check the result.
	 */
	public static String getName(String oid) {
		String name = null;
		if(oid != null)
			name = oidToName.get(oid);
		return name;
	}
	
	/**
	 * Inverse of getName: getOID("ContentType") returns CONTENT_TYPE, and null or an unknown name
	 * returns null.
	 */
	public static String getOID(String name) {
		String oid = null;
		if(name != null)
			oid = nameToOid.get(name);
		return oid;
	}	
}
