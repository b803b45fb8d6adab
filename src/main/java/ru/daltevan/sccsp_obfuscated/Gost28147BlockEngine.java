package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.internal.GostKey;

/**
 * GOST 28147 ECB engine seen as a BlockCipherEngine: 8-byte blocks, 32-byte key. forEncryption
 * selects the direction of processBlocks.
 */
public abstract class Gost28147BlockEngine extends Gost28147EcbEngine implements BlockCipherEngine
{
	boolean forEncryption;

	private CipherEngine keyInfo;

	public abstract void init(boolean forEncryption, CipherParameters params);

	public abstract void processBlock(byte[] in, int inOff, int sz, byte[] out, int outOff);

	void setKey(byte[] key) {
		setKey(new GostKey(key));
	}

	@Override
	int processEngine(byte[] in, int inOff, byte[] out, int outOff, int length) {
		// Gost28147EcbEngine reads the direction from firstBlock.
		this.firstBlock = forEncryption;
		return super.processEngine(in, inOff, out, outOff, length);
	}

	@Override
	public int getBlockSize() {
		return 8;
	}

	@Override
	public void init(SymmetricKey key, boolean forEncryption) {
		this.forEncryption = forEncryption;
		setKey(key);
	}

	@Override
	public void setKeyParameters(CipherEngine keyInfo) {
		this.keyInfo = keyInfo;
	}

	@Override
	public void transform(byte[] src, int srcOff, byte[] dest, int destOff) {
		processBlocks(src, srcOff, dest != null ? dest : src, destOff, 8);
	}

	@Override
	public void finish() {
		// As in MagmaEngine: with a callback the key is replaced by the one it returns.
		if (keyInfo != null)
			setKey(keyInfo.wrapKey(workingKey.exportKey()));
	}

	@Override
	public CipherEngine getKeyInfo() {
		return keyInfo;
	}

	@Override
	public int getBlockLength() {
		return 32;
	}

	@Override
	public String getName() {
		return "GOST28147";
	}
}
