package ru.daltevan.crypto.provider;

import javax.crypto.SecretKey;

/**
 * Secret key held inside a native provider context, known only by its provider and key handles.
 * Its value never leaves the provider, so it has no encoding.
 */
public class MSCAPISecretKey implements SecretKey {

	private final long hCryptProvider;
	private long hCryptKey;

	MSCAPISecretKey(long hCryptProvider, long hCryptKey) {
		this.hCryptProvider = hCryptProvider;
		this.hCryptKey = hCryptKey;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Set to 0 so the key handle is destroyed at most once.
			synchronized (this) {
				if (hCryptKey != 0) {
					MSCAPIWrapper.cryptDestroyKey(hCryptKey);
					hCryptKey = 0;
				}
			}
		} finally {
			super.finalize();
		}
	}

	@Override
	public String getAlgorithm() {
		return "GOST28147";
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}

	@Override
	public String getFormat() {
		return "MSCAPI";
	}

	public long getHCryptKey() {
		return hCryptKey;
	}

	public long getHCryptProvider() {
		return hCryptProvider;
	}
}
