/*
 * Builds a CMS enveloped-data message as a stream. Recipients and content settings are collected
 * first, and each is held by the wrapped CmsEnvelopedDataStreamGenerator or by the local
 * recipients list. open() hands every recipient certificate to that generator and returns the
 * encrypting stream. openedStream doubles as the state flag: once it is set, the mutators throw
 * IllegalStateException. close() finishes the stream, drops the recipient list and resets the
 * flag.
 */
package ru.daltevan.crypto.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ru.daltevan.cms.CMSInternalException;
import ru.daltevan.cms.CmsEnvelopedDataStreamGenerator;
import ru.daltevan.crypto.provider.GOST28147ParameterSpec;

public class EnvelopedDataGenerator {

	/**
	 * Raw list of Recipient objects, kept as given, with no duplicate check. It is read only when
	 * open() runs, and close() sets it to null.
	 */
	private List recipients = new ArrayList();
	private OutputStream outputStream;
	/**
	 * Non-null only between open() and close(). Every setter and addRecipient test it to enforce
	 * configure-then-open ordering.
	 */
	private OutputStream openedStream;
	private CmsEnvelopedDataStreamGenerator contentEncryptor;

	public EnvelopedDataGenerator(OutputStream outputStream, SecureRandom random) {
		if (outputStream == null) {
			throw new IllegalArgumentException("output stream is null");
		}
		if (random == null) {
			throw new IllegalArgumentException("null argument passed");
		}
		this.outputStream = outputStream;
		this.contentEncryptor = new CmsEnvelopedDataStreamGenerator(random);
	}

	public void addRecipient(Recipient recipient) {
		if (openedStream != null) {
			throw new IllegalStateException("violation of the order of method invocation");
		}
		recipients.add(recipient);
	}

	/**
	 * Checks each element's type as it is added, so a bad element part-way through leaves the
	 * earlier ones already added. For example, [recipientA, "x"] adds recipientA and then throws.
	 */
	public void addRecipients(Collection recipients) {
		if (recipients == null) {
			throw new IllegalArgumentException("null argument passed");
		}
		if (recipients.isEmpty()) {
			throw new IllegalArgumentException("collection is empty");
		}
		for (Iterator it = recipients.iterator(); it != null && it.hasNext();) {
			Object recipient = it.next();
			if (!(recipient instanceof Recipient)) {
				throw new IllegalArgumentException("collection must contain instances of class Recipient");
			}
			addRecipient((Recipient)recipient);
		}
	}

	/**
	 * The recipient list is released before the stream is closed, so it is gone even if closing
	 * the stream throws. The finally block clears openedStream in either case.
	 */
	public void close()
			throws IOException {
		if (recipients != null) {
			recipients.clear();
			recipients = null;
		}
		if (openedStream != null) {
			try {
				openedStream.close();
			} finally {
				openedStream = null;
			}
		}
	}

	protected void finalize()
			throws Throwable {
		close();
		super.finalize();
	}

	public String getContentEncryptionAlgorithm() {
		return contentEncryptor.getContentOid();
	}

	public String getContentType() {
		return contentEncryptor.getContentType();
	}

	public Collection getRecipients() {
		return recipients;
	}

	public OutputStream open()
			throws CMSException, IOException {
		// Fails fast when nothing was added, before any state is touched in the content encryptor.
		if (recipients.isEmpty()) {
			throw new IllegalArgumentException("recipients collection is empty");
		}
		try {
			for (Iterator it = recipients.iterator(); it.hasNext();) {
				Recipient recipient = (Recipient)it.next();
				// Only recipients built from a certificate are registered here; a Recipient
				// created from PSKInfo has a null certificate and is skipped by this loop.
				if (recipient.getCertificate() != null) {
					contentEncryptor.addRecipientDefault(recipient.getCertificate());
				}
			}
			// Every checked key, algorithm and provider failure from registration or opening comes
			// back to the caller as a CMSException.
			openedStream = contentEncryptor.open(outputStream);
			return openedStream;
		} catch (InvalidKeyException e) {
			throw new CMSException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new CMSException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new CMSException(e);
		} catch (NoSuchProviderException e) {
			throw new CMSException(e);
		} catch (CMSInternalException e) {
			throw new CMSException(e);
		}
	}

	public void setContentEncryptionAlgorithm(String algorithm) {
		setContentEncryptionAlgorithm(algorithm, null);
	}

	public void setContentEncryptionAlgorithm(String algorithm, AlgorithmParameterSpec paramSpec) {
		if (openedStream != null) {
			throw new IllegalStateException("violation of the order of method invocation");
		}
		if (algorithm == null) {
			throw new IllegalArgumentException("null argument passed");
		}
		contentEncryptor.setContentOid(algorithm);
		// Only a GOST28147ParameterSpec is used, and only for its sbox name. Any other spec type,
		// or a null sbox name, leaves the encryptor's sbox setting unchanged.
		if (paramSpec != null && (paramSpec instanceof GOST28147ParameterSpec)) {
			GOST28147ParameterSpec gost28147paramSpec = (GOST28147ParameterSpec)paramSpec;
			String sboxName = gost28147paramSpec.getSboxName();
			if (sboxName != null) {
				contentEncryptor.setSboxName(sboxName);
			}
		}
	}

	public void setContentType(String contentType) {
		if (openedStream != null) {
			throw new IllegalStateException("violation of the order of method invocation");
		}
		if (contentType == null) {
			throw new IllegalArgumentException("null argument passed");
		}
		contentEncryptor.setContentType(contentType);
	}

	public void setParameter(String name, Object value) throws InvalidParameterException{
		if ((name == null) || (value == null)) {
			throw new IllegalArgumentException("null argument passed");
		}
		if (openedStream != null) {
			throw new IllegalStateException("violation of the order of method invocation");
		}
		// Names match case-insensitively, so "usekeytransport" works too. The Boolean is passed
		// straight to the content encryptor.
		if (name.equalsIgnoreCase("UseKeyTransport")) {
			if ( !(value instanceof Boolean) ) {
				throw new InvalidParameterException("inappropriate parameter class: " + value.getClass().getName());
			}
			contentEncryptor.setUseCryptoPro(((Boolean)value).booleanValue());
		} else if (name.equalsIgnoreCase("SegmentSize")) {
			if ( !(value instanceof Integer) ) {
				throw new InvalidParameterException("inappropriate parameter class: " + value.getClass().getName());
			}
			int segmentSize = ((Integer) value).intValue();
			// Zero is accepted and only negatives are rejected. The type check comes first, so
			// Long.valueOf(4096) fails as an inappropriate class even though the value is valid.
			if (segmentSize < 0) {
				throw new InvalidParameterException("negative segment size: " + segmentSize);
			}
			contentEncryptor.setBufferSize(segmentSize);
		} else {
			throw new InvalidParameterException("unknown or unsupported parameter: " + name );
		}
	}

}
