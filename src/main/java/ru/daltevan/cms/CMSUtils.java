/*
 * Static helpers for the CMS code. They parse a ContentInfo from bytes or a stream under a size
 * bound, and re-encode the certificates and CRLs of a CertStore as ASN.1 structures. They also
 * pack a list of encodables into a DER set, and offer small utilities for digest names, GOST
 * private keys, random sources and hex bytes. Apart from the two public readContentInfo overloads
 * sharing one private parser, the methods stand alone, and the only shared state is two constants
 * fixed when the class loads.
 */
package ru.daltevan.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import ru.daltevan.crypto.provider.interfaces.ECGOST3410PrivateKey;
import ru.daltevan.crypto.provider.interfaces.GOST3410PrivateKey;

/**
 * Helpers shared by the CMS classes.
 */
public class CMSUtils
{
    /**
     * Largest object the ASN.1 parsers read: the memory available to this VM.
     */
    private static final int MAX_MEMORY = (int)Math.min(Runtime.getRuntime().maxMemory(), Integer.MAX_VALUE);

    /**
     * Whether Recipient and Signer check the key usage bits of the certificates they are given.
     */
    private static final boolean checkKeyUsage = true;

    /**
     * Returns the constant checkKeyUsage, so every caller gets true.
     */
    public static boolean isCheckKeyUsage()
    {
        return checkKeyUsage;
    }

    /**
     * Heap limit from Runtime.maxMemory, capped at Integer.MAX_VALUE so it fits an int; a VM
     * reporting no limit (Long.MAX_VALUE) gives Integer.MAX_VALUE.
     */
    public static int getMaximumMemory()
    {
        return MAX_MEMORY;
    }

    /**
     * Same value as getMaximumMemory; both read MAX_MEMORY.
     */
    public static int getReadLimit()
    {
        return MAX_MEMORY;
    }

    public static ContentInfo readContentInfo(byte[] input)
        throws CMSInternalException
    {
        // enforce limit checking as from a byte array
        return readContentInfo(new ASN1InputStream(input));
    }

    /**
     * The stream form caps any declared ASN.1 length at MAX_MEMORY, so a length beyond the heap
     * fails as an IOException instead of being allocated.
     */
    public static ContentInfo readContentInfo(InputStream input)
        throws CMSInternalException
    {
        // enforce some limit checking
        return readContentInfo(new ASN1InputStream(input, MAX_MEMORY));
    }

    /**
     * Reads only the first ASN.1 object, leaving any bytes after it unread; each failure kind
     * becomes a CMSInternalException with the cause kept.
     */
    private static ContentInfo readContentInfo(ASN1InputStream in)
        throws CMSInternalException
    {
        try
        {
            return ContentInfo.getInstance(in.readObject());
        }
        catch (IOException e)
        {
            throw new CMSInternalException("IOException reading content.", e);
        }
        catch (ClassCastException e)
        {
            // A top-level object of the wrong shape can surface as either a ClassCastException or
            // an IllegalArgumentException, so both are reported as malformed content.
            throw new CMSInternalException("Malformed content.", e);
        }
        catch (IllegalArgumentException e)
        {
            throw new CMSInternalException("Malformed content.", e);
        }
    }

    /**
     * A null selector asks the store for all its certificates; each goes through its DER encoding
     * into an X509CertificateStructure, in the store's iteration order, and an empty store gives
     * an empty list. CertStoreException passes through unchanged.
     */
    public static List getCertificatesFromStore(CertStore certStore)
        throws CertStoreException, CMSInternalException
    {
        List certs = new ArrayList();
        try
        {
            for (Iterator it = certStore.getCertificates(null).iterator(); it.hasNext();)
            {
                X509Certificate c = (X509Certificate)it.next();
                certs.add(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(c.getEncoded())));
            }
            return certs;
        }
        catch (IllegalArgumentException e)
        {
            throw new CMSInternalException("error processing certs", e);
        }
        catch (IOException e)
        {
            throw new CMSInternalException("error processing certs", e);
        }
        catch (CertificateEncodingException e)
        {
            throw new CMSInternalException("error encoding certs", e);
        }
    }

    /**
     * Same pattern as getCertificatesFromStore, for CRLs parsed into CertificateList.
     */
    public static List getCRLsFromStore(CertStore certStore)
        throws CertStoreException, CMSInternalException
    {
        List crls = new ArrayList();
        try
        {
            for (Iterator it = certStore.getCRLs(null).iterator(); it.hasNext();)
            {
                X509CRL c = (X509CRL)it.next();
                crls.add(CertificateList.getInstance(ASN1Object.fromByteArray(c.getEncoded())));
            }
            return crls;
        }
        catch (IllegalArgumentException e)
        {
            throw new CMSInternalException("error processing crls", e);
        }
        catch (IOException e)
        {
            throw new CMSInternalException("error processing crls", e);
        }
        catch (CRLException e)
        {
            throw new CMSInternalException("error encoding crls", e);
        }
    }

    /**
     * Every element must be DEREncodable or the cast throws ClassCastException; an empty list
     * yields an empty set.
     */
    public static ASN1Set createSetFromList(List derObjects)
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (Iterator it = derObjects.iterator(); it.hasNext();)
        {
            v.add((DEREncodable)it.next());
        }
        return new DERSet(v);
    }

    public static String getDigestName(String digestOid)
    {
        return CMSSignedHelper.INSTANCE.getDigestName(digestOid);
    }

    /**
     * The library's own GOST keys are returned as they are; a GOST key of another provider is
     * translated into one of the "SC" provider when that provider knows its algorithm.
     */
    public static PrivateKey getPrivateKey(PrivateKey key)
    {
        if (key instanceof ECGOST3410PrivateKey || key instanceof GOST3410PrivateKey)
        {
            return key;
        }
        try
        {
            // The key's algorithm name selects the KeyFactory, and translateKey rebuilds the key
            // as one of the SC provider.
            return (PrivateKey)KeyFactory.getInstance(key.getAlgorithm(), "SC").translateKey(key);
        }
        catch (Exception e)
        {
            // Any failure, such as an unregistered provider or an unknown algorithm, hands back
            // the key unchanged instead of throwing.
            return key;
        }
    }

    /**
     * GOST operations need a random source: a missing one is rejected.
     */
    public static void checkSecureRandom(SecureRandom random)
    {
        if (random == null)
        {
            throw new IllegalArgumentException("secure random is null");
        }
    }

    public static String hex(byte b)
    {
        // Masking with 0xff maps the signed byte to 0..255 and the pad keeps two digits:
        // (byte)0x0A gives "a", then "0a"; (byte)-1 gives "ff".
        String s = Integer.toHexString(b & 0xff);
        return (s.length() < 2) ? "0" + s : s;
    }
}
