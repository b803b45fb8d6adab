/*
 * Signer info for a counter signature, built either from a generated signer info or from encoded
 * bytes together with the parent's signature value.
 */
package ru.daltevan.crypto.cms;

import java.io.IOException;

/**
 * Represents a counter signature in signer information.
*/

public class CounterSignature extends SignerInfo
{
	CounterSignature(SignerInfo signerInfo) throws IOException
	{
		super(signerInfo != null? signerInfo.getSignerInformation(): null);
	}

	public CounterSignature(byte[] buffer, SignerInfo parentSignerInfo) throws IOException
	{
		super(buffer, parentSignerInfo != null? parentSignerInfo.getSignature(): null);
	}
}
