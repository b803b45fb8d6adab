/*
 * Holds key-derivation inputs in final fields: an object identifier, a key size and ukm bytes;
 * extra is always null because the only constructor sets it so.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.DERObjectIdentifier;
import ru.daltevan.crypto.DerivationParameters;

public class KeyDerivationParameters implements DerivationParameters {
	private final DERObjectIdentifier oid;
	private final int keySize;
	private final byte[] ukm;
	private final byte[] extra;

	public KeyDerivationParameters(DERObjectIdentifier oid, int keySize, byte[] ukm) {
		this.oid = oid;
		this.keySize = keySize;
		// The array is kept as passed, so later changes by the caller show through getUkm.
		this.ukm = ukm;
		this.extra = null;
	}

	public DERObjectIdentifier getOid() {
		return oid;
	}

	public byte[] getExtra() {
		return this.extra;
	}

	public int getKeySize() {
		return keySize;
	}

	public byte[] getUkm() {
		return ukm;
	}
}
