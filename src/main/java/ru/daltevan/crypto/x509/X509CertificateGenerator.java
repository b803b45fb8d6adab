/*
 * Builds an X.509 certificate from the serial number, issuer, validity, subject, public key and
 * optional extensions fixed at construction, and returns it as a BouncyCastle
 * X509CertificateObject. generate maps the private key's algorithm to a signature OID and
 * assembles the TBSCertificate sequence. It then signs that sequence's DER encoding with
 * java.security.Signature and wraps TBS, algorithm identifier and signature in the outer
 * certificate sequence. generateDummy assembles the same TBS structure but fills the signature BIT
 * STRING with zero bytes, sized by the key algorithm of a given certificate. Both methods only
 * read the final fields, so one generator can serve several calls.
 */
package ru.daltevan.crypto.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.X509CertificateObject;
import ru.daltevan.crypto.provider.JDKKeyFactory;
import ru.daltevan.crypto.ocsp.OCSPUtils;
import ru.daltevan.sccsp_obfuscated.SignatureAlgorithms;

public class X509CertificateGenerator {
	
	private final DERInteger serialNumber;
	private final X509Name issuer;
	private final Time notBefore;
	private final Time notAfter;
	private final X509Name subject;
	private final PublicKey publicKey;
	private final X509Extensions extensions;
	
	/**
	 * Serial number and dates are wrapped in their ASN.1 types once here, so both generate methods
	 * encode identical values; issuer, subject, key and extensions are stored as given.
	 */
	public X509CertificateGenerator(BigInteger serialNumber, X509Name issuer, Date notBefore, Date notAfter,
			X509Name subject, PublicKey publicKey, X509Extensions extensions) {
		super();
		this.serialNumber = new DERInteger(serialNumber);
		this.issuer = issuer;
		this.notBefore = new Time(notBefore);
		this.notAfter = new Time(notAfter);
		this.subject = subject;
		this.publicKey = publicKey;
		this.extensions = extensions;
	}
	
	// Generate real certificate
	public X509Certificate generate(PrivateKey privateKey, SecureRandom random) 
			throws IOException, NoSuchAlgorithmException, SignatureException, InvalidKeyException {
		
		// The private key's algorithm string is mapped to a signature OID. The same
		// AlgorithmIdentifier object goes into both the TBS signature field and the outer
		// certificate, and X.509 requires these two to match.
		String pkAlgorithm = JDKKeyFactory.getAlgorithmIdentifier(privateKey);
		DERObjectIdentifier sigAlgOID = OCSPUtils.getSignatureOID(pkAlgorithm);
		// OIDs listed in noParamsOids get an identifier built without a parameters argument; every
		// other OID uses the two-argument constructor with null parameters.
		AlgorithmIdentifier sigAlgParams = SignatureAlgorithms.noParamsOids.contains(sigAlgOID) ? 
			new AlgorithmIdentifier(sigAlgOID) : new AlgorithmIdentifier(sigAlgOID, null);
		
		ASN1EncodableVector v = new ASN1EncodableVector();
		// The explicit [0] version field with value 2 (X.509 v3) is written only when extensions
		// are present; without it the certificate decodes as v1, which has no place for the [3]
		// extensions added below.
		if (extensions != null) {
			v.add(new DERTaggedObject(0, new DERInteger(2))); // Version
		}
		v.add(serialNumber);
		v.add(sigAlgParams); // signatureAlgorithm
		v.add(issuer); 
		
		ASN1EncodableVector validity = new ASN1EncodableVector();
		validity.add(notBefore);
		validity.add(notAfter);
		v.add(new DERSequence(validity)); // notBefore & notAfter
		v.add(subject);
		// PublicKey.getEncoded is expected to return a DER SubjectPublicKeyInfo, so the parsed
		// top-level object is cast to a sequence; a non-sequence encoding throws
		// ClassCastException here.
		ByteArrayInputStream bIn = new ByteArrayInputStream(publicKey.getEncoded());
		ASN1InputStream dIn = new ASN1InputStream(bIn);
		v.add(new SubjectPublicKeyInfo((ASN1Sequence) dIn.readObject()));
		
		if (extensions != null) {
			v.add(new DERTaggedObject(3, extensions));
		}
		
		ASN1Encodable encodable = new TBSCertificateStructure(new DERSequence(v));
		// The JCA algorithm name is looked up by OID in SignatureAlgorithms.algorithmNames, so an
		// OID must be registered there as well as in OCSPUtils for signing to work.
		Signature sig = Signature.getInstance(SignatureAlgorithms.algorithmNames.get(sigAlgParams.getObjectId()));
		sig.initSign(privateKey, random);
		// The signature is computed over the DER bytes of the same TBS object that is placed first
		// in the outer sequence, so the signed and embedded encodings coincide.
		sig.update(encodable.getDEREncoded());
		DERBitString encSig = new DERBitString(sig.sign());

		// Outer certificate sequence in X.509 order: TBSCertificate, signatureAlgorithm,
		// signatureValue.
		v = new ASN1EncodableVector();
		v.add(encodable);
		v.add(sigAlgParams);
		v.add(encSig);
		
		X509CertificateStructure structure = new X509CertificateStructure(new DERSequence(v));
		// Parsing failures of the assembled structure are rethrown as IOException carrying the
		// original cause.
		try {
			return new X509CertificateObject(structure);
		} catch (CertificateParsingException e) {
			throw new IOException("could not parse certificate", e);
		}
	}
	
	// Generate a certificate with a zero-filled signature sized for the given certificate's key algorithm
	public X509Certificate generateDummy(X509Certificate certificate) throws IOException {
		
		// Unlike generate, the algorithm comes from the public key of the supplied certificate and
		// no private key is involved; the TBS part below is built from this generator's own fields
		// exactly as in generate.
		String pkAlgorithm = JDKKeyFactory.getAlgorithmIdentifier(certificate.getPublicKey());
		DERObjectIdentifier sigAlgOID = OCSPUtils.getSignatureOID(pkAlgorithm);
		AlgorithmIdentifier sigAlgParams = SignatureAlgorithms.noParamsOids.contains(sigAlgOID) ? 
			new AlgorithmIdentifier(sigAlgOID) : new AlgorithmIdentifier(sigAlgOID, null);
		
		ASN1EncodableVector v = new ASN1EncodableVector();
		if (extensions != null) {
			v.add(new DERTaggedObject(0, new DERInteger(2))); // Version
		}
		v.add(serialNumber);
		v.add(sigAlgParams); // signatureAlgorithm
		v.add(issuer); 
		
		ASN1EncodableVector validity = new ASN1EncodableVector();
		validity.add(notBefore);
		validity.add(notAfter);
		v.add(new DERSequence(validity)); // notBefore & notAfter
		v.add(subject);
		ByteArrayInputStream bIn = new ByteArrayInputStream(publicKey.getEncoded());
		ASN1InputStream dIn = new ASN1InputStream(bIn);
		v.add(new SubjectPublicKeyInfo((ASN1Sequence) dIn.readObject()));
		
		if (extensions != null) {
			v.add(new DERTaggedObject(3, extensions));
		}
		
		TBSCertificateStructure encodable = new TBSCertificateStructure(new DERSequence(v));
		// pkAlgorithm is compared against dotted OID strings to size the zero signature in bytes.
		// GOST R 34.10-2012 256-bit keys and any unlisted algorithm get 64 bytes; GOST R
		// 34.10-2012 512-bit keys and RSA get 128. For example, a 512-bit GOST key yields 128 zero
		// bytes, a 1024-bit BIT STRING.
		int signatureLength = 64; // signature length in bytes
		if (pkAlgorithm.equals(TC26ObjectIdentifiers.tc26_gost3410_2012_256.getId())) {
			signatureLength = 64;
		}
		else if (pkAlgorithm.equals(TC26ObjectIdentifiers.tc26_gost3410_2012_512.getId())) {
			signatureLength = 128;
		}
		else if (pkAlgorithm.equals(PKCSObjectIdentifiers.rsaEncryption.getId())) {
			signatureLength = 128;
		}
		
		// The signature bytes are all zero, so this value is not a signature computed over the TBS
		// bytes.
		DERBitString encSig = new DERBitString(new byte[signatureLength]);

		v = new ASN1EncodableVector();
		v.add(encodable);
		v.add(sigAlgParams);
		v.add(encSig);
		
		X509CertificateStructure structure = new X509CertificateStructure(new DERSequence(v));
		try {
			return new X509CertificateObject(structure);
		} catch (CertificateParsingException e) {
			throw new IOException("could not parse certificate", e);
		}
	}
}
