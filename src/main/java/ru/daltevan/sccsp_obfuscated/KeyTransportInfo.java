/*
 * Holds the four parts given to its constructor, as they are, and turns them into a DER sequence.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.OriginatorIdentifierOrKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Transport form of a session key: the originator [0] and ukm [1] (both explicit, when present),
 * the key encryption algorithm and the encrypted key, in that order.
 */
public class KeyTransportInfo extends ASN1Encodable
{
    private OriginatorIdentifierOrKey originator;
    private ASN1OctetString ukm;
    private AlgorithmIdentifier keyEncryptionAlgorithm;
    private ASN1OctetString encryptedKey;

    /**
     * originator and ukm may be null, which leaves them out of the encoding;
     * keyEncryptionAlgorithm and encryptedKey are always added.
     */
    public KeyTransportInfo(OriginatorIdentifierOrKey originator, ASN1OctetString ukm,
            AlgorithmIdentifier keyEncryptionAlgorithm, ASN1OctetString encryptedKey)
    {
        this.originator = originator;
        this.ukm = ukm;
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
        this.encryptedKey = encryptedKey;
    }

    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // The two optional fields carry distinct context tags, so a reader can tell which one is
        // present when the other is left out.
        if (originator != null)
        {
            v.add(new DERTaggedObject(true, 0, originator));
        }
        if (ukm != null)
        {
            v.add(new DERTaggedObject(true, 1, ukm));
        }
        v.add(keyEncryptionAlgorithm);
        v.add(encryptedKey);
        return new DERSequence(v);
    }
}
