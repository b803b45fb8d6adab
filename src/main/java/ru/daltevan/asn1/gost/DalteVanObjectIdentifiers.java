/*
 * Builds the library's OID tree from one root. Each constant derives from its parent with branch,
 * so changing the root moves every identifier below it. Algorithm identifiers sit under one arc
 * and CMS ones under another.
 */
package ru.daltevan.asn1.gost;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * The library's own identifiers under its arc 1.3.6.1.4.1.5849: algorithms under .1, CMS
 * structures under .2 (attributes under .2.1, e.g. the device fingerprint .2.1.3; other
 * recipient info types under .2.2).
 */
public interface DalteVanObjectIdentifiers
{
	ASN1ObjectIdentifier dalteVan = new ASN1ObjectIdentifier("1.3.6.1.4.1.5849");

	/**
	 * branch appends the given arcs to its parent, so gostR3411 resolves to the root plus .1.1.
	 */
	ASN1ObjectIdentifier algorithms = dalteVan.branch("1");
	ASN1ObjectIdentifier gostR3411 = algorithms.branch("1");
	ASN1ObjectIdentifier gostR3410_94 = algorithms.branch("2");
	ASN1ObjectIdentifier gostR3410_2001 = algorithms.branch("3");
	ASN1ObjectIdentifier gostR3411_94_with_gostR3410_2001 = algorithms.branch("4");
	ASN1ObjectIdentifier gost28147_gfb = algorithms.branch("5");
	ASN1ObjectIdentifier hmacWithGostR3411 = algorithms.branch("6");
	ASN1ObjectIdentifier pbeWithGost3411AndGost28147 = algorithms.branch("7");
	ASN1ObjectIdentifier pbeWithGost3411AndGost28147CFB = algorithms.branch("8");
	ASN1ObjectIdentifier r3410_ESDH_r3411kdf = algorithms.branch("9");
	ASN1ObjectIdentifier ecdh_singlePass_cofactor_r3411kdf = algorithms.branch("10");
	ASN1ObjectIdentifier cmsGostWrap = algorithms.branch("11");
	ASN1ObjectIdentifier cmsGost28147Wrap = algorithms.branch("12");
	ASN1ObjectIdentifier kdf_tree_gostr3411_2012_256 = algorithms.branch("13");

	ASN1ObjectIdentifier cms = dalteVan.branch("2");
	/**
	 * branch also accepts a multi-arc suffix: cms plus 2.1 gives the root plus .2.2.1.
	 */
	ASN1ObjectIdentifier pskRecipientInfo = cms.branch("2.1");
}
