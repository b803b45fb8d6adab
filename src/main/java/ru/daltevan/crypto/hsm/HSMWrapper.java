package ru.daltevan.crypto.hsm;

import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;

import ru.daltevan.util.Util;

/**
 * Wraps the native calls to an HSM reached by its URL. The URL and the PIN are kept here; the
 * device operations are native and read them from this instance.
 */
public class HSMWrapper {
	private final String url;
	private char[] pin;

	public HSMWrapper(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * @return {@code null} if no PIN was set by setPIN
	 */
	public char[] getPIN() {
		return pin;
	}

	/**
	 * The old copy is wiped before it is replaced or cleared; null clears it.
	 */
	public void setPIN(char[] pin) {
		if (this.pin != null) {
			Util.destroy(this.pin);
			this.pin = null;
		}
		if (pin != null)
			this.pin = pin.clone();
	}

	public native List<String> aliases();

	public native boolean isKeyEntry(String alias);

	public native boolean isCertificateEntry(String alias);

	public native void delete(String alias);

	public native Certificate getCertificate(String alias);

	public native Date getCreationDate(String alias);

	/**
	 * Generates a key pair on the device.
	 *
	 * @return the id of the new key, or {@code null} if the device kept the given keyId
	 */
	public native String generateKeyPair(String algorithm, String paramSetName, String keyId);

	/**
	 * @return the public key of the given key, X.509 encoded
	 */
	public native byte[] getPublicKey(String keyId);

	/**
	 * Hashes and signs the data on the device.
	 */
	public native byte[] sign(byte[] data, String alias);

	/**
	 * Signs an already computed digest on the device.
	 */
	public native byte[] signDigest(byte[] digest, String alias);
}
