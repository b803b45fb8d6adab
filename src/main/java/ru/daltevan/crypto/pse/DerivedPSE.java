package ru.daltevan.crypto.pse;

import ru.daltevan.util.Util;

/**
 * A PSE kept in memory only, whose KEK is derived from the parent PSE's KEK, a key identifier and
 * a serial number (KDF2 over GOST R 34.11-2012-256).
 */
public class DerivedPSE extends EncryptedPSE {

	public DerivedPSE(String path, char[] password) {
		super(path, password);
	}

	/**
	 * The parent PSE must be set and read. The derived PSE uses the parent's wrap algorithm and
	 * random source.
	 */
	public void derive(byte[] keyID, byte[] serial) {
		PSE parent = getParentPSE();
		setWrapAlgorithm(parent.getWrapAlgorithm());
		byte[] parentKek = parent.getKEK().getKey();
		byte[] info = new byte[keyID.length + serial.length];
		System.arraycopy(keyID, 0, info, 0, keyID.length);
		System.arraycopy(serial, 0, info, keyID.length, serial.length);
		byte[] kekBytes = Util.kdf2(parentKek, info, getWrapper().getBlockSize());
		setKEK(getWrapper().keyFromBytes(kekBytes));
		Util.destroy(parentKek);
		Util.destroy(kekBytes);
		computeId(getKEK());
		setSecureRandom(parent.getSecureRandom());
		inited = true;
	}
}
