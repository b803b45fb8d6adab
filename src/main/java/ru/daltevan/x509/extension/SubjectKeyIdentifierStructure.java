/*
 * Builds a Bouncy Castle subject key identifier in one of two ways. From a public key, it re-reads
 * the key's encoding as a SubjectPublicKeyInfo and lets SubjectKeyIdentifier compute the
 * identifier. From bytes, it takes an encoded extension value and unwraps it with
 * X509ExtensionUtil.
 */
package ru.daltevan.x509.extension;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class SubjectKeyIdentifierStructure
        extends SubjectKeyIdentifier
{
    public SubjectKeyIdentifierStructure(PublicKey publicKey)
            throws CertificateParsingException
    {
        super(fromPublicKey(publicKey));
    }


    public SubjectKeyIdentifierStructure(byte[] encodedValue)
            throws IOException
    {
        super((ASN1OctetString)X509ExtensionUtil.fromExtensionValue(encodedValue));
    }


    private static ASN1OctetString fromPublicKey(PublicKey key)
        throws CertificateParsingException
    {
        try
        {
            SubjectPublicKeyInfo info = new SubjectPublicKeyInfo((ASN1Sequence) new ASN1InputStream(key.getEncoded()).readObject());

            // toASN1Object yields the identifier's octet string, which the public-key constructor
            // hands straight to the superclass.
            return (ASN1OctetString)new SubjectKeyIdentifier(info).toASN1Object();
        }
        catch (Exception e)
        {
            // Any failure is rethrown as a CertificateParsingException that carries only the text
            // of the original exception, such as a failed read or a cast of the encoding that is
            // not a sequence.
            throw new CertificateParsingException("Exception extracting certificate details: " + e.toString());
        }
    }
}
