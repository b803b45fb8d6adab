/*
 * Keeps key bytes XORed with a random mask of the same length. Subclasses unmask, read and then
 * remask inside synchronized methods, so the plain bytes exist only briefly.
 */
package ru.daltevan.crypto.internal;

import java.util.Random;

import ru.daltevan.util.Util;

/**
 * Abstract class for keys, which bytes encoded with random sequence
 */

public abstract class MaskedKey {
	protected byte[] key;
	private byte[] mask;
	private final Random random=new Random();
	
	private boolean masked;
	private boolean enabled=true;
	
	private void applyMask()
	{
		if (key==null||mask==null) return;
		// The loop runs over mask.length, which refreshMask sets to key.length; applying the same
		// XOR a second time restores the original bytes.
		for (int i=0;i<mask.length;i++)
			key[i]^=mask[i];
	}

	protected final synchronized void maskKey() {
		if (!enabled) return;
		if (masked) return;
		applyMask();
		masked=true;
	}
	
	protected final void refreshMask() {
		if (!enabled) return;
		if (mask!=null)
			Util.destroy(mask);
		mask=new byte[key.length];
		random.nextBytes(mask);
	}
	
	protected final synchronized void remask() {
		if (!enabled) return;
		// The key must be unmasked with the old mask before refreshMask replaces it, or the key
		// bytes could no longer be recovered.
		unmaskKey();
		refreshMask();
		maskKey();
	}
	
	protected final synchronized void unmaskKey() {
		if (!enabled) return;
		if (!masked) return;
		applyMask();
		masked=false;
	}
	
	public synchronized void destroy() {
		Util.destroy(key);
		Util.destroy(mask);
		masked=false;
	}



	@Override
	protected void finalize() throws Throwable {
		Util.destroy(key);
		Util.destroy(mask);
		super.finalize();
	}

	public abstract byte[] getKey();
	
	public int getLength() {
		if (key==null)
			return 0;
		else
			return key.length;
	}
}
