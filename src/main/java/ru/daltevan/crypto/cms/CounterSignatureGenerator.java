package ru.daltevan.crypto.cms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * Generates counter signatures for an existing signer information.
 * <p>
 * <code>CounterSignatureGenerator</code> in addition to needed signer 
 * inside, needs as parameter the signer information which represents signature 
 * which we're going to countersign.
 * <p>
 * To receive counter signature the method <code>generate</code> used.
*/

public class CounterSignatureGenerator
{
	private SignerInfo signerInfo;
	
	public CounterSignatureGenerator(SignerInfo rootSignerInfo)
	{
		// Check input argument
		if(rootSignerInfo == null)
			throw new IllegalArgumentException("null argument passed");
			
		// Save the signer info to be countersigned.
		this.signerInfo = rootSignerInfo;
	}
	
	public CounterSignature generate(Signer signer) throws IOException, CMSException
	{
		if(signer == null)
			throw new IllegalArgumentException("null argument passed");
			
		OutputStream out = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			SignedDataGenerator gen = new SignedDataGenerator(bout);
	
			// A counter signature carries no content-type attribute. This changes the caller's
			// Signer, and it stays changed after the call.
			signer.setAddContentType(false);
			gen.addSigner(signer);
	
			// Detached, so the signed content, here the parent's signature value, is not embedded
			// in the output.
			gen.setDetached(true);
			
			out = gen.open();
			out.write(signerInfo.getSignature());
			gen.close();
			
			ByteArrayInputStream bis = new ByteArrayInputStream(bout.toByteArray());
			bout.close();
			
			SignedDataParser parser = new SignedDataParser(bis);
			// Only the first SignerInfo is taken; the generator was given exactly one signer.
			SignerInfo signerInfo = (SignerInfo)parser.getSignerInfos().iterator().next();
			parser.close();
			bis.close();
			
			return new CounterSignature(signerInfo);
		}
		finally {
			// Errors on close are ignored so they cannot replace the result or an exception
			// already thrown.
			try {
				if(out != null)
					out.close();
			}
			catch(IOException error) {
			}
		}
	}
}
