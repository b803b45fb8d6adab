/*
 * Models an ASN.1 MAC-data SEQUENCE holding a digest info, a salt and an iteration count. When
 * parsed, the count defaults to 1 if the third element is absent. When encoded, the count is
 * always written, so a two-element input re-encodes as three elements.
 */
package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.DigestInfo;

public class MacData
        extends ASN1Encodable
{
    BigInteger iterationCount;
    DigestInfo digestInfo;
    byte[] salt;
    public MacData(
            ASN1Sequence seq)
    {
        // Elements are read by position. Index 1 must be an octet string, and only its bytes are
        // kept.
        digestInfo = DigestInfo.getInstance(seq.getObjectAt(0));
        salt = ((ASN1OctetString)seq.getObjectAt(1)).getOctets();
        // Only a sequence of exactly three elements supplies the count; any other size leaves it
        // at 1.
        if (seq.size() == 3)
            iterationCount = ((DERInteger)seq.getObjectAt(2)).getValue();
        else
            iterationCount = BigInteger.valueOf(1);
    }
    /**
     * The salt array is stored as given, and getSalt returns that same array, so changes to it
     * alter the encoding.
     */
    public MacData(DigestInfo digInfo, byte[] salt, int iterationCount)
    {
        this.digestInfo = digInfo;
        this.salt = salt;
        this.iterationCount = BigInteger.valueOf(iterationCount);
    }
    /**
     * Unlike the other factories here, null is not passed through: it matches neither check and
     * throws IllegalArgumentException.
     */
    public static MacData getInstance(Object obj)
    {
        if (obj instanceof MacData)
        {
            return (MacData) obj;
        }

        if (obj instanceof ASN1Sequence)
        {
            return new MacData((ASN1Sequence) obj);
        }

        throw new IllegalArgumentException("unknown object in factory");
    }
    public DigestInfo getDigestInfo()
    {
        return digestInfo;
    }
    public BigInteger getIterationCount()
    {
        return iterationCount;
    }
    public byte[] getSalt()
    {
        return salt;
    }
    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(digestInfo);
        v.add(new DEROctetString(salt));
        v.add(new DERInteger(iterationCount));
        return new DERSequence(v);
    }
}
