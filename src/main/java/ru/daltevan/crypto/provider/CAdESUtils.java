/*
 * Maps algorithm object identifiers to digest names and digest names to digest OIDs, and turns
 * CAdES certificate and revocation values into Collection CertStores. Three static maps built once
 * in the static block hold the lookups. getAlgorithmIdentifier extracts the key algorithm OID from
 * a public key's encoding, which can then be passed to getDigestByPublicKey. Parsing and
 * store-creation failures are swallowed and reported as null.
 */
package ru.daltevan.crypto.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1InputStream;
import ru.daltevan.asn1.cades.CertificateValues;
import ru.daltevan.asn1.cades.RevocationValues;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.X509CertificateObject;
import ru.daltevan.sccsp_obfuscated.OcspResponseHolder;

public class CAdESUtils {
	/**
	 * Signature-algorithm OID string to digest name.
	 */
	private static final Map digestNamesBySignature;

	/**
	 * Public-key algorithm OID string to digest name; RSA keys map to SHA256.
	 */
	private static final Map digestNamesByPublicKey;

	/**
	 * Digest name to digest OID string. It holds no entry for the name GOST3411, which the other
	 * two maps can return, so looking up that name gives null.
	 */
	private static final Map digestOidsByName;

	static {
		digestNamesBySignature = new HashMap();
		digestNamesBySignature.put(
				CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_2001.getId(),
				"GOST3411-CP");
		digestNamesBySignature.put(
				DalteVanObjectIdentifiers.gostR3411_94_with_gostR3410_2001.getId(),
				"GOST3411");
		digestNamesBySignature.put(
				TC26ObjectIdentifiers.tc26_signwithdigest_gost3410_2012_256.getId(),
				"GOSTR3411-2012-256");
		digestNamesBySignature.put(
				TC26ObjectIdentifiers.tc26_signwithdigest_gost3410_2012_512.getId(),
				"GOSTR3411-2012-512");

		digestNamesByPublicKey = new HashMap();
		digestNamesByPublicKey.put(CryptoProObjectIdentifiers.gostR3410_2001.getId(),
				"GOST3411-CP");
		digestNamesByPublicKey.put(DalteVanObjectIdentifiers.gostR3410_2001.getId(),
				"GOST3411");
		digestNamesByPublicKey.put(PKCSObjectIdentifiers.rsaEncryption.getId(),
				"SHA256");
		digestNamesByPublicKey.put(
				TC26ObjectIdentifiers.tc26_gost3410_2012_256.getId(),
				"GOSTR3411-2012-256");
		digestNamesByPublicKey.put(
				TC26ObjectIdentifiers.tc26_gost3410_2012_512.getId(),
				"GOSTR3411-2012-512");

		digestOidsByName = new HashMap();
		digestOidsByName.put("GOST3411-CP",
				CryptoProObjectIdentifiers.gostR3411.getId());
		digestOidsByName.put("SHA256", NISTObjectIdentifiers.id_sha256.getId());
		digestOidsByName.put("SHA1", OIWObjectIdentifiers.idSHA1.getId());
		digestOidsByName.put("GOSTR3411-2012-256",
				TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId());
		digestOidsByName.put("GOSTR3411-2012-512",
				TC26ObjectIdentifiers.tc26_gost3411_2012_512.getId());
	}

	/**
	 * Returns null for a null key or for any failure to read the encoding as SubjectPublicKeyInfo.
	 */
	public static String getAlgorithmIdentifier(PublicKey publicKey) {
		if (publicKey == null) {
			return null;
		}

		ASN1InputStream stream = null;

		try {
			stream = new ASN1InputStream(
					new ByteArrayInputStream(publicKey.getEncoded()));

			// Parses the key's DER encoding as SubjectPublicKeyInfo and returns the dotted OID of
			// its algorithm, for example the rsaEncryption OID for an RSA key.
			return SubjectPublicKeyInfo.getInstance(stream.readObject())
					.getAlgorithmId().getObjectId().getId();
		} catch (Exception e) {
		} finally {
			// Closing is best effort; an IOException from close is ignored.
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e) {
				}
		}

		return null;
	}

	public static CertStore getCertStore(CertificateValues values) {
		if (values == null) {
			return null;
		}
		try {
			List certificates = new ArrayList();

			// Entries that are already X509Certificate go in as they are, and ASN.1 certificate
			// structures are wrapped in X509CertificateObject. Any other entry is dropped
			// silently.
			for (Object certificate : values.getCertificates()) {
				if (certificate instanceof X509Certificate) {
					certificates.add(certificate);
				} else if (certificate instanceof X509CertificateStructure) {
					certificates
							.add(new X509CertificateObject(
									(X509CertificateStructure) certificate));
				}
			}
			// Any exception, including a failed wrap, makes the method return null instead of a
			// partial store.
			return CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(certificates));
		} catch (Exception exception) {
		}
		return null;
	}

	public static CertStore getCertStore(RevocationValues values) {
		if (values == null) {
			return null;
		}
		try {
			List certificates = new ArrayList();

			// CRLs follow the same rule: X509CRL entries are kept as they are, CertificateList
			// entries are wrapped, and others are dropped.
			for (Object certificate : values.getCrlVals()) {
				if (certificate instanceof X509CRL) {
					certificates.add(certificate);
				} else if (certificate instanceof CertificateList) {
					certificates.add(new X509CRLObject((CertificateList) certificate));
				}
			}
			// OCSP responses go into the same collection wrapped in OcspResponseHolder, so one
			// store carries both CRLs and OCSP data.
			for (Object certificate : values.getBasicOCSPResponses()) {
				if (certificate instanceof X509CRL) {
					certificates.add(certificate);
				} else if (certificate instanceof BasicOCSPResponse) {
					certificates.add(new OcspResponseHolder(
							(BasicOCSPResponse) certificate));
				}
			}
			return CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(certificates));
		} catch (Exception exception) {
		}
		return null;
	}

	/**
	 * A known OID gives its digest name and an unknown one gives null; only a null argument falls
	 * back to SHA1.
	 */
	public static String getDigestByPublicKey(String tbsAlgorithm) {
		if (tbsAlgorithm != null) {
			return (String) digestNamesByPublicKey.get(tbsAlgorithm);
		}
		return "SHA1";
	}

	/**
	 * A null OID gives SHA256, while an unknown one gives null.
	 */
	public static String getDigestBySignature(String algorithmIdentifier) {
		if (algorithmIdentifier != null) {
			return (String) digestNamesBySignature.get(algorithmIdentifier);
		}
		return "SHA256";
	}

	/**
	 * A null name maps to the empty string, and an unknown name maps to null.
	 */
	public static String getDigestOIDByName(String digestName) {
		return (String) ((digestName != null) ? digestOidsByName.get(digestName)
				: "");
	}
}
