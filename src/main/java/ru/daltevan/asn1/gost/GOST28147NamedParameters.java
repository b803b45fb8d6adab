/*
 * Translates between five short names for GOST 28147-89 parameter sets and their OIDs using two
 * Hashtables filled once at class load, one for each direction, which have to be kept in step when
 * an entry is added. Both lookups return null for an unknown key, and since Hashtable rejects null
 * keys, a null argument throws NullPointerException.
 */
package ru.daltevan.asn1.gost;

import java.util.Hashtable;

import org.bouncycastle.asn1.DERObjectIdentifier;

public class GOST28147NamedParameters
{
	static final Hashtable oidsByName = new Hashtable();
	static final Hashtable namesByOid = new Hashtable();

	static
	{
		oidsByName.put("E-A", CryptoProObjectIdentifiers.gost28147_89_CryptoPro_A);
		oidsByName.put("E-B", CryptoProObjectIdentifiers.gost28147_89_CryptoPro_B);
		oidsByName.put("E-C", CryptoProObjectIdentifiers.gost28147_89_CryptoPro_C);
		oidsByName.put("E-D", CryptoProObjectIdentifiers.gost28147_89_CryptoPro_D);
		oidsByName.put("E-ISO", TC26ObjectIdentifiers.tc26_gost28147_paramSetISO);

		namesByOid.put(CryptoProObjectIdentifiers.gost28147_89_CryptoPro_A, "E-A");
		namesByOid.put(CryptoProObjectIdentifiers.gost28147_89_CryptoPro_B, "E-B");
		namesByOid.put(CryptoProObjectIdentifiers.gost28147_89_CryptoPro_C, "E-C");
		namesByOid.put(CryptoProObjectIdentifiers.gost28147_89_CryptoPro_D, "E-D");
		namesByOid.put(TC26ObjectIdentifiers.tc26_gost28147_paramSetISO, "E-ISO");
	}

	public static DERObjectIdentifier getByName(String name)
	{
		return (DERObjectIdentifier)oidsByName.get(name);
	}

	/**
	 * Returns the short name registered for the OID, e.g. "E-A" for the CryptoPro A OID.
	 */
	public static String getByOID(DERObjectIdentifier oid)
	{
		return (String)namesByOid.get(oid);
	}
}
