package ru.daltevan.asn1.cryptopro;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Gost28147-89-KeyWrapParameters (RFC 4357):
 * <pre>
 * SEQUENCE {
 *   encryptionParamSet   Gost28147-89-ParamSet,
 *   ukm                  OCTET STRING (SIZE (8)) OPTIONAL }
 * </pre>
 */
public class Gost28147_89_KeyWrapParameters
{
	private DERObjectIdentifier encryptionParamSet;

	public Gost28147_89_KeyWrapParameters(ASN1Sequence seq)
	{
		encryptionParamSet = DERObjectIdentifier.getInstance(seq.getObjectAt(0));
	}

	public DERObjectIdentifier getEncryptionParamSet()
	{
		return encryptionParamSet;
	}
}
