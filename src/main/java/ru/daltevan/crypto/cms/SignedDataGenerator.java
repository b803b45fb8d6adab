/*
 * Builds a CMS signed-data message as a stream around CMSSignedDataGenerator. Signers,
 * certificates, content type, detached mode and segment size are set first; open() registers the
 * collected signers and returns the stream to write content into. openedStream marks the open
 * state that the mutators check, and close() finishes the stream.
 */
package ru.daltevan.crypto.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ru.daltevan.cms.CMSInternalException;
import ru.daltevan.cms.CMSSignedDataGenerator;

public class SignedDataGenerator {

	public SignedDataGenerator(OutputStream out) {
		if (out == null) {
			throw new IllegalArgumentException("output stream is null");
		}
		this.outputStream = out;
		this.generator = new CMSSignedDataGenerator();
	}

	private CMSSignedDataGenerator generator;
	/**
	 * Raw Signer list, handed to the generator in a single call inside open().
	 */
	private List signers = new ArrayList();
	private OutputStream outputStream;
	private OutputStream openedStream;

	/**
	 * Passes the store to the generator, with internal failures wrapped as CMSException. The
	 * generator decides what a null store means.
	 */
	public void addCertificatesAndCRLs(CertStore certsAndCrls) throws CertStoreException, CMSException {
		if (openedStream != null) {
			throw new IllegalStateException("violation of the order of method invocation");
		}
		try {
			generator.addCertificatesAndCRLs(certsAndCrls);
		} catch (CMSInternalException e) {
			throw new CMSException(e);
		}
	}

	public void addSigner(Signer signer) {
		if (openedStream != null) {
			throw new IllegalStateException("violation of the order of method invocation");
		}
		signers.add(signer);
	}

	/**
	 * Unlike addSigner, this does not check the open state. Elements are type-checked one by one,
	 * so a non-Signer element stops the loop after earlier elements were already added.
	 */
	public void addSigners(Collection signers) {
		if (signers == null) {
			throw new IllegalArgumentException("signers parameter is null");
		}
		if (signers.isEmpty()) {
			throw new IllegalArgumentException("signers collection is empty");
		}
		for (Iterator it = signers.iterator(); it != null && it.hasNext();) {
			Object signer = it.next();
			if (!(signer instanceof Signer)) {
				throw new IllegalArgumentException("signers collection must contain Signer objects");
			}
			this.signers.add((Signer)signer);
		}
	}

	/**
	 * Does nothing unless a stream is open. The signer list is dropped only after a real close,
	 * even when closing the stream throws.
	 */
	public void close() throws IOException {
		if (openedStream != null) {
			try {
				openedStream.close();
			} finally {
				openedStream = null;
				if (signers != null) {
					signers.clear();
					signers = null;
				}
			}
		}
	}

	protected void finalize()
			throws Throwable {
		close();
		super.finalize();
	}

	public String getContentType() {
		return generator.getSignedContentType();
	}

	public Collection getSigners() {
		return signers;
	}

	public boolean isDetached() {
		return generator.isDetached();
	}

	public OutputStream open() throws CMSException, IOException {
		// Blocks a second open while one is active.
		if (openedStream != null) {
			throw new IllegalStateException("violation of the order of method invocation");
		}
		// With no signers added, registration is skipped and the stream still opens.
		if ( !signers.isEmpty() ) {
			try {
				generator.addSigners(signers);
			} catch (IllegalArgumentException e) {
				throw new CMSException(e);
			} catch (NoSuchProviderException e) {
				throw new CMSException(e);
			} catch (NoSuchAlgorithmException e) {
				throw new CMSException(e);
			} catch (InvalidKeyException e) {
				throw new CMSException(e);
			} catch (CMSInternalException e) {
				throw new CMSException("error adding signer", e);
			}
		}
		openedStream = generator.open(outputStream);
		return openedStream;
	}

	public void setContentType(String contentType) {
		if (openedStream != null) {
			throw new IllegalStateException("violation of the order of method invocation");
		}
		generator.setSignedContentType(contentType);
	}

	public void setDetached(boolean detached) {
		if (openedStream != null) {
			throw new IllegalStateException("violation of the order of method invocation");
		}
		generator.setDetached(detached);
	}

	/**
	 * Has no open-state check. The name and digest pass straight to the generator.
	 */
	public void setMessageDigest(String name, MessageDigest digest) {
		generator.addDigest(name, digest);
	}

	public void setParameter(String name, Object value) throws InvalidParameterException{
		if ((name == null) || (value == null)) {
			throw new IllegalArgumentException("null argument passed");
		}
		if (openedStream != null) {
			throw new IllegalStateException("violation of the order of method invocation");
		}
		// The only recognised name, matched case-insensitively. Zero passes the check; -1 or a
		// non-Integer value is rejected.
		if (name.equalsIgnoreCase("SegmentSize")) {
			if ( !(value instanceof Integer) ) {
				throw new InvalidParameterException("inappropriate parameter class: " + value.getClass().getName());
			}
			int segmentSize = ((Integer) value).intValue();
			if (segmentSize < 0) {
				throw new InvalidParameterException("negative segment size: " + segmentSize);
			}
			generator.setBufferSize(segmentSize);
		} else {
			throw new InvalidParameterException("unknown or unsupported parameter: " + name);
		}
	}

}
