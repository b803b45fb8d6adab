/*
 * Implements a JCE cipher whose encryption and decryption run on the native key handle of an
 * MSCAPISecretKey through MSCAPIWrapper calls. Init records the mode and key, then writes the
 * parameter-set OID and IV onto that key handle. Update and doFinal pass data to native encrypt or
 * decrypt and differ only in the final flag. A separate JCE Cipher, looked up by algorithm name
 * when the object is built, is used only for block and output sizes. An init must come before any
 * update or doFinal, since both read key and opMode.
 */
package ru.daltevan.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import ru.daltevan.asn1.gost.GOST28147NamedParameters;

public abstract class MSCAPICipherSpi extends CipherSpi {

	private byte[] iv;
	private MSCAPISecretKey key;
	/**
	 * OID of the GOST 28147 named parameter set, set by the two-argument constructor and replaced
	 * when init gets a GOST28147ParameterSpec; it and iv keep their old values when a later init
	 * brings no parameters.
	 */
	private String paramsId;
	private int opMode;
	
	protected AlgorithmParameters algorithmParameters;

	/**
	 * Used only for size queries; when both lookups fail it stays null, and the size methods then
	 * return 0 or -1.
	 */
	private Cipher cipher;

	public MSCAPICipherSpi() { }
	
	public MSCAPICipherSpi(String algName) {
		this();
		try {
			try{
				// Tries the provider registered as "SC" first, then any installed provider; other
				// failures leave cipher null.
				cipher = Cipher.getInstance(algName, "SC");
			}catch(java.security.NoSuchAlgorithmException e1){
				cipher = Cipher.getInstance(algName);
			}
		} catch (Exception e) {
		}
	}

	public MSCAPICipherSpi(String algName, String sboxName) {
		this(algName);
		// The named set is resolved here but only applied to the key at init.
		this.paramsId = GOST28147NamedParameters.getByName(sboxName).getId();
	}


	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {
		// Delegates to the array-returning doFinal, then copies; a null result writes nothing and
		// returns 0.
		byte out[] = engineDoFinal(input, inputOffset, inputLen);
		if (out != null) {
			if ((output.length - outputOffset) < out.length)
				throw new ShortBufferException(
						"the output buffer is too small to hold the result");
			System.arraycopy(out, 0, output, outputOffset, out.length);
			return out.length;
		}
		return 0;
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		if (inputLen != 0 && input == null)
			throw new IllegalArgumentException("input data is null");
		byte[] res = null;
		int len[] = new int[1];
		try {
			if (opMode == Cipher.ENCRYPT_MODE) {
				len[0] = inputLen;
				// The first call passes no buffer: with len[0] set to the input length, it leaves
				// the needed output size in len[0], which can exceed the input.
				if (!MSCAPIWrapper.cryptEncrypt(key.getHCryptKey(), 0, true, 0,
						null, len, 0))
					throw new Exception("cryptEncrypt error");
				if (len[0] > 0) {
					res = new byte[len[0]];
					// Encryption runs in place: plaintext fills the front of the sized buffer,
					// len[0] is reset to the data length, and the full buffer length is passed as
					// capacity; e.g. 10 input bytes with a size reply of 16 give a 16-byte res.
					System.arraycopy(input, inputOffset, res, 0, inputLen);
					len[0] = inputLen;
					if (!MSCAPIWrapper.cryptEncrypt(key.getHCryptKey(), 0, true, 0,
							res, len, res.length))
						throw new Exception("cryptEncrypt error");
				}
			} else {
				// Decryption works in place on a private copy, so the caller's array is untouched;
				// len[0] comes back as the plaintext length and only that many bytes are returned,
				// while inputLen 0 passes null and yields null.
				byte[] in = null;
				if (inputLen > 0) {
					in = new byte[inputLen];
					System.arraycopy(input, inputOffset, in, 0, inputLen);
				}
				len[0] = inputLen;
				if (!MSCAPIWrapper.cryptDecrypt(key.getHCryptKey(), 0, true, 0, in,
						len))
					throw new Exception("cryptDecrypt error");
				if (len[0] > 0) {
					res = new byte[len[0]];
					System.arraycopy(in, 0, res, 0, res.length);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return res;
	}

	@Override
	protected int engineGetBlockSize() {
		if(cipher!=null) return cipher.getBlockSize();
		return 0;
	}

	@Override
	protected byte[] engineGetIV() {
		return iv;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		if(cipher!=null){
			return cipher.getOutputSize(inputLen);
		}
		return -1;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return algorithmParameters;
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		// Kept even when null, so engineGetParameters returns exactly what the last such init
		// received.
		this.algorithmParameters = params;
		AlgorithmParameterSpec algSpec = null;
		if(params != null){
			try{
				algSpec = params.getParameterSpec(GOST28147ParameterSpec.class);
			}catch(Exception e){}
			// Only a GOST28147ParameterSpec can be taken from AlgorithmParameters; any extraction
			// failure ends here.
			if(algSpec == null) throw new InvalidAlgorithmParameterException("can't handle parameter " + params.toString());
		}
		engineInit(opmode, key, algSpec, random);
	}

	@Override
	protected void engineInit(int opMode, Key key, SecureRandom random)
			throws InvalidKeyException {
		try {
			engineInit(opMode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	@Override
	protected void engineInit(int opMode, Key key, AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		if(opMode != Cipher.ENCRYPT_MODE && opMode != Cipher.DECRYPT_MODE)
			throw new IllegalArgumentException("unsupported opmode: "+opMode);
		this.opMode = opMode;
		if (!(key instanceof MSCAPISecretKey))
			throw new InvalidKeyException(
					"MSCAPISecretKey required for initialization");
		this.key = (MSCAPISecretKey) key;

		if(params != null){
			if(params instanceof GOST28147ParameterSpec){
				GOST28147ParameterSpec gmp = (GOST28147ParameterSpec) params;
				this.paramsId	=	GOST28147NamedParameters.getByName(gmp.getSboxName()).getId();
				this.iv = gmp.getIV();
			}else if(params instanceof IvParameterSpec){
				this.iv = ((IvParameterSpec)params).getIV();
			}else throw new InvalidAlgorithmParameterException("unsupported AlgorithmParameterSpec");
		}

		try {
			// Both settings are written onto the key's own native handle, so they affect that key
			// object, not only this cipher; with no parameters ever given, neither call is made.
			if (paramsId != null) {
				// zero-terminated parameter set OID
				byte pid[] = paramsId.getBytes();
				// One extra byte holds the terminating 0, so an 18-byte id becomes a 19-byte
				// array.
				byte arr[] = new byte[pid.length + 1];
				System.arraycopy(pid, 0, arr, 0, pid.length);
				arr[pid.length] = 0;
				MSCAPIWrapper.cryptSetKeyParam(this.key.getHCryptKey(),
						MSCAPIWrapper.KP_CIPHEROID, arr, 0);
			}
			if (iv != null) {
				// IV
				MSCAPIWrapper.cryptSetKeyParam(this.key.getHCryptKey(),
						MSCAPIWrapper.KP_IV, iv, 0);
			}
		} catch (KeyException e) {
			// Native errors become this exception; on the key-only init path they are then
			// rethrown as IllegalArgumentException.
			throw new InvalidAlgorithmParameterException(e);
		}
	}

	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		throw new NoSuchAlgorithmException("unknown mode: "+mode);
	}

	@Override
	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {
		//ignore
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
		byte buf[] = engineUpdate(input, inputOffset, inputLen);
		if ((output.length - outputOffset) < buf.length)
			throw new ShortBufferException(
					"the output buffer is too small to hold the result");
		System.arraycopy(buf, 0, output, outputOffset, buf.length);
		return buf.length;
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		int len[] = { 0 };
		byte[] res = null;
		try {
			if (opMode == Cipher.ENCRYPT_MODE) {
				len[0] = inputLen;
				// Same size-then-encrypt sequence as doFinal, but with the final flag false, as
				// more data may follow.
				if (!MSCAPIWrapper.cryptEncrypt(key.getHCryptKey(), 0, false, 0,
						null, len, 0))
					throw new Exception("cryptEncrypt error");
				res = new byte[len[0]];
				System.arraycopy(input, inputOffset, res, 0, inputLen);
				len[0] = inputLen;
				if (!MSCAPIWrapper.cryptEncrypt(key.getHCryptKey(), 0, false, 0,
						res, len, res.length))
					throw new Exception("cryptEncrypt error");
			} else {
				byte[] in = new byte[inputLen];
				System.arraycopy(input, inputOffset, in, 0, inputLen);
				len[0] = inputLen;
				if (!MSCAPIWrapper.cryptDecrypt(key.getHCryptKey(), 0, false, 0,
						in, len))
					throw new Exception("cryptDecrypt error");
				res = new byte[len[0]];
				System.arraycopy(in, 0, res, 0, res.length);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return res;
	}

	/**
	 * Fixes the JCE algorithm name used for size queries and the S-box name looked up when the
	 * object is built.
	 */
	public static class GOST28147_CFB_CP extends MSCAPICipherSpi {

		public GOST28147_CFB_CP() {
			super("GOST28147/CFB-CP/Stream", "E-A");
		}
	}

	public static class GOST28147_CFB_ISO extends MSCAPICipherSpi {

		public GOST28147_CFB_ISO() {
			super("GOST28147/CFB/Stream", "E-ISO");
		}
	}

}
