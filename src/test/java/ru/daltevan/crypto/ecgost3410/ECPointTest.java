/*
 * Checks point encoding and scalar multiplication on the curve named CP-A. It covers compressed
 * encodings of the first eight multiples of the generator, and the zero multiple.
 */
package ru.daltevan.crypto.ecgost3410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;

public class ECPointTest {

    private static final ECDomainParameters CP_A = new ECDomainParameters("CP-A");

    @Test
    public void compressedPointsCarryTheSec1ParityPrefixAndDecodeBack() {
        for (int k = 1; k <= 8; k++) {
            ECPoint p = CP_A.getGenerator().mul(BigInteger.valueOf(k));
            byte[] encoded = p.encode(true);

            // The compressed form starts with 2 for even y and 3 for odd y. decodePoint must
            // rebuild the full y from x and that parity bit.
            assertEquals(p.getY().toBigInteger().testBit(0) ? 3 : 2, encoded[0]);
            ECPoint decoded = CP_A.getCurve().decodePoint(encoded);
            assertEquals(p.getX().toBigInteger(), decoded.getX().toBigInteger());
            assertEquals(p.getY().toBigInteger(), decoded.getY().toBigInteger());
        }
    }

    @Test
    public void zeroTimesAPointIsInfinity() {
        // Multiplying the generator by zero must give the point at infinity.
        assertTrue(CP_A.getGenerator().mul(BigInteger.ZERO).isInfinity());
    }
}
