package ru.daltevan.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Random;

import ru.daltevan.io.FileFactory;
import ru.daltevan.io.FileInputStreamFactory;
import ru.daltevan.io.FileOutputStreamFactory;
import ru.daltevan.sccsp_obfuscated.GostDigest;

/**
 * <p>Работа с ключевой информацией.</p>
 *
 * <p>
 *   Удаление ключевой информации.<br>
 *   Преобразование BigInteger в byte[].<br>
 *   Очистка byte[].<br>
 * </p>
 */
public class Util
{
    public static byte[] bigIntToBytes(BigInteger value) {
		if (value == null)
			throw new IllegalArgumentException("big integer is null");

        byte[] ret = value.toByteArray();
        // toByteArray adds a zero sign byte for positive values with the top bit set. For example,
        // 255 gives {00, FF}, which is trimmed to {FF}. Zero stays {00}, and negative values keep
        // their two's complement bytes.
        if (ret.length > 1 && ret[0] == 0) { // ignore high byte if its zero
            byte[] r = new byte[ret.length - 1];
            System.arraycopy(ret, 1, r, 0, r.length);
            destroy(ret);
            return r;
        }
        return ret;
    }

    public static byte[] bigIntToBytes(BigInteger i, int len) {
    	byte[] b;
    	byte[] ret;

    	b = bigIntToBytes(i);
    	if (b.length == len)
    		return b;

    	ret = new byte[len];
    	// A longer value keeps its first len bytes, the most significant ones. A shorter one is
    	// left-padded with zeros, so 1 with len 4 gives 00 00 00 01.
    	if (b.length > len)
    		System.arraycopy(b, 0, ret, 0, len);
    	else
    		System.arraycopy(b, 0, ret, len - b.length, b.length);
    	// The intermediate array is overwritten once its bytes have been copied.
    	destroy(b);
    	return ret;
    }

	/**
	 * 	Очистка BigInteger значения.
	 */
	public static void destroy(BigInteger b)
	{
		if (b == null)
			return;

		byte[] ba = new byte[(b.bitLength() + 7) / 8];

		Random r = new Random(System.nanoTime());
		r.nextBytes(ba);
		b.xor(new BigInteger(ba));
	}

	/**
	 * 	Очистка byte массива.<br>
	 * 	Массив забивается рандомом.
	 */
	public static void destroy(byte[] b)
	{
		if (b == null)
    		return;

		destroy(b, 0);
	}
	
	/**
	 * 	Очистка byte массива.<br>
	 * 	Массив забивается рандомом.
	 * @param  b byte array.
	 * @param n offest to destroy.
	 */
	public static void destroy(byte[] b, int n)
	{
		if (b == null)
    		return;

	    Random r = new Random(System.nanoTime());
	    byte[] ba = new byte[b.length];

	    r.nextBytes(ba);
	    // Bytes from index n to the end are XORed with pseudo-random bytes from a generator seeded
	    // with nanoTime. Bytes before n are untouched.
	    for (int i = n; i < b.length; i++)
	    {
	    	b[i] ^= ba[i];
	    }
	}

    /**
	 * 	Очистка char массива.<br>
	 * 	Массив забивается рандомом.
	 */
	public static void destroy(char[] b)
	{
		if (b == null)
    		return;

	    Random r = new Random(System.nanoTime());

	    for (int i = 0; i < b.length; i++)
	    {
	    	b[i] ^= r.nextInt();
	    }
	}

	/**
     * 	Очистка int массива.<br>
     *
     * 	@param  b	int array.
     */
    public static void destroy(int[] b)
    {
    	// A null array is handled by the overload.
    	destroy(b, 0);
    }

    /**
     * 	Очистка int массива.<br>
     * 	Массив забивается рандомом.
     * 	@param  b	int array.
     * 	@param n offset to destroy.
     */
    public static void destroy(int[] b, int n)
    {
        if (b == null)
            return;

        Random r = new Random(System.nanoTime());

        for (int i = n; i < b.length; i++)
        {
            b[i] ^= r.nextInt();
        }
    }

    /**
     * 	<p>Erase file.</p>
     *
     *  @param	f file to overwrite and delete.
     * 	@throws IOException If I/O error occurs.
     */
    public static void fileErase(File f) throws IOException {
    	OutputStream os = null;

    	if (f == null)
    		throw new IllegalArgumentException("file name is null");

    	try {
	       // The buffer is sized to the file length before any pass. It is written three times, as
	       // zeros, then 0xFF, then random bytes, each time through a newly obtained stream that
	       // is then closed.
	       byte[] ba = new byte[(int)f.length()];
	       os = FileOutputStreamFactory.getInstance(f);
	       os.write(ba);
	       os.close();
	       java.util.Arrays.fill(ba, (byte)0xff);
	       os = FileOutputStreamFactory.getInstance(f);
	       os.write(ba);
	       os.close();
	       Random r = new Random(System.nanoTime());
	       r.nextBytes(ba);
	       os = FileOutputStreamFactory.getInstance(f);
	       os.write(ba);
	       os.close();
	       // This is cleared so the finally block does not close the last stream a second time.
	       os = null;
	       f.delete();
		} finally {
		    if (os != null)
		    	os.close();
		}
    }

	 /**
     * 	<p>Extract key from file.</p>
	 * 
	 * @param  path	key path.
     * @throws IOException If I/O error occurs.
     */
    public static byte[] fromFile(String path) throws IOException {
		InputStream is = null;
		byte[] key;

		try {
			File file = FileFactory.getInstance(path);
	        is = FileInputStreamFactory.getInstance(file);
	        // The buffer is sized from the file length at open time.
	        key = new byte[(int)file.length()];
	        readFully(is, key, 0, key.length);
		} finally {
		    if (is != null)
		    	is.close();
		}

		return key;
    }

    /**
     * A single read may return fewer bytes than asked; reads go on until the buffer is full or
     * the stream ends.
     */
    public static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        for (int r; len > 0 && (r = in.read(buf, off, len)) != -1; off += r, len -= r);
    }

	/**
	 * <p>Integer to byte[].</p>
	 *
	 * @param val - value to convert.
	 * @param bytes - byte array.
	 * @param off - position in byte array.
	 */
	public static void int2bytes(
			int	 val,
			byte[]  bytes,
			int	 off) {
		// The layout is big-endian, so 0x01020304 becomes 01 02 03 04 at off..off+3.
		bytes[off] = (byte)(val >>> 24);
		bytes[off + 1] = (byte)(val >>> 16);
		bytes[off + 2] = (byte)(val >>> 8);
		bytes[off + 3] = (byte)val;
	}

	/**
	 * <p>Integer to byte[].</p>
	 *
	 * @param val - value to convert.
	 * @return resulting byte array.
	 */
	public static byte[] int2bytes(
			int val) {
		byte[] result = new byte[4];

		int2bytes(val, result, 0);
		return result;
	}


	/**
	 * <p>Inverting byte array.</p>
	 * <pre>
	 * In the input of the procedure is serial data string S (S[0]... S[L-1]),
	 * in the output of the procedure of the resulting serial data row S' is S' [0] ... S' [L-1]
	 *
	 * For i = 0, 1, ..., L - 1 set S' [i] = S [L - i - 1].
	 *
	 * Example. For input byte string 08 2A 50 FF byte string ff 50 2a 08
	 * is output.
	 * </pre>
	 */
	public static void invert(byte[] bytes) {
		if (bytes == null)
			return;

		// The indexes meet in the middle, so the middle byte of an odd-length array stays in
		// place.
		for (int i = 0, i2 = bytes.length - 1; i < i2; i++, i2--) {
            byte tmp = bytes[i];
            bytes[i] = bytes[i2];
            bytes[i2] = tmp;
	    }
	}

	/**
	 * <p>Генерация ключа по схеме KDF2.</p>
	 *
	 * <pre>
	 * Правило (хэш-функция GOSTR3411-2012-256)
	 * 1. Создать параметр counter = 1 размером 4 байта
	 * 2. Считать хэш от {ключ || counter || данные} (данные - если заданы)
	 * 3. Склеить результаты, обрезав на нужной длине
	 * 4. Увеличить значение параметра counter на 1 и повторить шаги 2–3,
	 *    если размер результата оказался недостаточен
	 * </pre>
	 *
	 * @param K  - key material
	 * @param D  - fixed info (optional)
	 * @param L  - output length in bytes
	 * @return output 8*L bits string
	 */
	public static byte[] kdf2(
			byte[] K,
			byte[] D,
			int L) {
		// The output is exactly L bytes. L = 0 returns an empty array without hashing, and a
		// negative L throws NegativeArraySizeException.
		byte[] K1 = new byte[L];
		int counter = 1;
		int off = 0;
		GostDigest d = GostDigest.create("GOSTR3411-2012-256");

		while (L > 0) {
			// The counter starts at 1 and is written as four big-endian bytes, so the first round
			// hashes K || 00 00 00 01 || D.
			byte[] counterArr = int2bytes(counter);

			d.destroy();
			d.update(K);
			d.update(counterArr);
			if (D != null)
				d.update(D);
			byte[] hash = d.digest();
			int len = L;

			// Only the last round is truncated. For L = 40 with a 32-byte hash, round 1 gives
			// bytes 0..31 and the first 8 bytes of round 2 fill 32..39.
			if (len > hash.length)
				len = hash.length;
			System.arraycopy(hash, 0, K1, off, len);
			L -= len;
			off += len;
			counter++;
		}
		return K1;
	}

	/**
	 * Hash of the input with GOSTR3411-2012-256.
	 *
	 * @param parts Input data.
	 * @return Hash received.
	 */
	public static byte[] prf(byte[] parts){
		GostDigest d = GostDigest.create("GOSTR3411-2012-256");

		d.init();
		d.update(parts);

		byte[] ret = d.digest();
		d.destroy();
		return ret;
	}

	/**
     * 	<p>Save key to file.</p>
     * 
	 * @param  path	key path.
     * @throws IOException If I/O error occurs.
     */
    public static void toFile(
            String   path,
            byte[] ba) throws IOException {
		OutputStream os = null;

		try {
	        // The whole array is written, and the stream is closed even when the write fails.
	        os = FileOutputStreamFactory.getInstance(FileFactory.getInstance(path));
	        os.write(ba);
	    } finally {
	    	if (os != null)
	    		os.close();
	    }
    }

    /**
	 * <p>Data xor.</p>
	 *
	 * @param D1 - first array.
	 * @param offs - offset from the first array.
	 * @param D2 - second array.
	 * @param offs2 - offset from second arrays.
	 * @param len - data length.
	 */
	public static void xor(
			byte[] D1,
			int offs,
			byte[] D2,
			int offs2,
			int len) {

		// D1 is changed in place, and D2 is only read. A len of 0 changes nothing, and a range
		// past either array throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < len; i++)
			D1[offs + i] ^= D2[offs2 + i];
	}
}
