package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;

/**
 * ASN.1 контейнер для массива ASN.1 контейнеров вида ContentInfo.
 */
public class ContentInfoSequence extends ASN1Encodable {
    ContentInfo[] contentInfos;

    /**
     * Создать список из ASN.1 последовательности ContentInfo.
     * @param seq ASN.1 последовательность ContentInfo.
     */
    public ContentInfoSequence(ASN1Sequence seq) {
        // An empty sequence yields an empty array.
        contentInfos = new ContentInfo[seq.size()];

        for (int i = 0; i != contentInfos.length; i++) {
            contentInfos[i] = ContentInfo.getInstance(seq.getObjectAt(i));
        }
    }

    /**
     * Создать из списка ASN.1 последовательность.
     * @param contentInfos массив ContentInfo.
     */
    public ContentInfoSequence(ContentInfo[] contentInfos) {
        // The array is stored as given, not copied. Later changes to it show up in getContentInfos
        // and in the encoding.
        this.contentInfos = contentInfos;
    }

    /**
     * Получить все ContentInfo из последовательности.
     *
     * @return массив всех ContentInfo из последовательности.
     */
    public ContentInfo[] getContentInfos() {
        // Returns the internal array itself.
        return contentInfos;
    }

    @Override
    public DERObject toASN1Object() {
        ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();

        for (int i = 0; i != contentInfos.length; i++)
        {
            asn1EncodableVector.add(contentInfos[i]);
        }

        // Encoded as a BER sequence with the elements in array order.
        return new BERSequence(asn1EncodableVector);
    }
}
