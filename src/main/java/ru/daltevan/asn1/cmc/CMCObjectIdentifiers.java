/*
 * CMC identifiers, each formed by appending one arc to the common prefix.
 */
package ru.daltevan.asn1.cmc;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * CMC control attribute identifiers (RFC 5272).
 */
public interface CMCObjectIdentifiers
{
	ASN1ObjectIdentifier id_cmc = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.7");

	/**
	 * branch appends an arc, so this is 1.3.6.1.5.5.7.7.1; the next two are …7.5 and …7.17.
	 */
	ASN1ObjectIdentifier id_cmc_statusInfo = id_cmc.branch("1");
	ASN1ObjectIdentifier id_cmc_transactionId = id_cmc.branch("5");
	ASN1ObjectIdentifier id_cmc_revokeRequest = id_cmc.branch("17");
}
