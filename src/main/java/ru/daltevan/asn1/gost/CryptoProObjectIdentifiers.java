/*
 * Extends BouncyCastle's CryptoPro identifier interface with further OIDs, so implementers see
 * both sets under one type. Each OID is built by appending a dotted suffix to the inherited
 * GOST_id root.
 */
package ru.daltevan.asn1.gost;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * BouncyCastle's CryptoPro identifiers plus those of RFC 4357 that it lacks.
 */
public interface CryptoProObjectIdentifiers
	extends org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers
{
	/**
	 * String concatenation makes each OID GOST_id followed by the suffix. For example, the CFB OID
	 * is GOST_id with .21 appended.
	 */
	ASN1ObjectIdentifier gost28147_cfb = new ASN1ObjectIdentifier(GOST_id + ".21");

	ASN1ObjectIdentifier gost28147_key_wrap_none = new ASN1ObjectIdentifier(GOST_id + ".13.0");
	ASN1ObjectIdentifier gost28147_key_wrap = new ASN1ObjectIdentifier(GOST_id + ".13.1");

	/**
	 * Cipher parameter sets A to D differ only in the last arc under .31.
	 */
	ASN1ObjectIdentifier gost28147_89_CryptoPro_A = new ASN1ObjectIdentifier(GOST_id + ".31.1");
	ASN1ObjectIdentifier gost28147_89_CryptoPro_B = new ASN1ObjectIdentifier(GOST_id + ".31.2");
	ASN1ObjectIdentifier gost28147_89_CryptoPro_C = new ASN1ObjectIdentifier(GOST_id + ".31.3");
	ASN1ObjectIdentifier gost28147_89_CryptoPro_D = new ASN1ObjectIdentifier(GOST_id + ".31.4");

	ASN1ObjectIdentifier gostR3410_2001_CryptoPro_Test = new ASN1ObjectIdentifier(GOST_id + ".35.0");

	ASN1ObjectIdentifier gostR3410_2001_CryptoPro_ESDH = new ASN1ObjectIdentifier(GOST_id + ".98");
	ASN1ObjectIdentifier gostR3410_94_CryptoPro_ESDH = new ASN1ObjectIdentifier(GOST_id + ".99");
}
