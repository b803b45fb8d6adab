/*
 * Signs and verifies messages with a Gost3410 primitive, built on every call from the key's prime,
 * subgroup order and generator. init stores a private key (optionally with a SecureRandom) for
 * signing or a public key for verifying. Each method casts the stored key back to the type it
 * needs. The random source is passed only to the signing primitive.
 */
package ru.daltevan.sccsp_obfuscated;

import java.math.BigInteger;
import java.security.SecureRandom;

import ru.daltevan.crypto.CipherParameters;
import ru.daltevan.crypto.gost3410.Gost3410;
import ru.daltevan.crypto.params.GOST3410PrivateKeyParameters;
import ru.daltevan.crypto.params.GOST3410PublicKeyParameters;

public class Gost341094Signer implements RandomizedSigner
{

    GostKeyParameters key;
    SecureRandom random;


    @Override
    public SecureRandom getRandom()
    {
        return random;
    }


    @Override
    public void setRandom(SecureRandom random)
    {
        this.random = random;
    }


    @Override
    public void init(boolean forSigning, CipherParameters param)
    {
        // For signing, a ParametersWithRandom supplies both the random source and the wrapped
        // private key. A bare private key leaves random as it was, whether set earlier or through
        // setRandom. Parameters of the wrong type fail with ClassCastException.
        if (forSigning)
            if (param instanceof ParametersWithRandom)
            {
                ParametersWithRandom rParam = (ParametersWithRandom)param;

                random = rParam.getRandom();
                key = (GOST3410PrivateKeyParameters)rParam.getParameters();

                return;
            }
            else
                key = (GOST3410PrivateKeyParameters)param;
        else
            key = (GOST3410PublicKeyParameters)param;
    }


    @Override
    public boolean verifySignature(byte[] message, BigInteger r, BigInteger s)
    {
        final Gost3410Params params = key.getDomainParameters();
        final Gost3410 signer = new Gost3410(params.getPrime(), params.getSubgroupOrder(),
                params.getGenerator());

        // Valid only after init for verification; a stored private key raises ClassCastException
        // here.
        signer.setPublicKey(((GOST3410PublicKeyParameters)key).getPublicValue());

        return signer.verify(message, r, s);
    }


    @Override
    public BigInteger[] generateSignature(byte[] message)
    {
        final Gost3410Params params = key.getDomainParameters();
        final Gost3410 signer = new Gost3410(params.getPrime(), params.getSubgroupOrder(),
                params.getGenerator(), random);

        signer.setOpaquePrivateKey(((GOST3410PrivateKeyParameters)key).getPrivateKey());

        return signer.sign(message);
    }
}
