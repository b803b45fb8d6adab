package ru.daltevan.asn1.x509;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Атрибут субъекта
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "",
        propOrder = {"type", "tag", "value"}
)
public class AttributeTypeAndValue {

    /**
     * Тип атрибута (OID)
     */
    @XmlElement(name = "Type", required=true)
    private String type;

    /**
     * Тип строки
     */
    @XmlElement(name = "Tag", required=true)
    private int tag;

    /**
     * Значение атрибута
     */
    @XmlElement(name = "Value", required=true)
    private String value;

    // Left for XML binding; all fields stay null or zero until the setters run.
    public AttributeTypeAndValue() {
        // конструктор по умолчанию для сериализации
    }

    /**
     *
     * @param type Тип атрибута (OID)
     * @param stringType Тип строки
     * @param value Значение атрибута
     */
    public AttributeTypeAndValue(final String type, final int stringType, final String value) {
        this.type = type;
        this.tag = stringType;
        this.value = value;
    }

    /**
     *
     * @param type Тип атрибута (OID)
     * @param value Значение атрибута
     */
    public AttributeTypeAndValue(final String type, final String value) {
        this.type = type;
        this.value = value;
    }

    /**
     *
     * @param type Тип атрибута
     * @param stringType Тип строки
     * @param value Значение атрибута
     */
    public AttributeTypeAndValue(final DERObjectIdentifier type, final int stringType, final String value) {
        this.type = type.getId();
        this.tag = stringType;
        this.value = value;
    }

    /**
     *
     * @param type Тип атрибута
     * @param value Значение атрибута
     */
    public AttributeTypeAndValue(final DERObjectIdentifier type, final String value) {
        this.type = type.getId();
        this.value = value;
    }

    public int getStringType() {
        return tag;
    }

    // Builds a new identifier from the stored OID string on every call.
    public DERObjectIdentifier getType() {
        return new DERObjectIdentifier(type);
    }

    public String getValue() {
        return value;
    }

    public void setStringType(int stringType) {
        this.tag = stringType;
    }

    // Only the OID string is kept, so a null argument throws NullPointerException.
    public void setType(DERObjectIdentifier type) {
        this.type = type.getId();
    }

    public void setValue(String value) {
        this.value = value;
    }
}
