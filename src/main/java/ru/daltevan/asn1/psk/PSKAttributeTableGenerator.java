/*
 * Builds a CMS attribute table from a base attribute map plus two optional per-call attributes.
 * The base map is filled once by the constructor, either empty or from an existing AttributeTable.
 * On each getAttributes call, buildAttributes copies that base map, adds or replaces the
 * localKeyId and unstructuredName attributes found in the call's parameter map, and wraps the
 * result in a new AttributeTable.
 */
package ru.daltevan.asn1.psk;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import ru.daltevan.asn1.cms.AttributeTable;
import ru.daltevan.cms.CMSAttributeTableGenerator;
import ru.daltevan.sccsp_obfuscated.AttributeIdentifiers;
import ru.daltevan.sccsp_obfuscated.WrappedException;

public class PSKAttributeTableGenerator implements CMSAttributeTableGenerator {
    private final LinkedHashMap attributes;

    public PSKAttributeTableGenerator() {
        this.attributes = new LinkedHashMap();
    }

    public PSKAttributeTableGenerator(AttributeTable table) {
        this.attributes = table != null ? table.toLinkedHashMap() : new LinkedHashMap();
    }

    protected LinkedHashMap buildAttributes(Map map) {
        // The clone is shallow but gives a separate map, so puts below never touch the base map
        // and every call starts from the same entries.
        LinkedHashMap map2 = (LinkedHashMap) this.attributes.clone();
        Attribute attribute;
        if (map.containsKey("localKeyId")) {
            // The parameter value must be a DEREncodable or the cast throws ClassCastException; it
            // becomes the single value of the attribute's set.
            attribute = new Attribute(AttributeIdentifiers.LOCAL_KEY_ID, new DERSet((DEREncodable) map.get("localKeyId")));
            // Entries are keyed by attribute type, so a base entry of the same type is replaced
            // and keeps its original position in the LinkedHashMap order.
            map2.put(attribute.getAttrType(), attribute);
        }
        if (map.containsKey("unstructuredName")) {
            attribute = new Attribute(AttributeIdentifiers.UNSTRUCTURED_NAME, new DERSet((DEREncodable) map.get("unstructuredName")));
            map2.put(attribute.getAttrType(), attribute);
        }
        return map2;
    }

    @Override
    public AttributeTable getAttributes(Map map) throws WrappedException {
        return new AttributeTable(buildAttributes(map));
    }
}
