/*
 * Models the PKCS#7 SignedData SEQUENCE: version, digest algorithms and content info, then
 * optional certificates and CRLs, then signer infos. Parsing reads the three fixed elements by
 * position. It then sorts the rest by tag: [0] is certificates, [1] is CRLs, and an untagged
 * element is signerInfos. Encoding writes the same order with implicit tags and produces a BER
 * sequence.
 */
package ru.daltevan.sccsp_obfuscated;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Implementing PKCSObjectIdentifiers only brings its OID constants into scope.
 */
public class SignedData
        extends ASN1Encodable
        implements PKCSObjectIdentifiers
{
    private DERInteger version;
    private ASN1Set digestAlgorithms;
    private ContentInfo contentInfo;
    private ASN1Set crls;
    private ASN1Set certificates;
    private ASN1Set signerInfos;
    public SignedData(
            ASN1Sequence seq)
    {
        Enumeration e = seq.getObjects();
        version = (DERInteger)e.nextElement();
        digestAlgorithms = (ASN1Set)e.nextElement();
        contentInfo = ContentInfo.getInstance(e.nextElement());
        // Trailing elements may appear in any order. If more than one untagged element appears,
        // the last one becomes signerInfos.
        while (e.hasMoreElements())
        {
            DERObject o = (DERObject)e.nextElement();
            if (o instanceof DERTaggedObject)
            {
                ASN1TaggedObject tagged = (DERTaggedObject)o;
                switch (tagged.getTagNo())
                {
                    case 0:
                        // The sets are implicitly tagged, hence false for the explicit flag. Any
                        // tag number other than 0 or 1 is rejected.
                        certificates = ASN1Set.getInstance(tagged, false);
                        break;
                    case 1:
                        crls = ASN1Set.getInstance(tagged, false);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown tag value " + tagged.getTagNo());
                }
            }
            else
            {
                signerInfos = (ASN1Set)o;
            }
        }
    }
    public SignedData(DERInteger _version, ASN1Set _digestAlgorithms, ContentInfo _contentInfo,
                      ASN1Set _certificates, ASN1Set _crls, ASN1Set _signerInfos)
    {
        version = _version;
        digestAlgorithms = _digestAlgorithms;
        contentInfo = _contentInfo;
        certificates = _certificates;
        crls = _crls;
        signerInfos = _signerInfos;
    }
    public ASN1Set getCertificates()
    {
        return certificates;
    }
    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(digestAlgorithms);
        v.add(contentInfo);
        // Null certificate and CRL sets are left out, so an instance built without them encodes to
        // just the required elements.
        if (certificates != null)
        {
            v.add(new DERTaggedObject(false, 0, certificates));
        }
        if (crls != null)
        {
            v.add(new DERTaggedObject(false, 1, crls));
        }
        v.add(signerInfos);
        return new BERSequence(v);
    }
}
