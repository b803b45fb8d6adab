/*
 * Models the X.509 authority key identifier extension value: an optional key identifier octet
 * string, issuer general names and issuer certificate serial number. Instances come from a parsed
 * ASN.1 sequence, through the sequence constructor or the getInstance factories. They also come
 * from constructors that take raw values or derive the identifier as a SHA-1 digest of a public
 * key. toASN1Object encodes the present fields back into a sequence of implicitly tagged elements
 * 0, 1 and 2. toString and toXMLString render the same fields for display, and both use toColonHex
 * for the identifier bytes.
 */
package ru.daltevan.asn1.x509;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import ru.daltevan.asn1.XMLPrintable;
import ru.daltevan.util.Arrays;
import ru.daltevan.util.Dump;

public class AuthorityKeyIdentifier extends ASN1Encodable implements XMLPrintable {
    /**
     * Each of the three fields is null when absent; the getters, encoder and printers all check
     * for null before use, and the encoder leaves null fields out.
     */
    ASN1OctetString keyIdentifier;
    GeneralNames authorityCertIssuer;
    DERInteger authorityCertSerialNumber;

    /**
     * Every element must be a DERTaggedObject or the cast fails; tag numbers 0, 1 and 2 are read
     * as implicit tags and any other throws, a repeated tag keeps the last value, and an empty
     * sequence leaves all fields null.
     */
    public AuthorityKeyIdentifier(ASN1Sequence seq) {
        this.keyIdentifier = null;
        this.authorityCertIssuer = null;
        this.authorityCertSerialNumber = null;
        Enumeration e = seq.getObjects();

        while(e.hasMoreElements()) {
            DERTaggedObject o = (DERTaggedObject)e.nextElement();
            switch(o.getTagNo()) {
                case 0:
                    this.keyIdentifier = ASN1OctetString.getInstance(o, false);
                    break;
                case 1:
                    this.authorityCertIssuer = GeneralNames.getInstance(o, false);
                    break;
                case 2:
                    this.authorityCertSerialNumber = DERInteger.getInstance(o, false);
                    break;
                default:
                    throw new IllegalArgumentException("illegal tag");
            }
        }
    }

    /**
     * Returns an existing instance unchanged and wraps an ASN1Sequence; anything else, null
     * included, is rejected with IllegalArgumentException.
     */
    public static AuthorityKeyIdentifier getInstance(Object obj) {
        if(obj instanceof AuthorityKeyIdentifier) {
            return (AuthorityKeyIdentifier)obj;
        }
        if(!(obj instanceof ASN1Sequence)) {
            throw new IllegalArgumentException("unknown object in factory");
        }
        return new AuthorityKeyIdentifier((ASN1Sequence)obj);
    }

    public static AuthorityKeyIdentifier getInstance(ASN1TaggedObject obj, boolean explicit) {
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }

    public AuthorityKeyIdentifier(GeneralNames name, BigInteger serialNumber) {
        this.keyIdentifier = null;
        this.authorityCertIssuer = GeneralNames.getInstance(name.toASN1Object());
        this.authorityCertSerialNumber = new DERInteger(serialNumber);
    }

    public AuthorityKeyIdentifier(SubjectPublicKeyInfo spki) throws NoSuchAlgorithmException {
        this.authorityCertIssuer = null;
        this.authorityCertSerialNumber = null;

        // The identifier is the SHA-1 digest of the public key bit string contents, so it is
        // always 20 bytes long.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] pk = spki.getPublicKeyData().getBytes();
        sha1.update(pk, 0, pk.length);
        byte[] digest = sha1.digest();
        this.keyIdentifier = new DEROctetString(digest);
    }

    /**
     * Computes the same digest as the single-key constructor and adds issuer and serial; here spki
     * and name are dereferenced, so neither may be null.
     */
    public AuthorityKeyIdentifier(SubjectPublicKeyInfo spki, GeneralNames name, BigInteger serialNumber) throws NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] pk = spki.getPublicKeyData().getBytes();
        sha1.update(pk, 0, pk.length);
        byte[] digest = sha1.digest();
        this.keyIdentifier = new DEROctetString(digest);
        this.authorityCertIssuer = GeneralNames.getInstance(name.toASN1Object());
        this.authorityCertSerialNumber = new DERInteger(serialNumber);
    }

    /**
     * Each null argument leaves its field absent, so the result may hold any subset of the three
     * fields.
     */
    public AuthorityKeyIdentifier(byte[] keyIdentifier, GeneralNames name, BigInteger authorityCertSerialNumber) {
        this.keyIdentifier = null;
        this.authorityCertIssuer = null;
        this.authorityCertSerialNumber = null;
        if(keyIdentifier != null) {
            this.keyIdentifier = new DEROctetString(keyIdentifier);
        }

        if(name != null) {
            this.authorityCertIssuer = GeneralNames.getInstance(name.toASN1Object());
        }

        if(authorityCertSerialNumber != null) {
            this.authorityCertSerialNumber = new DERInteger(authorityCertSerialNumber);
        }

    }

    public AuthorityKeyIdentifier(byte[] keyIdentifier) {
        this.keyIdentifier = null;
        this.authorityCertIssuer = null;
        this.authorityCertSerialNumber = null;

        this.keyIdentifier = new DEROctetString(keyIdentifier);
        this.authorityCertIssuer = null;
        this.authorityCertSerialNumber = null;
    }

    public byte[] getKeyIdentifier() {
        return this.keyIdentifier != null?this.keyIdentifier.getOctets():null;
    }

    public byte[] getDEREncodedKeyIdentifier() {
        return this.keyIdentifier != null?this.keyIdentifier.getDEREncoded():null;
    }

    public GeneralNames getAuthorityCertIssuer() {
        return this.authorityCertIssuer;
    }

    public BigInteger getAuthorityCertSerialNumber() {
        return this.authorityCertSerialNumber != null?this.authorityCertSerialNumber.getValue():null;
    }

    @Override
    public DERObject toASN1Object() {
        // Elements are added in tag order 0, 1, 2 with implicit tagging, matching what the
        // sequence constructor parses; with no field set the result is an empty sequence.
        ASN1EncodableVector v = new ASN1EncodableVector();
        if(this.keyIdentifier != null) {
            v.add(new DERTaggedObject(false, 0, this.keyIdentifier));
        }

        if(this.authorityCertIssuer != null) {
            v.add(new DERTaggedObject(false, 1, this.authorityCertIssuer));
        }

        if(this.authorityCertSerialNumber != null) {
            v.add(new DERTaggedObject(false, 2, this.authorityCertSerialNumber));
        }

        return new DERSequence(v);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        String nl = System.getProperty("line.separator");
        buf.append("AuthorityKeyIdentifier: [" + nl);
        if(this.keyIdentifier != null) {
            buf.append("keyIdentifier: ");
            buf.append(toColonHex(this.keyIdentifier.getOctets()));
            buf.append(nl);
        }

        if(this.authorityCertIssuer != null) {
            buf.append("authorityCertIssuer: [");
            buf.append(nl);
            buf.append(this.authorityCertIssuer);
            buf.append("]");
            buf.append(nl);
        }

        if(this.authorityCertSerialNumber != null) {
            buf.append(Dump.dump("authorityCertSerialNumber: ", this.authorityCertSerialNumber.getValue(), 0, 16, ':'));
            buf.append(nl);
        }

        buf.append("]");
        return buf.toString();
    }

    /**
     * Writes each byte as lowercase hex without zero padding, separated by colons: bytes 0x0A,
     * 0x05, 0xFF give a:5:ff, and an empty array gives an empty string.
     */
    private static String toColonHex(byte[] octets) {
        StringBuilder buf = new StringBuilder();

        for(int i = 0; i < octets.length; ++i) {
            buf.append(Integer.toHexString(octets[i] & 255));
            if(i < octets.length - 1) {
                buf.append(":");
            }
        }

        return buf.toString();
    }

    /**
     * The result is false unless both sides have a key identifier and the two match; serial
     * numbers are compared only when both are present, so a serial on just one side is ignored.
     * Issuers are never compared, and both arguments must be non-null.
     */
    public static boolean areEqual(AuthorityKeyIdentifier a, AuthorityKeyIdentifier b) {
        boolean result = false;
        if(a.getKeyIdentifier() != null && b.getKeyIdentifier() != null) {
            result = Arrays.areEqual(a.getKeyIdentifier(), b.getKeyIdentifier());
        }

        if(result && a.getAuthorityCertSerialNumber() != null && b.getAuthorityCertSerialNumber() != null) {
            result = a.getAuthorityCertSerialNumber().equals(b.getAuthorityCertSerialNumber());
        }

        return result;
    }

    /**
     * Expects an outer DER OCTET STRING, as in an extension value, whose contents are the encoded
     * sequence; both layers are read before the factory above, and any other outer type fails the
     * cast.
     */
    public static AuthorityKeyIdentifier getInstance(byte[] bytes) throws IOException {
        return getInstance((new ASN1InputStream(((ASN1OctetString)(new ASN1InputStream(bytes)).readObject()).getOctets())).readObject());
    }

    /**
     * A null name defaults to AuthorityKeyIdentifier and an empty name drops the enclosing
     * element; the serial number is written in decimal.
     */
    @Override
    public String toXMLString(String name) {
        StringBuffer buf = new StringBuffer();
        if (name == null) {
            name = "AuthorityKeyIdentifier";
        }
        if(!name.isEmpty()) {
            buf.append("<" + name + ">");
        }
        if(this.keyIdentifier != null) {
            buf.append("<keyIdentifier>" + toColonHex(keyIdentifier.getOctets()) + "</keyIdentifier>");
        }

        if(this.authorityCertIssuer != null) {
            buf.append("<authorityCertIssuer>" + this.authorityCertIssuer + "</authorityCertIssuer>");
        }

        if(this.authorityCertSerialNumber != null) {
            buf.append("<authorityCertSerialNumber>" + this.authorityCertSerialNumber.getValue() + "</authorityCertSerialNumber>");
        }
        if(!name.isEmpty()) {
            buf.append("</" + name + ">");
        }
        return buf.toString();
    }



}
