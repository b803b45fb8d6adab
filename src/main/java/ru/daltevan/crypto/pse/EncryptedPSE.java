/*
 * Keeps the PSE mask file in one of three forms: in the clear, wrapped as CMS DigestedData inside
 * EncryptedData under a password or a parent PSE's KEK, or split by Shamir secret sharing so that
 * each PSE directory holds one share point. Writing runs write, then writeMasks, then
 * writeMaskData, which splits the mask buffer once per instance and wraps each generated point
 * through wrapMask. Reading runs readMask, then reconstructMask, then unwrapMask, and then gathers
 * more shares until threshold points rebuild the mask. The extra shares come either from points
 * queued with addSharedSecretPoint or from other directories named by the SharedSecretCallback.
 * The sharingScheme and sharedSecretPoints fields carry that state across calls.
 */
package ru.daltevan.crypto.pse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import ru.daltevan.asn1.gost.TC26ObjectIdentifiers;
import ru.daltevan.cms.CMSContentInfoParser;
import ru.daltevan.cms.CMSDigestedData;
import ru.daltevan.cms.CMSDigestedDataGenerator;
import ru.daltevan.cms.CMSEncryptedData;
import ru.daltevan.cms.CMSEncryptedDataGenerator;
import ru.daltevan.cms.CMSInternalException;
import ru.daltevan.cms.CMSProcessableByteArray;
import ru.daltevan.crypto.InvalidPasswordException;
import ru.daltevan.crypto.PasswordRequiredException;
import ru.daltevan.crypto.SymmetricKey;
import ru.daltevan.crypto.pse.util.SharedSecretCallback;
import ru.daltevan.crypto.pse.util.SharedSecretException;
import ru.daltevan.io.FileFactory;
import ru.daltevan.io.FileInputStreamFactory;
import ru.daltevan.io.FileOutputStreamFactory;
import ru.daltevan.sccsp_obfuscated.GostKeyInfo;
import ru.daltevan.sccsp_obfuscated.ProtectedDataInfo;
import ru.daltevan.sccsp_obfuscated.ShamirSecretSharing;
import ru.daltevan.sccsp_obfuscated.NullPasswordManager;
import ru.daltevan.sccsp_obfuscated.SharedSecretFailure;
import ru.daltevan.sccsp_obfuscated.SharedSecretError;
import ru.daltevan.sccsp_obfuscated.SharedSecretProblem;
import ru.daltevan.util.Arrays;
import ru.daltevan.util.Util;

public class EncryptedPSE extends PSE {
	
	/**
	 * When set, its KEK is used instead of the password both to wrap and to unwrap the mask,
	 * because both methods check it before the password.
	 */
	private PSE parentPSE;
	/**
	 * OIDs used by wrapMask. The constructors default them from system properties, and a
	 * Kuznyechik wrap algorithm forces the GOST 34.11-2012-256 and Kuznyechik CTR-ACPKM pair.
	 */
	private String digestAlgorithm, encryptionAlgorithm;
	/**
	 * Number of shares needed to rebuild the mask, where values below 2 mean an unshared mask. The
	 * password constructor leaves it at 0, and reconstructMask overwrites it from the parameters
	 * of the first share it reads.
	 */
	protected int threshold;
	protected char[] password;
	protected ShamirSecretSharing sharingScheme;
	/**
	 * Encoded share points collected so far. addUniqueShare rejects byte-equal duplicates, but
	 * addSharedSecretPoint appends without checking.
	 */
	protected List<byte[]> sharedSecretPoints = new ArrayList<byte[]>();
	protected SharedSecretCallback sharedSecretCallback;

	/**
	 * Reads the share from the mask file in another PSE directory and unwraps it with this
	 * instance's password or parent KEK, so that directory's mask must open with the same
	 * credentials.
	 */
	private ProtectedDataInfo readShare(String path) throws IOException {
		File maskFile = FileFactory.getInstance(path, getMaskFileName());
		if (!maskFile.exists())
			throw new SharedSecretException("no secret share found");
		
		InputStream maskStream = FileInputStreamFactory.getInstance(maskFile);
		
		// The buffer is sized from the file length, so readFully fills it with the whole file.
		byte[] buff = new byte[(int)maskFile.length()];
		try {
			Util.readFully(maskStream, buff, 0, buff.length);
		} finally {
			maskStream.close();
		}

		byte[] decryptedShare = null;
		try {
			// Any unwrap failure, including a wrong password, reaches the caller as an IOException
			// with the cause kept.
			decryptedShare = unwrapMask(buff);
		} catch (Exception e) {
			throw new IOException("could not decrypt mask", e);
		}
		
		ProtectedDataInfo pdi = ProtectedDataInfo.fromBytes(decryptedShare);
		
		return pdi;
	}
	
	/**
	 * Returns the input unchanged unless it parses as CMS EncryptedData, so plain masks and bare
	 * shares pass through. Otherwise it decrypts with the parent KEK if set, else with the
	 * password, and strips the inner DigestedData layer that wrapMask adds.
	 */
	private byte[] unwrapMask(byte[] data) throws IOException {
		String contentType = detectContentType(data);
		
		if (!contentType.equals(CMSObjectIdentifiers.encryptedData.getId()))
			return data;

		CMSEncryptedData encryptedContent = null;
		try {
			encryptedContent = new CMSEncryptedData(data);
		} catch (CMSInternalException e) {
			throw new IOException("CMS encrypted data expected", e);
		}
		
		byte[] maskData;
		if (parentPSE == null) {
			// In interactive mode a missing password is asked for once and then kept in the field
			// for later calls.
			if (password == null && isInteractive())
				password = new NullPasswordManager().getPassword(getPath());
			if (password == null)
				throw new PasswordRequiredException("password or parent PSE required");
			try {
				CMSDigestedData digestedContent = new CMSDigestedData(encryptedContent.getContent(password));
				maskData = digestedContent.getContent();

			} catch (CMSInternalException e) {
				// A failure to decrypt or to parse the digested layer is reported as a wrong
				// password.
				throw new InvalidPasswordException("invalid password", e);
			}
		} else {
			SymmetricKey key = parentPSE.getKEK();
			
			byte[] kekData = key.getKey();
			
			SecretKey secretKey = null;
			try {
				// Turns the raw KEK bytes into a provider key the same way wrapMask does, so
				// wrapping and unwrapping use the same key.
				SecretKeyFactory skf = SecretKeyFactory.getInstance(key.getAlgorithm(), "SC");
				secretKey = skf.generateSecret(new SecretKeySpec(kekData, key.getAlgorithm()));
			} catch (Exception e) {
				throw new IllegalArgumentException("invalid or corrupted masks", e);
			}
			
			try {
				CMSDigestedData digestedContent = new CMSDigestedData(encryptedContent.getContent(secretKey));
				maskData = digestedContent.getContent();
			} catch (CMSInternalException e) {
				throw new InvalidPasswordException("invalid parent PSE", e);
			}
		}
		
		return maskData;
	}
	
	/**
	 * Inverse of unwrapMask: it hashes data into CMS DigestedData, then encrypts that encoding as
	 * EncryptedData with content type digestedData. It uses the parent KEK when set, otherwise the
	 * password together with the PSE's random source.
	 */
	private byte[] wrapMask(byte[] data) throws Exception {
		byte[] signedDataToEncrypt = null;
		try {
			// This override stays in the fields, so later calls to the getters return the
			// Kuznyechik OIDs.
			if (this.getWrapAlgorithm().equalsIgnoreCase("Kuznyechik")) {
				digestAlgorithm = TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId();
				encryptionAlgorithm = TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm.getId();
			} 
			CMSProcessableByteArray arr = new CMSProcessableByteArray(data);
			
			CMSDigestedDataGenerator dg = new CMSDigestedDataGenerator();
			CMSDigestedData dd = dg.generate(arr, digestAlgorithm);	
			
			signedDataToEncrypt = dd.getEncoded();
			
			CMSEncryptedDataGenerator edg = new CMSEncryptedDataGenerator();
			edg.setContentType(CMSObjectIdentifiers.digestedData.getId());

			CMSEncryptedData encryptedContent;
			if (parentPSE != null) {
				SymmetricKey key = parentPSE.getKEK();
				
				byte[] kekData = key.getKey();
				
				SecretKey secretKey = null;
				SecretKeyFactory skf = SecretKeyFactory.getInstance(key.getAlgorithm(), "SC");
				secretKey = skf.generateSecret(new SecretKeySpec(kekData, key.getAlgorithm()));
	
				encryptedContent = edg.generate(new CMSProcessableByteArray(signedDataToEncrypt), encryptionAlgorithm, secretKey);
			} else
				encryptedContent = edg.generate(
						new CMSProcessableByteArray(signedDataToEncrypt), 
						encryptionAlgorithm, password, getSecureRandom());
			
			return encryptedContent.getEncoded();
		} finally {
			// The intermediate plaintext encoding is wiped even when encryption throws.
			if (signedDataToEncrypt != null)
				Util.destroy(signedDataToEncrypt);
		}
	}

	/**
	 * Falls back to the plain data OID when the bytes do not parse as CMS ContentInfo, and
	 * unwrapMask relies on that to recognise an unencrypted mask.
	 */
	private String detectContentType(byte[] data) throws IOException {
		InputStream bais = new ByteArrayInputStream(data);
		
		String contentType = CMSObjectIdentifiers.data.getId();
		try {
			CMSContentInfoParser parser = new CMSContentInfoParser(bais);
			contentType = parser.getContentType();
		} catch (Exception e) {
		} finally {
			bais.close();
		}
		return contentType;
	}
	
	/**
	 * Creates a shared PSE. A threshold below 2 is rejected because writeMaskData treats such
	 * values as unshared. No password is set here, so shares are written in the clear unless
	 * setPassword or setParentPSE is called first.
	 */
	public EncryptedPSE(String path, int threshold) {
		super(path);
		
		if (threshold < 2)
			throw new IllegalArgumentException("illegal threshold parameter value: " + threshold);
		
		this.threshold = threshold;
		
		digestAlgorithm = System.getProperty("ru.daltevan.crypto.pse.DigestAlgorithm", 
				TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId());		
		encryptionAlgorithm = System.getProperty("ru.daltevan.crypto.pse.EncryptionAlgorithm",
				TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm.getId());
	}

	/**
	 * Stores a copy of the password so the caller can wipe its own array. The threshold stays 0,
	 * so the mask is not shared.
	 */
	public EncryptedPSE(String path, char[] password) {
		super(path);
		
		if (password != null)
			this.password = password.clone();
		else
			this.password = null;
		
		digestAlgorithm = System.getProperty("ru.daltevan.crypto.pse.DigestAlgorithm", 
				TC26ObjectIdentifiers.tc26_gost3411_2012_256.getId());
		encryptionAlgorithm = System.getProperty("ru.daltevan.crypto.pse.EncryptionAlgorithm", 
				 TC26ObjectIdentifiers.tc26_gostr3412_2015_kuznyechik_ctracpkm.getId());
	}

	/**
	 * Writes either the whole mask buffer or one newly generated share point, wrapped when a
	 * password or parent PSE is set. Only the first call on an instance splits maskBuffer, so
	 * writing the same instance into three directories yields three points from one split.
	 */
	protected synchronized void writeMaskData(OutputStream os) throws IOException {
		byte[] data = maskBuffer;
		if (threshold < 2) {
			if (password == null && parentPSE == null)
				os.write(data);
			else
				try {
					os.write(wrapMask(data));
				} catch (Exception e) {
					throw new IOException("error encrypting PSE", e);
				}
		} else {
			try {
				if (sharingScheme == null) {
					sharingScheme = new ShamirSecretSharing();
					sharingScheme.split(data, threshold, getSecureRandom());
				}
				ASN1Encodable randPoint = sharingScheme.generateRandomPoint();
				if (password == null && parentPSE == null)
					os.write(randPoint.getEncoded());
				else
					try {
						os.write(wrapMask(randPoint.getEncoded()));
					} catch (Exception e) {
						throw new IOException("error encrypting PSE", e);
					}
			} catch (Exception e) {
				// Any failure here, including the wrap error above, is rethrown as a PSEException
				// that carries only the message text.
				throw new PSEException("error sharing PSE:" + e);
			}
		}
	}

	/**
	 * Queues an encoded share for reconstructMask to use when no callback is set, so it must be
	 * called before readMask.
	 */
	public void addSharedSecretPoint(byte[] point) throws IOException {
		sharedSecretPoints.add(point);
	}

	/**
	 * If the unwrapped bytes are not a ProtectedDataInfo share and no scheme exists yet, they are
	 * the plain mask and are stored directly. Otherwise the first share builds the scheme and
	 * threshold from its parameters, and any later share must carry the same parameters. An
	 * already inited PSE gathers no further shares.
	 */
	protected void reconstructMask(byte[] maskFileData) throws IOException {
		maskFileData = unwrapMask(maskFileData);
		
		ProtectedDataInfo pdi = null;
		try {
			pdi = ProtectedDataInfo.fromBytes(maskFileData);
		} catch (Exception e) {
			if (sharingScheme != null)
				throw new SharedSecretException("could not reconstruct shared secret", e);
			else {
				setMaskBuffer(maskFileData);
				return;
			}
		}
			

		if (pdi != null) {
			if (sharingScheme == null) {
				GostKeyInfo gki = pdi.getExtensions();
				sharingScheme = new ShamirSecretSharing(pdi.getExtensions());
				threshold = gki.getSecond().getValue().intValue();
				
				// This point is also recorded in the list below, and the loop further on feeds it
				// to the scheme again, relying on that loop's catch.
				sharingScheme.addPoint(pdi);
			} else {
				if (!sharingScheme.getParams().equals(pdi.getExtensions()))
					throw new SharedSecretError("inappropriate shared secret parameters");
			}
			// Throws SharedSecretFailure when this share was already loaded, for example when
			// readMask runs twice.
			addUniqueShare(pdi.getEncoded());
		}
		if (isInited())
			return;

		if (sharedSecretCallback == null) {
			// Example with threshold 3: the file's share plus two queued points gives a size of 3
			// and reconstruction proceeds, while only one queued point gives 2 and throws.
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
			// The count starts at 1 for the share from this PSE's own mask file, so with threshold
			// 3 the callback is asked until two more distinct shares are accepted.
			int cnt = 1;
			while (cnt < threshold) {
				// The callback receives this PSE's canonical path and returns another directory
				// whose mask file is read.
				ProtectedDataInfo newPoint = readShare(sharedSecretCallback.getPath(new File(getPath()).getCanonicalPath()));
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
	
	/**
	 * Compares byte by byte and throws without adding anything if an equal point is already held.
	 */
	protected void addUniqueShare(byte[] point) throws SharedSecretFailure {
		for (byte[] p : sharedSecretPoints)
			if (Arrays.areEqual(p, point))
				throw new SharedSecretFailure("this share has already been loaded");
		
		sharedSecretPoints.add(point);
	}

	/**
	 * Works only on an inited shared PSE. It rereads the key and mask so the share gets checked,
	 * and the duplicate-share failure is swallowed so that erase still runs.
	 */
	@Override
	public void eraseShared() throws IOException {
		if (sharingScheme == null)
			throw new SharedSecretException("shared secret is not available");
		if (!isInited())
			throw new SharedSecretException("shared secret is not initialized");

		readMkey();
		try {
			readMask();
		} catch (SharedSecretFailure f) {
			// this exception is caught here, secret
			// still gets correctly erased in any case
		}
		erase();
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Wipes the password copy and every collected share point before the object is collected.
		Util.destroy(password);
		for (byte[] point : sharedSecretPoints)
			Util.destroy(point);
		
		super.finalize();
	}
	
	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	public PSE getParentPSE() {
		return parentPSE;
	}

	public SharedSecretCallback getSharedSecretCallback() {
		return sharedSecretCallback;
	}

	public int getThreshold() {
		return threshold;
	}

	@Override
	public synchronized void readMask() throws IOException {
		// Reads this directory's whole mask file and hands it to reconstructMask.
		InputStream is = FileInputStreamFactory.getInstance(FileFactory.getInstance(getPath(), getMaskFileName()));
		
		byte[] buff = new byte[is.available()];
		try {
			Util.readFully(is, buff, 0, buff.length);
		} finally {
			is.close();
		}
		
		reconstructMask(buff);
	}

	public void setDigestAlgorithm(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public void setEncryptionAlgorithm(String encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	public void setParentPSE(PSE parentPSE) {
		this.parentPSE = parentPSE;
	}

	public void setPassword(char[] password) {
		// Wipes the old copy before storing a copy of the new password, or null.
		Util.destroy(this.password);
		this.password = null;
		if (password != null)
			this.password = password.clone();
	}

	public void setSharedSecretCallback(SharedSecretCallback callback) {
		this.sharedSecretCallback = callback;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	@Override
	public synchronized void write() throws IOException, PSEException {
		if (!inited)
			throw new PSEException("PSE not inited");
		
		if (exists())
			throw new PSEException("PSE already exists");
		
		FileFactory.getInstance(getPath()).mkdirs();

		// Only an unshared PSE gets fresh masks. A shared one keeps its mask buffer, so every
		// directory written from this instance carries a share of the same secret.
		if (threshold < 2)
			generateMasks();
			
		// Writes the parts in the order mkey, masks, KEK, rand.
		writeMkey();
		writeMasks();
		writeKek();
		writeRand();
	}

	@Override
	public synchronized void writeMasks() throws IOException {
		OutputStream os = FileOutputStreamFactory.getInstance(
				FileFactory.getInstance(getPath(), getMaskFileName()));
		try {
			writeMaskData(os);
		} finally {
			os.close();
		}
	}

}
