/*
 * Checks how ExtendedPKIXCertPathBuilderResult turns OCSP responses, grouped as a list of lists,
 * into complete revocation references. The result is built around an empty certificate path and a
 * trust anchor on a fresh RSA key. It is given one inner list holding two responses. The test then
 * walks the DER of getCompleteRevocationRefs to find one reference that holds both responses.
 */
package ru.daltevan.crypto.provider;

import static org.junit.Assert.assertEquals;

import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.ocsp.ResponseData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.Test;

import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import ru.daltevan.sccsp_obfuscated.OcspResponseHolder;

public class ExtendedPKIXCertPathBuilderResultTest {

    /**
     * Builds an OCSP response whose responder is identified by the bytes of the given name,
     * produced now, with no single responses. It carries a GOST 2012-256 signature algorithm and a
     * 64-byte signature bit string.
     */
    private static OcspResponseHolder response(String responder) {
        ResponseData data = new ResponseData(new ResponderID(new DEROctetString(responder.getBytes())),
                new DERGeneralizedTime(new Date()), new DERSequence(), null);
        return new OcspResponseHolder(new BasicOCSPResponse(data,
                new AlgorithmIdentifier(TC26ObjectIdentifiers.tc26_signwithdigest_gost3410_2012_256),
                new DERBitString(new byte[64]), null));
    }

    @Test
    public void eachInnerRevocationListGivesOneRefHoldingAllItsEntries() throws Exception {
        if (Security.getProvider("SC") == null)
            Security.addProvider(JCEAndroidProvider.getInstance(null));
        // The same RSA public key serves both the trust anchor and the subject key argument.
        PublicKey key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        ExtendedPKIXCertPathBuilderResult result = new ExtendedPKIXCertPathBuilderResult(
                CertificateFactory.getInstance("X.509").generateCertPath(Collections.emptyList()),
                new TrustAnchor("CN=CA", key, null), null, key,
                Arrays.asList(Arrays.asList(response("first"), response("second"))));

        // One inner list yields one entry in the revocation refs sequence.
        ASN1Sequence refs = (ASN1Sequence) ASN1Object.fromByteArray(result.getCompleteRevocationRefs().getEncoded());
        assertEquals(1, refs.size());
        // Inside that entry, the tagged element at index 1 holds the OCSP id list. Its first
        // element has one item per response, here 2.
        ASN1Sequence ocspIds = (ASN1Sequence) ((ASN1TaggedObject) ((ASN1Sequence) refs.getObjectAt(0)).getObjectAt(1)).getObject();
        assertEquals(2, ((ASN1Sequence) ocspIds.getObjectAt(0)).size());
    }
}
