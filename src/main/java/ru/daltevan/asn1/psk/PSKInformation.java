/*
 * Models a PSK record as an ASN.1 SEQUENCE of an optional version INTEGER, an optional attribute
 * SET, an optional PSKUsagePeriod SEQUENCE and a mandatory OCTET STRING holding the key. One
 * constructor parses a decoded sequence and the other builds a record from Java values. The
 * getInstance overloads decode from a stream, bytes or an ASN1Sequence and funnel into the parsing
 * constructor. toASN1Object writes the present fields in the same order the parser expects them.
 */
package ru.daltevan.asn1.psk;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import ru.daltevan.asn1.cms.AttributeTable;

public class PSKInformation extends ASN1Encodable {
    private DERInteger version;
    private ASN1Set attributes;
    private PSKUsagePeriod validity;
    private DEROctetString psk;

    /**
     * Elements are matched by position and runtime type; each optional element is kept only if its
     * type matches, and the next element is then fetched for the following check.
     */
    public PSKInformation(ASN1Sequence sequence) {
        Enumeration objects = sequence.getObjects();
        DEREncodable nextElement = (DEREncodable) objects.nextElement();
        if (nextElement instanceof DERInteger) {
            this.version = (DERInteger) nextElement;
            nextElement = (DEREncodable) objects.nextElement();
        }
        // Only a DERSet is taken as the attribute set; any other set type falls through to the
        // later checks.
        if (nextElement instanceof DERSet) {
            this.attributes = ASN1Set.getInstance(nextElement);
            nextElement = (DEREncodable) objects.nextElement();
        }
        if (nextElement instanceof DERSequence) {
            this.validity = PSKUsagePeriod.getInstance(nextElement);
            nextElement = (DEREncodable) objects.nextElement();
        }
        // If the last examined element is not a DEROctetString, psk stays null.
        if (nextElement instanceof DEROctetString) {
            this.psk = (DEROctetString) nextElement;
        }
    }

    /**
     * The version is never set here, so records built this way encode without it.
     */
    public PSKInformation(AttributeTable table, Date notBefore, Date notAfter, byte[] psk) {
        if (psk == null) {
            throw new IllegalArgumentException("null value parameter passed");
        }
        if (table != null) {
            this.attributes = new DERSet(table.toASN1EncodableVector());
        }
        // A usage period is created when at least one date is given; PSKUsagePeriod then encodes
        // only the non-null side.
        if (!(notBefore == null && notAfter == null)) {
            this.validity = new PSKUsagePeriod(notBefore, notAfter);
        }
        this.psk = new DEROctetString(psk);
    }

    /**
     * Only the first ASN.1 object in the stream is read; any bytes after it are left unread.
     */
    public static PSKInformation getInstance(InputStream stream) throws IOException {
        return getInstance(new ASN1InputStream(stream).readObject());
    }

    public static PSKInformation getInstance(Object obj) {
        // An existing instance is returned as is, not copied.
        if (obj instanceof PSKInformation) {
            return (PSKInformation) obj;
        }
        if (obj instanceof ASN1Sequence) {
            return new PSKInformation((ASN1Sequence) obj);
        }
        throw new IllegalArgumentException("unknown object in factory");
    }

    public static PSKInformation getInstance(byte[] bytes) throws IOException {
        return getInstance(new ASN1InputStream(bytes).readObject());
    }

    public ASN1Set getAttributes() {
        return this.attributes;
    }

    public DEROctetString getPsk() {
        return this.psk;
    }

    public PSKUsagePeriod getValidity() {
        return this.validity;
    }

    public DERInteger getVersion() {
        return this.version;
    }

    @Override
    public DERObject toASN1Object() {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        if (this.version != null) {
            vector.add(this.version);
        }
        if (this.attributes != null) {
            vector.add(this.attributes);
        }
        if (this.validity != null) {
            vector.add(this.validity);
        }
        // psk is added unconditionally, as the one mandatory element of the sequence.
        vector.add(this.psk);
        return new DERSequence(vector);
    }
}
