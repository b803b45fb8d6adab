package ru.daltevan.crypto.pkcs11;

/**
 * Extended attributes storage (but not transfer) class of the PKCS#11 certificate
 */
public class CertificateAttributes {
	/**
	 * Category and certificate-type codes are plain ints, and the setters store any value without
	 * checking it.
	 */
	public static final int       CATEGORY_AUTHORITY = 0x00000002;
	public static final int      CATEGORY_OTHER_ENTITY = 0x00000003;
	public static final int       CATEGORY_TOKEN_USER = 0x00000001;
	public static final int      CATEGORY_UNSPECIFIED = 0x00000000;
    
    public static final int        CKC_WTLS = 0x00000002;
    public static final int    CKC_X_509_ATTR_CERT = 0x00000001;
    public static final int            CKC_X_509 = 0x00000000;
    
    /**
     * Defaults are an X.509 certificate with unspecified category and trusted false.
     */
    private int certificateType = CKC_X_509;
    private byte[] checkValue;
    private int category = CATEGORY_UNSPECIFIED;
    private boolean trusted;

	
	/**
	 * @return the category
	 */
	public int getCategory() {
		return category;
	}


	/**
	 * @return the certificateType
	 */
	public int getCertificateType() {
		return certificateType;
	}


	/**
	 * @return the checkValue
	 */
	public byte[] getCheckValue() {
		return checkValue;
	}


	/**
	 * @return the trusted
	 */
	public boolean isTrusted() {
		return trusted;
	}


	/**
	 * @param category the category to set
	 */
	public void setCategory(int category) {
		this.category = category;
	}


	/**
	 * @param certificateType the certificateType to set
	 */
	public void setCertificateType(int certificateType) {
		this.certificateType = certificateType;
	}


	/**
	 * @param checkValue the checkValue to set
	 */
	public void setCheckValue(byte[] checkValue) {
		// The array is stored and returned by reference, so later changes by the caller show
		// through.
		this.checkValue = checkValue;
	}


	/**
	 * @param trusted the trusted to set
	 */
	public void setTrusted(boolean trusted) {
		this.trusted = trusted;
	}

}
