/*
 * Reads a DigestedData sequence element by element from a streaming ASN.1 parser instead of
 * decoding it whole. The constructor consumes the version, and each read method then takes the
 * next element from the parser and casts or converts it. The caller must therefore call them in
 * the order the elements appear in DigestedData: readDigestAlgorithm, then readSignerInfo, then
 * readContent. Each method returns null once the parser has no more elements.
 */
package ru.daltevan.sccsp_obfuscated;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class DigestedDataParser {
	private final ASN1SequenceParser parser;
    private final DERInteger version;
    private DEREncodable pending;

    public DigestedDataParser(
        ASN1SequenceParser parser)
        throws IOException
    {
    	this.parser = parser;
    	// Must run first, because the version is the sequence's leading element; a non-INTEGER
    	// there throws ClassCastException.
    	this.version = (DERInteger) parser.readObject();
    }

    /**
     * Wraps the next element as an EncapsulatedContentInfo; that element must be a sequence, or
     * the cast throws.
     */
    public EncapsulatedContentInfo readSignerInfo() throws IOException {
		ASN1SequenceParser seq;
        if (pending == null)
        {
            pending = parser.readObject();
        }

        if (pending != null)
        {
        	seq = (ASN1SequenceParser) pending;

            pending = null;

            return new EncapsulatedContentInfo(seq);
        }

        return null;
    }
    
    /**
     * Returns the next element as an octet string; any other type throws ClassCastException.
     */
    public ASN1OctetString readContent() throws IOException {
    	DEREncodable object;
    	if (pending == null) {
    		object = parser.readObject();
    	} else {
    		object = pending;
    	}

    	if (object != null) {
    		pending = null;
    		return (ASN1OctetString) object;
    	}

		return null;
    }

    public AlgorithmIdentifier readDigestAlgorithm() throws IOException {
    	DEREncodable object;
    	if (pending == null) {
    		object = parser.readObject();
    	} else {
    		object = pending;
    	}

    	if (object != null) {
    		pending = null;
    		// Converts the streamed element to a full object first, since
    		// AlgorithmIdentifier.getInstance works on decoded sequences rather than on parsers.
    		return AlgorithmIdentifier.getInstance(object.getDERObject());
    	}

		return null;
    }
}
