/*
 * Derives key, IV and MAC key bytes from a password and salt through a native PKCS #12 PBKDF
 * routine, and accepts only a Gost3411Digest. Each generate method turns bits into bytes, picks a
 * material id and calls derive. derive passes the digest name, the inherited salt, password and
 * iterationCount to the native call, and turns a null result into a RuntimeException.
 */
package ru.daltevan.crypto.generators;

import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.params.KeyParameter;
import ru.daltevan.sccsp_obfuscated.Digest;
import ru.daltevan.sccsp_obfuscated.Gost3411Digest;
import ru.daltevan.sccsp_obfuscated.ParametersWithData;
import ru.daltevan.sccsp_obfuscated.PbeParametersGenerator;

public class PKCS12ParametersGenerator extends PbeParametersGenerator
{
    /**
     * Each value is passed as the id argument of nativePKCS12PBKDF: the key and MAC methods use
     * one id each, and generateDerivedParameters makes one call with the key id and one with the
     * IV id.
     */
    private static final int MAC_MATERIAL = 3;
    private static final int IV_MATERIAL = 2;
    private static final int KEY_MATERIAL = 1;
    private Digest digest;

    public PKCS12ParametersGenerator()
    {
        this(new Gost3411Digest());
    }
    
    public PKCS12ParametersGenerator(Digest digest)
    {
        this.digest = digest;
        // The digest is stored before this check. A null digest fails instanceof and then throws
        // NullPointerException when its name is read for the message.
        if (!(digest instanceof Gost3411Digest)) {
            throw new IllegalArgumentException("Digest " + digest.getAlgorithmName() + " unsupported");
        }
    }

    public native byte[] nativePKCS12PBKDF(String algo, byte[] salt, byte[] password, int id, int iterationCount, int dkLen);

    // i selects the PKCS #12 material to derive: key, IV or MAC
    private byte[] derive(int i, int keySize) {
        byte[] result = nativePKCS12PBKDF(digest.getAlgorithmName(), salt, password, i, iterationCount, keySize);
	if (result == null) {
	    throw new RuntimeException("PKCS12PBKDF with "+digest.getAlgorithmName()+" failed");
	}
	return result;
    }
    
    @Override
    public CipherParameters generateDerivedKey(int keySizeInBits)
    {
        // Integer division drops leftover bits: 256 bits asks for 32 bytes, 100 bits for 12.
        byte[] key = derive(KEY_MATERIAL, keySizeInBits / 8);
	return new KeyParameter(key);
    }
    
    @Override
    public CipherParameters generateDerivedParameters(int keySizeInBits, int ivSizeInBits)
    {
        int keySize = keySizeInBits / 8;
        int ivSize = ivSizeInBits / 8;
        
        byte[] key = derive(KEY_MATERIAL, keySize);
        byte[] iv = derive(IV_MATERIAL, ivSize);
        // The IV comes from its own native call with id 2, and the whole iv array is wrapped from
        // offset 0 for ivSize bytes.
        return new ParametersWithData(new KeyParameter(key), iv, 0, ivSize);
    }
    
    @Override
    public CipherParameters generateDerivedMacParameters(int keySizeInBits)
    {
        byte[] key = derive(MAC_MATERIAL, keySizeInBits / 8);
	return new KeyParameter(key);
    }
}
