/*
 * Describes one recipient of enveloped data, given either by an X.509 certificate or by PSKInfo.
 * Whichever constructor is not used leaves the other field null, and EnvelopedDataGenerator relies
 * on that null to tell them apart.
 */
package ru.daltevan.crypto.cms;

import java.security.cert.X509Certificate;

import ru.daltevan.cms.CMSUtils;

public class Recipient {

	private X509Certificate certificate;
	private PSKInfo pskInfo;

	public Recipient(X509Certificate certificate) {
		ProductInfo.checkEvaluation();

		if (certificate == null) {
			throw new IllegalArgumentException("certificate parameter is null");
		}

		this.certificate = certificate;
		// The key usage check runs only when CMSUtils enables it. A certificate with no key usage
		// extension (null array) is accepted.
		if (CMSUtils.isCheckKeyUsage()) {
			boolean[] keyUsage = certificate.getKeyUsage();
			if (keyUsage != null) {
				// bit 2: keyEncipherment, bit 4: keyAgreement
				if (!keyUsage[2] && !keyUsage[4]) {
					throw new InappropriateKeyUsageException("inappropriate key usage: keyEncipherment or keyAgreement bit required");
				}
			}
		}
	}

	public Recipient(PSKInfo pskInfo) {
		ProductInfo.checkEvaluation();

		if (pskInfo == null) {
			throw new IllegalArgumentException("pskInfo parameter is null");
		}
		this.pskInfo = pskInfo;
	}

	public X509Certificate getCertificate() {
		return this.certificate;
	}

	public PSKInfo getPSKInfo() {
		return this.pskInfo;
	}

}
