/*
 * Parses a CMS authenticated-data message as a stream and checks its MAC for pre-shared-key
 * recipients. The constructor reads the recipient infos, the MAC algorithm, the digest algorithm
 * and the header of the encapsulated content, and builds a RecipientInformation for each
 * recognised recipient. The caller then reads the content through getContent, or supplies it with
 * setContentStream when it is detached, so that every byte passes through the shared
 * MessageDigest. verify then reads the trailing authenticated attributes, the MAC value and the
 * unauthenticated attributes, checks the attributes against the computed digest, recomputes the
 * MAC and records each outcome in a verification report.
 */
package ru.daltevan.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import ru.daltevan.asn1.cms.AttributeTable;
import ru.daltevan.asn1.gost.DalteVanObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ru.daltevan.crypto.cms.CMSDeviceFingerprintRequiredException;
import ru.daltevan.crypto.cms.CMSException;
import ru.daltevan.crypto.provider.KDFKeySpec;
import ru.daltevan.sccsp_obfuscated.EncapsulatedContentInfo;
import ru.daltevan.sccsp_obfuscated.GostDigestParams;
import ru.daltevan.sccsp_obfuscated.KdfTreeParameters;
import ru.daltevan.sccsp_obfuscated.KeyAgreeRecipientInfo;
import ru.daltevan.sccsp_obfuscated.KekRecipientInfo;
import ru.daltevan.sccsp_obfuscated.KeyParametersParser;
import ru.daltevan.sccsp_obfuscated.KeyTransRecipientInfo;
import ru.daltevan.sccsp_obfuscated.NamedBufferedStream;
import ru.daltevan.sccsp_obfuscated.OtherRecipientInfo;
import ru.daltevan.sccsp_obfuscated.PasswordRecipientInfo;
import ru.daltevan.sccsp_obfuscated.PskRecipientInfo;
import ru.daltevan.sccsp_obfuscated.RecipientInfo;
import ru.daltevan.sccsp_obfuscated.RecipientInfoStore;
import ru.daltevan.util.Arrays;

public class CMSAuthenticatedDataParser extends CMSContentInfoParser
{
    
    /**
     * Sequential parser over the AuthenticatedData SEQUENCE. Each read (recipient set, algorithms,
     * content, attribute sets, MAC) consumes the next element, so the reads must follow the order
     * of the structure.
     */
    private KeyParametersParser authData;
    /**
     * These two flags make each attribute set readable only once: they are cleared as soon as the
     * set has been requested, so later calls return the cached table, or null, instead of
     * consuming further elements.
     */
    private boolean authAttrsPending = true;
    private boolean unauthAttrsPending = true;
    /**
     * True when the encapsulated content has no OCTET STRING, in which case the content can only
     * come from setContentStream.
     */
    private boolean detached;
    private RecipientInfoStore recipientInfos;
    /**
     * Null for detached content until setContentStream supplies a stream.
     */
    private InputStream contentStream;
    private AttributeTable authAttrs;
    private DERSet authAttrsSet;
    private DEROctetString macValue;
    private AttributeTable unauthAttrs;
    /**
     * Shared between the DigestInputStream that getContent builds and verify, which finishes it,
     * so it covers only the bytes actually read through getContent's streams.
     */
    private MessageDigest digest;
    /**
     * Cached result of digest(), which resets the MessageDigest, so repeated verify calls see the
     * same value.
     */
    private byte[] computedDigest;
    private AuthenticatedDataVerificationReport verificationReport;

    private AlgorithmIdentifier macAlgorithm;
    private AlgorithmIdentifier digestAlgorithm;
    private DEROctetString pskIdentifier;
    private NamedBufferedStream contentStreamWrapper;
    
    /**
     * Reads every field up to and including the content header, so construction fails with
     * CMSInternalException or IOException before any content is read.
     */
    public CMSAuthenticatedDataParser(InputStream inputStream)
            throws CMSInternalException, IOException
    {
        super(inputStream);

        // 16 = SEQUENCE tag
        authData = new KeyParametersParser((ASN1SequenceParser)contentInfo.getContent(16));
    
        // RecipientInfos
        DEREncodable tmp = authData.readFinalSet();
        // Recipient infos are collected first and interpreted only after the MAC algorithm and
        // content have been read, because each RecipientInformation needs both.
        List recipientInfoList = new ArrayList();
        Enumeration dEncodable = ASN1Set.getInstance(tmp.getDERObject()).getObjects();
        while(dEncodable.hasMoreElements())
        {
            RecipientInfo recInfo = RecipientInfo.getInstance(dEncodable.nextElement());
            recipientInfoList.add(recInfo);
        }

        // Mac Algorithm ID
        macAlgorithm = authData.readAlgorithmSequence();

        // Digest Algorithm ID
        
        digestAlgorithm = authData.readTag1Algorithm();
        try {
            // The digest is looked up by its dotted OID string, so a provider must register it
            // under that name, otherwise construction throws CMSInternalException.
            this.digest = MessageDigest.getInstance( this.digestAlgorithm.getObjectId().getId() );
        } catch( NoSuchAlgorithmException e ) {
            throw new CMSInternalException("could not get message digest", e);
        }
    
        // Encapsulated ContentInfo
        
        EncapsulatedContentInfo encapCI = authData.readSequence();
        
        // The inherited contentTypeOid is compared later in verify with the content type
        // attribute.
        contentTypeOid = encapCI.getContentType();
        
        // 4 = OCTET STRING tag
        ASN1OctetStringParser octs = (ASN1OctetStringParser)encapCI.getContent(4);
    
        if (octs != null)
        {
            this.contentStream = octs.getOctetStream();
        }
        else
        {
            detached = true;
        }
        
        // Each recipient receives the contentStream value as it is at this point, which is null
        // for detached content even if setContentStream is called later.
        List l = new ArrayList();
        for (Iterator it = recipientInfoList.iterator(); it.hasNext(); )
        {
            RecipientInfo info = (RecipientInfo)it.next();
            RecipientInformation recipient = null;

            if (info.getInfo() instanceof KeyTransRecipientInfo)
            {
                KeyTransRecipientInfo ktInfo = (KeyTransRecipientInfo)info.getInfo();
                recipient = new KeyTransRecipientInformation(ktInfo, macAlgorithm, contentStream);
            }
            else if (info.getInfo() instanceof KekRecipientInfo)
            {
                KekRecipientInfo kekInfo = (KekRecipientInfo)info.getInfo();
                recipient = new KekRecipientInformation(kekInfo, macAlgorithm, contentStream);
            }
            else if (info.getInfo() instanceof KeyAgreeRecipientInfo)
            {
                KeyAgreeRecipientInfo kaInfo = (KeyAgreeRecipientInfo)info.getInfo();
                recipient = new KeyAgreeRecipientInformation(kaInfo, macAlgorithm, contentStream);
            }
            else if (info.getInfo() instanceof PasswordRecipientInfo)
            {
                PasswordRecipientInfo pwdInfo = (PasswordRecipientInfo)info.getInfo();
                // Password recipients are wrapped by the same class as KEK recipients.
                recipient = new KekRecipientInformation(pwdInfo, macAlgorithm, contentStream);
            }
            else if( info.getInfo() instanceof OtherRecipientInfo )
            {
                OtherRecipientInfo otherInfo = (OtherRecipientInfo)info.getInfo();
                // OtherRecipientInfo entries whose type is not the PSK OID are dropped, as are
                // unrecognised kinds below, so the store can end up empty.
                if( !otherInfo.getType().getId().equals( DalteVanObjectIdentifiers.pskRecipientInfo.getId() ) )
                    continue;
                PskRecipientInfo pskRecipientInfo = PskRecipientInfo.getInstance( otherInfo.getValue() );
                // If several PSK recipients appear, the identifier of the last one is kept.
                this.pskIdentifier = pskRecipientInfo.getKeyIdentifier();
                recipient = new PskRecipientInformation( pskRecipientInfo, this.macAlgorithm, this.contentStream );
            }
            else
            {
                continue;
            }

            l.add(recipient);
        }
        this.recipientInfos = new RecipientInfoStore(l);
    }

    /**
     * Parses an encoding held in memory through the stream constructor.
     */
    public CMSAuthenticatedDataParser(byte[] envelopedData)
            throws CMSInternalException, IOException
    {
        this(new ByteArrayInputStream(envelopedData));
    }
    
    /**
     * The authenticated attributes follow the content, so this should run only after the content
     * has been read. The first call re-encodes each attribute sequence into a DERSet, and the
     * result is cached. It returns null when the message has no such set.
     */
    public AttributeTable getAuthAttrs()
            throws IOException
    {
        if (authAttrs == null && authAttrsPending)
        {
            ASN1SetParser s = authData.readSetTag17();
            authAttrsPending = false;  // read the set - whatever happens next, it's done.
            
            if (s != null)
            {
                ASN1EncodableVector v = new ASN1EncodableVector();
                for (DEREncodable o = s.readObject(); o != null; o = s.readObject())
                {
                    // Any element that is not a sequence parser ends the read with
                    // ClassCastException.
                    ASN1SequenceParser seq = (ASN1SequenceParser)o;
                    
                    v.add(seq.getDERObject());
                }
                
                authAttrsSet = new DERSet(v);
                authAttrs = new AttributeTable(authAttrsSet);
            }
        }
        
        return authAttrs;
    }

    /**
     * Each call wraps the current contentStream in a new DigestInputStream over the same digest.
     * Content read from the raw stream in any other way is left out of the digest. Returns null
     * when there is no stream.
     */
    public InputStream getContent()
    {
        InputStream i = null;
        if( this.contentStream != null ) {
            i = new DigestInputStream( this.contentStream, this.digest );
            NamedBufferedStream nis = new NamedBufferedStream( i );
            i = nis.getWrappedStream();
        }
        return i;
    }
    
    public String getMacAlgOID()
    {
        return macAlgorithm.getObjectId().toString();
    }
    
    public RecipientInfoStore getRecipientInfos()
    {
        return recipientInfos;
    }
    
    /**
     * Same one-shot, lazy pattern as getAuthAttrs, for the optional set after the MAC value.
     * verify reads the attributes and the MAC first, so calling verify before this keeps the order
     * right.
     */
    public AttributeTable getUnauthAttrs()
            throws IOException
    {
        if (unauthAttrs == null && unauthAttrsPending)
        {
            ASN1SetParser s = authData.readOptionalSet();
            unauthAttrsPending = false; // read the set - whatever happens next it's done.
            
            if (s != null)
            {
                ASN1EncodableVector v = new ASN1EncodableVector();
                for (DEREncodable o = s.readObject(); o != null; o = s.readObject())
                {
                    ASN1SequenceParser seq = (ASN1SequenceParser)o;
                    
                    v.add(seq.getDERObject());
                }
                
                unauthAttrs = new AttributeTable(new DERSet(v));
            }
        }
        
        return unauthAttrs;
    }
    
    /**
     * Null until verify has run.
     */
    public AuthenticatedDataVerificationReport getVerificationReport() {
        return this.verificationReport;
    }
    
    public boolean isDetached()
    {
        return detached;
    }
    
    /**
     * Supplies detached content, wrapped in a NamedBufferedStream tagged with the content type.
     * getContent then digests the stream this returns. Recipients built earlier keep their null
     * stream.
     */
    public InputStream setContentStream( InputStream is ) throws IOException {
        this.contentStreamWrapper = new NamedBufferedStream( this.getContentType(), is );
        this.contentStream = this.contentStreamWrapper.getWrappedStream();
        return this.contentStream;
    }
    
	/**
	 * Must be called once the content has been fully read through getContent, since it finishes
	 * the digest. Only PSK recipients are handled: any other type throws after the report's
	 * algorithm fields are filled. Each call replaces the report.
	 */
	@SuppressWarnings("unchecked")
	public boolean verify(RecipientInformation rawRecipient)
            throws CMSException, IOException
    {
        this.verificationReport = new AuthenticatedDataVerificationReport();
        this.verificationReport.setDigestAlgorithm( this.digestAlgorithm.getObjectId().getId() );
		this.verificationReport.setMacAlgorithm( this.macAlgorithm.getObjectId().getId() );
        
		// Returns the cached table after the first call, so calling verify again does not advance
		// the parser.
		this.authAttrs = getAuthAttrs();
		
		// The MAC octet string comes after the authenticated attributes, so it is read only after
		// them, and only once.
		if (macValue == null)
        {
            macValue = authData.readOctetString();
        }
        
        unauthAttrs = getUnauthAttrs();
        
		if (this.digest != null) {
			if( this.computedDigest == null )
				this.computedDigest = this.digest.digest();
		}
		this.verificationReport.setContentDigest( this.computedDigest.clone() );
		
		if( rawRecipient instanceof PskRecipientInformation ) {
			PskRecipientInformation recipient = (PskRecipientInformation)rawRecipient;
    		
			AlgorithmIdentifier keyEncAlg = recipient.getPskRecipientInfo().getKeyEncryptionAlgorithm();
			String kdfOid = keyEncAlg.getObjectId().getId();
			KdfTreeParameters kdfParameters = KdfTreeParameters.getInstance( keyEncAlg.getParameters() );
			byte[] preSharedKey = recipient.getSharedKey();
			byte[] deviceFingerprint = recipient.getDeviceFingerprint();
			// Format is marked OK once the PSK parameters are extracted. Each failing check below
			// clears its own flag before throwing.
			this.verificationReport.setFormatOK( true );
			
			// Check content type attribute
			DERObjectIdentifier d = new DERObjectIdentifier("1.2.840.113549.1.9.3");
			// The MAC input is built from the authenticated attributes, so without them
			// verification stops here.
			if( this.authAttrs == null ) {
				this.verificationReport.setContentTypeOK(false);
				throw new CMSException( "authAttrs required" );
			}
			Attribute attr = this.authAttrs.get( d );
			if( attr == null ) {
				this.verificationReport.setContentTypeOK(false);
				throw new CMSException( "content type attribute required in authAttrs" );
			}
			// Only the first attribute value is used. A content type mismatch is recorded in the
			// report but does not throw.
			DERObjectIdentifier contentType = (DERObjectIdentifier)attr.getAttrValues().getObjectAt(0).getDERObject();
			this.verificationReport.getAuthAttrs().put( "1.2.840.113549.1.9.3", contentType.getId() );
			this.verificationReport.setContentTypeOK( this.contentTypeOid.getId().equals( contentType.getId() ) );
			
			// Message digest attribute is mandatory
			if( this.authAttrs.get( new DERObjectIdentifier("1.2.840.113549.1.9.4") ) == null ) {
				this.verificationReport.setMessageDigestOK(false);
				throw new CMSException( "message digest attribute required in authAttrs" );
			}
			
			// Check CMS Algorithm Protection attribute
			d = new DERObjectIdentifier("1.2.840.113549.1.9.52");
			attr = this.authAttrs.get( d );
			// Algorithm protection is optional. When present, the flag starts false and becomes
			// true only if both the digest and MAC identifiers match the message's own, byte for
			// byte, parameters included.
			if( attr != null )
			{
				this.verificationReport.setCMSAlgorithmProtectionOK( false );
				GostDigestParams cmsAlgProcAttr = GostDigestParams.getInstance( attr.getAttrValues().getObjectAt( 0 ).getDERObject() );
				if( cmsAlgProcAttr.getDigestAlgorithm() != null
						&& cmsAlgProcAttr.getMacAlgorithm() != null )
				{
					if( Arrays.areEqual( cmsAlgProcAttr.getDigestAlgorithm().getEncoded(), this.digestAlgorithm.getEncoded() )
							&& Arrays.areEqual( cmsAlgProcAttr.getMacAlgorithm().getEncoded(), this.macAlgorithm.getEncoded() ) )
					{
						this.verificationReport.setCMSAlgorithmProtectionOK( true );
					}
				}
			}
			
			// Check message digest attribute
			d = new DERObjectIdentifier("1.2.840.113549.1.9.4");
			attr = this.authAttrs.get( d );
			if ( attr == null )
			{
				this.verificationReport.setMessageDigestOK(false);
				throw new CMSException( "message digest attribute required in authAttrs" );
			}
			DEROctetString messageDigest = (DEROctetString)attr.getAttrValues().getObjectAt(0).getDERObject();
			this.verificationReport.getAuthAttrs().put( "1.2.840.113549.1.9.4", messageDigest.getOctets() );
			// A digest mismatch is recorded but does not throw, so the MAC is still computed and
			// the report is filled in completely.
			boolean verified = Arrays.areEqual( this.computedDigest, messageDigest.getOctets() );
			this.verificationReport.setMessageDigestOK( verified );
			
			// Check KeyId attribute
			d = new DERObjectIdentifier("1.2.840.113549.1.9.21");
			attr = this.authAttrs.get( d );
			// When present, the key identifier must equal the PSK recipient's key identifier;
			// otherwise only the flag is cleared.
			if ( attr != null ) {
				DEROctetString signingKeyId = (DEROctetString)attr.getAttrValues().getObjectAt(0).getDERObject();
				this.verificationReport.getAuthAttrs().put( "1.2.840.113549.1.9.21", signingKeyId.getOctets() );
				verified = Arrays.areEqual( recipient.getPskRecipientInfo().getKeyIdentifier().getOctets(), signingKeyId.getOctets() );
				this.verificationReport.setKeyIdentifierOK( verified );
			}
			
			// Check signing time attribute
			d = new DERObjectIdentifier("1.2.840.113549.1.9.5");
			attr = this.authAttrs.get( d );
			if ( attr != null ) {
				DERObject signingTime = attr.getAttrValues().getObjectAt(0).getDERObject();
				// GeneralizedTime and UTCTime values are stored as Date, other types are ignored,
				// and a value that cannot be parsed throws.
				try {
					if ( signingTime instanceof DERGeneralizedTime ) {
						this.verificationReport.getAuthAttrs().put( "1.2.840.113549.1.9.5", ((DERGeneralizedTime)signingTime).getDate() );
					} else if ( signingTime instanceof DERUTCTime ) {
						this.verificationReport.getAuthAttrs().put( "1.2.840.113549.1.9.5", ((DERUTCTime)signingTime).getDate() );
					}
				}
				catch (ParseException ex) {
					throw new CMSException( "could not parse signing time attribute", ex );
				}
			}
			
			// Check sequence number attribute
			d = new DERObjectIdentifier("1.2.840.113549.1.9.25.4");
			attr = this.authAttrs.get( d );
			// The sequence number, the nonce and the UTF8 string attribute below are only copied
			// into the report; nothing checks them.
			if( attr != null ) {
				DERInteger timestamp = (DERInteger)attr.getAttrValues().getObjectAt(0).getDERObject();
				this.verificationReport.getAuthAttrs().put( "1.2.840.113549.1.9.25.4", timestamp.getValue() );
			}
			
			// Random nonce attribute
			d = new DERObjectIdentifier("1.2.840.113549.1.9.25.3");
			attr = this.authAttrs.get( d );
			if( attr != null ) {
				DEROctetString tag = (DEROctetString)attr.getAttrValues().getObjectAt(0).getDERObject();
				this.verificationReport.getAuthAttrs().put( "1.2.840.113549.1.9.25.3", tag.getOctets() );
			}
			
			// Check UTF8String attribute 1.2.840.113549.1.9.2
			d = new DERObjectIdentifier("1.2.840.113549.1.9.2");
			attr = this.authAttrs.get( d );
			if( attr != null ) {
				DERUTF8String string = (DERUTF8String)attr.getAttrValues().getObjectAt(0).getDERObject();
				this.verificationReport.getAuthAttrs().put( "1.2.840.113549.1.9.2", string.getString() );
			}
			
			// Check Device Fingerprint Attribute
			d = new DERObjectIdentifier("1.3.6.1.4.1.5849.2.1.3");
			attr = this.authAttrs.get( d );
			byte[] macInput;
			// The message carries NULL where the fingerprint belongs, while the generator MACs the
			// real value. The NULL is therefore replaced by the caller's fingerprint as an OCTET
			// STRING, and that rebuilt set becomes the MAC input. No fingerprint available raises
			// CMSDeviceFingerprintRequiredException; a non-NULL value raises CMSException.
			if( attr != null ) {
				DERObject deviceFingerprintAttr = attr.getAttrValues().getObjectAt(0).getDERObject();
				if( deviceFingerprintAttr instanceof DERNull ) {
					if( deviceFingerprint != null ) {
						this.verificationReport.getAuthAttrs().put( "1.3.6.1.4.1.5849.2.1.3", deviceFingerprint );
						AttributeTable v2 = new AttributeTable( this.authAttrs.toLinkedHashMap() );
						v2.removeAttribute(d);
					    v2.addAttribute( d, new Attribute( d, new DERSet(new DEROctetString( deviceFingerprint ) )));
						macInput = new DERSet( v2.toASN1EncodableVector() ).getEncoded();
					} else {
						this.verificationReport.setDeviceFingerprintOK( Boolean.FALSE );
						throw new CMSDeviceFingerprintRequiredException( "device fingerprint parameter required" );
					}
				} else {
					this.verificationReport.setDeviceFingerprintOK( Boolean.FALSE );
					throw new CMSException( "NULL device fingerprint expected in authAttrs" );
				}
			} else {
				// Without a fingerprint attribute, the MAC input is the DER SET of the attributes
				// exactly as parsed.
				macInput = new DERSet( this.authAttrs.toASN1EncodableVector() ).getEncoded();
			}
			
			byte[] macValue;
			try {
				// The KDF is chosen by mapping the PSK key-encryption OID through KDF_NAME_BY_OID
				// and is keyed with the pre-shared key, the fixed label and the seed. The counter
				// length is passed in bytes: counterBits 32 gives 4, 8 gives 1.
				SecretKeyFactory skf = SecretKeyFactory.getInstance( CMSAuthenticatedHelper.KDF_NAME_BY_OID.get( kdfOid ) );
				SecretKey key = skf.generateSecret( new KDFKeySpec( preSharedKey, CMSAuthenticatedHelper.KDF_LABEL, kdfParameters.getKdfSeed().getOctets(), kdfParameters.getCounterBits().getValue().intValue() / 8, "" ) );
				// The MAC is looked up by the dotted OID of the message's MAC algorithm and keyed
				// with the derived key.
				Mac m = Mac.getInstance( this.macAlgorithm.getObjectId().getId() );
				m.init( key );
				macValue = m.doFinal( macInput );
			}
			catch (InvalidKeyException ex) {
				throw new CMSException( "could not initialize MAC", ex);
			}
			catch (NoSuchAlgorithmException ex) {
				throw new CMSException( "could not initialize MAC", ex);
			}
			catch (InvalidKeySpecException ex) {
				throw new CMSException( "could not initialize MAC", ex);
			}
			
			
			this.verificationReport.setMacValue( macValue.clone() );
			// The local macValue shadows the field, so this compares the recomputed MAC with the
			// one stored in the message.
			verified = Arrays.areEqual(macValue, this.macValue.getOctets());
			this.verificationReport.setMacOK( verified );
			// The fingerprint flag becomes true only when a fingerprint was substituted and the
			// MAC matched; otherwise it keeps the value the report already holds.
			if( this.verificationReport.getAuthAttrs().containsKey("1.3.6.1.4.1.5849.2.1.3") && this.verificationReport.getMacOK().compareTo( true ) == 0 ) {
				this.verificationReport.setDeviceFingerprintOK( true );
			}
			
    		// The overall result is left to the report's own evaluation of the flags set above.
    		return this.verificationReport.isValid();
		} else {
			throw new CMSException("unsupported recipient info type: " + rawRecipient.getClass().getName());
		}
    }
}
