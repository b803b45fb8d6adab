/*
 * Signs by passing the digest to a hardware security module. init stores the key in the inherited
 * keyParams field, and generateSignature casts it to PasswordKeyParameters, so it works only after
 * an init for signing.
 */
package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;

import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.hsm.HSMWrapper;
import ru.daltevan.crypto.params.ECGOST3410KeyParameters;
import ru.daltevan.crypto.params.ECGOST3410PublicKeyParameters;
import ru.daltevan.crypto.params.PasswordKeyParameters;

public class HSMSigner extends GostSigner
{

    @Override
    public void init(boolean forSigning, CipherParameters params)
    {
        ECGOST3410KeyParameters key;
        if (forSigning) {
            if (params instanceof PasswordKeyParameters) {
                key = (PasswordKeyParameters) params;
            } else {
                throw new IllegalArgumentException(
                        "unknown parameters type: " + params.getClass().getName());
            }
        } else {
            // For verification the parameters are cast directly, so any type other than
            // ECGOST3410PublicKeyParameters throws ClassCastException.
            key = (ECGOST3410PublicKeyParameters) params;
        }
        keyParams = key;
    }

    @Override
    public BigInteger[] generateSignature(byte[] udVal)
    {
        PasswordKeyParameters pkParams = (PasswordKeyParameters) keyParams;
        HSMWrapper hsmWrapper = new HSMWrapper(pkParams.getUser());
        hsmWrapper.setPIN(pkParams.getPassword());
        byte[] sign = hsmWrapper.signDigest(udVal, pkParams.getAlias());
        BigInteger[] signature = new BigInteger[2];
        byte[] part = new byte[sign.length / 2];
        System.arraycopy(sign, 0, part, 0, part.length);
        // The module's output is split into two equal halves: the first half becomes signature[1]
        // and the second becomes signature[0], each read as an unsigned big-endian number. For
        // example, a 64-byte result gives two 32-byte values.
        signature[1] = new BigInteger(1, part);
        System.arraycopy(sign, sign.length / 2, part, 0, part.length);
        signature[0] = new BigInteger(1, part);
        return signature;
    }
}
