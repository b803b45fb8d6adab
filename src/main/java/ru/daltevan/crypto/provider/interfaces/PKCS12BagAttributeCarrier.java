/*
 * Lets a key store and look up PKCS#12 bag attributes by OID and enumerate the OIDs it holds, so
 * the attributes travel with the key.
 */
package ru.daltevan.crypto.provider.interfaces;

import java.util.Enumeration;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Holds the PKCS#12 bag attributes of a key.
 */
public interface PKCS12BagAttributeCarrier
{
    public void setBagAttribute(DERObjectIdentifier oid, DEREncodable attribute);

    public DEREncodable getBagAttribute(DERObjectIdentifier oid);

    public Enumeration getBagAttributeKeys();
}
