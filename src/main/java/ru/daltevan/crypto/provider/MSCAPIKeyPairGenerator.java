/*
 * Generates a key pair inside a native key container described by an MSCAPIParameterSpec. That
 * spec must be supplied through initialize(AlgorithmParameterSpec, ...) before generateKeyPair,
 * since parameterSpec is null until then. The SecureRandom is never used, and size-based
 * initialize is rejected.
 */
package ru.daltevan.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.UUID;

public final class MSCAPIKeyPairGenerator extends KeyPairGeneratorSpi {
    private MSCAPIParameterSpec parameterSpec;

    public MSCAPIKeyPairGenerator() {
        super();
    }

    public KeyPair generateKeyPair() {
        try {
        	String container = parameterSpec.getContainer();
        	// With no container name, a random UUID string names a new one, so each such call uses
        	// a distinct container.
        	if(container==null)
        		container = UUID.randomUUID().toString();
            MSCAPIWrapper mscapiWrapper = new MSCAPIWrapper(container,
            		parameterSpec.getProvName(),parameterSpec.getProvType(),
            		parameterSpec.getContextFlags());
            return mscapiWrapper.generateKeyPair(parameterSpec.getKeySpec(),parameterSpec.getKeyFlags());
        } catch (KeyException e) {
            // The KeyException is rethrown unchecked because generateKeyPair declares no checked
            // exceptions.
            throw new ProviderException(e);
        }
    }

    public void initialize(int keysize, SecureRandom secureRandom) {
    	throw new UnsupportedOperationException("not implemented");
    }

    public void initialize(AlgorithmParameterSpec algParamSpec, SecureRandom secureRandom)
    		throws InvalidAlgorithmParameterException {
        if (!(algParamSpec instanceof MSCAPIParameterSpec)) {
            throw new InvalidAlgorithmParameterException("parameter object not a CSPParameterSpec");
        }

        this.parameterSpec = (MSCAPIParameterSpec)algParamSpec;
    }
}
