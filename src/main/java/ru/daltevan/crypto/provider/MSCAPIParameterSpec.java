package ru.daltevan.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Where MSCAPIKeyPairGenerator makes a key pair: an MSCAPIKeySpec plus the flags handed to the key
 * generation. A null container means a new container with a random name.
 */
public class MSCAPIParameterSpec extends MSCAPIKeySpec implements AlgorithmParameterSpec {
	private final int keyFlags;

	public MSCAPIParameterSpec(String container, String provName, int provType, int contextFlags, int keySpec, int keyFlags) {
		super(container, provName, provType, contextFlags, keySpec);
		this.keyFlags = keyFlags;
	}

	public int getKeyFlags() {
		return keyFlags;
	}
}
