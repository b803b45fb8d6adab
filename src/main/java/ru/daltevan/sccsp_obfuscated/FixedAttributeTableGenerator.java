/*
 * Acts as a CMS attribute table generator that returns the AttributeTable given at construction on
 * every call and ignores the parameters map.
 */
package ru.daltevan.sccsp_obfuscated;

import java.util.Map;

import ru.daltevan.asn1.cms.AttributeTable;
import ru.daltevan.cms.CMSAttributeTableGenerator;

public class FixedAttributeTableGenerator implements CMSAttributeTableGenerator
{
    private final AttributeTable attributes;

    public FixedAttributeTableGenerator(AttributeTable table)
    {
        attributes = table;
    }

    @Override
    public AttributeTable getAttributes(Map parameters)
    {
        return attributes;
    }
}
