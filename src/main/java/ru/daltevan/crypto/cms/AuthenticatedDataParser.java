package ru.daltevan.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import ru.daltevan.cms.AuthenticatedDataVerificationReport;
import ru.daltevan.cms.CMSAuthenticatedDataParser;
import ru.daltevan.cms.CMSInternalException;
import ru.daltevan.cms.PskRecipientInformation;
import ru.daltevan.cms.RecipientInformation;

/**
 * Parses authenticated data.
 */
public class AuthenticatedDataParser extends ContentInfoParser
{
	private CMSAuthenticatedDataParser parser;
	private List recipientInfos = new ArrayList();

	public AuthenticatedDataParser(InputStream in) throws CMSException, IOException
	{
		this(in, true);
	}

	/**
	 * With wrapWithUCOS true, the input goes through prepareInputStream, so both DER and BASE64
	 * input are accepted. getInstance passes false because it has already unwrapped the stream.
	 */
	AuthenticatedDataParser(InputStream in, boolean wrapWithUCOS) throws CMSException, IOException
	{
		// Check input argument
		if(in == null)
			throw new IllegalArgumentException("input stream is null");

		try {
			parser = new CMSAuthenticatedDataParser(wrapWithUCOS? prepareInputStream(in): in);
		}
		catch(CMSInternalException e) {
			// Parse failures in the underlying parser surface as CMSException.
			throw new CMSException("could not parse message", e);
		}
	}

	public void close() throws IOException
	{
		if(parser == null)
			return;
	
		try {
			parser.close();
		}
		finally {
			// The parser is cleared even if close() throws, so later calls to close(), including
			// from finalize, do nothing. Other methods must not be used after close().
			parser = null;
		}			
	}

	@Override
	protected void finalize() throws Throwable 
	{
	    close();
	    super.finalize();
	}

	/**
	 * Return an input stream with authenticated data.
	 */
	public InputStream getContent()
	{
		return parser.getContent();
	}

	/**
	 * Return content type OID.
	 */
	public String getContentType()
	{
		return parser.getContentType();
	}

	/**
	 * Return MAC algorithm OID.
	 */
	public String getMacAlgorithm()
	{
		return parser.getMacAlgOID();
	}

	/**
	 * Return a collection of recipient information.
	 */
	public Collection getRecipientInfos()
	{
		// The list is rebuilt on every call and the same list object is returned, so a collection
		// obtained earlier changes on the next call.
		recipientInfos.clear();
	    Iterator it = parser.getRecipientInfos().getRecipients().iterator();
	    while(it.hasNext()) {
	    	RecipientInfo recpInfo = new RecipientInfo((RecipientInformation)it.next());
	    	recipientInfos.add(recpInfo);
	    }
		return recipientInfos;
	}

	/**
	 * Return verification report.
	 */
	public AuthenticatedDataVerificationReport getVerificationReport()
	{
		return parser.getVerificationReport();
	}

	/**
	 * Check whether the authenticated data is detached or not.
	 */
	public boolean isDetached()
	{
		return parser.isDetached();
	}

	/**
	 * Set the content stream.
	 * @param in the content stream
	 * @throws IOException 
	 */
	public InputStream setContent(InputStream in) throws IOException
	{
		return parser.setContentStream(in);
	}

	/**
	 * Check authenticated data for specified recipient info object.
	 * @param recpInfo the recipient info object
	 * @return true if authentication will be passed or false otherwise
	 * @throws Exception if authentication process will be stopped by some reason
	 */
	public boolean verify(RecipientInfo recpInfo) throws Exception
	{
		RecipientInformation rcpInfo = recpInfo.getRecipientInformation();

		// For PSK recipients, the key and device fingerprint come from the parameters under
		// "PreSharedKey" and "DeviceFingerprint". A missing entry is passed on as null.
		if(rcpInfo instanceof PskRecipientInformation) {
			PskRecipientInformation pskRcpInfo = (PskRecipientInformation)rcpInfo;
			pskRcpInfo.setPreSharedKey((byte[])recpInfo.getParameters().get("PreSharedKey"));
			pskRcpInfo.setDeviceFingerprint((byte[])recpInfo.getParameters().get("DeviceFingerprint"));
		}

		return parser.verify(rcpInfo);
	}
}
