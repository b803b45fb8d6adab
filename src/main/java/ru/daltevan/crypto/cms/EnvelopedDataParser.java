/*
 * Reads a CMS enveloped-data message through CmsEnvelopedData and exposes its algorithm, content
 * type and recipients. Decryption streams come from the RecipientInfo wrappers that
 * getRecipientInfos() builds. close() is where the message's integrity is checked: it takes the
 * cipher context left by a recipient stream and compares the computed MAC with the one the context
 * holds. The getters need envelopedData, so they only work before close().
 */
package ru.daltevan.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import ru.daltevan.asn1.cms.AttributeTable;
import ru.daltevan.cms.CMSInternalException;
import ru.daltevan.cms.RecipientInformation;
import ru.daltevan.sccsp_obfuscated.CipherContext;
import ru.daltevan.sccsp_obfuscated.CmsEnvelopedData;
import ru.daltevan.util.Arrays;

public class EnvelopedDataParser extends ContentInfoParser {

	private CmsEnvelopedData envelopedData;
	private List recipientInfoList = new ArrayList();

	public EnvelopedDataParser(InputStream inputStream) throws CMSException, IOException {
		this(inputStream, true);
	}

	/**
	 * With nullMarkerEndExists true, the input is first passed through the inherited
	 * prepareInputStream. Internal parse failures are rethrown as CMSException.
	 */
	EnvelopedDataParser(InputStream inputStream, boolean nullMarkerEndExists) throws CMSException, IOException {
		super();
		if (inputStream == null) {
			throw new IllegalArgumentException("input stream is null");
		}

		try {
			if (nullMarkerEndExists) {
				inputStream = prepareInputStream(inputStream);
			}
			envelopedData = new CmsEnvelopedData(inputStream);

		} catch (CMSInternalException e) {
			throw new CMSException(e);
		}
	}

	public void close()
			throws IOException {
		// Makes a second close(), including the one from finalize, a no-op.
		if (envelopedData == null) {
			return;
		}
		CipherContext cipherContext = null;
		Collection recipientInfos = envelopedData.getRecipientInfos().getRecipients();
		for (Iterator it = recipientInfos.iterator(); it.hasNext();) {
			RecipientInformation recipientInfo = (RecipientInformation)it.next();
			// Keeps the first non-null context returned by a recipient, yet still closes every
			// recipient.
			if (cipherContext == null) {
				cipherContext = recipientInfo.getCipherInputStream();
			}
			recipientInfo.close();
		}

		try {
		// With no context from any recipient, the MAC cannot be checked. This IOException still
		// runs the finally block that closes envelopedData.
		if (cipherContext == null) {
			throw new IOException("no cipher context");
		}

		AttributeTable unprotectedAttributes = envelopedData.getUnprotectedAttributes();

		if (unprotectedAttributes != null) {
			// cms-mac unprotected attribute
			org.bouncycastle.asn1.cms.Attribute cmsMacAttr = unprotectedAttributes.get(new DERObjectIdentifier("1.2.643.7.1.0.6.1.1"));
			if (cmsMacAttr == null) {
				throw new IOException("cms-mac unprotected attribute expected");
			}
			// Only the first attribute value is used. It must be an octet string, which is run
			// through the cipher's doFinal, and the result must equal the context's MAC byte for
			// byte.
			DEREncodable mac = cmsMacAttr.getAttrValues().getObjectAt(0);
			if (mac instanceof DEROctetString) {
				byte[] macValue;
				try {
					macValue = cipherContext.getCipher().doFinal(((DEROctetString)mac).getOctets());
				} catch (Exception e) {
					throw new IOException("error while enveloped data MAC calculation", e);
				}
				if ( !Arrays.areEqual(macValue, cipherContext.getMac()) ) {
					throw new IOException("invalid enveloped data MAC");
				}
			} else {
				throw new IOException("invalid enveloped data MAC encoding");
			}
		} else if (cipherContext.getMac() != null) {
			throw new IOException("no unprotected attributes");
		}
		} finally {
		try {
			envelopedData.close();
		} finally {
			envelopedData = null;
		}
		}
	}

	protected void finalize()
			throws Throwable {
		close();
		super.finalize();
	}

	public String getContentEncryptionAlgorithm() {
		return envelopedData.getEncryptionAlgOID();

	}

	public String getContentType() {
		return envelopedData.getEncryptedContentType();
	}

	/**
	 * Builds new wrappers on every call but reuses one list, so a collection returned earlier is
	 * cleared and refilled by the next call.
	 */
	public Collection getRecipientInfos() {
		recipientInfoList.clear();
		Collection recipientInfos = envelopedData.getRecipientInfos().getRecipients();
		for (Iterator it = recipientInfos.iterator(); it.hasNext();) {
			RecipientInfo recipientInfo = new RecipientInfo((RecipientInformation)it.next());
			recipientInfoList.add(recipientInfo);
		}
		return recipientInfoList;
	}

}
