/*
 * Extends the JDK PKIX path-builder result with revocation data and turns the path and that data
 * into CAdES unsigned-attribute structures. The crls list holds inner lists, each of which can mix
 * X509CRL objects and OCSP responses wrapped in OcspResponseHolder. getCertificateValues and
 * getRevocationValues embed the objects themselves, while getCompleteCertificateRefs and
 * getCompleteRevocationRefs refer to them by digest and identifier. The digest algorithm is chosen
 * from a key or signature algorithm. For SHA1 the hash is stored on its own; for any other digest
 * it is stored with an algorithm identifier.
 */
package ru.daltevan.crypto.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PolicyNode;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTCTime;
import ru.daltevan.asn1.cades.CRLListID;
import ru.daltevan.asn1.cades.CertificateValues;
import ru.daltevan.asn1.cades.CompleteCertificateRefs;
import ru.daltevan.asn1.cades.CompleteRevocationRefs;
import ru.daltevan.asn1.cades.CrlIdentifier;
import ru.daltevan.asn1.cades.CrlOcspRef;
import ru.daltevan.asn1.cades.CrlValidatedID;
import org.bouncycastle.asn1.esf.OcspIdentifier;
import ru.daltevan.asn1.cades.OcspListID;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import ru.daltevan.asn1.cades.OtherCertID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import ru.daltevan.asn1.cades.RevocationValues;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Extensions;
import ru.daltevan.sccsp_obfuscated.OcspResponseHolder;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

public class ExtendedPKIXCertPathBuilderResult extends PKIXCertPathBuilderResult
{
    /**
     * The reference and value methods cast each element to a List of CRL objects. This initial
     * list is replaced by whatever the constructor receives.
     */
    private List crls = new ArrayList();

    public ExtendedPKIXCertPathBuilderResult(
        CertPath certPath,
        TrustAnchor trustAnchor,
        PolicyNode policyTree,
        PublicKey subjectPublicKey,
        List crls)
    {
        super(certPath, trustAnchor, policyTree, subjectPublicKey);
        this.crls = crls;
    }

    public List getCRLs()
    {
        return this.crls;
    }

    public CertificateValues getCertificateValues()
    {
        CertificateValues certVals = new CertificateValues();
        CertPath path = getCertPath();
        // Certificates are added in path order, which for a PKIX path starts at the target and
        // moves toward the anchor, and the anchor's certificate is added last.
        for (int i = 0; i < path.getCertificates().size(); i++)
            certVals.addCertificate((Certificate)path.getCertificates().get(i));
        if (getTrustAnchor() != null)
            certVals.addCertificate(getTrustAnchor().getTrustedCert());
        return certVals;
    }

    /**
     * Builds an OtherCertID for each certificate except the first, covering the rest of the path
     * and the trust anchor certificate. With a path [end entity, intermediate] and an anchor, two
     * refs are produced: one for the intermediate and one for the anchor.
     */
    public CompleteCertificateRefs getCompleteCertificateRefs() throws Exception
    {
        CompleteCertificateRefs certRefs = new CompleteCertificateRefs();
        List certificates = new ArrayList();
        certificates.addAll(getCertPath().getCertificates());
        if (getTrustAnchor() != null)
            certificates.add(getTrustAnchor().getTrustedCert());

        // The index starts at 1 so that the first certificate, the target in PKIX order, is left
        // out.
        for (int i = 1; i < certificates.size(); i++)
        {
            Certificate cert_ = (Certificate)certificates.get(i);
            // Certificates that are not X.509 are skipped and get no reference.
            if ((cert_ instanceof X509Certificate))
            {
                X509Certificate cert = (X509Certificate)cert_;

                // The issuer name and serial number identify the certificate alongside its hash.
                GeneralName name = new GeneralName(PrincipalUtil.getIssuerX509Principal(cert));
                IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(name), new DERInteger(cert.getSerialNumber()));

                // The digest algorithm is chosen from the certificate's own public key algorithm,
                // and the certificate's full encoding is hashed.
                String digestAlg = CAdESUtils.getDigestByPublicKey(CAdESUtils.getAlgorithmIdentifier(cert.getPublicKey()));
                MessageDigest digest = MessageDigest.getInstance(digestAlg);
                digest.update(cert_.getEncoded());
                byte[] certHash = digest.digest();
                OtherHash valueCert = null;
                // For SHA1 the hash is stored on its own. Any other algorithm has its OID stored
                // next to the value so the hash can be recomputed with the same algorithm.
                if (!digestAlg.equals("SHA1"))
                {
                    AlgorithmIdentifier hashAlg = new AlgorithmIdentifier(CAdESUtils.getDigestOIDByName(digestAlg));
                    OtherHashAlgAndValue algAndValue = new OtherHashAlgAndValue(hashAlg, new DEROctetString(certHash));
                    valueCert = new OtherHash(algAndValue);
                }
                else
                {
                    valueCert = new OtherHash(certHash);
                }
                certRefs.addOtherCertID(new OtherCertID(valueCert, issuerSerial));
            }
        }
        return certRefs;
    }

    /**
     * Produces one CrlOcspRef per inner list of crls, splitting its entries into an OCSP list and
     * a CRL list; entries of other types are ignored. An empty inner list still yields a
     * CrlOcspRef with both lists empty.
     */
    public CompleteRevocationRefs getCompleteRevocationRefs() throws Exception
    {
        CompleteRevocationRefs revRefs = new CompleteRevocationRefs();
        for (int i = 0; i < this.crls.size(); i++)
        {
            List tmp = (List)this.crls.get(i);
            OcspListID ocspList = new OcspListID();
            CRLListID crlList = new CRLListID();
            for (CRL crl : (List<CRL>)tmp) {
            	if (crl instanceof OcspResponseHolder) {
            		BasicOCSPResponse basicOcspResp = ((OcspResponseHolder)crl).getBasicOCSPResponse();
            		// The digest is derived from the response's signature algorithm OID and
            		// applied to the whole encoded BasicOCSPResponse.
            		String digestAlg = CAdESUtils.getDigestBySignature(basicOcspResp.getSignatureAlgorithm().getObjectId().getId());
            		MessageDigest digest = MessageDigest.getInstance(digestAlg);
            		digest.update(basicOcspResp.getEncoded());
            		byte[] hashOcsp = digest.digest();
            		OtherHash hash = null;
            		if (!digestAlg.equals("SHA1"))
            		{
            			AlgorithmIdentifier hashAlg = new AlgorithmIdentifier(CAdESUtils.getDigestOIDByName(digestAlg));
            			OtherHashAlgAndValue algAndValue = new OtherHashAlgAndValue(hashAlg, new DEROctetString(hashOcsp));
            			hash = new OtherHash(algAndValue);
            		}
            		else {
            			hash = new OtherHash(hashOcsp);
            		}
            		// The responder ID and the producedAt time identify the response.
            		OcspIdentifier respId = new OcspIdentifier(basicOcspResp.getTbsResponseData().getResponderID(), basicOcspResp.getTbsResponseData().getProducedAt());
            		ocspList.add(new OcspResponsesID(respId, hash));
            	}
            	else if (crl instanceof X509CRL) {
                    X509CRL x509crl = (X509CRL)crl;
                    // As with OCSP, the digest follows the CRL's signature algorithm and covers
                    // its full encoding.
                    String digestAlg = CAdESUtils.getDigestBySignature(x509crl.getSigAlgOID());
                    MessageDigest digest = MessageDigest.getInstance(digestAlg);
                    digest.update(x509crl.getEncoded());
                    byte[] hashCRL = digest.digest();
                    OtherHash hash = null;
                    if (!digestAlg.equals("SHA1"))
                    {
                        AlgorithmIdentifier hashAlg = new AlgorithmIdentifier(CAdESUtils.getDigestOIDByName(digestAlg));
                        OtherHashAlgAndValue algAndValue = new OtherHashAlgAndValue(hashAlg, new DEROctetString(hashCRL));
                        hash = new OtherHash(algAndValue);
                    }
                    else
                    {
                        hash = new OtherHash(hashCRL);
                    }
                    // A CRL is identified by its issuer, its thisUpdate time and, when present,
                    // its CRL number.
                    X509Principal p = PrincipalUtil.getIssuerX509Principal(x509crl);
                    DERUTCTime time = new DERUTCTime(x509crl.getThisUpdate());
                    BigInteger crlNumber = null;
                    // If the CRL number extension is missing or cannot be read, crlNumber is left
                    // null instead of failing the whole reference.
                    try
                    {
                        DERObject crlNumVal = ExtensionUtils.getExtensionValue(x509crl, X509Extensions.CRLNumber.getId());
                        if (crlNumVal != null)
                            crlNumber = CRLNumber.getInstance(crlNumVal).getPositiveValue();
                    }
                    catch (Exception e2)
                    {
                        crlNumber = null;
                    }
                    CrlIdentifier identifier = new CrlIdentifier(p, time, crlNumber);
                    crlList.add(new CrlValidatedID(hash, identifier));
            	}
            }
            revRefs.add(new CrlOcspRef(crlList, ocspList, null));
        }
        return revRefs;
    }

    /**
     * Gathers the full OCSP responses and CRLs from every inner list into one RevocationValues, in
     * list order, skipping other CRL types. Unlike the reference methods, it computes no hashes.
     */
    public RevocationValues getRevocationValues() throws IOException, CRLException
    {
        RevocationValues revVals = new RevocationValues();
        for (int i = 0; i < this.crls.size(); i++)
        {
            List tmp = (List)this.crls.get(i);
            for (CRL crl : (List<CRL>)tmp)
            	if (crl instanceof OcspResponseHolder) {
            		revVals.addBasicOCSPResponse(((OcspResponseHolder)crl).getBasicOCSPResponse());
            	}
            	else if (crl instanceof X509CRL)
            		revVals.addCertificateList((X509CRL)crl);
        }

        return revVals;
    }
}
