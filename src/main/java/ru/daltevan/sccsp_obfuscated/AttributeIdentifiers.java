/*
 * Aliases two PKCS#9 attribute OIDs from BouncyCastle; they are the same objects that
 * CmsAttributeIdentifiers exposes as localKeyId and unstructuredName.
 */
package ru.daltevan.sccsp_obfuscated;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * PKCS#9 attribute types of PSK attributes.
 */
public interface AttributeIdentifiers
{
    DERObjectIdentifier LOCAL_KEY_ID      = PKCSObjectIdentifiers.pkcs_9_at_localKeyId;
    DERObjectIdentifier UNSTRUCTURED_NAME = PKCSObjectIdentifiers.pkcs_9_at_unstructuredName;
}
