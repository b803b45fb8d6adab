package ru.daltevan.crypto.params;

import ru.daltevan.sccsp_obfuscated.GostKeyParameters;
import ru.daltevan.sccsp_obfuscated.Gost3410DomainParameters;

/**
 * Private key bytes with Gost3410DomainParameters. The array reference is kept and returned unchanged,
 * with no copy.
 */
public class GOST3410PrivateKeyParameters extends GostKeyParameters
{
    private byte[] privateKey;
        
    public GOST3410PrivateKeyParameters(byte[] privateKey, Gost3410DomainParameters params) {
        super(true, params);
        this.privateKey = privateKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }
    
}
