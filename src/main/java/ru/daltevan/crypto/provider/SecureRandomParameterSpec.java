package ru.daltevan.crypto.provider;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Passes the source of randomness to a signature.
 */
public class SecureRandomParameterSpec implements AlgorithmParameterSpec
{
	private final SecureRandom random;

	public SecureRandomParameterSpec(SecureRandom random)
	{
		this.random = random;
	}

	public SecureRandom getRandom()
	{
		return random;
	}
}
