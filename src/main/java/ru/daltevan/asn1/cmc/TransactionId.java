/*
 * Carries a CMC transaction identifier, encoded as a plain DER INTEGER of the given value.
 */
package ru.daltevan.asn1.cmc;

import java.math.BigInteger;

import org.bouncycastle.asn1.DERInteger;

/**
 * TransactionId ::= INTEGER (RFC 5272).
 */
public class TransactionId
	extends DERInteger
{
	public TransactionId(BigInteger value)
	{
		super(value);
	}
}
