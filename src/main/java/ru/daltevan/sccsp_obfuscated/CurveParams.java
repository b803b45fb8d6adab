/*
 * Converts an X9.62 prime-field curve between ASN.1 and an ECurve. One constructor parses the
 * sequence, taking the prime from a FieldId, and toASN1Object writes a, b and the optional seed
 * back.
 */
package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import ru.daltevan.crypto.ecgost3410.ECurve;
import ru.daltevan.util.Util;

/**
 * X9.62 Curve over a prime field:
 * <pre>
 * Curve ::= SEQUENCE { a FieldElement, b FieldElement, seed BIT STRING OPTIONAL }
 * </pre>
 */
public class CurveParams extends ASN1Encodable
{
    private ECurve curve;
    private byte[] seed;

    public CurveParams(ECurve curve, byte[] seed)
    {
        this.curve = curve;
        this.seed = seed;
    }

    public CurveParams(FieldId fieldId, ASN1Sequence seq)
    {
        // The field's parameters must be a DERInteger holding the prime; any other type throws
        // ClassCastException.
        BigInteger p = ((DERInteger)fieldId.getParameters()).getValue();
        // a and b are read as unsigned big-endian numbers (signum 1), so a leading 0x80 byte does
        // not make them negative.
        this.curve = new ECurve(p,
                new BigInteger(1, ((ASN1OctetString)seq.getObjectAt(0)).getOctets()),
                new BigInteger(1, ((ASN1OctetString)seq.getObjectAt(1)).getOctets()));
        if (seq.size() == 3)
            this.seed = ((DERBitString)seq.getObjectAt(2)).getBytes();
    }

    public ECurve getCurve()
    {
        return curve;
    }

    public byte[] getSeed()
    {
        return seed;
    }

    public DERObject toASN1Object()
    {
        // Byte length of q rounded up: a 256-bit q gives (256 + 7) / 8 = 32, and a 255-bit q also
        // gives 32; a and b both get this length.
        int len = (curve.getQ().bitLength() + 7) / 8;
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DEROctetString(Util.bigIntToBytes(curve.getA().toBigInteger(), len)));
        v.add(new DEROctetString(Util.bigIntToBytes(curve.getB().toBigInteger(), len)));
        if (seed != null)
            v.add(new DERBitString(seed));
        return new DERSequence(v);
    }
}
