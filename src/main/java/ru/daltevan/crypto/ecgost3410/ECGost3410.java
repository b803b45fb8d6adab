/*
 * Signs and verifies digests with elliptic-curve arithmetic over the domain parameters it holds,
 * generates key pairs, and exports or imports the private key as opaque bytes. Constructors fix
 * the parameters and the random source. setRandom also picks up a PSE when the random source is a
 * Gost28147SecureRandom, and that PSE decides which branch the opaque-key methods take.
 * generateKeyPair, setOpaquePrivateKey, setPublicKey or derivePublicKey fill the key fields that
 * sign and verify then read. Digests must be exactly as long as the group order in bytes.
 */
package ru.daltevan.crypto.ecgost3410;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Hashtable;

import ru.daltevan.crypto.internal.BigIntegerKey;
import ru.daltevan.crypto.pse.OpaquePrivateKey;
import ru.daltevan.crypto.pse.PSE;
import ru.daltevan.crypto.pse.PSEException;
import ru.daltevan.crypto.rand.Gost28147SecureRandom;
import ru.daltevan.util.Util;

public class ECGost3410 implements OpaquePrivateKey
{
	private SecureRandom random;
	protected ECDomainParameters domainParams;
	protected BigIntegerKey privateKey;
	protected ECPoint publicKey;
	protected PSE pse;
	/**
	 * Forwarded to ECDomainParameters as the affine flag, so true gives an affine generator.
	 */
	private boolean standardParams = true;
    /**
     * Maps parameter-set names to digest names: the 2001-style and SECP256R1 sets map to 94-series
     * digests, the 256-bit 2012 sets to the 256-bit digest, and the 512-bit sets to the 512-bit
     * one.
     */
    private static final Hashtable digestNames = new Hashtable();
	
	static
	{
        digestNames.put("SECP256R1", "GOSTR3411-94");
        digestNames.put("TEST", "GOSTR3411-94-CP");
        digestNames.put("CP-A", "GOSTR3411-94-CP");
        digestNames.put("CP-B", "GOSTR3411-94-CP");
        digestNames.put("CP-C", "GOSTR3411-94-CP");
        digestNames.put("CP-XA", "GOSTR3411-94-CP");
        digestNames.put("CP-XB", "GOSTR3411-94-CP");

        digestNames.put("GOSTR3410-2012-256-A", "GOSTR3411-2012-256");
        digestNames.put("GOSTR3410-2012-256-B", "GOSTR3411-2012-256");
        digestNames.put("GOSTR3410-2012-256-C", "GOSTR3411-2012-256");
        digestNames.put("GOSTR3410-2012-256-XA", "GOSTR3411-2012-256");
        digestNames.put("GOSTR3410-2012-256-XB", "GOSTR3411-2012-256");

        digestNames.put("GOSTR3410-2012-512-A", "GOSTR3411-2012-512");
        digestNames.put("GOSTR3410-2012-512-B", "GOSTR3411-2012-512");
        digestNames.put("GOSTR3410-2012-512-C", "GOSTR3411-2012-512");
        
        digestNames.put("TC26-GOSTR3410-2012-256-A", "GOSTR3411-2012-256");
        digestNames.put("TC26-GOSTR3410-2012-256-B", "GOSTR3411-2012-256");
        digestNames.put("TC26-GOSTR3410-2012-256-C", "GOSTR3411-2012-256");
        digestNames.put("TC26-GOSTR3410-2012-256-D", "GOSTR3411-2012-256");
        
        digestNames.put("TC26-GOSTR3410-2012-512-A", "GOSTR3411-2012-512");
        digestNames.put("TC26-GOSTR3410-2012-512-B", "GOSTR3411-2012-512");
        digestNames.put("TC26-GOSTR3410-2012-512-C", "GOSTR3411-2012-512");
    }
	
    /**
     * Uses SECP256R1 with an affine generator and no random source, so generateKeyPair and sign
     * throw until setRandom is called.
     */
    public ECGost3410()
    {
        this.domainParams = new ECDomainParameters(standardParams, "SECP256R1");
    }    
    
    public ECGost3410(String paramSetName, SecureRandom random)
    {
        this(true, paramSetName, random);
    }    
	
	public ECGost3410(ECDomainParameters domainParams, SecureRandom random)
	{
		this.domainParams = domainParams;
		setRandom(random);
	}

	public ECGost3410(boolean standardParams, String paramSetName, SecureRandom random)
	{
		this.domainParams = new ECDomainParameters(standardParams, paramSetName);
		setRandom(random);
		this.standardParams = standardParams;
	}

	/**
	 * Reads the digest as an unsigned big-endian number, reduces it mod the order, and replaces a
	 * zero result with one so that e is never zero.
	 */
	private BigInteger hashToInt(byte[] hash) {
		BigInteger h = new BigInteger(1, hash).mod(domainParams.getOrder());
		if (h.equals(BigInteger.ZERO)) {
			return BigInteger.ONE;
		}
		return h;
	}
	
	private void setPrivateKey(BigInteger sKey) {
		privateKey = new BigIntegerKey(sKey);
	}
	
	/**
	 * The field keeps its object after destroy and is not reset to null.
	 */
	public void clearPrivateKey() {
		if (privateKey != null)
			privateKey.destroy();
	}

	/**
	 * pse is reset on every call, so switching to an ordinary SecureRandom also moves the
	 * opaque-key methods to their non-PSE branch.
	 */
	public final void setRandom(SecureRandom random) {
		this.random = random;
		pse = null;
		if (random != null && (random instanceof Gost28147SecureRandom)) {
			pse = ((Gost28147SecureRandom)random).getPSE();
		}
	}
	
	public void setPublicKey(ECPoint publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * Rejects the point at infinity, any coordinate equal to zero or not below q, and points off
	 * the curve. With checkOrder it also requires order·P to be infinity, which costs a full
	 * scalar multiplication.
	 */
	public boolean validatePoint(ECPoint point, boolean checkOrder) {
		ECurve curve = domainParams.getCurve();
		if (point.isInfinity())
			return false;
		if (point.getX().toBigInteger().equals(BigInteger.ZERO))
			return false;
		if (point.getX().toBigInteger().compareTo(curve.getQ()) >= 0)
			return false;
		if (point.getY().toBigInteger().equals(BigInteger.ZERO))
			return false;
		if (point.getY().toBigInteger().compareTo(curve.getQ()) >= 0)
			return false;
		if (!curve.isOnCurve(point))
			return false;
		if (checkOrder) {
			ECPoint r = point.mul(domainParams.getOrder());
			if (!r.isInfinity())
				return false;
		}
		return true;
	}
	
	public boolean verify(byte[] digest, BigInteger r, BigInteger s) {
		if (digest == null)
			throw new IllegalArgumentException("digest is null in verify");
		// The expected length is the order's byte length: 32 bytes for a 256-bit order, 64 for a
		// 512-bit one.
		int digest_size = (domainParams.getOrder().bitLength() + 7) / 8;
		if (digest.length != digest_size)
			throw new	IllegalArgumentException("invalid digest length: " + digest.length);

		if (publicKey == null)
			throw new IllegalStateException("public key not set");
		
		BigInteger e = hashToInt(digest);
		BigInteger n = domainParams.getOrder();

		// An r or s outside 1 to n−1 makes verification return false instead of throwing.
		if (r.equals(BigInteger.ZERO) || r.compareTo(n) >= 0 ||
			s.equals(BigInteger.ZERO) || s.compareTo(n) >= 0)
			return false;
		
		// With v = e^-1, z1 = s·v and z2 = −r·v (written as n − r) mod n. A valid signature makes
		// the x coordinate of z1·G + z2·Q equal r mod n, matching s = r·d + k·e in sign.
		BigInteger v = e.modInverse(n);
		BigInteger z1 = s.multiply(v).mod(n);
		BigInteger z2 = n.subtract(r).multiply(v).mod(n);
		// Builds a table for the public key before multiplying, unless native mode is on or a
		// table exists.
		publicKey.fbwInit();
		BigInteger pX = domainParams.getGenerator().mul(z1).add(publicKey.mul(z2)).
				getX().toBigInteger().mod(n);
			
		return (pX.equals(r));	
	}

	/**
	 * Expects r at index 0 and s at index 1, the order in which sign returns them.
	 */
	public boolean verify(byte[] digest, BigInteger[] sig) {
		return verify(digest, sig[0], sig[1]);
	}

	public void generateKeyPair() {
		if (random == null)
			throw new IllegalArgumentException("SecureRandom not set");
		BigInteger n = domainParams.getOrder();
		int bits = n.bitLength();
		BigInteger d;
		for (;;) {
			// A value below 2^bits is less than 2n, so n is subtracted at most once; a zero result
			// is drawn again.
			d = new BigInteger(bits, random);
			while (d.compareTo(n) >= 0) {
				d = d.subtract(n);
			}	
			if (d.equals(BigInteger.ZERO))
				continue;
			break;
		}
		// The public key is computed first, and the private key is replaced only afterwards.
		publicKey = domainParams.getGenerator().mul(d);
		privateKey = new BigIntegerKey(d);
	}
	
	public BigInteger[] sign(byte[] digest) {
		if (digest == null)
			throw new IllegalArgumentException("digest is null in sign");
		int digest_size = (domainParams.getOrder().bitLength() + 7) / 8;
		if (digest.length != digest_size)
			throw new IllegalArgumentException("invalid digest length: " + digest.length);
		if (random == null)
			throw new IllegalStateException("secure random not set");
		if (privateKey == null)
			throw new IllegalStateException("private key not set");
		
		BigInteger e = hashToInt(digest);
		BigInteger n = domainParams.getOrder();
		BigInteger r, s, d;
		int bits = n.bitLength();
		
		// Each pass draws a fresh nonce k in 1 to n−1 the same way generateKeyPair draws d, and
		// retries when r or s comes out zero.
		for (;;) {
			BigInteger k = new BigInteger(bits, random);
			while (k.compareTo(n) >= 0) {
				k = k.subtract(n);
			}	
			if (k.equals(BigInteger.ZERO))
				continue;
			BigInteger rr = (domainParams.getGenerator().mul(k)).getX().toBigInteger();
			r = rr.mod(n);
			if (r.equals(BigInteger.ZERO))
				continue;
			d = privateKey.toBigInteger();
			s = r.multiply(d).add(k.multiply(e)).mod(n);
			// k and d are destroyed before the zero check on s, so a retry draws a new k and reads
			// d again from the key object.
			Util.destroy(k);
			Util.destroy(d);
			if (s.equals(BigInteger.ZERO))
				continue;
			break;
		}
		return new BigInteger[]{r, s};
	}
	
	/**
	 * Recomputes Q = d·G and overwrites any public key set earlier.
	 */
	public void derivePublicKey() {
		if (privateKey == null)
			throw new IllegalStateException("private key not set");
		BigInteger d = privateKey.toBigInteger();
		publicKey = domainParams.getGenerator().mul(d);
		Util.destroy(d);
	}
	
	public ECDomainParameters getDomainParameters() {
		return domainParams;
	}

	public ECPoint getPublicKey() {
		return publicKey;
	}

	@Override
    protected void finalize() throws Throwable {
		clearPrivateKey();
		super.finalize();
	}

    public synchronized byte[] getOpaquePrivateKey()
    {
    	if (privateKey == null)
    		throw new IllegalStateException("private key not set");
    	// With a PSE, the key is handed to it together with the order's byte length (32 for a
    	// 256-bit order, 64 for a 512-bit one).
    	if (pse != null) {
    		BigInteger k = privateKey.toBigInteger();
    		int octetLen = (getDomainParameters().getOrder().bitLength() + 7) / 8;
    		byte[] res = pse.encryptPrivateKey(k, octetLen);
    		Util.destroy(k);
    		return res;    		
    	}
    	else {
    		if (random == null)
        		throw new IllegalStateException("SecureRandom not set");
    		
    		int octetLen = (getDomainParameters().getOrder().bitLength() + 7) / 8;
    		// Buffer layout: one length byte, octetLen key bytes, then 32 further bytes.
    		byte[] data = new byte[octetLen + 32 + 1];
    		data[0] = (byte)octetLen;
    		BigInteger k = privateKey.toBigInteger();
    		PSE.bigIntegerToBytes(k, octetLen, data, 1);
    		Util.destroy(k);
    		random.nextBytes(data);
    		byte[] res = new byte[data[0]];
    		System.arraycopy(data, 1, res, 0, res.length);
    		return res;
    	}
    }

    public void setOpaquePrivateKey(byte[] opaqueKey)
    {
    	// Inputs shorter than 32 bytes are rejected.
    	if (opaqueKey.length < 32)
    		throw new IllegalArgumentException(
    				"invalid opaque private key length: " + opaqueKey.length);
    	// The key length is the input length minus 32, except for 36- and 68-byte inputs, which
    	// lose only 4. A 64-byte input gives 32, a 36-byte input gives 32, and a 68-byte input
    	// gives 64.
    	int keyLength = opaqueKey.length - 32;
    	if (opaqueKey.length == 36 || opaqueKey.length == 64 + 4)
    		keyLength = opaqueKey.length - 4;
    	if (pse != null) {
    		try {
    			// The opaque bytes are prefixed with the key length as a single byte before they
    			// go to the PSE.
    			byte[] buf = new byte[opaqueKey.length + 1];
    			buf[0] = (byte)keyLength;
    			System.arraycopy(opaqueKey, 0, buf, 1, opaqueKey.length);
    			BigInteger k = pse.decryptPrivateKey(buf, false);
        		privateKey = new BigIntegerKey(k);
    		}
    		catch (PSEException e) {
    			// PSE failures surface as IllegalArgumentException with the cause attached.
    			throw new IllegalArgumentException("invalid opaque private key", e);
    		}
    	}
    	else {
    		if (random == null)
        		throw new IllegalStateException("SecureRandom not set");
    		
    		byte[] data = new byte[opaqueKey.length + 1];
    		data[0] = (byte)keyLength;
    		System.arraycopy(opaqueKey, 0, data, 1, opaqueKey.length);
    		try
    		{
    			random.nextBytes(data);
    			byte[] res = new byte[keyLength];
    			System.arraycopy(data, 1, res, 0, res.length);
        		BigInteger k = new BigInteger(1, res);
        		setPrivateKey(k);
        		Util.destroy(k);
    		}
    		catch (Exception e)
    		{
    			// Any failure in this branch is rethrown as IllegalArgumentException.
    			throw new IllegalArgumentException("invalid opaque private key", e);
    		}
    	}
    }

}
