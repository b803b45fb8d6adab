package ru.daltevan.crypto.ecgost3410;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Self-tests of EC GOST R 34.10: the signature example of GOST R 34.10-2012 (appendix A.1), a
 * sign/verify round trip, and key agreement by two parties. Each method throws RuntimeException
 * on the first failure.
 */
public final class SelfTest
{
    private static BigInteger hex(String s)
    {
        return new BigInteger(s, 16);
    }

    private static ECPoint point(ECDomainParameters params, String x, String y)
    {
        ECurve c = params.getCurve();
        return new ECPointAffine(c, new ECFieldElement(c.getQ(), hex(x)), new ECFieldElement(c.getQ(), hex(y)));
    }

    public static void testECGost3410() throws RuntimeException
    {
        ECGost3410 ec = new ECGost3410("TEST", new SecureRandom());
        // GOST R 34.10-2012, A.1: public key, e and the signature (r, s).
        ec.setPublicKey(point(ec.getDomainParameters(),
                "7F2B49E270DB6D90D8595BEC458B50C58585BA1D4E9B788F6689DBD8E56FD80B",
                "26F1B489D6701DD185C8413A977B3CBBAF64D1C593D26627DFFB101A87FF77DA"));
        byte[] e = org.bouncycastle.util.encoders.Hex.decode(
                "2DFBC1B372D89A1188C09C52E0EEC61FCE52032AB1022E8E67ECE6672B043EE5");
        if (!ec.verify(e, hex("41AA28D2F1AB148280CD9ED56FEDA41974053554A42767B83AD043FD39DC0493"),
                hex("01456C64BA4642A1653C235A98A60249BCD6D3F746B631DF928014F6C5BF9C40")))
            throw new RuntimeException("ECGOST3410 test fails");

        ec = new ECGost3410("CP-A", new SecureRandom());
        ec.generateKeyPair();
        BigInteger[] sig = ec.sign(e);
        if (!ec.verify(e, sig))
            throw new RuntimeException("ECGOST3410 test fails");
        e[0] ^= 1;
        if (ec.verify(e, sig))
            throw new RuntimeException("ECGOST3410 test fails");
    }

    /**
     * Both parties must reach the same point d_A·Q_B = d_B·Q_A.
     */
    public static void testECDH() throws RuntimeException
    {
        agree(BigInteger.ONE, "ECDH");
    }

    /**
     * VKO GOST R 34.10-2001 (RFC 4357, 5.2): K = (UKM·d_A mod n)·Q_B, equal for both parties.
     */
    public static void testVKOECDH() throws RuntimeException
    {
        agree(new BigInteger(1, new byte[] {
            (byte)0x1D, (byte)0x80, (byte)0x60, (byte)0x3C, (byte)0x85, (byte)0x44, (byte)0xC7, (byte)0x27 }), "VKO ECDH");
    }

    private static void agree(BigInteger ukm, String name)
    {
        SecureRandom random = new SecureRandom();
        ECGost3410 a = new ECGost3410("CP-XA", random);
        ECGost3410 b = new ECGost3410("CP-XA", random);
        a.generateKeyPair();
        b.generateKeyPair();
        BigInteger n = a.getDomainParameters().getOrder();
        ECPoint ka = b.getPublicKey().mul(ukm.multiply(a.privateKey.toBigInteger()).mod(n));
        ECPoint kb = a.getPublicKey().mul(ukm.multiply(b.privateKey.toBigInteger()).mod(n));
        if (ka.isInfinity() || !ka.getX().equals(kb.getX()) || !ka.getY().equals(kb.getY())
                || !a.validatePoint(ka, false))
            throw new RuntimeException(name + " test fails");
    }
}
