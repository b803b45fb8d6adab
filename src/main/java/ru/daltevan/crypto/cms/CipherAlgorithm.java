/*
 * Translates cipher algorithm object identifiers to short names and back through two static tables
 * filled once at class load. Unknown or null input returns null.
 */
package ru.daltevan.crypto.cms;

import java.util.Hashtable;
import java.util.Map;

/**
 * Represents a cipher algorithm.
*/
public class CipherAlgorithm 
{
	/** GOST 28147-89 */
	public static final String GOST28147_CP = "1.2.643.2.2.21";            
	/** Triple DES */
	public static final String DES_EDE3_CBC = "1.2.840.113549.3.7";
	/** AES-128 */
	public static final String AES128_CBC = "2.16.840.1.101.3.4.1.2";
	/** AES-192 */
    public static final String AES192_CBC = "2.16.840.1.101.3.4.1.22";
	/** AES-256 */
    public static final String AES256_CBC = "2.16.840.1.101.3.4.1.42";
   	/** Kuznyechik CTR-ACPKM encryption algorithm */
	public static final String KUZNYECHIK_CTR_ACPKM = "1.2.643.7.1.1.5.2.1";
	/** Kuznyechik CTR-ACPKM-OMAC encryption algorithm */
	public static final String KUZNYECHIK_CTR_ACPKM_OMAC = "1.2.643.7.1.1.5.2.2";
	/** Magma CTR-ACPKM encryption algorithm */
	public static final String MAGMA_CTR_ACPKM = "1.2.643.7.1.1.5.1.1";
	/** Magma CTR-ACPKM-OMAC encryption algorithm */
	public static final String MAGMA_CTR_ACPKM_OMAC = "1.2.643.7.1.1.5.1.2";
	
	
	/**
	 * Hashtable throws NullPointerException on a null key, which is why getName and getOID test
	 * for null before calling get. Both maps are raw, so values are cast to String on the way out.
	 */
	private static final Map nameToOid = new Hashtable();
	/**
	 * Must stay the exact inverse of nameToOid, so each OID constant needs a matching put in both
	 * tables.
	 */
	private static final Map oidToName = new Hashtable();

	static
	{
		nameToOid.put("GOST28147-CP", GOST28147_CP);
		nameToOid.put("DES-EDE3-CBC", DES_EDE3_CBC);
        nameToOid.put("AES-128", AES128_CBC);
        nameToOid.put("AES-192", AES192_CBC);
        nameToOid.put("AES-256", AES256_CBC);

        nameToOid.put("KUZNYECHIK-CTR-ACPKM", KUZNYECHIK_CTR_ACPKM);
        nameToOid.put("KUZNYECHIK-CTR-ACPKM-OMAC", KUZNYECHIK_CTR_ACPKM_OMAC);
        nameToOid.put("MAGMA-CTR-ACPKM", MAGMA_CTR_ACPKM);
        nameToOid.put("MAGMA-CTR-ACPKM-OMAC", MAGMA_CTR_ACPKM_OMAC);

		oidToName.put(GOST28147_CP, "GOST28147-CP");
		oidToName.put(DES_EDE3_CBC, "DES-EDE3-CBC");
        oidToName.put(AES128_CBC, "AES-128");
        oidToName.put(AES192_CBC, "AES-192");
        oidToName.put(AES256_CBC, "AES-256");

        oidToName.put(KUZNYECHIK_CTR_ACPKM, "KUZNYECHIK-CTR-ACPKM");
        oidToName.put(KUZNYECHIK_CTR_ACPKM_OMAC, "KUZNYECHIK-CTR-ACPKM-OMAC");
        oidToName.put(MAGMA_CTR_ACPKM, "MAGMA-CTR-ACPKM");
        oidToName.put(MAGMA_CTR_ACPKM_OMAC, "MAGMA-CTR-ACPKM-OMAC");
    }
	
	/**
	 * For example, getName(AES256_CBC) returns "AES-256". The names drop the "-CBC" suffix, so
	 * getOID("AES-256-CBC") returns null.
	 */
	public static String getName(String oid) {
		return (oid != null)? (String)oidToName.get(oid): null;
	}
	
	public static String getOID(String name) {
		return (name != null)? (String)nameToOid.get(name): null;
	}
}
