/*
 * Adapts the JDK MessageDigest for SHA1 to the Digest interface and passes every call through to
 * the wrapped instance.
 */
package ru.daltevan.sccsp_obfuscated;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Digest implements Digest, Cloneable {
	private MessageDigest digest;

	/**
	 * standard constructor
	 */
	public Sha1Digest() {
		try {
			digest = MessageDigest.getInstance("SHA1");
		} catch(NoSuchAlgorithmException e) {}
	}
	
	public Sha1Digest(MessageDigest digest) {
		this.digest = digest;
	}

	@Override
	public int getDigestSize() {
		return digest.getDigestLength();
	}

	public final Object clone() throws CloneNotSupportedException {
		// Clones the underlying MessageDigest so the copy continues from the same state;
		// MessageDigest.clone throws CloneNotSupportedException when the provider's implementation
		// is not cloneable.
		return new Sha1Digest((MessageDigest) digest.clone());
	}

	public int doFinal(byte[] out, int outOff) {
		try {
			// Writes the digest's full length (20 bytes for SHA-1) at outOff, which also resets
			// the MessageDigest for the next message.
			digest.digest(out, outOff, digest.getDigestLength());
		} catch (DigestException e) { }
		return digest.getDigestLength();
	}

	public String getAlgorithmName() {
		return "SHA1";
	}

	public void reset() {
		digest.reset();
	}

	public void update(byte in) {
		digest.update(in);
	}

	public void update(byte[] in, int inOff, int len) {
		digest.update(in, inOff, len);
	}
}
