/*
 * Builds OCSP SingleResponse structures for one Request, copying its CertID and marking the status
 * as good, revoked or unknown. thisUpdate is set to the time of construction, while nextUpdate and
 * the single extensions stay null until their setters are called. Each generate method reads the
 * current fields, so the setters must be called before generating.
 */
package ru.daltevan.crypto.ocsp;

import java.io.IOException;
import java.security.cert.X509CRLEntry;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.CertStatus;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.X509Extensions;

public class SingleResponseGenerator
{
    private DERGeneralizedTime thisUpdate;
    private DERGeneralizedTime nextUpdate;
    private Request request;
    private X509Extensions singleExtensions;
    
    public SingleResponseGenerator(Request request) {
        this.thisUpdate = new DERGeneralizedTime(new Date());
        this.request = request;
    }
    
    public SingleResponse generateGood() {
        // The no-argument CertStatus is the "good" choice.
        return new SingleResponse(request.getReqCert(), 
                                  new CertStatus(), 
                                  thisUpdate, 
                                  nextUpdate, 
                                  singleExtensions);
    }
    
    /**
     * The CRL entry's reasonCode extension comes back from getExtensionValue wrapped in an OCTET
     * STRING, so it is parsed twice: first into the octet string, then its contents into the
     * ENUMERATED reason. With no extension, the reason stays null and RevokedInfo carries only the
     * revocation date. A parse failure propagates as IOException.
     */
    public SingleResponse generateRevoked(X509CRLEntry entry) throws IOException {
        byte[] extensionValue = entry.getExtensionValue(X509Extensions.ReasonCode.getId());
        CRLReason reason = null;
        if(extensionValue != null) {
            ASN1OctetString os = (DEROctetString)ASN1Object.fromByteArray(extensionValue);
            reason = new CRLReason((DEREnumerated)ASN1Object.fromByteArray(os.getOctets()));
        }
        return generateRevoked(new RevokedInfo(new DERGeneralizedTime(entry.getRevocationDate()), reason));
    }

    public SingleResponse generateRevoked(RevokedInfo revoked) {
        return new SingleResponse(request.getReqCert(), 
                                  new CertStatus(revoked), 
                                  thisUpdate, 
                                  nextUpdate, 
                                  singleExtensions);
    }
    
    public SingleResponse generateUnknown() {
        // Tag 2 with a NULL value is the CertStatus choice for an unknown certificate.
        return new SingleResponse(request.getReqCert(), 
                                  new CertStatus(2, new DERNull()), 
                                  thisUpdate, 
                                  nextUpdate, 
                                  singleExtensions);
    }
    
    public DERGeneralizedTime getNextUpdate() {
        return nextUpdate;
    }
    
    public X509Extensions getSingleExtensions() {
        return singleExtensions;
    }
    
    public DERGeneralizedTime getThisUpdate() {
        return thisUpdate;
    }

    public void setNextUpdate(DERGeneralizedTime nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    public void setSingleExtensions(X509Extensions singleExtensions) {
        this.singleExtensions = singleExtensions;
    }
    
    public void setThisUpdate(DERGeneralizedTime thisUpdate) {
        this.thisUpdate = thisUpdate;
    }
    
}
