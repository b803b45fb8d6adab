/*
 * Maps GOST R 34.10 and one X9 elliptic-curve parameter set between names, OIDs and
 * ECDomainParameters objects, using five static maps filled once by the class initializer. Names
 * resolve to OIDs through oidsByName and OIDs to parameters through paramsByOid, so getByName
 * chains those two lookups, while nameByOid runs from OID back to name. Several OIDs share one
 * ECDomainParameters instance; for example the CryptoPro A, XchA and TC26 256 set B OIDs all map
 * to the CP-A object. orderByName holds curve orders for the GOST sets only and backs isCryptoPro,
 * and paramsByHash backs getByParameters.
 */
package ru.daltevan.asn1.gost;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import ru.daltevan.crypto.ecgost3410.ECDomainParameters;

public class ECGOST3410NamedParameters
{
	/**
	 * Name to OID; several names may share one OID, e.g. "CP-A" and "GOSTR3410-2012-256-A" both
	 * give the CryptoPro A OID.
	 */
	static final Map<String, DERObjectIdentifier> oidsByName = new HashMap<String, DERObjectIdentifier>();
	static final Map<DERObjectIdentifier, ECDomainParameters> paramsByOid =  new HashMap<DERObjectIdentifier, ECDomainParameters>();
	/**
	 * Only the values are read, by isCryptoPro through containsValue; the keys serve as labels.
	 */
	static final Map<String, BigInteger> orderByName =  new HashMap<String, BigInteger>();
	static final Map<DERObjectIdentifier, String> nameByOid = new HashMap<DERObjectIdentifier, String>();
	/**
	 * Keyed by ECDomainParameters.hashCode; only the SECP256R1 set is put here.
	 */
	static final Map<Integer, ECDomainParameters> paramsByHash = new HashMap<Integer, ECDomainParameters>();

	static
	{
		ECDomainParameters parameters;
		DERObjectIdentifier oid;

		// SECP256R1 is the only set registered by hash and the only one given no entry in
		// orderByName, so isCryptoPro reports false for it unless its order equals a GOST set's
		// order.
		oid = X9ObjectIdentifiers.prime256v1;
		parameters = new ECDomainParameters("SECP256R1");
		paramsByOid.put(oid, parameters);
		paramsByHash.put(parameters.hashCode(), parameters);

		oid = CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_Test;
		parameters = new ECDomainParameters("TEST");
		paramsByOid.put(oid, parameters);
		orderByName.put("TEST", parameters.getOrder());

		// One CP-A object is stored under three OIDs, so getByOID returns the same instance for
		// each of them.
		oid = CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_A;
		parameters = new ECDomainParameters("CP-A");
		paramsByOid.put(oid, parameters);
		oid = CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_XchA;
		paramsByOid.put(oid, parameters);
		oid = TC26ObjectIdentifiers.tc26_gost3410_2012_256_paramSetB;
		paramsByOid.put(oid, parameters);
		orderByName.put("CP-A", parameters.getOrder());

		oid = CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_B;
		parameters = new ECDomainParameters("CP-B");
		paramsByOid.put(oid, parameters);
		oid = TC26ObjectIdentifiers.tc26_gost3410_2012_256_paramSetC;
		paramsByOid.put(oid, parameters);
		orderByName.put("CP-B", parameters.getOrder());

		oid = CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_C;
		parameters = new ECDomainParameters("CP-C");
		paramsByOid.put(oid, parameters);
		oid = CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_XchB;
		paramsByOid.put(oid, parameters);
		oid = TC26ObjectIdentifiers.tc26_gost3410_2012_256_paramSetD;
		paramsByOid.put(oid, parameters);
		orderByName.put("CP-C", parameters.getOrder());

		oid = TC26ObjectIdentifiers.tc26_gost3410_2012_256_paramSetA;
		parameters = new ECDomainParameters("TC26-GOSTR3410-2012-256-A");
		paramsByOid.put(oid, parameters);
		orderByName.put("TC26-GOSTR3410-2012-256-A", parameters.getOrder());

		oid = TC26ObjectIdentifiers.tc26_gost3410_2012_512_paramSetTest;
		parameters = new ECDomainParameters("GOSTR3410-2012-512-TEST");
		paramsByOid.put(oid, parameters);
		orderByName.put("GOSTR3410-2012-512-TEST", parameters.getOrder());

		oid = TC26ObjectIdentifiers.tc26_gost3410_2012_512_paramSetA;
		parameters = new ECDomainParameters("TC26-GOSTR3410-2012-512-A");
		paramsByOid.put(oid, parameters);
		orderByName.put("TC26-GOSTR3410-2012-512-A", parameters.getOrder());

		oid = TC26ObjectIdentifiers.tc26_gost3410_2012_512_paramSetB;
		parameters = new ECDomainParameters("TC26-GOSTR3410-2012-512-B");
		paramsByOid.put(oid, parameters);
		orderByName.put("TC26-GOSTR3410-2012-512-B", parameters.getOrder());

		oid = TC26ObjectIdentifiers.tc26_gost3410_2012_512_paramSetC;
		parameters = new ECDomainParameters("GOSTR3410-2012-512-C");
		paramsByOid.put(oid, parameters);
		orderByName.put("TC26-GOSTR3410-2012-512-C", parameters.getOrder());

		// Names
		oidsByName.put("SECP256R1", X9ObjectIdentifiers.prime256v1);

		oidsByName.put("TEST", CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_Test);
		oidsByName.put("CP-A", CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_A);
		oidsByName.put("CP-B", CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_B);
		oidsByName.put("CP-C", CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_C);
		oidsByName.put("CP-XA", CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_XchA);
		oidsByName.put("CP-XB", CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_XchB);

		// The 2012 256-bit short names reuse the CryptoPro OIDs, so getByName resolves them to the
		// CP-A, CP-B and CP-C parameter objects.
		oidsByName.put("GOSTR3410-2012-256-A", CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_A);
		oidsByName.put("GOSTR3410-2012-256-B", CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_B);
		oidsByName.put("GOSTR3410-2012-256-C", CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_C);
		oidsByName.put("GOSTR3410-2012-256-XA", CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_XchA);
		oidsByName.put("GOSTR3410-2012-256-XB", CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_XchB);
		oidsByName.put("GOSTR3410-2012-512-A", TC26ObjectIdentifiers.tc26_gost3410_2012_512_paramSetA);
		oidsByName.put("GOSTR3410-2012-512-B", TC26ObjectIdentifiers.tc26_gost3410_2012_512_paramSetB);
		oidsByName.put("GOSTR3410-2012-512-C", TC26ObjectIdentifiers.tc26_gost3410_2012_512_paramSetC);

		oidsByName.put("TC26-GOSTR3410-2012-256-A", TC26ObjectIdentifiers.tc26_gost3410_2012_256_paramSetA);
		oidsByName.put("TC26-GOSTR3410-2012-256-B", TC26ObjectIdentifiers.tc26_gost3410_2012_256_paramSetB);
		oidsByName.put("TC26-GOSTR3410-2012-256-C", TC26ObjectIdentifiers.tc26_gost3410_2012_256_paramSetC);
		oidsByName.put("TC26-GOSTR3410-2012-256-D", TC26ObjectIdentifiers.tc26_gost3410_2012_256_paramSetD);

		oidsByName.put("TC26-GOSTR3410-2012-512-TEST", TC26ObjectIdentifiers.tc26_gost3410_2012_512_paramSetTest);
		oidsByName.put("TC26-GOSTR3410-2012-512-A", TC26ObjectIdentifiers.tc26_gost3410_2012_512_paramSetA);
		oidsByName.put("TC26-GOSTR3410-2012-512-B", TC26ObjectIdentifiers.tc26_gost3410_2012_512_paramSetB);
		oidsByName.put("TC26-GOSTR3410-2012-512-C", TC26ObjectIdentifiers.tc26_gost3410_2012_512_paramSetC);

		// OID
		nameByOid.put(X9ObjectIdentifiers.prime256v1, "SECP256R1");
		nameByOid.put(CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_Test, "TEST");
		// Each OID gets exactly one name, so getName on the TC26 256 set B OID gives its TC26 name
		// even though its parameters are the CP-A object.
		nameByOid.put(CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_A, "CP-A");
		nameByOid.put(CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_B, "CP-B");
		nameByOid.put(CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_C, "CP-C");
		nameByOid.put(CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_XchA, "CP-XA");
		nameByOid.put(CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_XchB, "CP-XB");
		nameByOid.put(TC26ObjectIdentifiers.tc26_gost3410_2012_256_paramSetA, "TC26-GOSTR3410-2012-256-A");
		nameByOid.put(TC26ObjectIdentifiers.tc26_gost3410_2012_256_paramSetB, "TC26-GOSTR3410-2012-256-B");
		nameByOid.put(TC26ObjectIdentifiers.tc26_gost3410_2012_256_paramSetC, "TC26-GOSTR3410-2012-256-C");
		nameByOid.put(TC26ObjectIdentifiers.tc26_gost3410_2012_256_paramSetD, "TC26-GOSTR3410-2012-256-D");
		nameByOid.put(TC26ObjectIdentifiers.tc26_gost3410_2012_512_paramSetTest, "TC26-GOSTR3410-2012-512-TEST");
		nameByOid.put(TC26ObjectIdentifiers.tc26_gost3410_2012_512_paramSetA, "TC26-GOSTR3410-2012-512-A");
		nameByOid.put(TC26ObjectIdentifiers.tc26_gost3410_2012_512_paramSetB, "TC26-GOSTR3410-2012-512-B");
		nameByOid.put(TC26ObjectIdentifiers.tc26_gost3410_2012_512_paramSetC, "TC26-GOSTR3410-2012-512-C");
	}

	/**
	 * Return a ECGOST3410 parameter set for the given name.
	 *
	 * @param name params name
	 * @return an ECDomainParameters object for the given name
	 *         (null if the name is not known).
	 */
	public static ECDomainParameters getByName(String name)
	{
		// An unknown or null name gives a null OID here, since HashMap accepts null keys, so the
		// method returns null instead of throwing; e.g. "CP-XA" gives the XchA OID and then the
		// CP-A parameters.
		DERObjectIdentifier oid = oidsByName.get(name);
		if (oid != null)
		{
			return paramsByOid.get(oid);
		}

		return null;
	}

	/**
	 * return the domain parameters for the given oid. Null if the
	 * oid is not defined.
	 *
	 * @param ecParamsOID for domain parameters.
	 *
	 * @return ECDomainParameters object.
	 */
	public static ECDomainParameters getByOID(DERObjectIdentifier ecParamsOID)
	{
		return paramsByOid.get(ecParamsOID);
	}

	/**
	 * Lookup goes by hash code alone, so this returns the registered SECP256R1 instance when the
	 * argument's hashCode matches it and null otherwise; a null argument throws.
	 */
	public static ECDomainParameters getByParameters(ECDomainParameters params)
	{
		if (params == null)
		{
			throw new IllegalArgumentException("ECGOST3410 parameters is null");
		}
		return paramsByHash.get(params.hashCode());
	}

	/**
	 * Returns the name for the given oid (if any).
	 *
	 * @param oid objectIdentifier representing the parameters
	 * @return the name for the given oid (if any).
	 */
	public static String getName(DERObjectIdentifier oid)
	{
		return nameByOid.get(oid);
	}

	/**
	 * Returns the names of all the defined parameter sets.
	 *
	 * @return a Collection of the defined set names.
	 */
	public static Collection getNames()
	{
		// The returned key set is a live view of the static map and has HashMap's iteration order.
		return oidsByName.keySet();
	}

	/**
	 * Unlike getByName, this throws IllegalArgumentException for a null or unregistered name
	 * instead of returning null.
	 */
	public static DERObjectIdentifier getOID(String name)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("ECGOST3410 parameters name is null");
		}
		DERObjectIdentifier oid = oidsByName.get(name);
		if (oid != null)
		{
			return oid;
		}
		throw new IllegalArgumentException("unknown ECGOST3410 parameters: " + name);
	}

	/**
	 * True when the order equals, by BigInteger.equals, any order stored for a GOST set; null
	 * parameters or a null order throw before the lookup.
	 */
	public static boolean isCryptoPro(ECDomainParameters params)
	{
		if (params == null)
		{
			throw new IllegalArgumentException("ECGOST3410 parameters is null");
		}
		if (params.getOrder() == null)
		{
			throw new IllegalArgumentException("ECGOST3410 parameters order is null");
		}
		return orderByName.containsValue(params.getOrder());
	}
}
