/*
 * Reads a streamed ASN.1 SEQUENCE element by element: the constructor takes the leading INTEGER
 * version, and each read method then pulls the next element into pendingObject if none is waiting.
 * A method clears pendingObject only when it consumes that element, so an optional element that
 * does not match stays queued for the next call. Callers must invoke the methods in the order the
 * elements appear, since nothing can be reread.
 */
package ru.daltevan.sccsp_obfuscated;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.ASN1TaggedObjectParser;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.cms.OriginatorInfo;

public class CryptoParametersParser
{
    private ASN1SequenceParser       sequence;
    private DERInteger               version;
    /**
     * One-element lookahead shared by all read methods; null means the next element has not been
     * fetched yet.
     */
    private DEREncodable             pendingObject;
    /**
     * Set by readTag0Value even when no [0] element is found, so readFinalSet tries the optional
     * [0] at most once.
     */
    private boolean                  tag0Read;


    public CryptoParametersParser(
        ASN1SequenceParser sequence) throws IOException
    {
        this.sequence = sequence;
        version = (DERInteger)sequence.readObject();
    }

    public AlgorithmSequenceReader readSequence() throws IOException
    {
        AlgorithmSequenceReader result = null;

        if (pendingObject == null)
        {
            pendingObject = sequence.readObject();
        }

        if (pendingObject != null)
        {
            ASN1SequenceParser obj = (ASN1SequenceParser)pendingObject;

            pendingObject = null;

            result = new AlgorithmSequenceReader(obj);
        }

        return result;
    }

    public OriginatorInfo readTag0Value()
        throws IOException
    {
        tag0Read = true;
        if (pendingObject == null)
        {
            pendingObject = sequence.readObject();
        }

        // A non-tagged element, or a tag other than 0, is left pending and null is returned, so
        // the caller's next read gets it.
        if (pendingObject != null && pendingObject instanceof ASN1TaggedObjectParser)
        {
            ASN1TaggedObjectParser tag0 = (ASN1TaggedObjectParser)pendingObject;

            if (0 == tag0.getTagNo())
            {
                ASN1SequenceParser seq0 = (ASN1SequenceParser)tag0.getObjectParser(16, false); // SEQUENCE

                pendingObject = null;

                return OriginatorInfo.getInstance(seq0.getDERObject());
            }
        }

        return null;
    }

    public ASN1SetParser readFinalSet() throws IOException
    {
        if (!tag0Read)
        {
            readTag0Value();
        }
        if (pendingObject == null)
        {
            pendingObject = sequence.readObject();
        }

        ASN1SetParser result = (ASN1SetParser)pendingObject;
        pendingObject = null;

        return result;
    }

    public ASN1SetParser readSetTag17() throws IOException
    {
        if (pendingObject == null)
        {
            pendingObject = sequence.readObject();
        }
        
        if (pendingObject != null)
        {
            DEREncodable obj = pendingObject;
            pendingObject = null;
            return (ASN1SetParser)((ASN1TaggedObjectParser)obj).getObjectParser(17, false); // SET
        }
        else
        {
            return null;
        }
    }
}
