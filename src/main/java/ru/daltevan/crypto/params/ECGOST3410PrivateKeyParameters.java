/*
 * Pairs raw private key bytes with EC domain parameters and marks the key as private. The array
 * passed in is stored and returned as the same reference.
 */
package ru.daltevan.crypto.params;

import ru.daltevan.crypto.ecgost3410.ECDomainParameters;

public class ECGOST3410PrivateKeyParameters extends ECGOST3410KeyParameters
{
    byte[] privateKey;
        
    public ECGOST3410PrivateKeyParameters(byte[] privateKey, ECDomainParameters params) {
        super(true, params);
        this.privateKey = privateKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }
    
}
