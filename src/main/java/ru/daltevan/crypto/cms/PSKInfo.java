/*
 * Holds a pre-shared key and its identifier for key-based recipients, copying the key on the way
 * in and out.
 */
package ru.daltevan.crypto.cms;

import java.util.Arrays;

public class PSKInfo {

	private byte[] key;
	private byte[] keyId;

	/**
	 * Both arrays are cloned, so a null argument throws NullPointerException.
	 */
	public PSKInfo(byte[] key, byte[] keyId) {
		this.key = key.clone();
		this.keyId = keyId.clone();
	}

	protected void finalize()
			throws Throwable {
		Arrays.fill(this.key, (byte)0);
		super.finalize();
	}

	public byte[] getKey() {
		return this.key == null ? null : this.key.clone();
	}

	/**
	 * Unlike getKey, returns the stored array itself, so changes made by the caller show up here.
	 */
	public byte[] getKeyId() {
		return this.keyId;
	}

	public void setKey(byte[] key) {
		this.key = key == null ? null : key.clone();
	}

	public void setKeyId(byte[] id) {
		this.keyId = id;
	}

}
