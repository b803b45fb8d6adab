/*
 * Keeps the PSE as one raw blob on a PKCS#11 token instead of files. The blob holds the mkey
 * header and buffer, then either the detached masks or one encoded share, then the KEK and
 * random-seed buffers. read runs loadPSE, which configures the token from the path, parses the
 * blob and, for a shared PSE, gathers more shares from other tokens named by the
 * SharedSecretCallback. write packs the same layout back and splits the mask once per instance, as
 * the file-based parent does. The token PIN comes from the password field or from the
 * constructor's copy in tokenPin.
 */
package ru.daltevan.crypto.pse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import ru.daltevan.crypto.pkcs11.PKCS11Wrapper;
import ru.daltevan.crypto.pkcs11.exception.TokenGeneralException;
import ru.daltevan.crypto.pse.util.SharedSecretException;
import ru.daltevan.crypto.rand.Gost28147SecureRandom;
import ru.daltevan.sccsp_obfuscated.GostKeyInfo;
import ru.daltevan.sccsp_obfuscated.ProtectedDataInfo;
import ru.daltevan.sccsp_obfuscated.ShamirSecretSharing;
import ru.daltevan.sccsp_obfuscated.SharedSecretFailure;
import ru.daltevan.sccsp_obfuscated.SharedSecretError;
import ru.daltevan.sccsp_obfuscated.SharedSecretProblem;
import ru.daltevan.util.Util;

public class PKCS11TokenPSE extends EncryptedPSE {

	/**
	 * Rebuilt by configureToken in the constructor, in setPath and on each loadPSE. setPath
	 * rebuilds it without a PIN.
	 */
	private PKCS11Wrapper pkcs11;
	/**
	 * Last blob read from the token; loadPSE and exists wipe it after use.
	 */
	private byte[] rawPSE;
	private char[] tokenPin;
	
	/**
	 * Passes a null password to the parent so the masks are never password-wrapped. The argument
	 * becomes the token PIN instead, and a copy is kept in tokenPin for loadPSE.
	 */
	public PKCS11TokenPSE(String tokenId, char[] password) {
		super(tokenId, (char[])null);
		
		configureToken(tokenId, password);
		tokenPin = password == null ? null : password.clone();
	}

	/**
	 * Allocates getOpaqueLength(blockSize) bytes only when kekBuffer is null, so an existing
	 * buffer's length decides how many bytes are read.
	 */
	private void readKek(InputStream is) throws IOException {
		if (kekBuffer == null)
			kekBuffer = new byte[getWrapper().getOpaqueLength(getWrapper().getBlockSize())];
		Util.readFully(is, kekBuffer, 0, kekBuffer.length);
	}

	/**
	 * The first path segment selects the slot and the second is passed to the wrapper. For example
	 * "pkcs11 3/x" gives slot 3, while "pkcs11:abc/x" drops the text after the colon and leaves
	 * ANY_SLOT.
	 */
	private void configureToken(String tokenId, char[] pass) {
		String p = tokenId.replace('\\', '/');
		String[] pa = p.split("/");
		
		if (pa.length < 2)
			throw new IllegalArgumentException("invalid PSE path: " + getPath());
		
		p = pa[0].toLowerCase().trim();
		int idx = p.indexOf(":");
		int slotNum = PKCS11Wrapper.ANY_SLOT;
		if (idx != -1)
			p = p.substring(0, idx);
		
		p = p.substring("pkcs11".length()).trim();
		
		if (p.length() > 0)
			try {
				slotNum = Integer.valueOf(p);
			} catch (Exception e) {
				throw new IllegalArgumentException("invalid slot number: " + p);
			}
		
		String pkcsPath = pa[1];
		
		pkcs11 = new PKCS11Wrapper(pkcsPath, slotNum);
		if (pass != null)
			pkcs11.setPIN(pass);
	}
	
	/**
	 * Marks the stream so it can rewind. If the bytes parse as a share, it sets up the scheme and
	 * threshold from it. Otherwise it rewinds and reads getMasksDetached() blocks of
	 * getBlockSize() bytes as the plain mask; with zero detached masks nothing is read.
	 */
	private void readDetachedMasks(InputStream maskStream) throws IOException {
		if (getMasksDetached() == 0)
			return;
		
		maskStream.mark(maskStream.available());
		
		ProtectedDataInfo pdi = null;
		try {
			pdi = ProtectedDataInfo.fromStream(maskStream);
		} catch (Exception e) {
		}
		if (pdi == null) {
	        maskStream.reset();
	        
	        maskBuffer = new byte[getWrapper().getBlockSize() * getMasksDetached()];
	        Util.readFully(maskStream, maskBuffer, 0, maskBuffer.length);
		} else {
			GostKeyInfo gki = pdi.getExtensions();
			sharingScheme = new ShamirSecretSharing(gki);
			threshold = gki.getSecond().getValue().intValue();
			
			sharingScheme.addPoint(pdi);
		}
	}
	
	private void readRand(InputStream is) throws IOException {
		if (randBuffer == null)
			randBuffer = new byte[getWrapper().getOpaqueLength(getWrapper().getBlockSize())];
		Util.readFully(is, randBuffer, 0, randBuffer.length);
	}

	/**
	 * No-op: the random seed reaches the token through writeRawPSE in loadPSE and write.
	 */
	@Override
	void storeRand() {
	}

	/**
	 * First tries the shared layout of mkey followed by a share. If that fails and no scheme
	 * exists, it restarts from the blob start with cleared state and reads detached masks. Share
	 * handling follows EncryptedPSE.reconstructMask, except that further shares come from other
	 * tokens.
	 */
	private synchronized void loadPSE() throws IOException {
		configureToken(getPath(), password != null ? password : tokenPin);
		
		if ((rawPSE = pkcs11.readRawPSE()) == null)
			throw new IOException("error while reading PSE");

		ByteArrayInputStream maskStream = new ByteArrayInputStream(rawPSE);
		
		ProtectedDataInfo pdi = null;
		try {
			// try data as key blob
			readMkey(maskStream);
			pdi = ProtectedDataInfo.fromStream(maskStream);
		} catch (Exception e) {
			if (sharingScheme != null)
				throw new SharedSecretException("could not reconstruct shared secret", e);
			else {
				maskStream = new ByteArrayInputStream(rawPSE);
				clean();
				
		        readMkey(maskStream);
		        readDetachedMasks(maskStream);
				
		        pdi = null;
			}
		}

		if (pdi != null) {
			if (sharingScheme == null) {
				GostKeyInfo gki = pdi.getExtensions();
				sharingScheme = new ShamirSecretSharing(gki);
				threshold = gki.getSecond().getValue().intValue();
				
				sharingScheme.addPoint(pdi);
			} else {
				if (!sharingScheme.getParams().equals(pdi.getExtensions()))
					throw new SharedSecretError("inappropriate shared secret parameters");
			}

			addUniqueShare(pdi.getEncoded());

			if (isInited())
				return;
			
			if (sharedSecretCallback == null) {
				if (sharedSecretPoints.size() < threshold)
					throw new SharedSecretProblem("not enough shares to reconstruct secret");
				
				for (int idx = 0; idx < sharedSecretPoints.size(); idx++) {
					ProtectedDataInfo newPoint = ProtectedDataInfo.fromBytes(sharedSecretPoints.get(idx));
					try {
						sharingScheme.addPoint(newPoint);
					} catch (Exception e) {
						// probably duplicate share, do nothing
					}
				}
				
				try {
					setMaskBuffer(sharingScheme.getSecret());
				} catch (Exception e) {
					throw new SharedSecretException("could not reconstruct shared secret", e);
				}
			} else {
				int cnt = 1;
				while (cnt < threshold) {
					// The callback gets this PSE's path and returns the next token's path. The
					// wrapper is rebuilt with the password field, not tokenPin.
					configureToken(sharedSecretCallback.getPath(getPath()), password);
					
					Util.destroy(rawPSE);
					if ((rawPSE = pkcs11.readRawPSE()) == null)
						throw new IOException("error while reading PSE");

					maskStream = new ByteArrayInputStream(rawPSE);

			        readMkey(maskStream);
			        
			        ProtectedDataInfo newPoint = ProtectedDataInfo.fromStream(maskStream);
					if (!sharingScheme.getParams().equals(newPoint.getExtensions()))
						throw new SharedSecretError("inappropriate shared secret parameters");
					
					try {
						addUniqueShare(newPoint.getEncoded());
					} catch (SharedSecretFailure f) {
						// this share has already been added
						continue;
					}
					try {
						sharingScheme.addPoint(newPoint);
						cnt++;
					}
					catch (Exception ignored) {
						// ignore bad shares
					}
				}
				
				try {
					setMaskBuffer(sharingScheme.getSecret());
				} catch (Exception e) {
					throw new SharedSecretException("could not reconstruct shared secret", e);
				}
			}
		}
		
        // The KEK and random-seed sections follow the mask section in the same stream.
        readKek(maskStream);
        readRand(maskStream);

        unpack();
        
        byte[] rawKeyAndHeader = null;
        byte[] randKey = null;
		try {
			int len = mkeyHeader.length + mkeyBuffer.length;
			
			rawKeyAndHeader = new byte[len];
			System.arraycopy(rawPSE, 0, rawKeyAndHeader, 0, len);

			// Seeds a Gost28147SecureRandom from the stored seed and generates a new random key.
			// It then passes only randBuffer to the token, with the other parts null, so the seed
			// changes on each load.
			randKey = getRandSeed();
			setSecureRandom(new Gost28147SecureRandom(this, randKey));
			
			generateRandKey();
			
			pkcs11.writeRawPSE(null, null, null, randBuffer);
		} finally {
			Util.destroy(rawPSE);
			Util.destroy(randKey);
			Util.destroy(rawKeyAndHeader);
		}

		inited = true;
	}

	@Override
	public void erase() throws IOException {
		Util.destroy(rawPSE);
		
		if (!pkcs11.erasePSE())
			throw new IOException("error while erasing PSE");
	}

	/**
	 * Reloads the blob from the token instead of calling readMask, then erases it.
	 */
	@Override
	public void eraseShared() throws IOException {
		if (sharingScheme == null)
			throw new SharedSecretException("shared secret is not available");
		if (!isInited())
			throw new SharedSecretException("shared secret is not initialized");
		
		try {
			loadPSE();
		} catch (SharedSecretFailure f) {
			// this exception is caught here, secret
			// still gets correctly erased in any case
		}

		erase();
	}

	@Override
	public boolean exists() {
		try {
			rawPSE = pkcs11.readRawPSE();
			return rawPSE != null;
		} catch (TokenGeneralException e) {
			return false;
		} finally {
			Util.destroy(rawPSE);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		Util.destroy(rawPSE);
		for (byte[] point : sharedSecretPoints)
			Util.destroy(point);
		
		super.finalize();
	}

	public PKCS11Wrapper getPKCS11Wrapper() {
		return pkcs11;
	}

	public boolean inserted() {
			return pkcs11.inserted();
	}
	
	@Override
	public synchronized void read() throws IOException {
		loadPSE();
	}

	@Override
	public void setPassword(char[] password) {
		if (this.password != null) {
			Util.destroy(this.password);
			this.password = null;
		}
		if (password != null)
			this.password = password.clone();
		pkcs11.setPIN(password);
	}
	
	@Override
	public void setPath(String path) {
		super.setPath(path);
		
		configureToken(path, null);
	}
	
	@Override
	public synchronized void write() throws IOException, PSEException {
		if (!inited)
			throw new PSEException("PSE not initialized");

		if (getSecureRandom() == null)
			throw new PSEException("random not initialized");

		if (getThreshold() < 2)
			generateMasks();

		// A new random key is generated on every write before randBuffer is stored.
		generateRandKey();
		
		byte[] certAndHeader = new byte[mkeyHeader.length + mkeyBuffer.length];
		System.arraycopy(mkeyHeader, 0, certAndHeader, 0, mkeyHeader.length);
		System.arraycopy(mkeyBuffer, 0, certAndHeader, mkeyHeader.length, mkeyBuffer.length);
		
		try {
			if (getThreshold() > 1)
				try {
					if (sharingScheme == null) {
						sharingScheme = new ShamirSecretSharing();
						sharingScheme.split(maskBuffer, getThreshold(), getSecureRandom());
					}
					ASN1Encodable randPoint = sharingScheme.generateRandomPoint();
					
					pkcs11.writeRawPSE(certAndHeader, randPoint.getEncoded(), kekBuffer, randBuffer);
				} catch (Exception e) {
					throw new PSEException("error sharing PSE", e);
				}
			else
				pkcs11.writeRawPSE(certAndHeader, maskBuffer, kekBuffer, randBuffer);
		} finally {
			// The temporary header-plus-key copy is wiped whether or not the token write succeeds.
			Util.destroy(certAndHeader);
		}
	}
}
