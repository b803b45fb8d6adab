/*
 * Stores a BigInteger as its two's-complement bytes, kept XOR-masked except while being read.
 */
package ru.daltevan.crypto.internal;

import java.math.BigInteger;

/**
 * Class represent key as BigInteger
 */

public class BigIntegerKey extends MaskedKey {

	public BigIntegerKey(BigInteger key) {
		this.key = key.toByteArray();
		refreshMask();
		maskKey();
	}
	
	public synchronized BigInteger toBigInteger() {
		unmaskKey();
		// toByteArray's two's-complement bytes rebuild the same value; they are read only while
		// unmasked, and remask then hides them under a freshly drawn mask.
		BigInteger value=new BigInteger(key);
		remask();
		return value;
	}

	@Override
	public synchronized byte[] getKey() {
		byte[] temp = new byte[key.length];
		unmaskKey();
		System.arraycopy(key, 0, temp, 0, key.length);
		remask();
		return temp;
	}
	


}
