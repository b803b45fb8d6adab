/*
 * Represents a usage period with optional notBefore and notAfter GeneralizedTime values, encoded
 * as a SEQUENCE of implicitly tagged [0] and [1] elements. It is built from two Dates, or parsed
 * from a decoded sequence. getInstance also accepts an X509Extension or DER bytes of an OCTET
 * STRING that wraps the sequence. Accessors return either the raw times or parsed Dates, with null
 * for an absent bound. toString prints whichever bounds are present.
 */
package ru.daltevan.asn1.psk;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.X509Extension;

public class PSKUsagePeriod extends ASN1Encodable {
    private DERGeneralizedTime notBefore;
    private DERGeneralizedTime notAfter;

    /**
     * Either date may be null, and that bound is then left out of the encoding; with both null the
     * result encodes as an empty SEQUENCE.
     */
    public PSKUsagePeriod(Date date, Date date2) {
        if (date != null) {
            this.notBefore = new DERGeneralizedTime(date);
        }
        if (date2 != null) {
            this.notAfter = new DERGeneralizedTime(date2);
        }
    }

    /**
     * Every element must be a tagged object or the cast throws ClassCastException. Tags other than
     * 0 and 1 are ignored, and a repeated tag overwrites the earlier value.
     */
    public PSKUsagePeriod(ASN1Sequence sequence) {
        Enumeration objects = sequence.getObjects();
        while (objects.hasMoreElements()) {
            ASN1TaggedObject instance = (ASN1TaggedObject) objects.nextElement();
            if (instance.getTagNo() == 0) {
                // The false argument reads the tag as implicit, matching the
                // DERTaggedObject(false, ...) written by toASN1Object, so encoding and parsing
                // round-trip.
                this.notBefore = DERGeneralizedTime.getInstance(instance, false);
            } else if (instance.getTagNo() == 1) {
                this.notAfter = DERGeneralizedTime.getInstance(instance, false);
            }
        }
    }

    public static PSKUsagePeriod getInstance(Object obj) {
        if (obj instanceof PSKUsagePeriod) {
            return (PSKUsagePeriod) obj;
        }
        if (obj instanceof ASN1Sequence) {
            return new PSKUsagePeriod((ASN1Sequence) obj);
        }
        if (obj instanceof X509Extension) {
            // The extension's octet value is decoded to an ASN.1 object, and the recursive call
            // then handles it as a sequence.
            return getInstance(X509Extension.convertValueToObject((X509Extension) obj));
        }
        throw new IllegalArgumentException("unknown object in getInstance");
    }

    public static PSKUsagePeriod getInstance(byte[] bytes) throws IOException {
        // Decoding has two stages: the outer object must be an OCTET STRING, and its octets are
        // decoded again to obtain the period sequence.
        return getInstance(new ASN1InputStream(((ASN1OctetString) new ASN1InputStream(bytes).readObject()).getOctets()).readObject());
    }

    public DERGeneralizedTime getNotAfter() {
        return this.notAfter;
    }

    public Date getNotAfterDate() throws ParseException {
        // Returns null when the bound is absent; getDate throws ParseException if the stored time
        // string cannot be parsed.
        if (this.notAfter != null) {
            return this.notAfter.getDate();
        }
        return null;
    }

    public DERGeneralizedTime getNotBefore() {
        return this.notBefore;
    }

    public Date getNotBeforeDate() throws ParseException {
        if (this.notBefore != null) {
            return this.notBefore.getDate();
        }
        return null;
    }

    @Override
    public DERObject toASN1Object() {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        if (this.notBefore != null) {
            vector.add(new DERTaggedObject(false, 0, this.notBefore));
        }
        if (this.notAfter != null) {
            vector.add(new DERTaggedObject(false, 1, this.notAfter));
        }
        return new DERSequence(vector);
    }

    @Override
    public String toString() {
        // The system line separator is used, so the output's line endings depend on the platform.
        StringBuilder stringBuilder = new StringBuilder();
        String property = System.getProperty("line.separator");
        stringBuilder.append("PSKUsagePeriod: [");
        stringBuilder.append(property);
        if (this.notBefore != null) {
            stringBuilder.append("\tnotBefore: ");
            // If getDate fails, the raw GeneralizedTime string is printed instead, so toString
            // never throws ParseException.
            try {
                stringBuilder.append(this.notBefore.getDate());
                stringBuilder.append(property);
            } catch (ParseException e) {
                stringBuilder.append(this.notBefore.getTimeString());
                stringBuilder.append(property);
            }
        }
        if (this.notAfter != null) {
            // The two spaces make the label 11 characters wide, the same as "\tnotBefore: "
            // without its tab, so both values line up.
            stringBuilder.append("\tnotAfter:  ");
            try {
                stringBuilder.append(this.notAfter.getDate());
                stringBuilder.append(property);
            } catch (ParseException e2) {
                stringBuilder.append(this.notAfter.getTimeString());
                stringBuilder.append(property);
            }
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }
}
