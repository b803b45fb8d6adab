package ru.daltevan.crypto.ocsp;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.asn1.ocsp.ResponseData;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import ru.daltevan.crypto.provider.JDKKeyFactory;

/**
 * OCSP response generator
 */
public class OCSPRespGenerator {
	
	/**
	 * Responses and extensions accumulate, and generate never clears them, so a reused generator
	 * repeats earlier entries.
	 */
	private List<SingleResponse> responses=new ArrayList<SingleResponse>();
	private Hashtable extensions=new Hashtable();
	/**
	 * The vector keeps insertion order for encoding and the table holds the values. Adding the
	 * same OID twice lists it twice in the vector but keeps only the last value.
	 */
	private Vector extensionOids=new Vector();
	
	private boolean responderIdByKey=false;
	private boolean includeCerts=true;
	/**
	 * When true, the default, generate overwrites thisUpdate in every added SingleResponse with
	 * the generation time, changing those objects.
	 */
	private boolean thisUpdateKludge=true;
	
	public OCSPRespGenerator() {
		
	}
	
	public OCSPRespGenerator(SingleResponse response) {
		responses.add(response);		
	}
	
	/**
	 * Add extension to response
	 * 
	 * @param oid Extension OID as string
	 * @param critical Is extension critical or not
	 * @param value Extension ASN.1 value object
	 * @throws IOException 
	 */
	public void addExtension(String oid,boolean critical,ASN1Encodable value) throws IOException {
		addExtension(oid,critical,value.getEncoded());
	}	
	
	/**
	 * Add extension to response
	 * 
	 * @param oid Extension OID as string
	 * @param critical Is extension critical or not
	 * @param encodedValue Extension value as DER-encoded byte array
	 */
	public void addExtension(String oid,boolean critical,byte[] encodedValue) {
		DERObjectIdentifier derOid=new DERObjectIdentifier(oid);
		// The given bytes become the contents of the extension's OCTET STRING.
		extensions.put(derOid,new X509Extension(critical,new DEROctetString(encodedValue)));
		extensionOids.addElement(derOid);
	}
	
	
	public void addSingleResponse(SingleResponse res) {
		responses.add(res);
	}
	
	/**
	 * Copy nonce from request to response
	 * 
	 * @param request OCSP request
	 * @throws IOException
	 */
	public void copyNonce(OCSPReq request) throws IOException {
		DERObjectIdentifier nonce=OCSPObjectIdentifiers.id_pkix_ocsp_nonce;
		byte[] ext=request.getExtensionValue(nonce.getId());
		if (ext!=null) {
			// The request returns the whole DER OCTET STRING. It is unwrapped here so addExtension
			// wraps the nonce once, not twice. A value that is not an OCTET STRING causes a
			// ClassCastException.
			byte[] nv=((DEROctetString)ASN1Object.fromByteArray(ext)).getOctets();
			addExtension(nonce.getId(),false,nv);
		}
	}
	
	/**
	 * Generate OCSP response with specified OCSP status code
	 * 
	 * Use this method for non-success statuses (i.e. status code is not successful)
	 * 
	 * @param status OCSP response status code
	 * @return OCSP response instance
	 * @throws OCSPInternalException 
	 * @throws IOException 
	 */
	public OCSPResp generate(int status) throws OCSPInternalException, IOException {
		// Status 0 means successful, which needs signed response bytes. Every other status is sent
		// with no body.
		if (status==0)
			throw new IllegalStateException("successful status must be signed");
		OCSPResponse r=new OCSPResponse(new org.bouncycastle.asn1.ocsp.OCSPResponseStatus(status),null);
		return new OCSPResp(r);
	}
	
	/**
	 * Generate the OCSP response and sign it
	 * 
	 * @param signingKey OCSP responder's key
	 * @param signerCert OCSP responder's certificate
	 * @param rnd Random number generator
	 * @return Ready OCSP response
	 * @throws OCSPInternalException 
	 * @throws IOException 
	 */
	public OCSPResp generate(PrivateKey signingKey,X509Certificate signerCert,SecureRandom rnd) throws OCSPInternalException, IOException {
		List<X509Certificate> cl=new ArrayList<X509Certificate>();
		cl.add(signerCert);
		return generate(signingKey, cl, rnd);
	}
	
	/**
	 * Generate the OCSP response and sign it
	 * 
	 * @param signingKey OCSP responder's key
	 * @param signerCerts OCSP responder's certificate chain
	 * @param rnd Random number generator
	 * @return Ready OCSP response
	 * @throws OCSPInternalException 
	 * @throws IOException 
	 */
	public OCSPResp generate(PrivateKey signingKey,List<X509Certificate> signerCerts,SecureRandom rnd) throws OCSPInternalException, IOException {
		// The first certificate is the responder's, used for the responder ID. The whole list is
		// what gets embedded.
		if (signerCerts.isEmpty())
			throw new IllegalStateException("certificate chain is empty");
		if (responses.isEmpty())
			throw new IllegalStateException("responses is empty");
		// One timestamp serves as producedAt and, with the thisUpdate option on, as every
		// thisUpdate.
		DERGeneralizedTime time=new DERGeneralizedTime(new Date());
		
		//Generate responses
		ASN1EncodableVector resps=new ASN1EncodableVector();
		for (int i=0;i<responses.size();i++) {
			SingleResponse resp=responses.get(i);
			if (thisUpdateKludge)
				resp=new SingleResponse(resp.getCertID(),resp.getCertStatus(),time,resp.getNextUpdate(),resp.getSingleExtensions());
			resps.add(resp);
		}
		
		X509Extensions ext=null;
		// The extensions field is left out entirely when none were added.
		if (!extensions.isEmpty())
			ext=new X509Extensions(extensionOids,extensions);
		// By key, the responder ID is the SHA-1 hash of the signer's public key. Otherwise it is
		// the signer's subject name.
		ResponderID respId=responderIdByKey?
				new ResponderID(new DEROctetString(OCSPUtils.getPublicKeyHash(signerCerts.get(0),"SHA-1"))):
				new ResponderID(X500Name.getInstance(ASN1Object.fromByteArray(signerCerts.get(0).getSubjectX500Principal().getEncoded())));
				
		ResponseData data=new ResponseData(respId,time,new DERSequence(resps),ext);
		
		//Sign data
		byte[] encData=data.getDEREncoded();
		// The signature algorithm follows the private key type, and null means the type is not
		// supported.
		DERObjectIdentifier responseOID=OCSPUtils.getSignatureOID(JDKKeyFactory.getAlgorithmIdentifier(signingKey));
		if (responseOID==null)
			throw new IllegalArgumentException("unknown private key type");
		AlgorithmIdentifier responseAlgOID=new AlgorithmIdentifier(responseOID,null);
		DERBitString sig;
		ASN1EncodableVector derCerts;
		try {
			// The JCA lookup uses the OID string, so a provider must register the algorithm under
			// that OID.
			Signature signature=Signature.getInstance(responseAlgOID.getObjectId().getId());
			signature.initSign(signingKey,rnd);
			signature.update(encData);
			sig=new DERBitString(signature.sign());
			
			//Prepare signer certs in DER-format
			if (includeCerts) {
				ASN1EncodableVector certs=new ASN1EncodableVector(); 
				for (int i=0;i<signerCerts.size();i++) 
					certs.add(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(signerCerts.get(i).getEncoded())));
				derCerts=certs;
			}
			else
				derCerts=null;
		} catch (Exception e) {
			// Any signing or certificate-encoding failure is reported with its cause as the
			// underlying exception.
			throw new OCSPInternalException("error while signing",e);
		}
		
		BasicOCSPResponse basicResponse = new BasicOCSPResponse(data,responseAlgOID,sig,derCerts!=null?new DERSequence(derCerts):null);
		// The basic response is DER-encoded inside an OCTET STRING, labelled with the
		// id-pkix-ocsp-basic type OID.
		ResponseBytes rb = new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic,new DEROctetString(basicResponse.getEncoded()));
		
		
		OCSPResponse response = new OCSPResponse(new OCSPResponseStatus(0),rb);
		return new OCSPResp(response);
	}

	/**
	 * @return the includeCerts
	 */
	public boolean isIncludeCerts() {
		return includeCerts;
	}

	/**
	 * @return the responderIdByKey
	 */
	public boolean isResponderIdByKey() {
		return responderIdByKey;
	}

	/**
	 * @return the thisUpdateKludge
	 */
	public boolean isThisUpdateKludge() {
		return thisUpdateKludge;
	}

	/**
	 * @param includeCerts the includeCerts to set
	 */
	public void setIncludeCerts(boolean includeCerts) {
		this.includeCerts = includeCerts;
	}

	/**
	 * @param responderIdByKey the responderIdByKey to set
	 */
	public void setResponderIdByKey(boolean responderIdByKey) {
		this.responderIdByKey = responderIdByKey;
	}

	/**
	 * @param thisUpdateKludge the thisUpdateKludge to set
	 */
	public void setThisUpdateKludge(boolean thisUpdateKludge) {
		this.thisUpdateKludge = thisUpdateKludge;
	}
	
	
	
}
