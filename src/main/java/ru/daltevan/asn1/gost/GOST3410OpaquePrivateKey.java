package ru.daltevan.asn1.gost;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;

/**
 * The private key field of a PKCS#8 GOST R 34.10 key, kept as the bytes the key object holds.
 * It is written as an OCTET STRING and read from an OCTET STRING or an INTEGER.
 */
public class GOST3410OpaquePrivateKey
	extends ASN1Encodable
{
	private final byte[] key;

	public GOST3410OpaquePrivateKey(byte[] key)
	{
		this.key = key;
	}

	public GOST3410OpaquePrivateKey(ASN1Object obj)
	{
		if (obj instanceof ASN1OctetString)
		{
			key = ((ASN1OctetString)obj).getOctets();
		}
		else if (obj instanceof DERInteger)
		{
			key = ((DERInteger)obj).getPositiveValue().toByteArray();
		}
		else
		{
			throw new IllegalArgumentException("unknown private key object: " + (obj == null ? null : obj.getClass().getName()));
		}
	}

	/**
	 * The key in len bytes: a shorter key is padded with leading zeros, leading zero bytes
	 * beyond len are dropped.
	 */
	public byte[] getBytes(int len)
	{
		int start = 0;
		while (key.length - start > len && key[start] == 0)
		{
			start++;
		}
		byte[] out = new byte[Math.max(len, key.length - start)];
		System.arraycopy(key, start, out, out.length - (key.length - start), key.length - start);
		return out;
	}

	public DERObject toASN1Object()
	{
		return new DEROctetString(key);
	}
}
