/*
 * Decodes an X.509 extension value, whose content is DER wrapped in an outer octet string. It
 * reads that octet string first, then parses its contents as the inner ASN.1 object.
 */
package ru.daltevan.x509.extension;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;

public class X509ExtensionUtil {

    public static ASN1Encodable fromExtensionValue(byte[] extensionValue) throws IOException
    {

            ASN1InputStream aIn = new ASN1InputStream(extensionValue);
            ASN1OctetString octs = (ASN1OctetString) aIn.readObject();

            aIn = new ASN1InputStream(octs.getOctets());
            return aIn.readObject();

    }
}
