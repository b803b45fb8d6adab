/*
 * Wraps one parsed RecipientInformation for callers. It turns its certificate selector into a
 * SignerIdentifier-style RecipientIdentifier and opens the decrypted content stream with a
 * caller-supplied key.
 */
package ru.daltevan.crypto.cms;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import ru.daltevan.cms.CMSInternalException;
import ru.daltevan.cms.CMSUtils;
import ru.daltevan.cms.RecipientInformation;
import ru.daltevan.sccsp_obfuscated.KeyIdCertSelector;

public class RecipientInfo {
	
	public static final String DEVICE_FINGERPRINT = "DeviceFingerprint";
	public static final String PRE_SHARED_KEY = "PreSharedKey";
	/**
	 * Returned live by getParameters, so entries put by callers stay on this instance. The two
	 * constants above name expected keys.
	 */
	private final Map<String, Object> parameters = new HashMap<String, Object>();
	private RecipientInformation recipientInformation;

	RecipientInfo(RecipientInformation recipientInformation) {
		if (recipientInformation == null) {
			throw new IllegalArgumentException("null argument passed");
		}
		this.recipientInformation = recipientInformation;
	}

	protected RecipientInformation getRecipientInformation() {
		return recipientInformation;
	}

	public InputStream getEncryptedContent(Key key, SecureRandom secInst)
			throws CMSException {
		// Private keys go through CMSUtils.getPrivateKey before use. Any other Key, such as a
		// secret key, is passed unchanged.
		if (key instanceof PrivateKey) {
			key = CMSUtils.getPrivateKey((PrivateKey)key);
		}
		try {
			return recipientInformation.getEncryptedContentStream(key, secInst);
		} catch (CMSInternalException e) {
			throw new CMSException(e);
		}
	}

	public X500Principal getIssuer() {
		 return recipientInformation.getRID().getIssuer();
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	/**
	 * Prefers the subject key identifier. The issuer-and-serial form is used only when both parts
	 * are present, and null is returned when neither form is available.
	 */
	public RecipientIdentifier getRecipientIdentifier() {
		ProductInfo.checkEvaluation();

		KeyIdCertSelector kid = recipientInformation.getRID();
		if (kid.getSubjectKeyId() != null) {
			return new SubjectKeyIdentifier(kid.getSubjectKeyId());
		}
		if ((kid.getIssuer() != null) && (kid.getSerialNumber() != null)) {
			return new IssuerAndSerialNumber(kid.getIssuer(), kid.getSerialNumber());
		}
		return null;
	}

	public BigInteger getSerialNumber() {
		return recipientInformation.getRID().getSerialNumber();
	}

	public byte[] getSubjectKeyIdentifier() {
		return recipientInformation.getRID().getSubjectKeyIdentifier();
	}

}
