/*
 * Writes a CMS authenticated-data message as a stream. open writes the ContentInfo header, the
 * recipient infos, the MAC and digest algorithm identifiers and the start of the encapsulated
 * content, then returns a stream for the caller's content. Content passes through a
 * DigestOutputStream into the BER octet string, a separate output, both, or nowhere. Closing the
 * returned stream finishes the digest, builds the authenticated attributes around it, MACs their
 * DER encoding with the key from getMacKey, and writes the attributes and the MAC. The message is
 * complete only after that stream is closed.
 */
package ru.daltevan.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Mac;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import ru.daltevan.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class CMSAuthenticatedDataStreamGenerator extends CMSAuthenticatedGenerator
{                  
    /**
     * Buffer size given to the BER octet string generator; 0 selects its unbuffered form, and a
     * negative value makes open throw NegativeArraySizeException.
     */
    private int                         _bufferSize;
    /**
     * Caller-supplied attributes, stored by reference and handed to every stream that open creates
     * later.
     */
    private Map<String,Object> authAttrs;
    /**
     * Replaced on each open; each output stream captures the instance current when it was built.
     */
    private MessageDigest digest;
    
    private DERInteger createVersion()
    {
         return new DERInteger(0);
    }

    /**
     * Writes go to the primary stream first, then the secondary. close closes both, so closing the
     * message stream also closes the caller's dataOutputStream.
     */
    private class TeeOutputStream extends OutputStream {
        private final OutputStream primaryStream;
        private final OutputStream secondaryStream;

        public TeeOutputStream(OutputStream primaryStream, OutputStream secondaryStream) {
            this.primaryStream = primaryStream;
            this.secondaryStream = secondaryStream;
        }
        
        /*
         * (non-Javadoc)
         * @see java.io.OutputStream#close()
         */
        public void close() throws IOException {
            this.primaryStream.close();
            this.secondaryStream.close();
        }
        
        /*
         * (non-Javadoc)
         * @see java.io.OutputStream#write(int)
         */
        public void write(int b) throws IOException {
            this.primaryStream.write(b);
            this.secondaryStream.write(b);
        }
        
        /*
         * (non-Javadoc)
         * @see java.io.OutputStream#write(byte[])
         */
        public void write(byte[] b) throws IOException {
            this.primaryStream.write(b);
            this.secondaryStream.write(b);
        }
        
        /*
         * (non-Javadoc)
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        public void write(byte[] b, int off, int len) throws IOException {
            this.primaryStream.write(b, off, len);
            this.secondaryStream.write(b, off, len);
        }
    }
    
    /**
     * Discards content that is neither encapsulated nor copied out, so that the digest wrapped
     * around it still sees every byte.
     */
    private class NullOutputStream extends OutputStream {

        /*
         * (non-Javadoc)
         * @see java.io.OutputStream#write(int)
         */
        public void write(int b) throws IOException {
        }

        /*
         * (non-Javadoc)
         * @see java.io.OutputStream#write(byte[])
         */
        public void write(byte[] b) throws IOException {
        }

        /*
         * (non-Javadoc)
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        public void write(byte[] b, int off, int len) throws IOException {
        }
    }
    
    public Map<String, Object> getAuthAttrs() {
		return this.authAttrs;
	}

	public int getSegmentSize() {
		return this._bufferSize;
	}

	/**
	 * Takes the content type and encapsulation from the generator's inherited settings.
	 */
	public OutputStream open(OutputStream out)
    throws IOException
    {    
        return this.open(out, this.getContentType(), !this.isDetached());
    }

	public OutputStream open(OutputStream out, String contentTypeOID, boolean encapsulate)
			throws IOException {
        
        return this.open(out, contentTypeOID, encapsulate, null);
    }
 	
    /**
     * Fields are written in the order the parser reads them: version, recipient set, MAC
     * algorithm, [1] digest algorithm, then the encapsulated content info.
     */
    public OutputStream open(
        OutputStream   out,
        String         contentTypeOID,
        boolean        encapsulate,
        OutputStream   dataOutputStream)
    	throws IOException
    {
    	BERSequenceGenerator cGen = new BERSequenceGenerator(out);
        cGen.addObject(CMSObjectIdentifiers.authenticatedData);

        // Explicit [0] wrapper around AuthenticatedData inside the ContentInfo.
        BERSequenceGenerator authDataGen = new BERSequenceGenerator(cGen.getRawOutputStream(), 0, true);

        authDataGen.addObject(createVersion());

        ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
        Iterator it = recipients.iterator();

        Mac mac = null;

        while (it.hasNext())
        {
            RecipientInf recipient = (RecipientInf)it.next();

            try
            {
                // Failing to build any recipient's info aborts open with an IOException carrying
                // the cause.
                recipientInfos.add(recipient.getRecipientInfo());
            }
            catch (Exception e)
            {
                throw new IOException("error encoding recipient info", e);
            }
        }
        
        authDataGen.getRawOutputStream().write(new BERSet(recipientInfos).getEncoded());
        AlgorithmIdentifier macAlgorithmId = new AlgorithmIdentifier(this.macAlgorithm);
        authDataGen.getRawOutputStream().write(macAlgorithmId.getEncoded());
        
        AlgorithmIdentifier digestAlgorithmId = new AlgorithmIdentifier(this.digestAlgorithm);
        // The false flag selects implicit tagging for [1], which the parser reads with
        // readTag1Algorithm.
        authDataGen.getRawOutputStream().write( new DERTaggedObject( false, 1, digestAlgorithmId ).getDEREncoded() );
        
        BERSequenceGenerator eci = new BERSequenceGenerator(authDataGen.getRawOutputStream());
        eci.addObject(new DERObjectIdentifier(contentTypeOID));

        OutputStream contentOutputStream;
        
        if (encapsulate)
        {
            // Content goes into an explicit [0] BER octet string within the encapsulated content
            // info.
            BEROctetStringGenerator octsGen = new BEROctetStringGenerator(eci.getRawOutputStream(), 0, true);
            int bufferSize = this._bufferSize;
            OutputStream octetOutputStream;
            // A nonzero size supplies the generator with a buffer of that many bytes, which sets
            // the size of each octet-string segment (1000 by default).
            if (bufferSize != 0) {
            	byte[] b = new byte[ bufferSize ];
            	octetOutputStream = octsGen.getOctetOutputStream(b);
            } else {
            	octetOutputStream = octsGen.getOctetOutputStream();
            }
            if (dataOutputStream != null) {
                contentOutputStream = new TeeOutputStream(dataOutputStream, octetOutputStream);
            }
            else
            {
                contentOutputStream = octetOutputStream;
            }
        } else {
            // For detached content, no octet string is written, so the parser sees the message as
            // detached. The content goes only to dataOutputStream or is discarded.
            if (dataOutputStream != null) {
                contentOutputStream = dataOutputStream;
            }
            else
            {
                contentOutputStream = new NullOutputStream();
            }
        }
        
        // The digest wraps the outermost stream, so each byte is digested before reaching any
        // destination.
        if (this.digestAlgorithm != null) {
        	try {
        		this.digest = MessageDigest.getInstance( this.digestAlgorithm );
        	}
        	catch( NoSuchAlgorithmException e ) {
        		throw new IOException("could not get message digest", e);
        	}
        	contentOutputStream = new DigestOutputStream( contentOutputStream, this.digest );
        }
        		
        try {
			// The MAC never sees the content. It receives only the attribute encoding at close,
			// which binds the content through the digest attribute.
			mac = Mac.getInstance(this.macAlgorithm);
			mac.init( this.getMacKey() );
		}
		catch (Exception e) {
			throw new IOException( "could not initialize MAC", e );
		}   

        return new CmsAuthenticatedDataOutputStream(contentOutputStream, contentTypeOID,
        											digestAlgorithmId, macAlgorithmId, mac, this.authAttrs, 
        											cGen, authDataGen, eci);
    }

    public OutputStream open(
		OutputStream   out,
		boolean        encapsulate)
		throws IOException
	{
		return this.open(out, this.getContentType(), encapsulate);
	}
    
    /**
     * generate an authenticated data stream of DATA content - this will generate
     * a SEQUENCE (with AUTHENTICATED and DATA embedded encapsulated within it) DER objects
     * encapsulating MAC information.
     * 
     * @param out the stream data is to be written to.
     * @param encapsulate true if the input stream written to the DataOutputStream is to be included
     * in the OutputStream.
     * @param dataOutputStream Output  to which data should be written.
     * @exception IOException
     */
    public OutputStream open(
        OutputStream    out,
        boolean         encapsulate,
        OutputStream    dataOutputStream)
            throws IOException
    {
        // Uses the DATA content type.
        return open(out, CMSAuthenticatedGenerator.DATA, encapsulate, dataOutputStream);
    }

    public void setAuthAttrs(Map<String, Object> authAttrs) {
		this.authAttrs = authAttrs;
	}

    /**
     * use a BER Octet String Generator with buffering specified
     */
    public void setSegmentSize(
        int segmentSize) {
        this._bufferSize = segmentSize;
    }


    public CMSAuthenticatedDataStreamGenerator()
    {
    	super();
        // Default segment size of 1000 bytes and an empty attribute map.
        this._bufferSize = 1000;
        this.authAttrs = new HashMap<String,Object>();
    }

    /**
     * close finishes the message, so nothing after the content is written until then.
     */
    private class CmsAuthenticatedDataOutputStream
        extends OutputStream
    {
        private final OutputStream out;
        private final DERObjectIdentifier contentOID;
        private AlgorithmIdentifier digestAlgId;
        private AlgorithmIdentifier macAlgId;
        private Mac mac;
        private Map<String, Object> authAttrs;
        // The digest created by the open call that built this stream.
        private final MessageDigest streamDigest = CMSAuthenticatedDataStreamGenerator.this.digest;
        
        private final BERSequenceGenerator     cGen;
        private final BERSequenceGenerator     authDataGen;
        private final BERSequenceGenerator     eciGen;
        
        public CmsAuthenticatedDataOutputStream(
            OutputStream out,
            String contentOID,
            AlgorithmIdentifier digestAlgId,
            AlgorithmIdentifier macAlgId,
            Mac mac,
            Map<String, Object> authAttrs,
            BERSequenceGenerator cGen, 
            BERSequenceGenerator authDataGen, 
            BERSequenceGenerator eciGen)
        {
            this.out = out;
            this.contentOID = new DERObjectIdentifier(contentOID);
            this.digestAlgId = digestAlgId;
            this.macAlgId = macAlgId;
            this.mac = mac;
            this.authAttrs = authAttrs;
            this.cGen = cGen;
            this.authDataGen = authDataGen;
            this.eciGen = eciGen;        	
        }
        /*
         * (non-Javadoc)
         * @see java.io.OutputStream#close()
         */
        public void close() throws IOException {
        	
            // The content chain is closed first, which ends the octet string (and, through the
            // tee, the caller's output). The encapsulated content info is closed next, because the
            // attributes must follow it.
            this.out.close();
            this.eciGen.close();
            
            // Digest of every byte written through this stream.
            byte[] digest = this.streamDigest.digest();
            Map<String, Object> authAttrs = CMSAuthenticatedDataStreamGenerator.this.createAuthAttributes(this.contentOID, this.digestAlgId, this.macAlgId, digest, this.authAttrs);
            CMSAuthenticatedAttributeTableGenerator tabGen = new CMSAuthenticatedAttributeTableGenerator();
            AttributeTable table = tabGen.getAttributes(Collections.unmodifiableMap(authAttrs));
            ASN1Encodable authAttrSet = CMSAuthenticatedDataStreamGenerator.this.toAttributeSet(table);
            // The MAC is computed over the DER encoding of the attribute set that holds the real
            // fingerprint; the parser rebuilds this same set before checking.
            byte[] macValue = this.mac.doFinal(authAttrSet.getDEREncoded());
            // The MAC covers the real fingerprint; the encoded attributes carry NULL in its place
            if( authAttrs.containsKey("deviceFingerprint") ) {
                authAttrs.put("deviceFingerprint", new DERNull());
                table = tabGen.getAttributes(Collections.unmodifiableMap(authAttrs));
                authAttrSet = CMSAuthenticatedDataStreamGenerator.this.toAttributeSet(table);
            }
            // Authenticated attributes use implicit [2] tagging and are followed by the MAC octet
            // string; no unauthenticated attributes are written.
            this.authDataGen.getRawOutputStream().write(new DERTaggedObject(false,2,authAttrSet).getEncoded());
            this.authDataGen.getRawOutputStream().write(new DEROctetString(macValue).getEncoded());
            
            // Closing the inner, then the outer, sequence ends the message.
            this.authDataGen.close();
            this.cGen.close();
        }

        /*
         * (non-Javadoc)
         * @see java.io.OutputStream#write(int)
         */
        public void write(int b) throws IOException {
            // Writes go to the digest-first chain built by open.
            this.out.write(b);
        }

        /*
         * (non-Javadoc)
         * @see java.io.OutputStream#write(byte[])
         */
        public void write(byte[] b) throws IOException {
            this.out.write(b);
        }

        /*
         * (non-Javadoc)
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        public void write(byte[] b, int off, int len) throws IOException {
            this.out.write(b, off, len);
        }
        
    }

}
