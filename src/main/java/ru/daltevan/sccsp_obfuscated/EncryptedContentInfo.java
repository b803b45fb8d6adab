/*
 * Keeps an encrypted-content structure inside an outer sequence made of a version INTEGER 0 and an
 * inner sequence. The inner sequence holds the content type, the encryption AlgorithmIdentifier
 * and an implicitly [0]-tagged encrypted value. The accessors read those positions directly.
 * toASN1Object rebuilds the outer wrapper, so its output has the shape the parsing constructor
 * accepts.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class EncryptedContentInfo extends ASN1Encodable {
    /**
     * Always the inner sequence, never the outer versioned wrapper.
     */
    ASN1Sequence seq;

    public EncryptedContentInfo(ASN1Sequence seq) {
        // Element 0 must be an INTEGER with value 0; element 1 becomes the inner sequence.
        if(((DERInteger)seq.getObjectAt(0)).getValue().intValue() != 0)
            throw new IllegalArgumentException("sequence not version 0");
        else {
            this.seq = (ASN1Sequence)seq.getObjectAt(1);
            return;
        }
    }

    public EncryptedContentInfo(DERObjectIdentifier contentType, AlgorithmIdentifier algId, DEREncodable enc) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(contentType);
        v.add(algId.getDERObject());
        v.add(new BERTaggedObject(false, 0, enc));
        seq = new BERSequence(v);
    }

    public ASN1OctetString getEncryptedContent() {
        // Returns null when the inner sequence has no third element, meaning no encrypted value is
        // present.
        if(seq.size() == 3)
            return ASN1OctetString.getInstance(((DERTaggedObject)seq.getObjectAt(2)).getObject());
        else
            return null;
    }

    public AlgorithmIdentifier getEncryptionAlgorithm() {
        // Index 1 of the inner sequence, after the content type at index 0.
        return AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
    }

    public DERObject toASN1Object() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new DERInteger(0));
        v.add(seq);
        return new BERSequence(v);
    }
}
