/*
 * Turns an elliptic-curve shared secret into a symmetric key. The shared point's coordinates are
 * written as fixed-width byte strings and hashed with the digest named at construction, and the
 * hash becomes the key material for the requested cipher.
 */
package ru.daltevan.sccsp_obfuscated;

import java.util.Objects;

import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.ecgost3410.ECPoint;
import ru.daltevan.crypto.internal.GostKey;
import ru.daltevan.crypto.internal.KuznyechikKey;
import ru.daltevan.crypto.internal.MagmaKey;
import ru.daltevan.crypto.internal.RawKey;
import ru.daltevan.util.Util;

/**
 * <p>
 * Генератор ключей шифра по общему секрету.
 * </p>
 *
 * <p>
 * Вычисляет ключ шифра хешированием координат разделённой точки.
 * </p>
 */
public class SharedSecretKeyDerivator implements SecretKeyDerivator
{
	private String digestName;

	/**
	 *
	 * @param digest имя алгоритма хеширования
	 */
	public SharedSecretKeyDerivator(String digest)
	{
		this.digestName = digest;
	}

	private byte[] hashPointCoordinates(ECPoint point)
	{
		// Byte width of the field modulus q, rounded up. For example, a 256-bit q gives (256 + 7)
		// >> 3 = 32, so each coordinate is hashed as 32 bytes.
		int fieldWidth = (point.getCurve().getQ().bitLength() + 7) >> 3;

		byte[] x = Util.bigIntToBytes(point.getX().toBigInteger(), fieldWidth);
		byte[] y = Util.bigIntToBytes(point.getY().toBigInteger(), fieldWidth);

		Util.invert(x);
		Util.invert(y);

		GostDigest digest = GostDigest.create(digestName);
		digest.init();

		digest.update(x);
		digest.update(y);

		return digest.digest();
	}

	@Override
	public SymmetricKey deriveKey(SharedSecret secret, String algorithm)
	{
		// A null secret throws NullPointerException, and any secret other than ECSharedSecret
		// throws IllegalArgumentException.
		Objects.requireNonNull(secret, "null argument passed");

		if (!(secret instanceof ECSharedSecret))
		{
			throw new IllegalArgumentException("unknown shared secret class: "
					+ secret.getClass().getName());
		}

		byte[] ukm = hashPointCoordinates(((ECSharedSecret) secret).getPoint());

		SymmetricKey skey;

		// A null algorithm yields a RawKey, and names are matched ignoring case. An unknown name
		// throws after the hash has been computed.
		if (algorithm == null)
		{
			skey = new RawKey(ukm);
		}
		else if (algorithm.equalsIgnoreCase("GOST28147"))
		{
			skey = new GostKey(ukm);
		}
		else if (algorithm.equalsIgnoreCase("Magma"))
		{
			skey = new MagmaKey(ukm);
		}
		else if (algorithm.equalsIgnoreCase("Kuznyechik"))
		{
			skey = new KuznyechikKey(ukm);
		}
		else
		{
			throw new IllegalArgumentException("unknown cipher algorithm: " + algorithm);
		}

		Util.destroy(ukm);

		return skey;
	}
}
