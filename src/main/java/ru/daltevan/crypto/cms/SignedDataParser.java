/*
 * Reads a CMS signed-data message through ru.daltevan.cms.SignedDataParser. The content is read
 * through a digesting stream, from getContent for embedded data or from setContent for detached
 * data, and the digests build up as the stream is read. The caller must read that stream fully, or
 * call process(), before the signatures can be checked against signer infos. close() shuts both
 * the parser and any content stream it handed out.
 */
package ru.daltevan.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ru.daltevan.cms.CMSInternalException;
import ru.daltevan.cms.SignerInformation;

public class SignedDataParser extends ContentInfoParser {

	private ru.daltevan.cms.SignedDataParser contentParser;
	private InputStream contentStream;
	private List signerInfoList = new ArrayList();

	public SignedDataParser(InputStream inputStream) throws CMSException, IOException {
		this(inputStream, true);
	}

	/**
	 * As in the enveloped parser, the input is passed through prepareInputStream only when
	 * nullMarkerEndExists is true.
	 */
	SignedDataParser(InputStream inputStream, boolean nullMarkerEndExists) throws CMSException, IOException {
		super();
		if (inputStream == null) {
			throw new IllegalArgumentException("input stream is null");
		}

		try {
			if (nullMarkerEndExists) {
				inputStream = prepareInputStream(inputStream);
			}
			contentParser = new ru.daltevan.cms.SignedDataParser(inputStream);
		} catch (CMSInternalException e) {
			throw new CMSException(e);
		}
	}

	public void close() throws IOException {
		try {
			if (contentParser != null) {
				contentParser.close();
			}
			if (contentStream != null) {
				contentStream.close();
			}
		} finally {
			contentParser = null;
			contentStream = null;
			signerInfoList = null;
		}
	}

	protected void finalize()
			throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Wraps any failure, runtime ones included, as CMSException with a fixed message.
	 */
	public CertStore getCertificatesAndCRLs() throws CMSException {
		try {
			return contentParser.getCertStore();
		} catch (Exception e) {
			throw new CMSException("could not get certificates and CRLs", e);
		}
	}

	public InputStream getContent() {
		return getContent(true);
	}

	/**
	 * Keeps the stream it returns so that close() can close it. A later call replaces the kept
	 * stream.
	 */
	public InputStream getContent(boolean checkDigest) {
		contentStream = contentParser.getDigestedStream(checkDigest);
		return contentStream;
	}

	public String getContentType() throws IOException {
		return contentParser.getContentOid();
	}

	/**
	 * Reuses one list, so an earlier returned collection is overwritten by the next call.
	 */
	public Collection getSignerInfos() throws CMSException {
		signerInfoList.clear();
		Collection signerInfos;
		try {
			signerInfos = contentParser.getSignerInfos().getSigners();
		} catch (CMSInternalException e) {
			throw new CMSException(e);
		}
		for (Iterator it = signerInfos.iterator(); it.hasNext();) {
			SignerInfo signerInfo = new SignerInfo((SignerInformation)it.next());
			signerInfoList.add(signerInfo);
		}
		return signerInfoList;
	}

	public void process() throws IOException {
		this.process(true);
	}

	/**
	 * A null stream means there is no content to digest. Otherwise the whole stream is read in 1
	 * KB chunks until read returns -1, discarding the bytes.
	 */
	public void process(boolean checkDigest) throws IOException {
		InputStream is = getContent(checkDigest);

		if (is == null) {
			return;
		}

		// drain the content so the digests get computed
		byte[] b = new byte[1024];
		while (is.read(b) > 0) {}
	}

	/**
	 * For detached signatures: wraps caller-supplied content so that reading it feeds the digests,
	 * and keeps the wrapper for close().
	 */
	public InputStream setContent(InputStream inputStream) throws IOException {
		contentStream = contentParser.digestSignedContent(inputStream);
		return contentStream;
	}

	public void setMessageDigest(String name, MessageDigest digest) {
		contentParser.addDigest(name, digest);
	}

}
