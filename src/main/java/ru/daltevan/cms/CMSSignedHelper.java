/*
 * Helper for a CMS signed-data layer that maps algorithm OIDs to JCA names, digest lengths and
 * default parameters, and builds JCA objects from the certificate and CRL sets of a signed
 * message. Lookups read five static maps and one set, filled once by the static initializer and
 * only read afterwards. Certificate and CRL sets are turned into objects by one CertificateFactory
 * per call and wrapped in a CertStore or X509Store. Digest and signature lookups try the "SC"
 * provider first and fall back to the default JCA provider search.
 */
package ru.daltevan.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import ru.daltevan.crypto.provider.ECGOST3410ParameterSpec;
import ru.daltevan.crypto.provider.JDKECGOST3410PublicKey;
import ru.daltevan.crypto.provider.JDKHSMPrivateKey;
import ru.daltevan.crypto.provider.JDKPKCS11PrivateKey;
import ru.daltevan.crypto.provider.interfaces.ECGOST3410PrivateKey;
import org.bouncycastle.x509.X509CollectionStoreParameters;
import org.bouncycastle.x509.NoSuchStoreException;
import org.bouncycastle.x509.X509Store;
import org.bouncycastle.x509.X509V2AttributeCertificate;

public class CMSSignedHelper
{
    /**
     * Shared instance; the default constructor touches no state, so building it before the static
     * maps below are filled is harmless.
     */
    public static final CMSSignedHelper INSTANCE = new CMSSignedHelper();

    /**
     * Key or signature OID to key algorithm name, read by getKeyAlgorithmName; signature OIDs map
     * to the name of the key they use, e.g. sha1WithRSAEncryption to "RSA".
     */
    private static final Map keyAlgorithms = new HashMap();
    /**
     * Digest or signature OID to digest name, read by getDigestName; signature OIDs yield their
     * digest, e.g. sha256WithRSAEncryption gives "SHA256".
     */
    private static final Map digestAlgs = new HashMap();
    /**
     * Digest name to alternative spellings that getDigest tries when the plain name has no
     * provider.
     */
    private static final Map digestAliases = new HashMap();
    /**
     * Digest OID to output length in bytes, read by getDigestLength.
     */
    private static final Map digestLengths = new HashMap();

    /**
     * Digest OID to the parameters written into its AlgorithmIdentifier; only the four OIDs put
     * here get an explicit DERNull.
     */
    private static final Map digestValues = new HashMap();

    /**
     * OIDs of the GOST R 34.10 key algorithms, both 2001 variants and both 2012 sizes, read by
     * isGost3410.
     */
    private static final Set gost3410Oids = new HashSet();

    /**
     * The provider argument is not consulted: "SC" is always tried first, and any failure there,
     * including an unknown provider, falls back to the default provider search, whose
     * NoSuchAlgorithmException reaches the caller.
     */
    private MessageDigest createDigest(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance(algorithm, "SC");
        } catch (Exception e)
        {
            digest = MessageDigest.getInstance(algorithm);
        }
        return digest;
    }

    /**
     * A null params gives an identifier with no parameters field at all, which differs from one
     * holding an explicit DERNull as returned by getDigestParamForOid.
     */
    static AlgorithmIdentifier makeAlgorithmIdentifier(String oid, DEREncodable params)
            throws IOException
    {
        AlgorithmIdentifier algID;

        if (params != null)
        {
            algID = new AlgorithmIdentifier(new DERObjectIdentifier(oid), params);
        }
        else
        {
            algID = new AlgorithmIdentifier(new DERObjectIdentifier(oid));
        }

        return algID;
    }

    /**
     * Appends one CRL object per element of the set to out, in set order; the first element that
     * cannot be encoded or parsed stops the loop with CMSInternalException, leaving earlier CRLs
     * already in out.
     */
    private void addCrls(List out, ASN1Set set, String provider)
            throws NoSuchProviderException, CMSInternalException
    {
        CertificateFactory certFactory;
        try
        {
            // A null provider means the default provider search; a named provider that is not
            // installed raises NoSuchProviderException, which is declared rather than wrapped.
            if (provider != null)
            {
                certFactory = CertificateFactory.getInstance("X.509", provider);
            }
            else
            {
                certFactory = CertificateFactory.getInstance("X.509");
            }
        } catch (CertificateException ex)
        {
            throw new CMSInternalException("can't get certificate factory.", ex);
        }
        Enumeration e = set.getObjects();
        while (e.hasMoreElements())
        {
            try
            {
                // Each element is re-encoded and parsed again by the factory, so the resulting CRL
                // comes from that factory's own implementation.
                ASN1Encodable obj = ((DEREncodable) e.nextElement()).getDERObject();
                out.add(certFactory
                        .generateCRL(new ByteArrayInputStream(obj.getEncoded())));
            } catch (IOException ex)
            {
                throw new CMSInternalException("can't re-encode CRL", ex);
            } catch (CRLException ex)
            {
                throw new CMSInternalException("can't re-encode CRL", ex);
            }
        }
    }

    /**
     * Mirrors addCrls for certificates, but only sequence elements are parsed; tagged elements
     * such as attribute certificates are passed over silently.
     */
    private void addCertificates(List out, ASN1Set set, String provider)
            throws NoSuchProviderException, CMSInternalException
    {
        CertificateFactory certFactory;
        try
        {
            if (provider != null)
            {
                certFactory = CertificateFactory.getInstance("X.509", provider);
            }
            else
            {
                certFactory = CertificateFactory.getInstance("X.509");
            }
        } catch (CertificateException ex)
        {
            throw new CMSInternalException("can't get certificate factory.", ex);
        }
        Enumeration e = set.getObjects();
        while (e.hasMoreElements())
        {
            try
            {
                ASN1Encodable obj = ((DEREncodable) e.nextElement()).getDERObject();
                // A plain sequence is the X.509 certificate choice; anything else is left for
                // createAttributeStore or ignored.
                if ((obj instanceof ASN1Sequence))
                {
                    out.add(certFactory
                            .generateCertificate(new ByteArrayInputStream(obj.getEncoded())));
                }
            } catch (IOException ex)
            {
                throw new CMSInternalException("can't re-encode certificate", ex);
            } catch (CertificateException ex)
            {
                throw new CMSInternalException("can't re-encode certificate", ex);
            }
        }
    }

    /**
     * Returns null for any OID not listed in digestValues, for example SHA-1, so that
     * makeAlgorithmIdentifier then leaves out the parameters.
     */
    static DEREncodable getDigestParamForOid(String oid)
    {
        return (DEREncodable) digestValues.get(oid);
    }

    /**
     * Derives an algorithm OID string from a private key by its runtime class and algorithm name;
     * when no branch sets a value, the key's own algorithm name is returned instead, so the result
     * may be an OID or a name.
     */
    public static String getAlgorithmIdentifier(PrivateKey privateKey)
    {
        String str = "";
        // The class checks below run on the key returned here, not on the argument itself.
        Key key = CMSUtils.getPrivateKey(privateKey);
        if ((key instanceof ECGOST3410PrivateKey))
        {
            if (((ECGOST3410PrivateKey) key).getAlgorithm().equals("GOSTR3410-2012-256"))
            {
                str = TC26ObjectIdentifiers.tc26_gost3410_2012_256.getId();
            }
            else if (((ECGOST3410PrivateKey) key).getAlgorithm().equals("GOSTR3410-2012-512"))
            {
                str = TC26ObjectIdentifiers.tc26_gost3410_2012_512.getId();
            }
            else if (((ECGOST3410PrivateKey) key).getAlgorithm().equals("ECGOST3410"))
            {
                ru.daltevan.crypto.provider.ECParameterSpec spec = ((ECGOST3410PrivateKey) key).getParameters();
                // The 2001 algorithm splits by curve parameters: CryptoPro parameters select the
                // CryptoPro OID, anything else the DalteVan OID.
                if (spec.isCryptoPro())
                {
                    str = CryptoProObjectIdentifiers.gostR3410_2001.getId();
                }
                else
                {
                    str = DalteVanObjectIdentifiers.gostR3410_2001.getId();
                }
            }
        } else if ((key instanceof RSAPrivateKey))
        {
            str = PKCSObjectIdentifiers.rsaEncryption.getId();
        } else if ((key instanceof JDKPKCS11PrivateKey)) {
            // For this key type the algorithm is read from its public key; if that is not a
            // JDKECGOST3410PublicKey or has another name, str stays empty.
            try {
                JDKPKCS11PrivateKey pkey = ((JDKPKCS11PrivateKey) key);
                Key publicKey = pkey.getPublicKey();
                if (publicKey instanceof JDKECGOST3410PublicKey) {
                    if (publicKey.getAlgorithm().equals("GOSTR3410-2012-256")) {
                        str = TC26ObjectIdentifiers.tc26_gost3410_2012_256.getId();
                    } else if (publicKey.getAlgorithm().equals("GOSTR3410-2012-512")) {
                        str = TC26ObjectIdentifiers.tc26_gost3410_2012_512.getId();
                    } else if (publicKey.getAlgorithm().equals("ECGOST3410")) {
                        str = CryptoProObjectIdentifiers.gostR3410_2001.getId();
                    }
                }
            } catch (Exception e) { }
        } else if ((key instanceof JDKHSMPrivateKey)) {
            try {
                JDKHSMPrivateKey pkey = ((JDKHSMPrivateKey) key);
                if (pkey.getAlgorithm().equals("GOSTR3410-2012-256")) {
                    str = TC26ObjectIdentifiers.tc26_gost3410_2012_256.getId();
                } else if (pkey.getAlgorithm().equals("GOSTR3410-2012-512")) {
                    str = TC26ObjectIdentifiers.tc26_gost3410_2012_512.getId();
                } else if (pkey.getAlgorithm().equals("ECGOST3410")) {
                    // Unlike the software-key branch above, an HSM key named "ECGOST3410" always
                    // maps to the CryptoPro 2001 OID, with no parameter check.
                    str = CryptoProObjectIdentifiers.gostR3410_2001.getId();
                } else if (pkey.getAlgorithm().equals("RSA")) {
                    str = PKCSObjectIdentifiers.rsaEncryption.getId();
                }
            } catch (Exception e) { }
        }
        // Empty string marks that no branch matched; for example a key of none of these classes
        // named "DSA" returns "DSA".
        if (str.equals("")) {
            str = key.getAlgorithm();
        }
        return str;
    }

    /**
     * Parses the key's encoding as SubjectPublicKeyInfo and returns its algorithm OID; a null key
     * or any parse failure returns null.
     */
    public static String getAlgorithmIdentifier(PublicKey publicKey) {
        if (publicKey == null) {
            return null;
        }
        String str = null;
        ASN1InputStream in = null;
        try {
            in = new ASN1InputStream(new ByteArrayInputStream(publicKey.getEncoded()));
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(in.readObject());
            return info.getAlgorithmId().getObjectId().getId();
        } catch (Exception e) {
        } finally
        {
            // Closing happens on every path, including the early return inside the try.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return str;
    }

    /**
     * True only for the four OIDs added to gost3410Oids; signature-with-digest OIDs and unknown
     * strings give false.
     */
    public static boolean isGost3410(String s)
    {
        return gost3410Oids.contains(s);
    }

    /**
     * Runs after the static field initializers above, so every map already exists when it is
     * filled.
     */
    static
    {

        DERObjectIdentifier gost3410Oid = CryptoProObjectIdentifiers.gostR3410_2001;
        gost3410Oids.add(gost3410Oid.getId());
        gost3410Oid = DalteVanObjectIdentifiers.gostR3410_2001;
        gost3410Oids.add(gost3410Oid.getId());
        gost3410Oid = TC26ObjectIdentifiers.tc26_gost3410_2012_256;
        gost3410Oids.add(gost3410Oid.getId());
        gost3410Oid = TC26ObjectIdentifiers.tc26_gost3410_2012_512;
        gost3410Oids.add(gost3410Oid.getId());

        // Several OIDs map to the same key name, so the mapping cannot be reversed uniquely.
        keyAlgorithms.put(PKCSObjectIdentifiers.rsaEncryption.getId(), "RSA");

        keyAlgorithms.put(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(), "RSA");

        keyAlgorithms.put(OIWObjectIdentifiers.sha1WithRSA.getId(), "RSA");
        keyAlgorithms.put(X509ObjectIdentifiers.id_ea_rsa.getId(), "RSA");
        keyAlgorithms.put(DalteVanObjectIdentifiers.gostR3410_2001.getId(), "ECGOST3410");
        keyAlgorithms.put(CryptoProObjectIdentifiers.gostR3410_2001.getId(), "ECGOST3410");
        keyAlgorithms.put(TC26ObjectIdentifiers.tc26_gost3410_2012_256.getId(), "GOSTR3410-2012-256");
        keyAlgorithms.put(TC26ObjectIdentifiers.tc26_gost3410_2012_512.getId(), "GOSTR3410-2012-512");
        // The TC26 signature-with-digest OIDs resolve to the key size they sign with, 256 or 512.
        keyAlgorithms.put(TC26ObjectIdentifiers.tc26_signwithdigest_gost3410_2012_256.getId(), "GOSTR3410-2012-256");
        keyAlgorithms.put(TC26ObjectIdentifiers.tc26_signwithdigest_gost3410_2012_512.getId(), "GOSTR3410-2012-512");

        DERObjectIdentifier id = PKCSObjectIdentifiers.md5;


        digestAlgs.put(id.getId(), "MD5");
        id = OIWObjectIdentifiers.idSHA1;
        digestAlgs.put(id.getId(), "SHA1");
        id = NISTObjectIdentifiers.id_sha224;
        digestAlgs.put(id.getId(), "SHA224");
        id = NISTObjectIdentifiers.id_sha256;
        digestAlgs.put(id.getId(), "SHA256");
        id = NISTObjectIdentifiers.id_sha384;
        digestAlgs.put(id.getId(), "SHA384");
        id = NISTObjectIdentifiers.id_sha512;
        digestAlgs.put(id.getId(), "SHA512");

        digestAlgs.put(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(), "SHA1");
        digestAlgs.put(PKCSObjectIdentifiers.sha224WithRSAEncryption.getId(), "SHA224");
        digestAlgs.put(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), "SHA256");
        digestAlgs.put(PKCSObjectIdentifiers.sha384WithRSAEncryption.getId(), "SHA384");
        digestAlgs.put(PKCSObjectIdentifiers.sha512WithRSAEncryption.getId(), "SHA512");


        // The two GOST R 34.11-94 OIDs get different names so each can pick its own digest
        // implementation: "GOST3411" for DalteVan, "GOST3411-CP" for CryptoPro.
        digestAlgs.put(DalteVanObjectIdentifiers.gostR3411.getId(), "GOST3411");
        digestAlgs.put(CryptoProObjectIdentifiers.gostR3411.getId(), "GOST3411-CP");
        digestAlgs.put(TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId(), "GOSTR3411-2012-256");
        digestAlgs.put(TC26ObjectIdentifiers.tc26_gost3411_2012_512.getId(), "GOSTR3411-2012-512");

        // Only these digests carry an explicit NULL parameter; the DalteVan GOST 3411 and SHA
        // digests get none.
        digestValues.put(PKCSObjectIdentifiers.md5.getId(), new DERNull());
        digestValues.put(CryptoProObjectIdentifiers.gostR3411.getId(), new DERNull());
        digestValues.put(TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId(), new DERNull());
        digestValues.put(TC26ObjectIdentifiers.tc26_gost3411_2012_512.getId(), new DERNull());

        // Only SHA names have aliases; "SHA256" also tries "SHA-256", while GOST and MD5 names
        // have none.
        digestAliases.put("SHA1", new String[]{"SHA-1"});
        digestAliases.put("SHA224", new String[]{"SHA-224"});
        digestAliases.put("SHA256", new String[]{"SHA-256"});
        digestAliases.put("SHA384", new String[]{"SHA-384"});
        digestAliases.put("SHA512", new String[]{"SHA-512"});

        // Lengths are in bytes, e.g. SHA-384 is 384 bits, so 48; both 2012-256 and the 94 GOST
        // digests give 32.
        digestLengths.put(PKCSObjectIdentifiers.md5.getId(), new Integer(16));
        digestLengths.put(OIWObjectIdentifiers.idSHA1.getId(), new Integer(20));
        digestLengths.put(NISTObjectIdentifiers.id_sha224.getId(), new Integer(28));
        digestLengths.put(NISTObjectIdentifiers.id_sha256.getId(), new Integer(32));
        digestLengths.put(NISTObjectIdentifiers.id_sha384.getId(), new Integer(48));
        digestLengths.put(NISTObjectIdentifiers.id_sha512.getId(), new Integer(64));
        digestLengths.put(DalteVanObjectIdentifiers.gostR3411.getId(), new Integer(32));
        digestLengths.put(CryptoProObjectIdentifiers.gostR3411.getId(), new Integer(32));
        digestLengths.put(TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId(), new Integer(32));
        digestLengths.put(TC26ObjectIdentifiers.tc26_gost3411_2012_512.getId(), new Integer(64));
    }

    /**
     * Falls back to the OID itself when unknown, so callers can still pass the result to a
     * provider that accepts OID names.
     */
    String getDigestName(String oid)
    {
        String str = (String) digestAlgs.get(oid);
        if (str != null)
        {
            return str;
        }
        return oid;
    }

    /**
     * Puts certificates first and CRLs after into one list, backing a collection CertStore of the
     * given type; either set may be null and is then skipped.
     */
    CertStore createCertStore(String type, String provider, ASN1Set certificates, ASN1Set crls)
            throws NoSuchProviderException, CMSInternalException, NoSuchAlgorithmException
    {
        ArrayList certsAndCrls = new ArrayList();
        if (certificates != null)
        {
            addCertificates(certsAndCrls, certificates, provider);
        }
        if (crls != null)
        {
            addCrls(certsAndCrls, crls, provider);
        }
        try
        {
            if (provider != null)
            {
                // A missing provider raises NoSuchProviderException unwrapped; only bad parameters
                // are wrapped in CMSInternalException.
                return CertStore.getInstance(type, new CollectionCertStoreParameters(certsAndCrls), provider);
            }
            return CertStore.getInstance(type, new CollectionCertStoreParameters(certsAndCrls));
        } catch (InvalidAlgorithmParameterException e)
        {
            throw new CMSInternalException("can't setup the CertStore", e);
        }
    }

    /**
     * Collects only elements tagged [2], the implicitly tagged version 2 attribute certificate
     * choice of CMS CertificateChoices; plain certificates and other tags are skipped.
     */
    X509Store createAttributeStore(String type, String provider, ASN1Set set)
            throws CertStoreException, NoSuchProviderException, CMSInternalException
    {
        ArrayList attrCerts = new ArrayList();
        if (set != null)
        {
            Enumeration e = set.getObjects();
            while (e.hasMoreElements())
            {
                try
                {
                    DERObject obj = ((DEREncodable) e.nextElement()).getDERObject();
                    if ((obj instanceof ASN1TaggedObject))
                    {
                        ASN1TaggedObject tagged = (ASN1TaggedObject) obj;
                        if (tagged.getTagNo() == 2)
                        {
                            // Implicit tagging (false) reads the tagged content directly as the
                            // certificate sequence, whose encoding is then parsed.
                            attrCerts.add(new X509V2AttributeCertificate(ASN1Sequence.getInstance(tagged, false).getEncoded()));
                        }
                    }
                } catch (IOException ex)
                {
                    throw new CMSInternalException("can't re-encode attribute certificate", ex);
                }
            }
        }
        try
        {
            // Store type is "AttributeCertificate/" plus type, for example
            // "AttributeCertificate/Collection"; a null provider is passed on unchanged.
            return X509Store.getInstance("AttributeCertificate/" + type, new X509CollectionStoreParameters(attrCerts), provider);
        } catch (IllegalArgumentException | NoSuchStoreException e)
        {
            throw new CMSInternalException("can't setup the X509Store", e);
        }
    }

    /**
     * Tries the name, then each alias, then, with a non-null provider, repeats everything with
     * provider null; with null it rethrows the first failure. Example: "SHA256" fails, then the
     * alias "SHA-256" is tried and returned.
     */
    MessageDigest getDigest(String algorithm, String provider)
            throws NoSuchProviderException, NoSuchAlgorithmException
    {
        MessageDigest digest;
        try
        {
            digest = createDigest(algorithm, provider);
        } catch (NoSuchAlgorithmException e)
        {
            String[] aliases = getDigestAliases(algorithm);
            int j = 0;
            // An empty alias array skips this loop, going straight to the retry or rethrow.
            while (j != aliases.length)
            {
                try
                {
                    digest = createDigest(aliases[j], provider);
                    return digest;
                } catch (NoSuchAlgorithmException ex)
                {
                    j++;
                }
            }
            if (provider == null)
            {
                throw e;
            }
            // retry without an explicit provider
            return getDigest(algorithm, null);
        }
        Object result = digest;
        return (MessageDigest) result;
    }

    /**
     * Wraps the parsed CRLs in an X509Store named "CRL/" plus type; a null set yields an empty
     * store.
     */
    X509Store createCrlStore(String type, String provider, ASN1Set set)
            throws CertStoreException, NoSuchProviderException, CMSInternalException
    {
        ArrayList crls = new ArrayList();
        if (set != null)
        {
            addCrls(crls, set, provider);
        }
        try
        {
            return X509Store.getInstance("CRL/" + type, new X509CollectionStoreParameters(crls), provider);
        } catch (IllegalArgumentException | NoSuchStoreException e)
        {
            throw new CMSInternalException("can't setup the X509Store", e);
        }
    }


    /**
     * Always returns an array, empty when the name has no aliases, so getDigest can loop without a
     * null check.
     */
    String[] getDigestAliases(String name)
    {
        String[] aliases = (String[]) digestAliases.get(name);
        if (aliases != null)
        {
            return aliases;
        }
        return new String[0];
    }

    /**
     * A null provider becomes "SC"; any failure with the chosen provider retries with the default
     * search, so NoSuchProviderException is declared but the fallback catches it.
     */
    Signature createSignature(String algorithm, String provider)
            throws NoSuchProviderException, NoSuchAlgorithmException
    {
        try
        {
            if (provider == null) provider = "SC";

            return Signature.getInstance(algorithm, provider);
        } catch (Exception e)
        {
            return Signature.getInstance(algorithm);
        }
    }

    /**
     * Wraps only the sequence-encoded certificates from the set in an X509Store named
     * "Certificate/" plus type.
     */
    X509Store createCertificateStore(String type, String provider, ASN1Set set)
            throws CertStoreException, NoSuchProviderException, CMSInternalException
    {
        ArrayList certs = new ArrayList();
        if (set != null)
        {
            addCertificates(certs, set, provider);
        }
        try
        {
            return X509Store.getInstance("Certificate/" + type, new X509CollectionStoreParameters(certs), provider);
        } catch (IllegalArgumentException | NoSuchStoreException e)
        {
            throw new CMSInternalException("can't setup the X509Store", e);
        }
    }

    /**
     * Unknown OIDs are returned as is, like getDigestName.
     */
    String getKeyAlgorithmName(String oid)
    {
        String str = (String) keyAlgorithms.get(oid);
        if (str != null)
        {
            return str;
        }
        return oid;
    }

    /**
     * Chooses a digest OID from the certificate's public key OID: GOST 2001 CryptoPro gives a GOST
     * 3411-94 OID, TC26 2012-256 and 2012-512 give the matching 2012 digest, and any other OID,
     * RSA included, gives SHA-256.
     */
    public String getDefaultDigestOID(X509Certificate cert) {
        String oid;
        String algorithmOID = getAlgorithmIdentifier(cert.getPublicKey());
        // This branch expects the certificate's key to be a JDKECGOST3410PublicKey. The curve name
        // chooses the CryptoPro or DalteVan GOST 3411 digest.
        if (algorithmOID.equals(CryptoProObjectIdentifiers.gostR3410_2001.getId())) {
            String name = ((JDKECGOST3410PublicKey)cert.getPublicKey()).getParameters().getName();
            // Rebuilding the spec from the curve name lets isCryptoPro decide between the
            // CryptoPro and DalteVan 3411 digest OIDs.
            ECGOST3410ParameterSpec gost3410Spec = new ECGOST3410ParameterSpec(name);
            oid = gost3410Spec.isCryptoPro() ? CryptoProObjectIdentifiers.gostR3411.getId() : DalteVanObjectIdentifiers.gostR3411.getId();
        } else {
            // Example: a 2012-512 key OID fails the first test, matches the second and yields the
            // 2012-512 digest OID; an RSA OID matches neither and yields SHA-256.
            oid = algorithmOID.equals(TC26ObjectIdentifiers.tc26_gost3410_2012_256.getId()) ? TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId() : (algorithmOID.equals(TC26ObjectIdentifiers.tc26_gost3410_2012_512.getId()) ? TC26ObjectIdentifiers.tc26_gost3411_2012_512.getId() : NISTObjectIdentifiers.id_sha256.getId());
        }
        return oid;
    }

    /**
     * Only OIDs in digestLengths are accepted; signature OIDs and names such as "SHA256" raise
     * IllegalArgumentException, while e.g. the SHA-512 OID returns 64.
     */
    public int getDigestLength(String oid) {
        if (!digestLengths.containsKey(oid)) {
            throw new IllegalArgumentException("unknown or unsupported digest algorithm: " + oid);
        }
        return ((Integer)digestLengths.get(oid)).intValue();
    }
}
