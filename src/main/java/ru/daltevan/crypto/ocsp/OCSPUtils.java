/*
 * Maps digest algorithm names and OIDs in both directions, maps a public key algorithm OID to a
 * signature algorithm OID, and computes the hashes that an OCSP CertID carries: the hash of a
 * DER-encoded issuer or subject name, and the hash of a certificate's public key bits. The three
 * lookup tables are static Hashtables that are filled once in the static initializer and only read
 * after that. The hash methods take a JCA digest name, so a caller holding an OID can turn it into
 * a name with getDigestName and then hash with that name.
 */
package ru.daltevan.crypto.ocsp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class OCSPUtils
{
    public static final String MD5 = PKCSObjectIdentifiers.md5.getId();
    public static final String SHA1 = OIWObjectIdentifiers.idSHA1.getId();
    public static final String SHA256 = NISTObjectIdentifiers.id_sha256.getId();
    public static final String SHA384 = NISTObjectIdentifiers.id_sha384.getId();
    public static final String SHA512 = NISTObjectIdentifiers.id_sha512.getId();
    public static final String GOST3411_CP = CryptoProObjectIdentifiers.gostR3411.getId();
    public static final String GOST3411 = DalteVanObjectIdentifiers.gostR3411.getId();
    public static final String GOSTR3411_2012_256 = TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId();
    public static final String GOSTR3411_2012_512 = TC26ObjectIdentifiers.tc26_gost3411_2012_512.getId();
    
    /**
     * Keys are both readable names and the OID strings themselves, and every value is an OID
     * string, so a lookup accepts either form of the algorithm.
     */
    private static final Hashtable digestOidsByName;
    /**
     * Reverse table from OID string to the same readable names used as keys in digestOidsByName,
     * so a name lookup followed by getDigestName returns the original name.
     */
    private static final Hashtable digestNamesByOid;
    // maps a public key algorithm OID to the signature algorithm OID
    private static final Hashtable signatureDigestOids;

    static {
        digestOidsByName = new Hashtable();
        digestNamesByOid = new Hashtable();
        signatureDigestOids = new Hashtable();


        digestOidsByName.put("MD5", MD5);
        digestOidsByName.put("SHA-1", SHA1);
        digestOidsByName.put("SHA-256", SHA256);
        digestOidsByName.put("SHA-384", SHA384);
        digestOidsByName.put("SHA-512", SHA512);        
        digestOidsByName.put("GOST3411", GOST3411);
        digestOidsByName.put("GOST3411-CP", GOST3411_CP);
        digestOidsByName.put("GOSTR3411-2012-256", GOSTR3411_2012_256);
        digestOidsByName.put("GOSTR3411-2012-512", GOSTR3411_2012_512);
        
        // Identity entries let getDigestOID normalise input that is already an OID:
        // getDigestOID(SHA256) returns SHA256, just as getDigestOID("SHA-256") does.
        digestOidsByName.put(MD5, MD5);
        digestOidsByName.put(SHA1, SHA1);
        digestOidsByName.put(SHA256, SHA256);
        digestOidsByName.put(SHA384, SHA384);
        digestOidsByName.put(SHA512, SHA512);
        digestOidsByName.put(GOST3411, GOST3411);
        digestOidsByName.put(GOST3411_CP, GOST3411_CP);
        digestOidsByName.put(GOSTR3411_2012_256, GOSTR3411_2012_256);
        digestOidsByName.put(GOSTR3411_2012_512, GOSTR3411_2012_512);
        
        digestNamesByOid.put(MD5, "MD5");
        digestNamesByOid.put(SHA1, "SHA-1");
        digestNamesByOid.put(SHA256, "SHA-256");
        digestNamesByOid.put(SHA384, "SHA-384");
        digestNamesByOid.put(SHA512, "SHA-512");        
        digestNamesByOid.put(GOST3411, "GOST3411");
        digestNamesByOid.put(GOST3411_CP, "GOST3411-CP");
        digestNamesByOid.put(GOSTR3411_2012_256, "GOSTR3411-2012-256");
        digestNamesByOid.put(GOSTR3411_2012_512, "GOSTR3411-2012-512");
                

        // Values here are DERObjectIdentifier objects, not strings, which getSignatureOID casts
        // back. Each of the two GOST R 34.10-2001 key OIDs maps to the signature OID under its own
        // arc.
        signatureDigestOids.put(TC26ObjectIdentifiers.tc26_gost3410_2012_256.getId(), TC26ObjectIdentifiers.tc26_signwithdigest_gost3410_2012_256);
        signatureDigestOids.put(TC26ObjectIdentifiers.tc26_gost3410_2012_512.getId(), TC26ObjectIdentifiers.tc26_signwithdigest_gost3410_2012_512);
        signatureDigestOids.put(CryptoProObjectIdentifiers.gostR3410_2001.getId(), CryptoProObjectIdentifiers.gostR3411_94_with_gostR3410_2001);
        signatureDigestOids.put(DalteVanObjectIdentifiers.gostR3410_2001.getId(), DalteVanObjectIdentifiers.gostR3411_94_with_gostR3410_2001);
        // An RSA key is always paired with SHA-256 with RSA; no other RSA digest can be chosen
        // through this table.
        signatureDigestOids.put(PKCSObjectIdentifiers.rsaEncryption.getId(), PKCSObjectIdentifiers.sha256WithRSAEncryption);
    }

    /**
     * The null check is needed because Hashtable.get(null) throws NullPointerException. An OID
     * that is not in the table also yields null.
     */
    public static String getDigestName(String oid) {
        return (oid != null) ? (String)digestNamesByOid.get(oid) : null;
    }

    /**
     * The lookup is case-sensitive, so "sha-256" returns null while "SHA-256" returns SHA256.
     */
    public static String getDigestOID(String algorithm) {
        return (algorithm != null) ? (String)digestOidsByName.get(algorithm) : null;
    }
    
    /**
     * Hashes the DER encoding of the CRL issuer name. digestAlgName goes straight to
     * MessageDigest.getInstance, and an unknown name surfaces as OCSPInternalException with the
     * cause attached.
     */
    public static byte[] getIssuerNameHash(X509CRL crl, String digestAlgName) throws OCSPInternalException {
        byte[] issuerBytes = crl.getIssuerX500Principal().getEncoded();
        byte[] digestBytes = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(digestAlgName);
            digestBytes = digest.digest(issuerBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new OCSPInternalException("unknown algorithm: " + digestAlgName, e);
        }
        return digestBytes;
    }    

    /**
     * Same as the CRL overload, but hashes the issuer name of the given certificate.
     */
    public static byte[] getIssuerNameHash(X509Certificate cert, String digestAlgName) throws OCSPInternalException {
        byte[] issuerBytes = cert.getIssuerX500Principal().getEncoded();
        byte[] digestBytes = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(digestAlgName);
            digestBytes = digest.digest(issuerBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new OCSPInternalException("unknown algorithm: " + digestAlgName, e);
        }
        return digestBytes;
    }

    /**
     * Hashes only the key bits of the certificate's SubjectPublicKeyInfo, not the whole encoding
     * with its algorithm identifier. Any failure while parsing the key is wrapped with its own
     * message before the digest step is reached.
     */
    public static byte[] getPublicKeyHash(X509Certificate cert, String digestAlgName) throws OCSPInternalException {
        byte[] publicKeyBytes = null;
        try {
            SubjectPublicKeyInfo pubKey = SubjectPublicKeyInfo.getInstance(new ASN1InputStream(cert.getPublicKey().getEncoded()).readObject());
            // getBytes returns the BIT STRING contents without the tag, the length or the
            // unused-bits byte, so these bytes are what gets hashed.
            publicKeyBytes = pubKey.getPublicKeyData().getBytes();
        } catch (Exception e) {
            throw new OCSPInternalException("couldn't get public key value", e);
        }
        byte[] digestBytes = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(digestAlgName);
            digestBytes = digest.digest(publicKeyBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new OCSPInternalException("unknown algorithm: " + digestAlgName, e);
        }
        return digestBytes;
    }
    
    /**
     * Returns null for a null key OID and for any key algorithm not listed in the static
     * initializer.
     */
    public static DERObjectIdentifier getSignatureOID(String keyOid) {
        return (keyOid != null) ? (DERObjectIdentifier)signatureDigestOids.get(keyOid) : null;
    }

    /**
     * Hashes the DER encoding of the certificate's own subject name. Run on an issuer certificate,
     * this gives the same bytes as getIssuerNameHash on a certificate it issued, as long as both
     * names are encoded identically.
     */
    public static byte[] getSubjectNameHash(X509Certificate cert, String digestAlgName) throws OCSPInternalException {
        byte[] subjectBytes = cert.getSubjectX500Principal().getEncoded();
        byte[] digestBytes = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(digestAlgName);
            digestBytes = digest.digest(subjectBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new OCSPInternalException("unknown algorithm: " + digestAlgName, e);
        }
        return digestBytes;
    }
    
}
