package ru.daltevan.crypto.cms;

/**
 * One value of a signer's attribute: the attribute type OID and the DER encoding of the value.
 */
public class Attribute {

	private String type;
	private byte[] value;

	public Attribute(String type, byte[] value) {
		this.type = type;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public byte[] getValue() {
		return value;
	}
}
