/*
 * Derives key and IV bytes from a password and salt with PBKDF2 over a GostHMac. It first makes a
 * native call, and when that method can't be linked it runs a Java loop over the same mac. derive
 * asks for a length rounded up to whole MAC outputs, and the callers trim it.
 * generateDerivedParameters takes the key and then the IV from one output, while
 * generateDerivedMacParameters, which generateDerivedKey also uses, keeps only the first keySize
 * bytes.
 */
package ru.daltevan.crypto.generators;

import java.util.Arrays;

import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.Mac;
import ru.daltevan.crypto.params.KeyParameter;
import ru.daltevan.sccsp_obfuscated.Digest;
import ru.daltevan.sccsp_obfuscated.Gost3411Digest;
import ru.daltevan.sccsp_obfuscated.GostHMac;
import ru.daltevan.sccsp_obfuscated.ParametersWithData;
import ru.daltevan.sccsp_obfuscated.PbeParametersGenerator;

public class PKCS5S2ParametersGenerator extends PbeParametersGenerator
{
    private Mac mac;

    public PKCS5S2ParametersGenerator()
    {
        this.mac = new GostHMac(new Gost3411Digest());
    }
    
    public PKCS5S2ParametersGenerator(Digest digest)
    {
        this.mac = new GostHMac(digest);
    }
    
    public native byte[] nativePKCS5PBKDF2(String algo, byte[] salt, byte[] password, int iterationCount, int dkLen);

    // rounds the requested length up to a whole number of MAC blocks
    private byte[] derive(int keySize) {
	int hLen = mac.getMacSize();
	// Rounds up to whole MAC outputs: with a 32-byte MAC, 40 bytes become (40+31)/32*32 = 64, and
	// 32 stays 32.
	int dkLen = ((keySize + hLen - 1) / hLen) * hLen;
	byte[] result;
	try {
	    result = nativePKCS5PBKDF2(mac.getAlgorithmName(), salt, password, iterationCount, dkLen);
	} catch (UnsatisfiedLinkError e) {
	    // no native library: the same PBKDF2 (RFC 8018) over this.mac
	    result = new byte[dkLen];
	    // The password is the HMAC key for every block and every round.
	    mac.init(new KeyParameter(password));
	    byte[] u = new byte[hLen];
	    for (int b = 0; b < dkLen / hLen; b++) {
		mac.update(salt, 0, salt.length);
		// The block index b+1 is appended as four big-endian bytes, so numbering starts at 1.
		mac.update((byte) ((b + 1) >>> 24));
		mac.update((byte) ((b + 1) >>> 16));
		mac.update((byte) ((b + 1) >>> 8));
		mac.update((byte) (b + 1));
		// Each round MACs the previous u (the first round MACs the salt and index instead), then
		// XORs u into block b. An iterationCount of 0 leaves the block all zero.
		for (int i = 0; i < iterationCount; i++) {
		    if (i > 0)
			mac.update(u, 0, hLen);
		    mac.doFinal(u, 0);
		    mac.reset();
		    for (int j = 0; j < hLen; j++)
			result[b * hLen + j] ^= u[j];
		}
	    }
	    Arrays.fill(u, (byte) 0);
	}
	// Only the native path can leave result null.
	if (result == null) {
	    throw new RuntimeException("PKCS5PBKDF2 with "+mac.getAlgorithmName()+" failed");
	}
	return result;
    }
    
    @Override
    public CipherParameters generateDerivedKey(int keySize)
    {
        return generateDerivedMacParameters(keySize);
    }
    
    @Override
    public CipherParameters generateDerivedParameters(int keySize, int ivSize)
    {
        keySize = keySize / 8;
        ivSize = ivSize / 8;
        
        // One derivation covers both parts. A 256-bit key with a 64-bit IV asks for 40 bytes; the
        // key is a copy of bytes 0-31, and the IV is bytes 32-39 of the same array, given by
        // offset.
        byte[] key = derive(keySize + ivSize);
        return new ParametersWithData(new KeyParameter(Arrays.copyOf(key, keySize)), key, keySize, ivSize);
    }
    
    @Override
    public CipherParameters generateDerivedMacParameters(int keySize)
    {
        keySize = keySize / 8;
        
        byte[] key = derive(keySize);
        // The rounding in derive can return more bytes than asked for. The extra bytes are dropped
        // and the longer array is zeroed.
        if (keySize < key.length) {
            byte[] tmp = new byte[keySize];
            System.arraycopy(key, 0, tmp, 0, keySize);
            Arrays.fill(key, (byte)0);
            key = tmp;
        }
        
        return new KeyParameter(key);
    }
}
