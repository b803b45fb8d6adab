/*
 * Translates PKCS#7 and CMS content type object identifiers to names and back via two static
 * tables built once at class load. ContentInfoParser compares parsed types against these constants
 * and falls back to DATA when its probe fails.
 */
package ru.daltevan.crypto.cms;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the type of the PKCS#7 content.
*/
public class ContentType 
{	
	/** Data type */
	public static final String DATA = "1.2.840.113549.1.7.1";              
	/** Signed data type */
	public static final String SIGNED_DATA = "1.2.840.113549.1.7.2";
	/** Enveloped data type */
	public static final String ENVELOPED_DATA = "1.2.840.113549.1.7.3";
	/** Encrypted data type */
	public static final String ENCRYPTED_DATA = "1.2.840.113549.1.7.6";
	/** Digested data type */
	public static final String DIGESTED_DATA = "1.2.840.113549.1.7.5";
	/** Authenticated data type */
	public static final String AUTHENTICATED_DATA = "1.2.840.113549.1.9.16.1.2";
    /** Compressed data type */
    public static final String COMPRESSED_DATA = "1.2.840.113549.1.9.16.1.9";
    /** TST Info data type */
	public static final String TST_INFO = "1.2.840.113549.1.9.16.1.4";		
	/** PKIData */
	public static final String PKI_DATA = "1.3.6.1.5.5.7.12.2";
	/** PKIResponse */
	public static final String PKI_RESPONSE = "1.3.6.1.5.5.7.12.3";

	/**
	 * Raw map, read-only after the static block. Keys match exactly and case-sensitively, so
	 * "signedData" finds nothing.
	 */
	private static final Map nameToOid = new HashMap();
	/**
	 * Inverse of nameToOid. Adding a content type means one put in each table, otherwise only one
	 * direction resolves.
	 */
	private static final Map oidToName = new HashMap();

	static
	{
		nameToOid.put("Data", DATA);
		nameToOid.put("SignedData", SIGNED_DATA);
		nameToOid.put("EnvelopedData", ENVELOPED_DATA);
		nameToOid.put("EncryptedData", ENCRYPTED_DATA);
		nameToOid.put("DigestedData", DIGESTED_DATA);
		nameToOid.put("AuthenticatedData", AUTHENTICATED_DATA);
		nameToOid.put("CompressedData", COMPRESSED_DATA);
		nameToOid.put("TSTInfo", TST_INFO);
		nameToOid.put("PKIData", PKI_DATA);
		nameToOid.put("PKIResponse", PKI_RESPONSE);

		oidToName.put(DATA, "Data");
		oidToName.put(SIGNED_DATA, "SignedData");
		oidToName.put(ENVELOPED_DATA, "EnvelopedData");
		oidToName.put(ENCRYPTED_DATA, "EncryptedData");
		oidToName.put(DIGESTED_DATA, "DigestedData");
		oidToName.put(AUTHENTICATED_DATA, "AuthenticatedData");
		oidToName.put(COMPRESSED_DATA, "CompressedData");
		oidToName.put(TST_INFO, "TSTInfo");
		oidToName.put(PKI_DATA, "PKIData");
		oidToName.put(PKI_RESPONSE, "PKIResponse");
	}
	
	/**
	 * getName(AUTHENTICATED_DATA) returns "AuthenticatedData". A null argument skips the lookup
	 * and returns null, as does any unregistered OID.
	 */
	public static String getName(String oid) {
		return (oid != null)? (String)oidToName.get(oid): null;
	}
	
	/**
	 * getOID("TSTInfo") returns TST_INFO, and unknown names give null.
	 */
	public static String getOID(String name) {
		return (name != null)? (String)nameToOid.get(name): null;
	}
}
