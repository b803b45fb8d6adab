/*
 * Adapts a GOST 28147-89 block engine to the BlockCipherEngine interface: the constructor picks an
 * S-box by name, init walks a chain of parameter wrappers to set the key and S-box, and
 * processBlock forwards to the inherited processBlocks.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.internal.GostKey;
import ru.daltevan.crypto.params.KeyParameter;

public class Gost28147BlockCipher extends Gost28147BlockEngine implements BlockCipherEngine
{
	/**
	 * The name is first resolved through Gost28147EngineBase.lookupSbox; any exception there falls
	 * back to SBoxes.getSBox, whose errors propagate.
	 */
	public Gost28147BlockCipher(String sbox) {
		try {
			setSbox(Gost28147EngineBase.lookupSbox(sbox));
		} catch (Exception e) {
			setSbox(SBoxes.getSBox(sbox));
		}
	}

	@Override
	public void init(boolean forEncryption, CipherParameters params)
			throws IllegalArgumentException
	{
		this.forEncryption = forEncryption;

		// Each pass unwraps one layer, from the outside in, so when several layers set a key the
		// innermost one is applied last and stays. A null at any depth ends the loop, and a
		// KeyParameter, wrapped into a GostKey, ends the chain.
		while (params != null)
		{
			if (params instanceof ParametersWithData)
			{
				ParametersWithData withData = (ParametersWithData) params;

				setKey(withData.getData());

				params = withData.getParameters();
			}
			else if (params instanceof ParametersWithIV)
			{
				// The IV bytes of this wrapper are passed to setSbox, so here they choose the
				// S-box.
				setSbox(((ParametersWithIV) params).getIV());

				params = ((ParametersWithIV) params).getParameters();
			}
			else if (params instanceof EncryptionParameters)
			{
				EncryptionParameters embParams = (EncryptionParameters) params;

				setKey(embParams.getKey());

				params = embParams.getParameters();
			}
			else if (params instanceof KeyParameter)
			{
				setKey(new GostKey(((KeyParameter) params).getKey()));
				params = null;
			}
			else
			{
				throw new IllegalArgumentException(
						"invalid parameter passed to GOST28147 init - " + params.getClass().getName());
			}
		}
	}

	@Override
	public void processBlock(byte[] in, int inOff, int sz, byte[] out, int outOff) throws IllegalArgumentException {
		this.processBlocks(in, inOff, out, outOff, sz);
	}
}
