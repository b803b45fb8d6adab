/*
 * Holds PBKDF2 parameters: salt, iteration count, optional key length and optional PRF. The
 * sequence constructor reads them by position and type, and getInstance wraps anything
 * ASN1Sequence.getInstance accepts. toASN1Object writes only the fields present, so an absent PRF
 * stays absent on output while getPrfAlgorithmId reports the HMAC-SHA1 default.
 */
package ru.daltevan.asn1.pkcs;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * PBKDF2 parameters with the PRF (RFC 8018):
 * <pre>
 * PBKDF2-params ::= SEQUENCE {
 *     salt           OCTET STRING,
 *     iterationCount INTEGER (1..MAX),
 *     keyLength      INTEGER (1..MAX) OPTIONAL,
 *     prf            AlgorithmIdentifier DEFAULT algid-hmacWithSHA1 }
 * </pre>
 */
public class PBKDF2Params
	extends ASN1Encodable
{
	private ASN1OctetString salt;
	private DERInteger iterationCount;
	private DERInteger keyLength;
	private AlgorithmIdentifier prf;

	/**
	 * No key length is set here, so it is omitted when encoding. A null prf is also omitted, which
	 * decoders read as HMAC-SHA1.
	 */
	public PBKDF2Params(byte[] salt, int iterationCount, AlgorithmIdentifier prf)
	{
		this.salt = new DEROctetString(salt);
		this.iterationCount = new DERInteger(iterationCount);
		this.prf = prf;
	}

	public PBKDF2Params(ASN1Sequence seq)
	{
		salt = ASN1OctetString.getInstance(seq.getObjectAt(0));
		iterationCount = DERInteger.getInstance(seq.getObjectAt(1));
		// After salt and count, the optional fields are told apart by type: an INTEGER is the key
		// length, and anything else is parsed as the PRF. For example, a three-element sequence
		// ending in an AlgorithmIdentifier sets prf and leaves keyLength null.
		for (int i = 2; i < seq.size(); i++)
		{
			DEREncodable o = seq.getObjectAt(i);
			if (o instanceof DERInteger)
			{
				keyLength = (DERInteger)o;
			}
			else
			{
				prf = AlgorithmIdentifier.getInstance(o);
			}
		}
	}

	public static PBKDF2Params getInstance(Object obj)
	{
		if (obj == null || obj instanceof PBKDF2Params)
		{
			return (PBKDF2Params)obj;
		}
		return new PBKDF2Params(ASN1Sequence.getInstance(obj));
	}

	public byte[] getSalt()
	{
		return salt.getOctets();
	}

	public BigInteger getIterationCount()
	{
		return iterationCount.getValue();
	}

	/**
	 * The PRF; hmacWithSHA1, the default, when the field is absent.
	 */
	public AlgorithmIdentifier getPrfAlgorithmId()
	{
		// When prf is absent, a default identifier with NULL parameters is built on each call. It
		// is not stored, so encoding still omits the field.
		return prf != null ? prf : new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA1, DERNull.INSTANCE);
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(salt);
		v.add(iterationCount);
		if (keyLength != null)
		{
			v.add(keyLength);
		}
		if (prf != null)
		{
			v.add(prf);
		}
		return new DERSequence(v);
	}
}
