/*
 * Lists TC 26 OIDs, each derived with branch from one tc26 root. They cover GOST R 34.10-2012 keys
 * and signatures, GOST R 34.11-2012 digests and HMACs, GOST R 34.12-2015 cipher modes, key
 * agreement, key wrap and parameter sets. Algorithms sit under 1.x and parameter sets under 2.x.
 */
package ru.daltevan.asn1.gost;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Identifiers of the TC 26 arc 1.2.643.7.1 (RFC 7836, RFC 9215, RFC 4357 successors).
 */
public interface TC26ObjectIdentifiers
{
	ASN1ObjectIdentifier tc26 = new ASN1ObjectIdentifier("1.2.643.7.1");

	/**
	 * Key algorithms end in 1 for 256-bit and 2 for 512-bit, but the digests use 2 and 3 and the
	 * signatures likewise. The size suffix therefore differs per group and must not be assumed.
	 */
	ASN1ObjectIdentifier tc26_gost3410_2012_256 = tc26.branch("1.1.1");
	ASN1ObjectIdentifier tc26_gost3410_2012_512 = tc26.branch("1.1.2");

	ASN1ObjectIdentifier tc26_gost3411_2012_256 = tc26.branch("1.2.2");
	ASN1ObjectIdentifier tc26_gost3411_2012_512 = tc26.branch("1.2.3");

	ASN1ObjectIdentifier tc26_signwithdigest_gost3410_2012_256 = tc26.branch("1.3.2");
	ASN1ObjectIdentifier tc26_signwithdigest_gost3410_2012_512 = tc26.branch("1.3.3");

	ASN1ObjectIdentifier tc26_hmac_gost3411_2012_256 = tc26.branch("1.4.1");
	ASN1ObjectIdentifier tc26_hmac_gost3411_2012_512 = tc26.branch("1.4.2");

	ASN1ObjectIdentifier tc26_gostr3412_2015_magma_ctracpkm = tc26.branch("1.5.1.1");
	ASN1ObjectIdentifier tc26_gostr3412_2015_magma_ctracpkm_omac = tc26.branch("1.5.1.2");
	ASN1ObjectIdentifier tc26_gostr3412_2015_kuznyechik_ctracpkm = tc26.branch("1.5.2.1");
	ASN1ObjectIdentifier tc26_gostr3412_2015_kuznyechik_ctracpkm_omac = tc26.branch("1.5.2.2");

	ASN1ObjectIdentifier tc26_agreement_gost3410_12_256 = tc26.branch("1.6.1");
	ASN1ObjectIdentifier tc26_agreement_gost3410_12_512 = tc26.branch("1.6.2");

	ASN1ObjectIdentifier tc26_wrap = tc26.branch("1.7");
	/**
	 * Wrap OIDs branch from tc26_wrap rather than tc26, so the magma kexp15 OID is tc26 plus
	 * 1.7.1.1.
	 */
	ASN1ObjectIdentifier tc26_gostr3412_2015_magma_wrap_kexp15 = tc26_wrap.branch("1.1");
	ASN1ObjectIdentifier tc26_gostr3412_2015_kuznyechik_wrap_kexp15 = tc26_wrap.branch("2.1");

	ASN1ObjectIdentifier tc26_gost3410_2012_256_paramSetA = tc26.branch("2.1.1.1");
	ASN1ObjectIdentifier tc26_gost3410_2012_256_paramSetB = tc26.branch("2.1.1.2");
	ASN1ObjectIdentifier tc26_gost3410_2012_256_paramSetC = tc26.branch("2.1.1.3");
	ASN1ObjectIdentifier tc26_gost3410_2012_256_paramSetD = tc26.branch("2.1.1.4");

	ASN1ObjectIdentifier tc26_gost3410_2012_512_paramSetTest = tc26.branch("2.1.2.0");
	ASN1ObjectIdentifier tc26_gost3410_2012_512_paramSetA = tc26.branch("2.1.2.1");
	ASN1ObjectIdentifier tc26_gost3410_2012_512_paramSetB = tc26.branch("2.1.2.2");
	ASN1ObjectIdentifier tc26_gost3410_2012_512_paramSetC = tc26.branch("2.1.2.3");

	/**
	 * The GOST 28147-89 parameter set sits under 2.5, apart from the curve parameter arcs.
	 */
	ASN1ObjectIdentifier tc26_gost28147_paramSetISO = tc26.branch("2.5.1.1");
}
