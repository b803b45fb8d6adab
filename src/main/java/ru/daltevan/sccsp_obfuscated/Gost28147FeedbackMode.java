package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.SymmetricKey;

/**
 * GOST 28147-89 cipher feedback (gamma with feedback) mode. iv holds the running gamma block;
 * counter is the number of its bytes already used, as in Gost28147CounterMode.
 */
public class Gost28147FeedbackMode extends Gost28147EngineBase
{
	private boolean encrypting;

	@Override
	void initEngine(boolean encryption, SymmetricKey key, byte[] iv, byte[] sbox, int mode)
	{
		setKey(key);
		setSbox(sbox);
		setIv(iv);
		setMode(mode);
		encrypting = encryption;
		counter = 0;
	}

	@Override
	int processEngine(byte[] in, int inOff, byte[] out, int outOff, int len)
	{
		if (inOff + len > in.length)
			throw new IllegalArgumentException("invalid input buffer length");
		if (outOff + len > out.length)
			throw new IllegalArgumentException("invalid output buffer length");
		for (int i = 0; i < len; i++)
		{
			// a new gamma block is the previous cipher text block encrypted
			if (counter == 0)
			{
				decryptBlock(workingKey.getKeyWords(), iv, 0, iv, 0, sboxTable);
				workingKey.finishRound();
			}
			byte c = in[inOff + i];
			out[outOff + i] = (byte) (c ^ iv[counter]);
			iv[counter] = encrypting ? out[outOff + i] : c;
			counter = (counter + 1) % 8;
		}
		return len;
	}
}
