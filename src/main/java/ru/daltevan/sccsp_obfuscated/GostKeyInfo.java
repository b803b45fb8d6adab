package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * ASN.1 структура:
 * SEQUENCE {
 *      version             INTEGER (0),
 *      first               INTEGER,
 *      second              INTEGER,
 *      third               INTEGER,
 *      algorithm           AlgorithmIdentifier,
 *      data                OCTET STRING
 * }
 */
public class GostKeyInfo extends ASN1Encodable {
    private DERInteger version;
    private DERInteger first;
    private DERInteger second;
    private DERInteger third;
    private AlgorithmIdentifier algorithm;
    private ASN1OctetString data;

    /**
     * Создать из ASN.1 последовательности. При несоответствии версии бросит IllegalArgumentException().
     * @param seq исходная ASN.1 последовательность.
     */
    public GostKeyInfo(ASN1Sequence seq) {
        // Only version 0 is accepted. Any other value throws before the remaining elements are
        // read.
        version = (DERInteger)seq.getObjectAt(0);
        if (version.getValue().intValue() != 0)
        {
            throw new IllegalArgumentException("unknown version: " + version.getValue().intValue());
        }

        // Elements 1 to 3 are cast directly, so they must already be INTEGER objects. Elements 4
        // and 5 go through getInstance converters instead.
        first = (DERInteger)seq.getObjectAt(1);
        second = (DERInteger)seq.getObjectAt(2);
        third = (DERInteger)seq.getObjectAt(3);
        algorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(4));
        data = ASN1OctetString.getInstance(seq.getObjectAt(5));
    }

    /**
     * Создать по заданным компонентам.
     */
    public GostKeyInfo(DERInteger t1, DERInteger t2, DERInteger t3, AlgorithmIdentifier alg, DEROctetString data) {
        // The version is always 0 here, so an encoding built by this constructor is accepted by
        // the sequence constructor.
        version = new DERInteger(0);
        this.first = t1;
        this.second = t2;
        this.third = t3;
        this.algorithm = alg;
        this.data = data;
    }

    /**
     * Создание объекта из ASN.1 последовательности.
     * @param obj ASN.1 последовательность; иначе бросит IllegalArgumentException().
     */
    public static GostKeyInfo getInstance(Object obj) {
        // Only an already-parsed ASN1Sequence is accepted. A GostKeyInfo passed in is rejected
        // rather than returned.
        if (obj instanceof ASN1Sequence) {
            return new GostKeyInfo((ASN1Sequence)obj);
        }

        throw new IllegalArgumentException("unknown object in factory");
    }

    /**
     * Получить данные.
     * @return октетная строка данных.
     */
    public ASN1OctetString getData() {
        return data;
    }

    /**
     * Получить идентификатор алгоритма.
     * @return алгоритм
     */
    public AlgorithmIdentifier getAlgorithm() {
        return algorithm;
    }

    public DERInteger getFirst() {
        return first;
    }

    public DERInteger getThird() {
        return third;
    }

    public DERInteger getSecond() {
        return second;
    }

    /**
     * записать объект в ASN.1.
     * @return ASN.1 последовательность.
     */
    @Override
    public DERObject toASN1Object() {
        // The order must match the indices 0 to 5 read by the sequence constructor.
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(version);
        v.add(first);
        v.add(second);
        v.add(third);
        v.add(algorithm);
        v.add(data);

        return new DERSequence(v);
    }
}
