/*
 * Holds the algorithm identifier strings and lookup tables used to build authenticated messages.
 * The static block fills every table once, when the class loads, and the tables are keyed by the
 * MAC identifier string, so choosing a MAC picks its digest and key length.
 */
package ru.daltevan.cms;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;

/**
 * Идентификаторы и таблицы алгоритмов имитации, хеширования и выработки
 * ключей для аутентифицированных cms-сообщений.
 */
public class CMSAuthenticatedHelper {

	public static final String HMAC_GOSTR3411_2012_256 = TC26ObjectIdentifiers.tc26_hmac_gost3411_2012_256.getId();
	public static final String HMAC_GOSTR3411_2012_512 = TC26ObjectIdentifiers.tc26_hmac_gost3411_2012_512.getId();
	
	public static final String DIGEST_GOSTR3411_2012_256 = TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId();
	public static final String DIGEST_GOSTR3411_2012_512 = TC26ObjectIdentifiers.tc26_gost3411_2012_512.getId();

	public static final String KDF_TREE_GOSTR3411_2012_256 = DalteVanObjectIdentifiers.kdf_tree_gostr3411_2012_256.getId();
	/**
	 * Size in bytes of the random seed that each PSK recipient generates and stores in its
	 * key-derivation parameters.
	 */
	public static final int    KDF_SEED_LENGTH = 32;
	/**
	 * The label bytes come from the platform default charset.
	 */
	public static final byte[] KDF_LABEL = "mac key".getBytes();
	
	public static final Set<String> NO_PARAMS = new HashSet<String>();
	public static final Map<String, String> DIGEST_BY_MAC = new HashMap<String, String>();
	/**
	 * Lengths are in bytes. PSKRecipientInf multiplies them by 8 for the bit count in the KDF
	 * parameters (32 gives 256, 64 gives 512), and it uses 32 when the MAC has no entry.
	 */
	public static final Map<String, Integer> KEY_LENGTH_BY_MAC = new HashMap<String, Integer>();
	/**
	 * Maps a KDF identifier to the SecretKeyFactory algorithm name; only the 256-bit tree KDF has
	 * an entry.
	 */
	public static final Map<String, String> KDF_NAME_BY_OID = new HashMap<String, String>();

 	static {
 		NO_PARAMS.add(HMAC_GOSTR3411_2012_256);
		NO_PARAMS.add(HMAC_GOSTR3411_2012_512);

		// setMacAlgorithm reads this map, so a MAC identifier without an entry leaves the digest
		// algorithm null.
		DIGEST_BY_MAC.put(HMAC_GOSTR3411_2012_256, DIGEST_GOSTR3411_2012_256);
		DIGEST_BY_MAC.put(HMAC_GOSTR3411_2012_512, DIGEST_GOSTR3411_2012_512);
		
		KEY_LENGTH_BY_MAC.put(HMAC_GOSTR3411_2012_256, 32);
		KEY_LENGTH_BY_MAC.put(HMAC_GOSTR3411_2012_512, 64);

		KDF_NAME_BY_OID.put(KDF_TREE_GOSTR3411_2012_256, "KDF_TREE_GOSTR3411_2012_256");
	}

}
