package ru.daltevan.crypto.provider;

import java.io.IOException;
import java.security.cert.X509Extension;

import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Reads an extension's value out of its OCTET STRING wrapping.
 */
class ExtensionUtils
{
    /**
     * Null when the object has no extension with this OID.
     */
    static DERObject getExtensionValue(X509Extension ext, String oid) throws IOException
    {
        byte[] bytes = ext.getExtensionValue(oid);
        return bytes != null ? X509ExtensionUtil.fromExtensionValue(bytes) : null;
    }
}
