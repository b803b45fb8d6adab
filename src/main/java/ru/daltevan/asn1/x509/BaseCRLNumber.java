/*
 * Wraps a CRL number integer, converting other integer objects and extension-value bytes into this
 * type.
 */
package ru.daltevan.asn1.x509;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERInteger;

public class BaseCRLNumber extends DERInteger {
    public BaseCRLNumber(BigInteger number) {
        super(number);
    }

    /**
     * Null and existing instances are returned as they are; any other DERInteger is copied by
     * value, and other types throw.
     */
    public static BaseCRLNumber getInstance(Object o) {
        if(o != null && !(o instanceof BaseCRLNumber)) {
            if(o instanceof DERInteger) {
                return new BaseCRLNumber(((DERInteger)o).getValue());
            } else {
                throw new IllegalArgumentException("invalid BaseCRLNumber: " + o.getClass().getName());
            }
        } else {
            return (BaseCRLNumber)o;
        }
    }

    public static BaseCRLNumber getInstance(byte[] bytes) throws IOException {
        return getInstance((new ASN1InputStream(((ASN1OctetString)(new ASN1InputStream(bytes)).readObject()).getOctets())).readObject());
    }

    public BigInteger getCRLNumber() {
        // Uses the positive reading of the encoded integer.
        return this.getPositiveValue();
    }

    @Override
    public String toString() {
        // Prints the number in lowercase hex: 255 gives BaseCRLNumber: 0xff.
        return "BaseCRLNumber: 0x" + this.getCRLNumber().toString(16);
    }
}
