package ru.daltevan.crypto.agreement.kdf;

import ru.daltevan.crypto.DerivationParameters;

/**
 * Holds the arrays by reference without copying, so later changes by the caller are seen by the
 * KDF.
 */
public class GostR3411_2012_256_KDFParameters implements DerivationParameters
{
	private final byte[] key;
	private final byte[] label;
	private final byte[] seed;
	/**
	 * Number of octets used to encode the iteration counter; TLSTree always passes 1.
	 */
	private final int r;

	/**
	 * Parameters for KDF_TREE function.
	 * 
	 * @param key - secret that algorithm is performed on
	 * @param label - opaque label to distinguish the instances of the set of
	 *     derived keys
	 * @param seed - opaque string to be used as the second part of the context
	 *     during key derivation
	 * @param r - an octet count in binary encoding of the key derivation
	 *     iteration counter
	 */
	public GostR3411_2012_256_KDFParameters(byte[] key, byte[] label,
		byte[] seed, int r)
	{
		this.key = key;
		this.label = label;
		this.seed = seed;
		this.r = r;
	}

	public byte[] getKey()
	{
		return key;
	}

	public byte[] getLabel()
	{
		return label;
	}

	public int getR()
	{
		return r;
	}

	public byte[] getSeed()
	{
		return seed;
	}
}
