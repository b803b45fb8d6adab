package ru.daltevan.sccsp_obfuscated;

import ru.daltevan.crypto.ecgost3410.ECPoint;

/**
 * A shared secret of an EC key agreement: the shared curve point.
 */
public class ECSharedSecret implements SharedSecret
{
    private final ECPoint point;

    public ECSharedSecret(ECPoint point)
    {
        this.point = point;
    }

    public ECPoint getPoint()
    {
        return point;
    }
}
