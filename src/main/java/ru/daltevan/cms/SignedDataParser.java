/*
 * Parses a CMS SignedData structure from a stream, builds a MessageDigest for each listed digest
 * algorithm that can be created, and returns the signed content wrapped in DigestInputStreams so
 * that reading it updates those digests. The constructor reads the digest algorithm set and then
 * the encapsulated content. The content should be read to its end through getDigestedStream or
 * digestSignedContent before getSignerInfos is called, because that method finishes the digests
 * and pairs each SignerInfo with the hash for its algorithm. Certificate and CRL sets are read
 * lazily, a single time, by readSets, which getCertStore and getSignerInfos share.
 */
package ru.daltevan.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.sccsp_obfuscated.EncapsulatedContentInfo;
import ru.daltevan.sccsp_obfuscated.NamedBufferedStream;

public class SignedDataParser extends CMSContentInfoParser {

    private static CMSSignedHelper helper = CMSSignedHelper.INSTANCE;

    private ASN1Set               certSet;
    private ASN1Set               crlSet;
    /**
     * Set by readSets so the sets are pulled from the parser only on the first call; later calls
     * reuse certSet and crlSet.
     */
    private boolean               setsParsed;

    /**
     * Signed content, either passed in by the caller or taken from the encapsulated octet string;
     * when neither exists it stays null and getDigestedContent returns null.
     */
    private NamedBufferedStream              content;
    private org.bouncycastle.asn1.cms.SignedDataParser                 parser;
    private SignerInformationStore signerInfoStore;
    private CertStore             certStore;
    /**
     * Keyed by the digest algorithm OID string, the same form getSignerInfos reads from each
     * SignerInfo.
     */
    private Map<String, MessageDigest>              digests;

    /**
     * For messages whose content is encapsulated; the content is then taken from the message
     * itself.
     */
    public SignedDataParser(InputStream signedData)throws CMSInternalException {
        this(null, signedData);
    }
    
   
    public SignedDataParser(NamedBufferedStream signedContent, InputStream signedData) throws CMSInternalException
    {
    	super (signedData);
   	 
        try
        {
            content = signedContent;
            // Tag 16 is the ASN.1 SEQUENCE tag, so the ContentInfo's content is parsed as a
            // SignedData sequence.
            this.parser = org.bouncycastle.asn1.cms.SignedDataParser.getInstance(contentInfo.getContent(16));

            digests = new HashMap<String, MessageDigest>();
            ASN1SetParser digALgs = parser.getDigestAlgorithms();

            DEREncodable o;
            // Each identifier whose name and implementation are found gets a fresh digest; an OID
            // listed twice replaces the earlier entry under the same key.
            while ((o = digALgs.readObject()) != null)
            {
                AlgorithmIdentifier        id = AlgorithmIdentifier.getInstance(o.getDERObject());

                try
                {
                    String digName = CMSSignedHelper.INSTANCE.getDigestName(id.getObjectId().toString());
                    MessageDigest                    digest = CMSSignedHelper.INSTANCE.getDigest(digName, null);
                    digests.put(id.getObjectId().toString(), digest);
                }
                catch (NoSuchAlgorithmException e)
                {
                    // unsupported digest algorithms are skipped
                }
                catch (NoSuchProviderException e)
                {
                }
            }

            // if the content is passed in in advance, the encapsulated content is only skipped
            if (content != null)
            {
                // Tag 4 is OCTET STRING; the encapsulated bytes are read and discarded so the
                // streaming parser moves past them, and the caller's stream is the one that gets
                // digested.
                ASN1OctetStringParser octs = (ASN1OctetStringParser)parser.getEncapContentInfo().getContent(4);

				if (octs != null) {
					InputStream octStream = octs.getOctetStream();
					while (octStream.read() >= 0)
						;
				}
            	return;
            }
            else
            {
                ASN1OctetStringParser o1;

                org.bouncycastle.asn1.cms.ContentInfoParser         encap = parser.getEncapContentInfo();
                // Kept for getContentOid, which digestSignedContent and getSignerInfos use.
                contentTypeOid = encap.getContentType();
               
				// If getContent(4) rejects the content with IllegalArgumentException, the content
				// is read again as a SEQUENCE and its DER encoding becomes the content; if that
				// also fails, the first exception is rethrown.
				try {
					o1 = ((ASN1OctetStringParser)encap.getContent(4));
                    if (o1 != null) {
                    	 content = new NamedBufferedStream(encap.getContentType().getId(), o1.getOctetStream());
					}
				} catch (IllegalArgumentException ex) {
					try {
						// fall back to the encoding of the sequence content
						DERObject obj = encap.getContent(16)
								.getDERObject();
						ByteArrayInputStream bs = new ByteArrayInputStream(
								obj.getEncoded());
						content = new NamedBufferedStream(encap.getContentType().getId(), bs);
					} catch (Exception ex1) {
						throw ex;
					}
				}

            }
        }catch (IOException e)
        {
            throw new   CMSInternalException(e.getMessage(),e);
        }
    }
    
    
	/**
	 * Decodes a single ASN.1 object from the bytes; null input gives null, not an exception.
	 */
	static DERObject readDERObject(byte[] params) throws IOException {
		if (params != null)
			return new ASN1InputStream(params).readObject();
		else
			return null;
	}

	/**
	 * Absent parameters are encoded as an explicit NULL, so ("1.2.3", null) yields the identifier
	 * {1.2.3, NULL}.
	 */
	static AlgorithmIdentifier createAlgorithmIdentifier(String algOid,
			byte[] algParams) throws IOException {
		if (algParams != null)
			return new AlgorithmIdentifier(new DERObjectIdentifier(algOid),
					readDERObject(algParams));
		else
			return new AlgorithmIdentifier(new DERObjectIdentifier(algOid),
					new DERNull());
	}
    
    
    

    private void readSets()throws CMSInternalException{
        if (setsParsed)
        {
            return;
        }

        // The flag is set before parsing, so an IOException is reported once and later calls do
        // not try the sets again.
        setsParsed = true;

        try
        {
            DEREncodable obj = parser.getCertificates();

            if (obj != null)
            {
                certSet = ASN1Set.getInstance(obj.getDERObject());
            }

            obj = parser.getCrls();

            if (obj != null)
            {
                crlSet = ASN1Set.getInstance(obj.getDERObject());
            }
        }
        catch (IOException e)
        {
            throw new CMSInternalException("problem parsing cert/crl sets", e);
        }
    }

    /**
     * Sets the given stream as the signed content and returns it wrapped in the digest streams.
     */
    public InputStream digestSignedContent(InputStream signedContent) throws IOException {
        // The caller's stream replaces any stored content and is named with the message's content
        // OID, which getContentOid reads from contentTypeOid.
        content = new NamedBufferedStream(getContentOid(), signedContent);
        NamedBufferedStream dcontent = getDigestedContent(true);
        return dcontent != null ? dcontent.getWrappedStream() : null;
    }
    
    /**
     * return a CertStore containing the certificates and CRLs associated with this
     * message.
     *
     * @throws NoSuchProviderException if the provider cannot be found
     * @throws NoSuchAlgorithmException if an algorithm cannot be found
     * @throws CMSInternalException if there is an error processing the stream
     */
    public CertStore getCertStore() throws NoSuchAlgorithmException,NoSuchProviderException,CMSInternalException
    {
        if (certStore == null)
        {
            readSets();
            // Built from the lazily read sets as a "Collection" store with provider "SC" and
            // cached, so later calls return the same store.
            certStore = helper.createCertStore("Collection", "SC", certSet, crlSet);
        }

        return certStore;
    }
    
    /**
     * Chains one DigestInputStream for each registered digest around the content, so every byte
     * read updates all of them; with digests A and B the result reads B(A(content)). With false
     * the stream is returned unwrapped under the same name. Each call wraps the same underlying
     * stream again.
     */
    public NamedBufferedStream getDigestedContent(boolean isProcessSigningTime){
    	NamedBufferedStream dcontent = null;
    	
    	if(content != null) {
    		InputStream is = content.getWrappedStream();
    		if(isProcessSigningTime) {
    			Iterator<MessageDigest> iterator = digests.values().iterator();
    			 while (iterator.hasNext()) {
    				MessageDigest md =  iterator.next();
    				is = new DigestInputStream(is, md);
    			 }
    		}
    		dcontent = new NamedBufferedStream(content.getName() , is);
    	}
    	return dcontent;
    }
    
    /**
     * Registers or replaces the digest for an OID; to be fed the content it must be added before
     * getDigestedContent builds its wrappers.
     */
    public void addDigest(String oid, MessageDigest digest) {
    	digests.put(oid, digest);
    }
    
    
    /**
     * Same as getDigestedContent but returns the bare stream, or null when there is no content.
     */
    public InputStream getDigestedStream(boolean isProcessSigningTime){
    	NamedBufferedStream dcontent = getDigestedContent(isProcessSigningTime);
    	return dcontent !=null ? dcontent.getWrappedStream() : null;
    }
    
    

    public String getContentOid() throws IOException{
        return contentTypeOid.getId();
    }

    /**
     * The result is built once and cached in signerInfoStore.
     */
    public SignerInformationStore getSignerInfos()throws CMSInternalException{
        if (signerInfoStore == null)
        {
            // Certificates and CRLs come before the signer infos in SignedData, so they are read
            // first from the streaming parser.
            readSets();

            List signerInfos = new ArrayList();
            byte[]  hash = null;
            Map  hashes = new HashMap();

            // digest() finishes and resets each hash, so the content must already have been read
            // completely; bytes read afterwards start new hashes.
            Iterator it = digests.keySet().iterator();
            while (it.hasNext())
            {
                Object digestOid = it.next();

                hashes.put(digestOid, digests.get(digestOid).digest());
            }

            try
            {
                ASN1SetParser     s = parser.getSignerInfos();
                DEREncodable      obj;

                while ((obj = s.readObject()) != null)
                {
                    SignerInfo info = SignerInfo.getInstance(obj.getDERObject());

                    String digestName = info.getDigestAlgorithm().getObjectId().getId();

                    hash = (byte[])hashes.get(digestName);
                    
                    
                    int hashLength = CMSSignedHelper.INSTANCE.getDigestLength(digestName);

                    // A signer whose algorithm has no hash, or whose hash length differs from the
                    // length expected for that algorithm, stops the whole call with
                    // CMSInternalException.
                    if (hash != null && hashLength == hash.length)
                    {
                        signerInfos.add(new SignerInformation(info, new DERObjectIdentifier(getContentOid()), null, hash));
                    }
                    else
                    {
                        throw new CMSInternalException("invalid message digest length: " + digestName);
                    }
                }
            }
            catch (IOException e)
            {
                throw new CMSInternalException(e);
            }
            catch (ClassCastException e)
            {
                throw new CMSInternalException(e);
            }

            signerInfoStore = new SignerInformationStore(signerInfos);
        }

        return signerInfoStore;
    }

}
