/*
 * Represents a private key by the native provider context that holds it plus a key slot, not by
 * key bytes. The constructor adds a reference to the context and finalize releases it once, so
 * each instance owns one reference. Algorithm and encoding both come from the public key, which is
 * fetched lazily and cached.
 */
package ru.daltevan.crypto.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class MSCAPIPrivateKey implements PrivateKey {
	 
	private long hCryptProvider = 0;
	private int keySpec = MSCAPIWrapper.AT_KEYEXCHANGE;
	private PublicKey publicKey;
	
	MSCAPIPrivateKey(long hCryptProvider, int keySpec) throws KeyException{
		// If adding the reference fails, the handle is not stored, so finalize will not release
		// it.
		MSCAPIWrapper.cryptContextAddRef(hCryptProvider);
		this.hCryptProvider = hCryptProvider;
		this.keySpec = keySpec;
	}

	@Override
	protected void finalize() throws Throwable {
		try{
			// Zeroing the handle under the lock keeps a second finalize from releasing it twice.
			synchronized(this){
				if(hCryptProvider != 0){
					MSCAPIWrapper.cryptReleaseContext(hCryptProvider);
					hCryptProvider = 0;
				}
			}
		}finally{
			super.finalize();
		}
	}
	
	

	@Override
	public String getAlgorithm() {
		ASN1InputStream aIn = null;
		try{
			aIn = new ASN1InputStream(new ByteArrayInputStream(this.getPublicKey().getEncoded()));
			SubjectPublicKeyInfo pubInfo = SubjectPublicKeyInfo.getInstance(aIn.readObject());
			// Returns the public key's algorithm OID as dotted text, or null on any failure.
			return pubInfo.getAlgorithmId().getObjectId().getId();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(aIn!=null){
				try{
					aIn.close();
				}catch(IOException e){}
			}
		}
		return null;
	}

	@Override
	public byte[] getEncoded() {
		byte[] encoded = null;
		try {
			encoded = this.getPublicKey().getEncoded();
		} catch (Exception e) {}
		return encoded;
	}

	@Override
	public String getFormat() {
		return "MSCAPI";
	}

	public long getHCryptProvider() {
		return hCryptProvider;
	}

	public int getKeySpec() {
		return keySpec;
	}

	public PublicKey getPublicKey() throws InvalidKeyException {
		if (publicKey == null) {
			try {
				publicKey = MSCAPIWrapper.getPublicKey(this.hCryptProvider, this.getKeySpec());
			} catch (Exception e) {
				throw new InvalidKeyException("error decoding public key", e);
			}
		}
		return this.publicKey;
	}

}
