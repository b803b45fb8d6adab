/*
 * Collects the extension settings for a PKCS#10 certificate request: key usage bits, extended key
 * usage and policy identifier strings, whether to add a subject key identifier, a subject sign
 * tool string and an identification kind. Public setters fill it in, and getters (all but
 * getKeyUsage package-private) let code in this package read the settings back.
 */
package ru.daltevan.crypto.pkcs10;

import ru.daltevan.crypto.CryptoCOM;

public class ExtensionRequest {
	private boolean enabled;
	private int keyUsage;
	private String[] extendedKeyUsage;
    private String[] certificatePolicies;
    private boolean addSubjectKeyIdentifier;
    private String subjectSignTool;
	/**
	 * Stays -1 until setIdentificationKind is called.
	 */
	private int identificationKind = -1;

	String[] getCertificatePolicies() {
		return certificatePolicies;
	}

	String[] getExtendedKeyUsage() {
		return extendedKeyUsage;
	}

	int getIdentificationKind() {
		return identificationKind;
	}

	String getSubjectSignTool() {
		return subjectSignTool;
	}

	boolean isAddSubjectKeyIdentifier() {
		return addSubjectKeyIdentifier;
	} 

	boolean isEnabled() {
		return enabled;
	}

    public int getKeyUsage() {
        return keyUsage;
    }

    public void setAddSubjectKeyIdentifier(boolean addSubjectKeyIdentifier) {
		this.addSubjectKeyIdentifier = addSubjectKeyIdentifier;
	}

    public void setAddSubjectSignTool() {
        // Takes the value from CryptoCOM, replacing whatever setSubjectSignTool stored before.
        this.subjectSignTool = CryptoCOM.getSubjectSignTool();
    }

    public void setCertificatePolicies(String[] certificatePolicies) {
        // A null or empty array is ignored, so an earlier value is kept; otherwise the caller's
        // array itself is stored, not a copy.
        if (certificatePolicies == null || certificatePolicies.length <= 0)
            return;
        
        this.certificatePolicies = certificatePolicies;
    }

    public void setExtendedKeyUsage(String extendedKeyUsage) {
        // A single usage is wrapped in a one-element array; null leaves the current value.
        if (extendedKeyUsage != null)
            this.extendedKeyUsage = new String[] { extendedKeyUsage };
    }

    public void setExtendedKeyUsage(String[] extendedKeyUsage) {
        if (extendedKeyUsage == null || extendedKeyUsage.length <= 0)
            return;
        
        this.extendedKeyUsage = extendedKeyUsage;
    }

	/**
	 * @param identificationKind the identificationKind to set
	 */
	public void setIdentificationKind(int identificationKind) {
		this.identificationKind = identificationKind;
	}
    
    public void setKeyUsage(int keyUsage) {
        // Only bits 0 to 8 survive, so 0x3ff is stored as 0x1ff.
        this.keyUsage = keyUsage & 0x01ff; // лишние единицы игнорируются
    }
    
    public void setKeyUsage(boolean[] keyUsage) {
        // Earlier bits are cleared first; bit i is set when keyUsage[i] is true, so
        // {true,false,true} followed by six false gives 5. The array needs at least nine elements,
        // or an ArrayIndexOutOfBoundsException is thrown.
        this.keyUsage = 0;
        for (int i = 0; i <= 8; i++)
            if (keyUsage[i])
                this.keyUsage |= (1 << i);
    }
    
    public void setSubjectSignTool(String subjectSignTool) {
        this.subjectSignTool = subjectSignTool;
    }
}
