/*
 * A SecureRandom whose output comes from running a cipher over its own buffer, keyed once from
 * seed material through a KDF and tied to a PSE store. setSeed reads an alias and options from the
 * seed text and obtains the PSE. initPse then either seeds from the stored seed or gathers fresh
 * entropy, generates the store and writes it. applySeed keys the cipher only on its first call.
 * nextBytes hands out bytes from a 2500-byte pool that is refilled when used up and checked by a
 * randomness test. One ReentrantLock guards the seeded flag, pool, position and PSE.
 */
package ru.daltevan.crypto.rand;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import ru.daltevan.crypto.InvalidPasswordException;
import ru.daltevan.crypto.PasswordRequiredException;
import ru.daltevan.crypto.pse.OpaquePrivateKey;
import ru.daltevan.crypto.pse.PSE;
import ru.daltevan.crypto.pse.PSEException;
import ru.daltevan.crypto.pse.PSEFactory;
import ru.daltevan.sccsp_obfuscated.KuznyechikAcpkmCipher;
import ru.daltevan.sccsp_obfuscated.MeshCipherCore;
import ru.daltevan.sccsp_obfuscated.RandomnessTest;
import ru.daltevan.util.Util;

public class Gost28147SecureRandom extends SecureRandom implements OpaquePrivateKey {

	/**
	 * Buffer lengths that, minus one, are in this set send nextBytes to the private-key path; for
	 * example a 37-byte buffer matches 36.
	 */
	private static final Set<Integer> opaqueKeyLengths;

	static {
		opaqueKeyLengths = new HashSet<Integer>();
		opaqueKeyLengths.add(36);
		opaqueKeyLengths.add(68);
		opaqueKeyLengths.add(64);
		opaqueKeyLengths.add(96);
	}

	/**
	 * Output pool; position is the next unread byte, and a position of 0 means the pool is
	 * regenerated before the next copy.
	 */
	private final byte[] buffer = new byte[2500];

	/**
	 * Filled by setSeed, or by a pre-seed nextBytes call carrying "Password=...", and later passed
	 * to PSEFactory.
	 */
	private char[] password;
	
	protected MeshCipherCore cipher = new KuznyechikAcpkmCipher(); // create cipher
	private boolean seeded;
	private int position;
	private final boolean initialFlag;
	/**
	 * interactive false refuses to gather fresh entropy for a PSE that does not exist yet;
	 * transientMode skips writing a newly generated PSE.
	 */
	private boolean interactive = true;
	private boolean transientMode;
	private boolean useRandIV = true;
	private EntropyGenerator entropyGenerator;
	private PSE pse;
	private final ReentrantLock lock = new ReentrantLock();
	
	public Gost28147SecureRandom() {
		initialFlag = true;
		entropyGenerator = EntropyGeneratorFactory.getInstance();
	}
	
	/**
	 * Seeds straight away, so any later setSeed call is ignored.
	 */
	public Gost28147SecureRandom(PSE pse, byte[] initialEntropy) {
		initialFlag = true;
		if (pse == null)
			throw new IllegalArgumentException("PSE is null");
		if (initialEntropy == null)
			throw new IllegalArgumentException("entropy is null");
		this.pse = pse;
		this.entropyGenerator = pse.getEntropyGenerator();
		applySeed(initialEntropy);
	}

	public Gost28147SecureRandom(EntropyGenerator entropyGenerator) {
		initialFlag = true;
		this.entropyGenerator = entropyGenerator;
	}
	
	private void initPse(final PSE pse, final String alias) throws PSEException, PasswordRequiredException, InvalidPasswordException {
		if (pse.exists()) {
			try {
				pse.setEntropyGenerator(entropyGenerator);
				pse.read();
				applySeed(pse.getRandSeed());
			} catch (IOException e) {
				throw new PSEException("could not read PSE (" + alias + "): " + e.toString(), 
						e.getCause());
			} catch (PasswordRequiredException e) {
				throw new PasswordRequiredException("could not read PSE (" + alias + "): " + e.getMessage());
			} catch (InvalidPasswordException e) {
				throw new InvalidPasswordException("could not read PSE (" + alias + "): " + e.getMessage());
			} catch (PSEException e) {
				throw new PSEException("invalid PSE (" + alias + "): " + e.toString(), 
						e.getCause());
			}
		} else {
			// A missing store needs fresh entropy, which non-interactive mode refuses.
			if (!interactive)
				throw new PSEException("random number generator not initialized");
			byte[] entropy;
			try {
				entropy = entropyGenerator.getEntropy();
			} catch (IOException e) {
				throw new PSEException("IO error: " + e.toString(), e.getCause());
			} catch (UnsatisfiedLinkError e) {
				throw new PSEException("could not get entropy: " + e.toString(), e.getCause());
			}
			try {
				// Seeding must come first, because the PSE is given this instance to generate with
				// and nextBytes throws until seeded.
				applySeed(entropy);
				pse.setSecureRandom(this);
				pse.generate();
				if (!transientMode)
					pse.write();
			} catch (IOException e) {
				throw new PSEException("could not write PSE: " + alias + ": " + e.toString(), 
						e.getCause());
			} catch (PSEException e) {
				throw new PSEException("error while generate PSE: " + alias + ": " + e.toString(), 
						e.getCause());
			} finally {
				// The raw entropy is wiped whether generation succeeds or fails.
				Util.destroy(entropy);
			}
		}
	}

	private void applySeed(byte[] seed) {
		lock.lock();
		try {
			// Once keyed, further seeds are ignored, so the first seed wins.
			if (!seeded) {
				if (seed == null)
					throw new IllegalArgumentException("random seed is null");
				if (seed.length < cipher.getKeySize())
					throw new IllegalArgumentException("random seed too short:" + seed.length);
				int keySize = cipher.getKeySize();
				byte[] key = new byte[keySize];
				byte[] blockSize = new byte[cipher.getBlockSize()];
				byte[] iv;
				// One KDF output is split into a key and then an IV. The cipher reports a 32-byte key
				// and an 8-byte block (the CTR-ACPKM IV is half a block), so it is 40 bytes: 0..31 key,
				// 32..39 IV.
				final byte[] keyMNUK = Util.kdf2(seed, null, keySize + blockSize.length);
				System.arraycopy(keyMNUK, 0, key, 0, keySize);
				System.arraycopy(keyMNUK, keySize, blockSize, 0, blockSize.length);
				iv = blockSize;
				cipher.init(key, iv); // init cipher with key (kdf)
				// The KDF output and the key and IV copies are wiped right after init.
				Util.destroy(keyMNUK);
				Util.destroy(key);
				Util.destroy(iv);
				seeded = true;
			}
		} finally {
			lock.unlock();
		}
	}
	
	public void setUseRandIV(boolean useRandIV) {
		this.useRandIV = useRandIV;
	}

	/**
	 * Leaves the instance unseeded with a zeroed pool at position 0, so nextBytes throws until a
	 * new seed is applied.
	 */
	public void wipe() {
		lock.lock();
		try {
			Util.destroy(buffer);
			Util.destroy(password);
			cipher.reset();
			position = 0;
			pse = null;
			seeded = false;
		} finally {
			lock.unlock();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		wipe();
		super.finalize();
	}

	/*
	 * methods of SecureRandom class
	 */

	@Override
	public byte[] generateSeed(int numBytes) {
		// Draws from the same stream as nextBytes, so it needs a seeded instance; 0 gives an empty
		// array.
		if (numBytes < 0)
			throw new IllegalArgumentException("negative numBytes value");
		byte[] buffer = new byte[numBytes];
		nextBytes(buffer);
		return buffer;
	}
	
	public PSE getPSE() {
		return pse;
	}

	@Override
	public void nextBytes(byte[] buf) { 
		lock.lock();
		try {
			if (buf == null)
				throw new IllegalStateException("random buffer is null");
			// Before seeding, a buffer whose text starts with "Password=" only stores the rest as
			// the password, so "Password=abc" sets abc and returns; any other text throws.
			if (!seeded) {
				String seed = new String(buf);
				if (seed.startsWith(EntropyGenerator.PASSWORD + "=")) {
				    password = seed.substring(seed.indexOf("=") + 1).toCharArray();
				    return;
				} else
					throw new IllegalStateException("SecureRandom not inited");
			}
			
	    	// For the listed lengths, an ECGost3410 getOpaquePrivateKey or setOpaquePrivateKey
	    	// frame on the call stack makes the PSE encrypt or decrypt the buffer instead of
	    	// filling it. Without such a caller the buffer gets ordinary random bytes.
	    	if(opaqueKeyLengths.contains(buf.length - 1)) { 
		    	boolean encryptPrivateKey = false, decryptPrivateKey = false;
		    	StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
		    	for(int i = 0; i < stackTraceElements.length; i++) {
		    		if(stackTraceElements[i].getClassName().equals("ru.daltevan.crypto.ecgost3410.ECGost3410")) {
		    			if(stackTraceElements[i].getMethodName().equals("getOpaquePrivateKey")) { 
		    				encryptPrivateKey = true;
		    				break;
		    			}
		    			if(stackTraceElements[i].getMethodName().equals("setOpaquePrivateKey")) {
		    				decryptPrivateKey = true;
		    				break;
		    			}
		    		}
		    	}
		    	
		    	if(encryptPrivateKey) {
		    		pse.encryptPrivateKey(buf);
		    		return;
		    	}
		    		
		    	if(decryptPrivateKey) {
		    		try {
						pse.decryptPrivateKey(buf, true);
						return;
					} catch(PSEException e) {
						throw new IllegalArgumentException("bad opaque private key", e);
					} 		    	
		    	}
			}

			for (int i = 0; i < buf.length;) {
				// The pool is encrypted in place. A pool that fails the randomness test is
				// produced again, and the fifth failure throws.
				if (position == 0) { // if buffer is used up
					// regenerate the buffer until it passes the randomness check, at most 5 attempts
					int badEntropyCounter = 0;
					while (true) {
						try {
							cipher.process(buffer, 0, buffer, 0, buffer.length); 
						} catch (Exception ex) {
							throw new IllegalStateException("could not get entropy", ex);
						}
						if (RandomnessTest.passes(buffer, false))
							break;
						if (++badEntropyCounter >= 5)
							throw new PSEException("random number generator failed");
					}
				}
				// Copies as much as fits; with position 2400 and 300 bytes wanted, 100 are copied,
				// position wraps to 0 and the next pass regenerates.
				int k = Math.min(buffer.length - position, buf.length - i);
				System.arraycopy(buffer, position, buf, i, k);
				i += k;
				position += k;
				position %= buffer.length;
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void setSeed(byte[] seed) {
		lock.lock();
		try {
			// The seed is text: an alias, then semicolon-separated components such as
			// Password=..., NonInteractive or Transient.
			if (!seeded) { // seed only once
				if (seed == null)
					throw new IllegalArgumentException("random seed is null");
				String strSeed = new String(seed);
				String passwordComponent = ";" + EntropyGenerator.PASSWORD + "=";
				// The password is the text after ";Password=" up to a later ";NonInteractive" or
				// ";Transient". For example, "a;Password=pw;Transient" gives pw, and "a;Password="
				// gives an empty password.
				if(strSeed.contains(passwordComponent)) {	
					String[] strPasswordComponentArray = strSeed.split(passwordComponent);
					if(strPasswordComponentArray.length > 1) {
						if(strPasswordComponentArray[1].contains(";" + EntropyGenerator.NON_INTERACTIVE)
								|| strPasswordComponentArray[1].contains(";" + EntropyGenerator.TRANSIENT)) {
							String[] strNonInteractiveComponentArray = 
								strPasswordComponentArray[1].split(";(" + Pattern.quote(EntropyGenerator.NON_INTERACTIVE)
										+ "|" + Pattern.quote(EntropyGenerator.TRANSIENT) + ")", 2);
							password = strNonInteractiveComponentArray[0].toCharArray();
						}
						else
							password = strPasswordComponentArray[1].toCharArray();
					} 
					else
						password = "".toCharArray();
				}
				// Only whole components equal to NonInteractive or Transient set flags; the
				// Password component matches neither.
				String[] strSeedComponents = strSeed.split(";");
				String alias = strSeedComponents[0];
			    for (int i = 1; i < strSeedComponents.length; i++) {
					if (strSeedComponents[i].equals(EntropyGenerator.NON_INTERACTIVE))
						interactive = false;
					else if (strSeedComponents[i].equals(EntropyGenerator.TRANSIENT))
						transientMode = true;
				}
				try {
					// Calls PSEFactory.getInstance(alias, password) reflectively. On any failure
					// it falls back to a null password, and the interactive and IV settings are
					// then not applied to that PSE.
					Method getInstanceMethod = PSEFactory.class.getMethod("getInstance", 
		    										    new Class[] { String.class, char[].class });
					pse = (PSE)getInstanceMethod.invoke(pse, new Object[] { alias, password } );
					pse.setInteractive(interactive);
					pse.setUseRandIV(useRandIV);
				} catch (Exception e) {
					pse = PSEFactory.getInstance(alias, null);
				}
				// initialize PSE if it is not initialized
				final String aliasFinal = alias;
				try {
				    // initPse runs privileged; InvalidPasswordException and
				    // PasswordRequiredException come back as themselves, and other failures as
				    // PSEException.
				    AccessController.doPrivileged(new PrivilegedExceptionAction() {
				    	public Object run() throws PSEException, PasswordRequiredException, InvalidPasswordException {
							initPse(pse, aliasFinal);
							return null;
				    	}
				    });
				} catch (PrivilegedActionException e) {
					Exception originalException = e.getException();
					if(originalException instanceof InvalidPasswordException)
						throw (InvalidPasswordException)originalException;
					if(originalException instanceof PasswordRequiredException)
						throw (PasswordRequiredException)originalException;
					throw new PSEException(e.getMessage());
				}

			}
		} finally {
			lock.unlock();
		}
	}

}
