/*
 * Builds the authenticated attribute table for CMS data by merging a fixed base set of attributes
 * with values taken from a parameter map on each call. The base map comes from the constructor and
 * is cloned in every buildAttributes call, so calls never change it and one generator can be
 * reused. Content type and message digest are always added; every other attribute is added only
 * when its key is present. Each put replaces any base entry of the same attribute type.
 */
package ru.daltevan.cms;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import ru.daltevan.asn1.cms.AttributeTable;
import ru.daltevan.sccsp_obfuscated.CmsAttributeIdentifiers;
import ru.daltevan.sccsp_obfuscated.WrappedException;

public class CMSAuthenticatedAttributeTableGenerator implements CMSAttributeTableGenerator {
    /**
     * Base attributes keyed by attribute type, kept in insertion order; after construction they
     * are only cloned, never modified.
     */
    private final LinkedHashMap attributes;

    public CMSAuthenticatedAttributeTableGenerator() {
        attributes = new LinkedHashMap();
    }

    public CMSAuthenticatedAttributeTableGenerator(AttributeTable attributeTable) {
        // A null table gives an empty base, the same as the no-argument constructor.
        attributes = (attributeTable != null) ? attributeTable.toLinkedHashMap() : new LinkedHashMap();
    }

    protected LinkedHashMap buildAttributes(Map parameters) {
        // Shallow clone: later puts leave the base map unchanged, but the Attribute objects
        // themselves are shared.
        LinkedHashMap aMap = (LinkedHashMap) attributes.clone();
        // The CONTENT_TYPE value must be a DERObjectIdentifier, otherwise the cast throws
        // ClassCastException.
        Attribute contentTypeAttribute = new Attribute(CmsAttributeIdentifiers.contentType, new DERSet((DERObjectIdentifier) parameters.get(CONTENT_TYPE)));
        // Putting under an existing attribute type replaces the value but keeps the key's original
        // position in the LinkedHashMap.
        aMap.put(contentTypeAttribute.getAttrType(), contentTypeAttribute);
        byte[] digest = (byte[]) parameters.get(DIGEST);
        // A missing digest is encoded as NULL
        Attribute aDigest = digest != null ? new Attribute(CmsAttributeIdentifiers.messageDigest,
                                                           new DERSet(new DEROctetString(digest)))
                : new Attribute(CmsAttributeIdentifiers.messageDigest, new DERSet(new DERNull()));
        aMap.put(aDigest.getAttrType(), aDigest);
        // The test is containsKey, not a null check, so a key that maps to null still enters this
        // branch.
        if (parameters.containsKey(SIGNING_TIME)) {
            Attribute signingTimeAttribute = new Attribute(CmsAttributeIdentifiers.signingTime,
                                                           new DERSet((DEREncodable) parameters.get(SIGNING_TIME)));
            aMap.put(signingTimeAttribute.getAttrType(), signingTimeAttribute);
        }
        // The optional attributes below all follow this pattern: the value must already be
        // DEREncodable and is wrapped as the only element of the attribute's set.
        if (parameters.containsKey(LOCAL_KEY_ID)) {
            Attribute localKeyIdAttribute = new Attribute(CmsAttributeIdentifiers.localKeyId,
                                                          new DERSet((DEREncodable) parameters.get(LOCAL_KEY_ID)));
            aMap.put(localKeyIdAttribute.getAttrType(), localKeyIdAttribute);
        }
        if (parameters.containsKey(RANDOM_NONCE)) {
            Attribute attribute = new Attribute(CmsAttributeIdentifiers.randomNonce,
                                                new DERSet((DEREncodable) parameters.get(RANDOM_NONCE)));
            aMap.put(attribute.getAttrType(), attribute);
        }
        if (parameters.containsKey(SEQUENCE_NUMBER)) {
            Attribute attribute = new Attribute(CmsAttributeIdentifiers.sequenceNumber,
                                                new DERSet((DEREncodable) parameters.get(SEQUENCE_NUMBER)));
            aMap.put(attribute.getAttrType(), attribute);
        }
        if (parameters.containsKey(UNSTRUCTURED_NAME)) {
            Attribute attribute = new Attribute(CmsAttributeIdentifiers.unstructuredName,
                                                new DERSet((DEREncodable) parameters.get(UNSTRUCTURED_NAME)));
            aMap.put(attribute.getAttrType(), attribute);
        }
        if (parameters.containsKey(DEVICE_FINGERPRINT)) {
            Attribute attribute = new Attribute(CmsAttributeIdentifiers.deviceFingerprint,
                                                new DERSet((DEREncodable) parameters.get(DEVICE_FINGERPRINT)));
            aMap.put(attribute.getAttrType(), attribute);
        }
        if (parameters.containsKey(CMS_ALGORITHM_PROTECTION)) {
            Attribute attribute = new Attribute(CmsAttributeIdentifiers.cmsAlgorithmProtection,
                                                new DERSet((DEREncodable) parameters.get(CMS_ALGORITHM_PROTECTION)));
            aMap.put(attribute.getAttrType(), attribute);
        }
        return aMap;
    }

    @Override
    public AttributeTable getAttributes(Map parameters) throws WrappedException {
        // Wraps a freshly built map, so each returned table holds the base attributes plus only
        // this call's parameters.
        return new AttributeTable(buildAttributes(parameters));
    }
}
