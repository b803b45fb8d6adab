/*
 * Turns an MSCAPIKeySpec, which names a key container, native provider name and type, context
 * flags and key slot, into key objects by opening that container through a new MSCAPIWrapper each
 * time. Private and public keys are supported; reading a spec back from a key and translating keys
 * always fail.
 */
package ru.daltevan.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public class MSCAPIKeyFactory extends KeyFactorySpi {

	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
			throws InvalidKeySpecException {
		if(!(keySpec instanceof MSCAPIKeySpec))
            throw new InvalidKeySpecException("unknown KeySpec type: " + keySpec);
		
		MSCAPIKeySpec mscapiKeySpec = (MSCAPIKeySpec) keySpec;

        // A fresh wrapper per call; the factory caches no context.
        MSCAPIWrapper mscapiWrapper = new MSCAPIWrapper(mscapiKeySpec.getContainer(),
        		mscapiKeySpec.getProvName(),mscapiKeySpec.getProvType(),
        		mscapiKeySpec.getContextFlags());
        
        // A KeyException keeps its cause here, while the public-key path below catches any
        // exception and keeps only its text.
        try {
			return mscapiWrapper.generatePrivateKey(mscapiKeySpec.getKeySpec());
		} catch (KeyException e) {
			throw new InvalidKeySpecException(e);
		}
	}

	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec)
			throws InvalidKeySpecException {
		if(!(keySpec instanceof MSCAPIKeySpec))
            throw new InvalidKeySpecException("unknown KeySpec type: " + keySpec);
		
		MSCAPIKeySpec mscapiKeySpec = (MSCAPIKeySpec) keySpec;

		MSCAPIWrapper mscapiWrapper = new MSCAPIWrapper(mscapiKeySpec.getContainer(),
        		mscapiKeySpec.getProvName(),mscapiKeySpec.getProvType(),
        		mscapiKeySpec.getContextFlags());
        
		try {
			return mscapiWrapper.getPublicKey(mscapiKeySpec.getKeySpec());
		} catch (Exception e) {
			throw new InvalidKeySpecException(e.toString());
		}
	}

	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
			throws InvalidKeySpecException {
        throw new InvalidKeySpecException("unsupported operation");
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		throw new InvalidKeyException("unsupported operation");
	}

}
