/*
 * Runs GOST 28147-89 in counter mode on top of Gost28147EngineBase. initEngine stores key, S-box,
 * IV and mode and arms a one-time setup; the first processEngine call performs it, turning the IV
 * into two counter words. After that, iv holds the current keystream block and counter holds the
 * number of its unused bytes, so consecutive calls continue one stream.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.SymmetricKey;

/**
 * <p>Реализация CTR(counter mode) алгоритма ГОСТ 28147-89</p>
 */
public class Gost28147CounterMode extends Gost28147EngineBase
{
	private boolean needsInit = true;

	private void generateKeyStreamBlock()
	{
		// Приращение счётчика (младшее слово по модулю 2^32, старшее по модулю 2^32 - 1)
		counterLow += 0x01010101;

		// The extra increment fires when unsigned counterHigh is at least 0xFEFEFEFC, where adding
		// 0x1010104 would pass 2^32. For example, 0xFFFFFFFF becomes 0 and then 0x01010104, which
		// is its sum reduced modulo 2^32 - 1.
		if (((counterHigh & 0x80000000) != 0) &&
				(counterHigh > -0x1010105))
		{
			counterHigh++;
		}

		counterHigh += 0x1010104;

		writeWord(counterLow, iv, 0);
		writeWord(counterHigh, iv, 4);

		decryptBlock(workingKey.getKeyWords(), iv, 0, iv, 0, sboxTable);
		workingKey.finishRound();

		counter = 8;
	}

	@Override
	void initEngine(boolean next, SymmetricKey key, byte[] iv,
					byte[] sbox, int mode) {

		setKey(key);
		setSbox(sbox);
		setIv(iv);
		setMode(mode);

		needsInit = true;
		counterHigh = 0;
		counterLow = 0;
	}

	@Override
	int processEngine(byte[] in, int inOff, byte[] out, int outOff, int wsize) {

		if ((inOff + wsize) > in.length)
		{
			throw new IllegalArgumentException("invalid input buffer length");
		}

		if ((outOff + wsize) > out.length)
		{
			throw new IllegalArgumentException("invalid output buffer length");
		}

		int written = 0;

		int[] workingKey = this.workingKey.getKeyWords();
		byte[] sbox = getSboxTable();

		if (needsInit) {
			decryptBlock(workingKey, iv, 0, iv, 0, sbox);

			counterLow = readWord(iv, 0);
			counterHigh = readWord(iv, 4);

			needsInit = false;
		}

		// Leftover keystream bytes from the previous call are used first; iv[8 - counter] is the
		// oldest unused one.
		while (counter > 0 && wsize > 0)
		{
			out[outOff] = (byte) (in[inOff] ^ iv[8 - counter]);

			counter--;
			wsize--;

			inOff++;

			outOff++;

			written++;
		}

		int[] v = new int [4];
		int[] n = new int[2];

		// Reached only with counter at zero. Each whole 8-byte block gets a freshly stepped
		// counter in v, and the final block and counters are saved for the next call. For example,
		// 21 bytes with 3 left over split as 3 + 16 + 2, leaving 6 for later.
		if (wsize >= 8) {

			v[0] = readWord(iv, 0);
			v[1] = readWord(iv, 4 );
			v[2] = counterLow;
			v[3] = counterHigh;

			while (wsize >= 8) {

				v[2] += 0x01010101;

				if (((v[3] & 0x80000000) != 0) &&
						(v[3] > -0x1010105))
				{
					v[3]++;
				}

				v[3] += 0x1010104;

				v[0] = v[2];
				v[1] = v[3];

				decryptRound(workingKey, v, 0, sbox);

				n[0] = readWord(in, inOff);
				n[1] = readWord(in, inOff + 4);

				n[0] ^= v[0];
				n[1] ^= v[1];

				writeWord(n[0], out, outOff);
				writeWord(n[1], out, outOff + 4);

				inOff += 8;
				outOff += 8;

				wsize -= 8;
				written += 8;
			}

			// Очистка промежуточных значений
			n[0] = n[1] = 0;

			writeWord(v[0], iv, 0 );
			writeWord(v[1], iv, 4 );

			counterLow = v[2];
			counterHigh = v[3];

			v[0] = v[1] = v[2] = v[3] = 0;
		}

		if (wsize > 0) {
			generateKeyStreamBlock();

			while (counter > 0 && wsize > 0) {
				out[outOff] = (byte) (in[inOff] ^ iv[8 - counter]);

				counter--;
				wsize--;

				inOff++;

				outOff++;

				written++;
			}
		}

		this.workingKey.finishRound();

		return written;
	}

	@Override
	public void reset()
	{
		super.reset();

		needsInit = true;
	}

}
