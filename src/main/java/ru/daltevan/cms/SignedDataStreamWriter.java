/*
 * Re-encodes a CMS SignedData stream from input to output, copying its parts or replacing some of
 * them: a SignerInformationStore replaces the digest algorithms and signer infos, a CertStore
 * replaces certificates and CRLs, and detached content replaces the encapsulated content. A state
 * value orders the calls: setters work only in state 0, open writes everything up to the content
 * octet string and moves to state 1, copyContent streams the content, and close writes the
 * trailing sets and signer infos and moves to state 2. Output uses BER generators, whose sequences
 * are closed innermost first.
 */
package ru.daltevan.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.BERSetParser;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.sccsp_obfuscated.EncapsulatedContentInfo;

public class SignedDataStreamWriter {
	
	private InputStream contentStream;
    private InputStream detachedContent;
    private InputStream input;
    private OutputStream output;
    private BERSequenceGenerator outerSequence;
    private BERSequenceGenerator signedDataSequence;
    private BERSequenceGenerator contentSequence;
    private BEROctetStringGenerator octetStringGenerator;
    private org.bouncycastle.asn1.cms.SignedDataParser signedData;
    private OutputStream encapOutput;
    
    private CertStore certStore;
    private SignerInformationStore signers;
    
    /**
     * 0 before open, 1 while content is being written, 2 after close.
     */
    private int state;
    /**
     * Size of the buffer handed to the octet string generator in open; content written to
     * encapOutput is buffered in blocks of this size.
     */
    private int bufferSize;
    
    private boolean hasSigners;
    /**
     * True after setDetachedContent even with a null stream; then open writes no content octet
     * string and copyContent only drains the encapsulated content.
     */
    private boolean hasDetachedContent;
    private boolean hasCertStore;
	

    public SignedDataStreamWriter(InputStream sdIn, OutputStream sdOut) {
        this.state = 0;
        this.bufferSize = 1000;
        this.hasSigners = false;
        this.hasDetachedContent = false;
        this.hasCertStore = false;
        this.input = sdIn;
        this.output = sdOut;
    }

    /**
     * A second call after a successful close returns at once; a call before open throws.
     */
    public void close() throws CMSInternalException, IOException {
        if(state != 1) {
            if(state == 2) {
            	return;
            } else {
                throw new IllegalStateException("violation of the order of method invocation");
            }
        } else {
        	// The content octet string must end, then the encapsulated content sequence, before
        	// certificates, CRLs and signer infos can follow inside the SignedData sequence.
        	if(contentStream != null)
        		contentStream.close();
        	if(encapOutput != null)
        		encapOutput.close();
            contentSequence.close();

            // With a CertStore, its certificates and CRLs are written under implicit tags [0] and
            // [1] in place of the source sets; the source sets are still read from the parser, in
            // order, before its signer infos are reached. A null store or an empty list writes no
            // set.
            if(hasCertStore) {
            	ASN1Set crls;
                 
                // the existing sets are parsed, but replaced by the contents of the cert store
                DEREncodable certificates = signedData.getCertificates();
                if(certificates != null)
                    ASN1Set.getInstance(certificates.getDERObject());
                try {
                	ASN1Set certs = null;
                	if(certStore != null)
                		certs = CMSUtils.createSetFromList( CMSUtils.getCertificatesFromStore(certStore) );
                     if(certs != null && certs.size() > 0) {
                        this.signedDataSequence.getRawOutputStream().write((new DERTaggedObject(false, 0, certs)).getEncoded());
                     }
                }catch (CertStoreException ex1) {
                	throw new CMSInternalException("error getting certs from certStore", ex1);
				}
                
                if(signedData.getCrls() != null)
                     ASN1Set.getInstance(
                    		 signedData.getCrls().getDERObject());
                 
                try {
	                if(this.certStore != null)
	                	crls = CMSUtils.createSetFromList(CMSUtils.getCRLsFromStore(certStore));
	                else
	                	crls = null;
	                 if(crls != null && crls.size() > 0)
	                    this.signedDataSequence.getRawOutputStream().write((new DERTaggedObject(false, 1, crls)).getEncoded());
                }catch (CertStoreException ex1) {
                	throw new CMSInternalException("error getting crls from certStore", ex1);
				}
            } else {
            	DEREncodable obj;
                // Without a CertStore the source sets are copied: a BER set stays BER under a BER
                // implicit tag, any other set is DER-encoded under a DER implicit tag, and a
                // missing set is left out.
                if((obj = signedData.getCertificates()) instanceof BERSetParser) {
                    DERObject o = obj.getDERObject();
                    this.signedDataSequence.getRawOutputStream().write((new BERTaggedObject(false, 0, o)).getEncoded());
                } else if(obj != null){
                    this.signedDataSequence.getRawOutputStream().write((new DERTaggedObject(false, 0, obj.getDERObject())).getEncoded());
                    
                }
                if((obj = signedData.getCrls()) instanceof BERSetParser) {
                    DERObject o = obj.getDERObject();
                    this.signedDataSequence.getRawOutputStream().write((new BERTaggedObject(false, 1, o)).getEncoded());
                } else if(obj != null){
                	   this.signedDataSequence.getRawOutputStream().write((new DERTaggedObject(false, 1, obj.getDERObject())).getEncoded());
                }
            }
            
            // Given signers replace the source signer infos as a DER set; otherwise the source
            // signer infos are copied as read.
            if(this.hasSigners){
        		ASN1EncodableVector signerInfos = new ASN1EncodableVector();
                Iterator si = this.signers.getSigners().iterator();

                while(si.hasNext()) {
                	SignerInformation signer = (SignerInformation)si.next();
                    signerInfos.add(signer.toSignerInfo());
                }
                this.signedDataSequence.getRawOutputStream().write((new DERSet(signerInfos)).getEncoded());
        	}else {
        		this.signedDataSequence.getRawOutputStream().write(signedData.getSignerInfos().getDERObject().getEncoded()); 
        	}
            // Closing SignedData and then the outer ContentInfo sequence ends the BER encoding;
            // the order is required because the inner sequence is written into the outer one.
            this.signedDataSequence.close();
            this.outerSequence.close();
            this.state = 2;
        }
    }

    /**
     * Only allowed before open, which allocates the content buffer with this size; a negative size
     * makes open throw NegativeArraySizeException when there is content to write.
     */
    public void setBufferSize(int bufferSize) {
        if(this.state != 0) {
            throw new IllegalStateException("violation of the order of method invocation");
        } else {
            this.bufferSize = bufferSize;
        }
    }

    /**
     * Only allowed before open, which uses it to decide whether a content octet string is written.
     */
    public void setDetachedContent(InputStream detachedContent) {
        if(this.state != 0) {
            throw new IllegalStateException("violation of the order of method invocation");
        } else {
            this.detachedContent = detachedContent;
            this.hasDetachedContent = true;
        }
    }

    /**
     * Only allowed before open; close uses it to replace certificates and CRLs.
     */
    public void setCertStore(CertStore certStore) {
        if(this.state != 0) {
            throw new IllegalStateException("violation of the order of method invocation");
        } else {
            this.certStore = certStore;
            this.hasCertStore = true;
        }
    }
    
    /**
     * Only allowed before open, which writes the digest algorithm set from these signers, and
     * close writes their signer infos.
     */
    public void setSigners(SignerInformationStore signers) {
        if(this.state != 0) {
            throw new IllegalStateException("violation of the order of method invocation");
        } else {
            this.signers = signers;
            this.hasSigners = true;
        }
    }
    
    /**
     * Null until open finds an encapsulated octet string in the source.
     */
    public InputStream getContentStream() {
    	return this.contentStream;
    } 

    public OutputStream open() throws IOException {
        if(this.state != 0) {
            throw new IllegalStateException("violation of the order of method invocation");
        } else {
            ASN1StreamParser parser = new ASN1StreamParser(this.input, CMSUtils.getMaximumMemory());
            // The input must begin with a ContentInfo SEQUENCE; tag 16 reads its content as
            // SignedData.
            EncapsulatedContentInfo contentInfo = new EncapsulatedContentInfo((ASN1SequenceParser)parser.readObject());
            signedData = org.bouncycastle.asn1.cms.SignedDataParser.getInstance(contentInfo.getContent(16));

            this.outerSequence = new BERSequenceGenerator(this.output);
            outerSequence.addObject(CMSObjectIdentifiers.signedData);

            // Tag [0] wraps SignedData inside the ContentInfo, explicitly tagged, after the
            // signedData OID.
            this.signedDataSequence = new BERSequenceGenerator(this.outerSequence.getRawOutputStream(), 0, true);
            this.signedDataSequence.addObject(this.signedData.getVersion());
            
            // Digest algorithms come from the signers, one entry per distinct AlgorithmIdentifier;
            // two signers with the same OID and NULL parameters add one entry. The source set is
            // still read so the parser moves on to the encapsulated content.
            if(this.hasSigners){
            	signedData.getDigestAlgorithms().getDERObject();
            	ASN1EncodableVector digAlgor = new ASN1EncodableVector();
            	java.util.Set digAlgorSeen = new java.util.HashSet();
            	Iterator si = this.signers.getSigners().iterator();

            	while(si.hasNext()) {
            		SignerInformation signer = (SignerInformation)si.next();
            		AlgorithmIdentifier digTemp = SignedDataParser.createAlgorithmIdentifier(signer.getDigestAlgOID(), signer.getDigestAlgParams());

            		if(digAlgorSeen.add(digTemp)) {
            			digAlgor.add(digTemp);
            		}
            	}
            	this.signedDataSequence.getRawOutputStream().write((new DERSet(digAlgor)).getEncoded());
            }else {
            	this.signedDataSequence.getRawOutputStream().write(signedData.getDigestAlgorithms().getDERObject().getEncoded());
            }

            org.bouncycastle.asn1.cms.ContentInfoParser encap = signedData.getEncapContentInfo();
            this.contentSequence = new BERSequenceGenerator(this.signedDataSequence.getRawOutputStream());
            contentSequence.addObject(encap.getContentType());
            
            // Tag 4 reads the content as an OCTET STRING; null when the message carries none.
            ASN1OctetStringParser os = (ASN1OctetStringParser)encap.getContent(4);
            if(os != null)
            	contentStream = os.getOctetStream(); 

            // An explicitly tagged [0] octet string is opened only when there is content to write,
            // the detached content if one was set, otherwise the encapsulated content; without
            // one, encapOutput stays null and open returns null.
            if((this.hasDetachedContent && this.detachedContent != null) || (!this.hasDetachedContent && contentStream != null)) {
	            this.octetStringGenerator = new BEROctetStringGenerator(this.contentSequence.getRawOutputStream(), 0, true);
	            encapOutput = this.octetStringGenerator.getOctetOutputStream(new byte[this.bufferSize]);
            }
            
            this.state = 1;
            return encapOutput;
        }
    }

    /**
     * Calls open first if needed, then streams content through encapOutput in reads of up to 4096
     * bytes; nothing is closed here, so close must follow.
     */
    public void copyContent() throws IOException {
        if(this.state == 0) {
            this.open();
        }

        if(this.state != 1) {
            throw new IllegalStateException("violation of the order of method invocation");
        } else {
            int n;
            byte[] tmp;

            if(this.hasDetachedContent) {
                tmp = new byte[4096];

                // the encapsulated content is skipped and replaced by the detached content
                if(contentStream != null)
	                while((n = contentStream.read(tmp, 0, tmp.length)) >= 0)
	                	continue;
                // The detached content is written in place of the drained encapsulated bytes.
                if(this.detachedContent != null)
	                while((n = this.detachedContent.read(tmp, 0, tmp.length)) >= 0) {
	                	this.encapOutput.write(tmp, 0, n);
	                }

            } else if (contentStream != null) {
                tmp = new byte[4096];

                // With no detached content set, the encapsulated bytes are copied unchanged.
                while((n = contentStream.read(tmp, 0, tmp.length)) >= 0) {
                    this.encapOutput.write(tmp, 0, n);
                }
            }
        }
    }

}
