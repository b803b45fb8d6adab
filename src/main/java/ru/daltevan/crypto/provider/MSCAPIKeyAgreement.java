/*
 * Implements a single-phase key agreement on native key handles: init stores the local
 * MSCAPIPrivateKey and an optional UKM, and one doPhase with the peer's public key derives the
 * shared key inside the native provider. The result is only available as an MSCAPISecretKey from
 * generateSecret(String); the raw-byte forms throw UnsupportedOperationException. The derived key
 * and UKM stay in fields, so a new doPhase replaces the key and a later init without a spec keeps
 * the old UKM.
 */
package ru.daltevan.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public abstract class MSCAPIKeyAgreement extends KeyAgreementSpi {

	private MSCAPIPrivateKey privateKey;
	private byte				ukm[];
	private MSCAPISecretKey				secretKey;
	
	@Override
	protected Key engineDoPhase(Key key, boolean lastPhase)
			throws InvalidKeyException, IllegalStateException {
		if (this.privateKey == null) {
			throw new IllegalStateException("Diffie-Hellman not initialized");
		}
		if (!(key instanceof PublicKey)) {
			throw new InvalidKeyException("doPhase requires PublicKey");
		}
		// Only a call with lastPhase true is accepted.
		if(!lastPhase)
			throw new InvalidKeyException("protocol only supports one phase");
		
		byte[] encoded = ((PublicKey) key).getEncoded();

		long hKey = 0;
		try {
			// Opens the user key in the private key's provider context by its key spec, then
			// derives the agreed key from it and the peer key's encoding; the temporary user key
			// handle is destroyed in finally even when derivation fails.
			hKey = MSCAPIWrapper.cryptGetUserKey(
					this.privateKey.getHCryptProvider(),
					this.privateKey.getKeySpec());
			this.secretKey = new MSCAPISecretKey(this.privateKey.getHCryptProvider(), 
					MSCAPIWrapper.cryptGenDiffieHellmanKey(
							this.privateKey.getHCryptProvider(), hKey, encoded));
			// The UKM from init goes on the agreed key as its IV.
			if (this.ukm != null)
				MSCAPIWrapper.cryptSetKeyParam(this.secretKey.getHCryptKey(), MSCAPIWrapper.KP_IV, this.ukm, 0);
		} catch (KeyException e) {
			throw new InvalidKeyException(e);
		} finally {
			if (hKey != 0) {
				MSCAPIWrapper.cryptDestroyKey(hKey);
			}
		}
		
		// Null is returned because there is no next phase to feed.
		return null;
	}


	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset)
			throws IllegalStateException, ShortBufferException {
		throw new UnsupportedOperationException("this operation is not supported");
	}

	@Override
	protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {		
		// The algorithm name is ignored; this returns null if doPhase has not yet succeeded.
		return secretKey;
	}


	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		throw new UnsupportedOperationException("this operation is not supported");
	}


	@Override
	protected void engineInit(Key key, SecureRandom random)
			throws InvalidKeyException {
		try {
			engineInit(key, null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException("no default parameters");
		}
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec spec,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		if (!(key instanceof MSCAPIPrivateKey))
			throw new InvalidKeyException(
					"MSCAPIPrivateKey required for initialization");
		this.privateKey = (MSCAPIPrivateKey) key;
		
		if(spec != null){
			// Either spec form only supplies the UKM bytes.
			if(spec instanceof ECGOST3410ParameterSpec){
				this.ukm = ((ECGOST3410ParameterSpec)spec).getUkm();
			}else if(spec instanceof IvParameterSpec){
				this.ukm = ((IvParameterSpec)spec).getIV();
			}else throw new InvalidAlgorithmParameterException("unsupported AlgorithmParameterSpec");
		}
	}
	
	public static class VKOGOST34102012_256 extends MSCAPIKeyAgreement {
		
		public VKOGOST34102012_256() {
		}
	}

}
