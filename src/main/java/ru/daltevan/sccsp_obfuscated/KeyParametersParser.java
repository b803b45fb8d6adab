/*
 * Pulls the elements of a streamed ASN.1 SEQUENCE one by one after the constructor reads its
 * leading INTEGER version. Every read method shares one lookahead, pendingObject: it fetches the
 * next element when nothing is waiting and clears the lookahead only when it consumes the element.
 * The optional tagged readers leave a non-matching element queued, so calls must follow the
 * element order of the sequence. Once the sequence is exhausted, readObject yields null and every
 * reader returns null.
 */
package ru.daltevan.sccsp_obfuscated;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.ASN1TaggedObjectParser;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.cms.OriginatorInfo;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class KeyParametersParser
{
    private ASN1SequenceParser sequence;
    private DERInteger         version;
    /**
     * Lookahead element shared by all read methods; null means the next one has not been fetched.
     */
    private DEREncodable       pendingObject;
    /**
     * True once readTag0Value has run, whether or not a [0] element was present.
     */
    private boolean            tag0Read;

    public KeyParametersParser(
        ASN1SequenceParser sequence)
        throws IOException
    {
        this.sequence = sequence;
        version = (DERInteger)sequence.readObject();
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

            // Throws ClassCastException if the pending element is not a tagged object; the tag
            // number itself is not checked.
            return (ASN1SetParser)((ASN1TaggedObjectParser)obj).getObjectParser(17, false); // SET
        }
        else
        {
            return null;
        }
    }

    public EncapsulatedContentInfo readSequence() throws IOException
    {
        EncapsulatedContentInfo result = null;

        if (pendingObject == null)
        {
            pendingObject = sequence.readObject();
        }

        if (pendingObject != null)
        {
            ASN1SequenceParser obj = (ASN1SequenceParser)pendingObject;
        
            pendingObject = null;
    
            result = new EncapsulatedContentInfo(obj);
        }

         return result;
    }

    public AlgorithmIdentifier readTag1Algorithm() throws IOException
    {
        if (pendingObject == null)
        {
            pendingObject = sequence.readObject();
        }

        // Anything other than a [1] tagged element stays pending and null is returned, which makes
        // this element optional.
        if (pendingObject != null && pendingObject instanceof ASN1TaggedObjectParser)
        {
            ASN1TaggedObjectParser hashOIDs = (ASN1TaggedObjectParser)pendingObject;
    
            if (hashOIDs.getTagNo() == 1)
            {
                ASN1SequenceParser seq = (ASN1SequenceParser)hashOIDs.getObjectParser(16, false); // SEQUENCE
        
                pendingObject = null;
        
                // The whole tagged SEQUENCE is taken as the algorithm identifier.
                return AlgorithmIdentifier.getInstance(seq.getDERObject());
            }
        }

        return null;
    }

    public DEROctetString readOctetString() throws IOException
    {
        if (pendingObject == null)
        {
            pendingObject = sequence.readObject();
        }

        if (pendingObject != null)
        {
            // Fails with ClassCastException when the pending element does not encode to a
            // DEROctetString.
            DEROctetString ostr = (DEROctetString)pendingObject.getDERObject();
    
            pendingObject = null;
    
            return ostr;
        }

        return null;
    }

    public AlgorithmIdentifier readAlgorithmSequence() throws IOException
    {
        if (pendingObject == null)
        {
            pendingObject = sequence.readObject();
        }

        if (pendingObject != null)
        {
            // The next element must be a SEQUENCE parser; it is converted whole into an
            // AlgorithmIdentifier.
            ASN1SequenceParser signatureAlgorithmParams = (ASN1SequenceParser)pendingObject;

            pendingObject = null;

            return AlgorithmIdentifier.getInstance(signatureAlgorithmParams.getDERObject());
        }

        return null;
    }

    public OriginatorInfo readTag0Value()
        throws IOException
    {
        tag0Read = true;
        if (pendingObject == null)
        {
            pendingObject = sequence.readObject();
        }

        // Same optional handling as readTag1Algorithm but for tag 0, returning an OriginatorInfo.
        if (pendingObject != null && pendingObject instanceof ASN1TaggedObjectParser)
        {
            OriginatorInfo sigParam = null;

            ASN1TaggedObjectParser tag0 = (ASN1TaggedObjectParser)pendingObject;

            if (0 == tag0.getTagNo())
            {
                ASN1SequenceParser seq0 = (ASN1SequenceParser)tag0.getObjectParser(16, false); // SEQUENCE

                pendingObject = null;

                sigParam = OriginatorInfo.getInstance(seq0.getDERObject());
                
                return sigParam;
            }
        }

        return null;
    }

    public ASN1SetParser readFinalSet() throws IOException
    {
        ASN1SetParser result = null;
        // Consumes an optional [0] first if no earlier call did, so the SET is read after it; a
        // null pending element gives a null result.
        if (!tag0Read)
        {
            readTag0Value();
        }
        if (pendingObject == null)
        {
            pendingObject = sequence.readObject();
        }

        result = (ASN1SetParser)pendingObject;
        pendingObject = null;

        return result;
    }
    /**
     * Same steps as readSetTag17: returns the implicit SET inside the next tagged element without
     * checking its tag number.
     */
    public ASN1SetParser readOptionalSet() throws IOException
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
