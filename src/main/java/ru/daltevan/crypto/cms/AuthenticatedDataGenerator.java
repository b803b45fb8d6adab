package ru.daltevan.crypto.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.daltevan.cms.CMSAuthenticatedDataStreamGenerator;

/**
 * Creates authenticated data.
*/
public class AuthenticatedDataGenerator 
{
	/**
	 * Recipients and settings are collected first. Once open() has returned a stream, addRecipient
	 * and the setters that check encryptedStream throw IllegalStateException.
	 */
	private CMSAuthenticatedDataStreamGenerator streamGenerator;
	private OutputStream outputStream;
	private OutputStream encryptedStream;
	private List<Recipient> recipients = new ArrayList<Recipient>();
	
	public AuthenticatedDataGenerator(OutputStream out)
	{
		if(out == null)  throw new IllegalArgumentException("output stream is null");
		outputStream = out;
		streamGenerator = new CMSAuthenticatedDataStreamGenerator();
	}

	/**
	 * Add recipient to generator.
	 * @param recipient the recipient
	 */
	public void addRecipient(Recipient recipient)
	{
		// encryptedStream is set only by open(), so a non-null value means the header may already
		// be written and the recipient list is fixed.
		if(encryptedStream != null)
			throw new IllegalStateException("violation of the order of method invocation");
			
		recipients.add(recipient);
	}

	/**
	 * Add recipients collection object to generator.
	 * @param recpsCollection the collection of recipients
	 */
	public void addRecipients(Collection recpsCollection)
	{
		if(recpsCollection == null)
			throw new IllegalArgumentException("null argument passed");
		
		if(recpsCollection.isEmpty())
			throw new IllegalArgumentException("collection is empty");

		Iterator iterator = recpsCollection.iterator();
		// Each element is checked in turn. A non-Recipient element stops the loop with an
		// exception, but recipients added before it stay in the list.
		while (iterator != null && iterator.hasNext())
		{
			Object recipient = iterator.next();
			if(!(recipient instanceof Recipient))
				throw new IllegalArgumentException("collection must contain instances of class Recipient");

			addRecipient((Recipient)recipient);
		}			
	}

	public void close() throws IOException
	{
		// After close() the recipient list is null, so this generator is not meant to be opened
		// again.
		if(recipients != null)
		{
			recipients.clear();
			recipients = null;
		}
				
		if(encryptedStream != null)
		{
			try {
				encryptedStream.close();
			} 
			finally {
				// The field is cleared even if close() throws, so a second call, e.g. from
				// finalize, does not close the stream twice.
				encryptedStream = null;
			}
		}		
	}

	@Override
	protected void finalize()  throws Throwable
	{
		close();
		super.finalize();
	}
	
	/**
	 * Return authenticated attributes collection.
	 */
	public Map<String, Object> getAuthAttrs()
	{
		return streamGenerator.getAuthAttrs();
	}

	/**
	 * Return content type OID.
	 */
	public String getContentType()
	{
		return streamGenerator.getContentType();
	}
	
	/**
	 * Return a collection of recipients.
	 */
	public Collection getRecipients()
	{
		return recipients;
	}

	/**
	 * Check if authenticated data is detached or not.
	 */
	public boolean isDetached()
	{
		return streamGenerator.isDetached();
	}
	
	/**
	 * Open the stream to generate authenticated data.
	 * @return the output stream to generate authenticated data
	 */
	public OutputStream open() throws CMSException, IOException
	{
		// An empty recipient list is rejected before anything is written to the output stream.
		if(recipients.isEmpty())
			throw new IllegalArgumentException("recipients collection is empty");
		
		try
		{
			// Only recipients carrying PSK info are registered with the stream generator; others
			// are passed over without error.
			for(Recipient recp: recipients) {
				if (recp.getPSKInfo() != null)
					streamGenerator.addPSKRecipient(recp.getPSKInfo().getKey(), recp.getPSKInfo().getKeyId());
			}
			encryptedStream = streamGenerator.open(outputStream);
		} 
		catch (IOException e)
		{
			// IOException while opening is rethrown wrapped in CMSException.
			throw new CMSException(e);
		}
		return encryptedStream;
	}
	
	/**
	 * Set content type OID.
	 * @param contentTypeOID the content type OID
	 */
	public void setContentType(String contentTypeOID) 
	{
		if(encryptedStream != null)
			throw new IllegalStateException("violation of the order of method invocation");

		streamGenerator.setContentType(contentTypeOID);
	}
	
	/**
	 * Set whether or not the authenticated data is detached.
	 * @param detached flag indicating detachment
	 */
	public void setDetached(boolean detached)
	{
		if(encryptedStream != null)
			throw new IllegalStateException("violation of the order of method invocation");

		streamGenerator.setDetached(detached);
	}

	/**
	 * Set algorithm used for MAC calculation.
	 */
	public void setMacAlgorithm(String macAlgOID)
    {
	    streamGenerator.setMacAlgorithm(macAlgOID);
    }

	private static final String SEGMENT_SIZE = "SegmentSize";

	/**
	 * Set generator's parameter.
	 * Supported parameters:<p>
	 * <li> "SegmentSize". A non-negative <code>Integer</code> segment size.</li>
	 *
	 * @param paramName the parameter name
	 * @param paramValue the parameter value
	 *
	 * @exception InvalidParameterException if a problem with the parameter name
	 * or value will occurred
	 * 
	 */
	public void setParameter(String paramName, Object paramValue) throws InvalidParameterException
	{
		// Check parameters
		if(paramName == null || paramValue == null)
			throw new IllegalArgumentException("null argument passed");

		if(encryptedStream != null)
			throw new IllegalStateException("violation of the order of method invocation");
			
		// The name is matched ignoring case, so "segmentsize" is accepted too.
		if(paramName.equalsIgnoreCase(SEGMENT_SIZE))
		{
			if(!(paramValue instanceof Integer))
				throw new InvalidParameterException("inappropriate parameter class: " + paramValue.getClass().getName());
			
			int segSize = ((Integer)paramValue).intValue();
			// Zero passes this check; only negative sizes are rejected.
			if(segSize < 0)
				throw new InvalidParameterException("negative segment size: " + segSize);
		
			streamGenerator.setSegmentSize(segSize);
		}
		else
			throw new InvalidParameterException("unknown or unsupported parameter: " + paramName);
	}
}
