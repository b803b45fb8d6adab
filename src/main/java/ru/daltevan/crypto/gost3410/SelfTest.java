package ru.daltevan.crypto.gost3410;

import java.math.BigInteger;
import java.security.SecureRandom;

import ru.daltevan.sccsp_obfuscated.Gost3410Legacy;

public final class SelfTest {

    /**
     * tests the implementation of <code>Gost34.1094DH</code> algorithm.
     * 
     * @exception RuntimeException if the Gost3410 algorithm produces an erroneous
     * output.
     */
    public static void testGost3410DH() throws RuntimeException {
	// Both parties share one random and the "DEFAULT" parameter name.
	SecureRandom random = new SecureRandom();
	Gost3410Legacy a = new Gost3410Legacy("DEFAULT", random);
	a.generateKey();
	Gost3410Legacy b = new Gost3410Legacy("DEFAULT", random);
	b.generateKey();
	BigInteger z1 = a.computeLegacyValue(b.getPrivateKey());
	BigInteger z2 = b.computeLegacyValue(a.getPrivateKey());
	// The test passes only if each party, given the other's getPrivateKey result, computes the
	// same value.
	if (!z1.equals(z2)) {
	    throw new RuntimeException("Gost3410DH test fails");
	}
    }

    /**
     * tests the implementation of <code>Gost3410</code>, using a set of test data.
     * 
     * @exception RuntimeException if the Gost3410 algorithm produces an erroneous
     * output.
     */
    public static void testGost3410() throws RuntimeException {
	SecureRandom random = new SecureRandom();
	byte[] message = new byte[32];
	Gost3410 g = new Gost3410("DEFAULT", random);

	g.generateKey();
	random.nextBytes(message);
	if (!g.verify(message, g.sign(message))) {
	    throw new RuntimeException("Gost3410 test fails");
	}
    }
}
