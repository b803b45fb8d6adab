/*
 * Maps digest and signature algorithm OIDs, held as dotted strings, to digest names and output
 * lengths, and picks a default digest for a signer certificate. All tables are static and filled
 * once when the class loads. The shared INSTANCE has no fields of its own, so its instance methods
 * only read those tables. getDefaultDigestOID first asks the static getAlgorithmIdentifier for the
 * key's algorithm OID, which it gets by parsing the key's encoded SubjectPublicKeyInfo. It then
 * branches on that OID to a digest OID, which resolveAlgorithmName and getDigestLength can turn
 * into a name and a byte length.
 */
package ru.daltevan.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ru.daltevan.crypto.provider.ECGOST3410ParameterSpec;
import ru.daltevan.crypto.provider.JDKECGOST3410PublicKey;

/**
 * A class containing helper methods
 */
public class CMSDigestedHelper
{
    public static final CMSDigestedHelper INSTANCE = new CMSDigestedHelper();

    /**
     * Keys are dotted OID strings. Both bare digest OIDs and the sha*WithRSAEncryption signature
     * OIDs map to the same digest name, so the id_sha256 OID and sha256WithRSAEncryption both give
     * "SHA256".
     */
    private static final Map digestNames = new HashMap();
    /**
     * Maps a name used in digestNames to an array of hyphenated alternative names, for example
     * "SHA256" to {"SHA-256"}. MD5 and the GOST names have no entry here.
     */
    private static final Map jcaDigestNames = new HashMap();
    /**
     * Digest OIDs paired with an explicit DER NULL parameter. It holds four entries: md5, the
     * CryptoProObjectIdentifiers gostR3411, and the two TC26 2012 digests.
     */
    private static final Map nullParamDigestOids = new HashMap();
    /**
     * Digest output sizes in bytes, keyed by OID. Unlike digestNames it holds no signature OIDs,
     * so getDigestLength rejects sha256WithRSAEncryption even though resolveAlgorithmName resolves
     * it.
     */
    private static final Map digestLengths = new HashMap();
    /**
     * Public key algorithm OIDs of the GOST R 34.10 2001 and 2012 families.
     */
    private static final Set gostKeyOids = new HashSet();

    static
    {
        gostKeyOids.add(CryptoProObjectIdentifiers.gostR3410_2001.getId());
        gostKeyOids.add(DalteVanObjectIdentifiers.gostR3410_2001.getId());
        gostKeyOids.add(TC26ObjectIdentifiers.tc26_gost3410_2012_256.getId());
        gostKeyOids.add(TC26ObjectIdentifiers.tc26_gost3410_2012_512.getId());

        digestNames.put(PKCSObjectIdentifiers.md5.getId(), "MD5");
        digestNames.put(OIWObjectIdentifiers.idSHA1.getId(), "SHA1");
        digestNames.put(NISTObjectIdentifiers.id_sha224.getId(), "SHA224");
        digestNames.put(NISTObjectIdentifiers.id_sha256.getId(), "SHA256");
        digestNames.put(NISTObjectIdentifiers.id_sha384.getId(), "SHA384");
        digestNames.put(NISTObjectIdentifiers.id_sha512.getId(), "SHA512");
        digestNames.put(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(), "SHA1");
        digestNames.put(PKCSObjectIdentifiers.sha224WithRSAEncryption.getId(), "SHA224");
        digestNames.put(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), "SHA256");
        digestNames.put(PKCSObjectIdentifiers.sha384WithRSAEncryption.getId(), "SHA384");
        digestNames.put(PKCSObjectIdentifiers.sha512WithRSAEncryption.getId(), "SHA512");
        digestNames.put(DalteVanObjectIdentifiers.gostR3411.getId(), "GOST3411");
        digestNames.put(CryptoProObjectIdentifiers.gostR3411.getId(), "GOST3411-CP");
        digestNames.put(TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId(), "GOSTR3411-2012-256");
        digestNames.put(TC26ObjectIdentifiers.tc26_gost3411_2012_512.getId(), "GOSTR3411-2012-512");

        nullParamDigestOids.put(PKCSObjectIdentifiers.md5.getId(), new DERNull());
        nullParamDigestOids.put(CryptoProObjectIdentifiers.gostR3411.getId(), new DERNull());
        nullParamDigestOids.put(TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId(), new DERNull());
        nullParamDigestOids.put(TC26ObjectIdentifiers.tc26_gost3411_2012_512.getId(), new DERNull());

        jcaDigestNames.put("SHA1", new String[] {"SHA-1"});
        jcaDigestNames.put("SHA224", new String[] {"SHA-224"});
        jcaDigestNames.put("SHA256", new String[] {"SHA-256"});
        jcaDigestNames.put("SHA384", new String[] {"SHA-384"});
        jcaDigestNames.put("SHA512", new String[] {"SHA-512"});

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
     * Reads the key's encoded form as a DER SubjectPublicKeyInfo and returns the dotted OID of its
     * algorithm field, for example the tc26_gost3410_2012_256 OID for a 2012 256-bit key. It
     * returns null for a null key. It also returns null when the encoding cannot be read, because
     * every exception raised while parsing is swallowed.
     */
    public static String getAlgorithmIdentifier(PublicKey pk)
    {
        if (pk == null) {
            return null;
        }
        ASN1InputStream ain = null;
        try {
            ain = new ASN1InputStream(
                    new ByteArrayInputStream(
                            pk.getEncoded()
                    )
            );
            return SubjectPublicKeyInfo.getInstance(ain.readObject()).getAlgorithmId().getObjectId().getId();
        }
        catch (Exception ignore) {}
        finally {
            try {
                // The finally block closes the stream on both the success and the failure path. A
                // close error is dropped so it cannot replace the value already being returned.
                if (ain != null) {
                    ain.close();
                }
            }
            catch (IOException ioe) {/*ignore*/}
        }
        return null;
    }

    /**
     * Returns the digest name for a known OID, and otherwise the OID string itself unchanged. A
     * non-null input therefore always yields a non-null string.
     */
    String resolveAlgorithmName(String algOid)
    {
        String algName = (String)digestNames.get(algOid);

        if (algName != null)
        {
            return algName;
        }

        return algOid;
    }

    /**
     * Picks the digest that matches the signing key. A CryptoPro 2001 key gets the CryptoPro or
     * DalteVan GOST 3411 digest, depending on its parameter set. A 2012 key gets the 2012 digest
     * of the same size. Any other key gets SHA-256. The certificate key must yield an algorithm
     * OID.
     */
    public String getDefaultDigestOID(X509Certificate certificate) {
        String OID = getAlgorithmIdentifier(certificate.getPublicKey());
        if (OID.equals(CryptoProObjectIdentifiers.gostR3410_2001.getId())) {
            // The cast expects the certificate key to be the provider's JDKECGOST3410PublicKey
            // type. Its parameter set name decides which of the two GOST R 34.11 digest OIDs is
            // returned.
            JDKECGOST3410PublicKey jdkecgost3410PublicKey = (JDKECGOST3410PublicKey)certificate.getPublicKey();
            String name = jdkecgost3410PublicKey.getParameters().getName();
            boolean isCryptPro = new ECGOST3410ParameterSpec(name).isCryptoPro();
            return isCryptPro ?
                    CryptoProObjectIdentifiers.gostR3411.getId() : DalteVanObjectIdentifiers.gostR3411.getId();
        } else if (OID.equals(TC26ObjectIdentifiers.tc26_gost3410_2012_256.getId())) {
            return TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId();
        } else if (OID.equals(TC26ObjectIdentifiers.tc26_gost3410_2012_512.getId())) {
            return TC26ObjectIdentifiers.tc26_gost3411_2012_512.getId();
        } else {
            // Every key OID not matched above, RSA included, falls through to SHA-256.
            return NISTObjectIdentifiers.id_sha256.getId();
        }
    }

    /**
     * Looks up the byte length for a digest OID: id_sha384 gives 48, and tc26_gost3411_2012_512
     * gives 64. An OID not in digestLengths, including any signature OID, raises
     * IllegalArgumentException instead of returning a number. The stored Integer is unboxed on
     * return.
     */
    public int getDigestLength(String algId) {
        if (!digestLengths.containsKey(algId)) {
            throw new IllegalArgumentException("unknown or unsupported digest algorithm: " + algId);
        }
        return (Integer)digestLengths.get(algId);
    }
}
