/*
 * Two-way lookup between short HMAC hash names and their OID strings, using a pair of static maps
 * filled once in a static block.
 */
package ru.daltevan.crypto.cms;

import java.util.HashMap;
import java.util.Map;

public class MacAlgorithm {
    public static final String HMAC_GOSTR3411_2012_256 = "1.2.643.7.1.1.4.1";
    public static final String HMAC_GOSTR3411_2012_512 = "1.2.643.7.1.1.4.2";
	
	/**
	 * Both maps must stay mirror images. Adding a name to one without the other breaks the round
	 * trip getName(getOID(name)).
	 */
	private static final Map oidsByName = new HashMap();
	private static final Map namesByOid = new HashMap();
    
	static {
		oidsByName.put("GOSTR3411-2012-256", HMAC_GOSTR3411_2012_256);
		oidsByName.put("GOSTR3411-2012-512", HMAC_GOSTR3411_2012_512);
		namesByOid.put(HMAC_GOSTR3411_2012_256, "GOSTR3411-2012-256");
		namesByOid.put(HMAC_GOSTR3411_2012_512, "GOSTR3411-2012-512");
	}

    /**
     * Returns null for a null or unknown OID. Keys are matched exactly, so the lookup is
     * case-sensitive.
     */
    public static String getName(String oid) {
        return oid != null ? (String)namesByOid.get(oid) : null;
    }

    public static String getOID(String name) {
        return name != null ? (String)oidsByName.get(name) : null;
    }
    
}
