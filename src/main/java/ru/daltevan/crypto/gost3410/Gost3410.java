/*
 * Holds parameters, key values and a random source for GOST R 34.10-94, but signing, verifying,
 * key generation and both opaque-key methods all throw UnsupportedOperationException. The
 * constructors build Gost3410Params either from a named set or from p, q and a. setRandom also
 * picks up the PSE when the random source is a Gost28147SecureRandom. clear destroys keyParams
 * when it is set and drops random and pse, and finalize runs clear.
 */
package ru.daltevan.crypto.gost3410;

import java.math.BigInteger;
import java.security.SecureRandom;

import ru.daltevan.crypto.internal.BigIntegerKey;
import ru.daltevan.crypto.internal.MaskedKey;
import ru.daltevan.crypto.pse.OpaquePrivateKey;
import ru.daltevan.crypto.pse.PSE;
import ru.daltevan.crypto.rand.Gost28147SecureRandom;
import ru.daltevan.sccsp_obfuscated.Gost3410Params;

public class Gost3410 implements OpaquePrivateKey {

    protected BigInteger privateKey;
    protected BigInteger publicKey;
    protected BigIntegerKey keyParams;
    protected Gost3410Params params;
    protected SecureRandom random;
    protected PSE pse;

    /**
     * Uses the "DEFAULT" named set and leaves random and pse null.
     */
    public Gost3410() {
        params = new Gost3410Params("DEFAULT");
    }

    public Gost3410(String sboxName) {
	params = new Gost3410Params(sboxName);
    }
    
    public Gost3410(String sboxName, SecureRandom random) {
	this(sboxName);
	setRandom(random);
    }

    public Gost3410(BigInteger p, BigInteger q, BigInteger a) {
        // Passes a null random. setRandom stores null, and since null fails instanceof, pse stays
        // unset.
        this(p, q, a, null);
    }

    public Gost3410(BigInteger p, BigInteger q, BigInteger a, SecureRandom random) {
	params = new Gost3410Params(p, q, a);
	setRandom(random);
    }

    public void clear() {
        // keyParams may be null, so it is checked before destroy.
        MaskedKey maskedKey = keyParams;

        if (maskedKey != null) {
            maskedKey.destroy();
        }
        random = null;
        pse = null;
    }

    public void setPrivateKey(BigInteger privateKey) {
	this.privateKey = privateKey;
    }

    public final void setRandom(SecureRandom random) {
	this.random = random;
	// pse changes only for a Gost28147SecureRandom, so passing any other source keeps the pse
	// taken earlier.
	if (random instanceof Gost28147SecureRandom) {
	    pse = ((Gost28147SecureRandom)random).getPSE();
	}
    }

    public boolean verify(byte[] message, BigInteger r, BigInteger s) {
	throw new UnsupportedOperationException("GOST R 34.10-94 is obsolete");
    }

    public boolean verify(byte[] messageHash, BigInteger[] signature) {
	throw new UnsupportedOperationException("GOST R 34.10-94 is obsolete");
    }

    public BigInteger[] sign(byte[] message) {
	throw new UnsupportedOperationException("GOST R 34.10-94 is obsolete");
    }

    public void generateKey() {
	throw new UnsupportedOperationException("GOST R 34.10-94 is obsolete");
    }
    
    public void setPublicKey(BigInteger publicKey) {
	this.publicKey = publicKey;
    }

    public BigInteger getPrivateKey() {
        return privateKey;
    }
    
    /**
     * Runs clear when the object is collected, so keyParams is destroyed even if clear was never
     * called.
     */
    @Override
    protected void finalize() throws Throwable {
        clear();
        super.finalize();
    }

    public synchronized byte[] getOpaquePrivateKey() {
	throw new UnsupportedOperationException("GOST R 34.10-94 is obsolete");
    }

    public void setOpaquePrivateKey(byte[] linkageInfo) {
	throw new UnsupportedOperationException("GOST R 34.10-94 is obsolete");
    }

}
