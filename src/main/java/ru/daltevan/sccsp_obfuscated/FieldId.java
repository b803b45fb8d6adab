package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x9.X9FieldID;

/**
 * FieldID of a prime field (X9.62): BouncyCastle's structure under the name the files use.
 */
public class FieldId extends X9FieldID
{
    public FieldId(ASN1Sequence seq)
    {
        super(seq);
    }

    /**
     * Only prime_field is meant: the field is given by its prime.
     */
    public FieldId(DERObjectIdentifier fieldType, BigInteger prime)
    {
        super(prime);
    }
}
