/*
 * Acts as a pass-through digest whose result is just the bytes of the most recent update call,
 * passed through Util.invert on output when invert is set. Each update replaces the buffer rather
 * than appending, so update(b, 2, 3) followed by doFinal writes those three bytes and returns 3.
 * getDigestSize follows the last input length and is 0 after construction or reset. doFinal does
 * not clear the buffer, so calling it again yields the same bytes.
 */
package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.util.Util;

public class DummyDigest implements Digest, Cloneable {

	private byte[] buffer;
	private boolean invert;

	public DummyDigest() {
		this.buffer = new byte[0];
	}

	public DummyDigest(boolean invert) {
		this.buffer = new byte[0];
		this.invert = invert;
	}

	@Override
	public int getDigestSize() {
		return buffer.length;
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		DummyDigest dd = new DummyDigest();
		dd.buffer = this.buffer.clone();
		dd.invert = this.invert;
		return dd;
	}

	@Override
	public int doFinal(byte[] out, int outOff) {
		byte[] result = buffer.clone();
		if (invert) Util.invert(result);
		// out needs result.length bytes free from outOff, or arraycopy throws.
		System.arraycopy(result, 0, out, outOff, result.length);
		return buffer.length;
	}

	@Override
	public String getAlgorithmName() {
		return "Dummy";
	}

	@Override
	public void reset() {
		this.buffer = new byte[0];
	}

	@Override
	public void update(byte in) {
		this.buffer = new byte[1];
		buffer[0] = in;
	}

	@Override
	public void update(byte[] in, int inOff, int len) {
		this.buffer = new byte[len];
		System.arraycopy(in, inOff, buffer, 0, len);
	}

}
