package ru.daltevan.sccsp_obfuscated;

import java.security.SecureRandom;

import ru.daltevan.crypto.ecgost3410.ECDomainParameters;
import ru.daltevan.crypto.ecgost3410.ECGost3410;
import ru.daltevan.crypto.params.ECGOST3410PrivateKeyParameters;
import ru.daltevan.crypto.params.ECGOST3410PublicKeyParameters;

/**
 * <p>
 * Генератор ключевой пары алгоритма ГОСТ Р 34.10
 * </p>
 */
public class EcGost3410KeyPairGenerator implements KeyPairSource
{
	SecureRandom random;
	ECDomainParameters domainParameters;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CipherParametersPair generateKeyPair()
	{
		// init must run first, otherwise both the domain parameters and the random are null here.
		ECGost3410 gost3410Cipher = new ECGost3410(domainParameters, random);

		// Формирование ключевой пары алгоритма ГОСТ Р 34.10
		gost3410Cipher.generateKeyPair();

		// Both halves of the pair share the same domainParameters instance.
		return new CipherParametersPair(
				new ECGOST3410PublicKeyParameters(gost3410Cipher
						.getPublicKey(), domainParameters),
				new ECGOST3410PrivateKeyParameters(gost3410Cipher
						.getOpaquePrivateKey(), domainParameters));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(RandomParameters parameters)
	{
		// Only EcKeyGenerationParameters are accepted; any other RandomParameters throws
		// ClassCastException.
		EcKeyGenerationParameters rParams = (EcKeyGenerationParameters) parameters;
		random = rParams.getRandom();
		domainParameters = rParams.getDomainParameters();
	}
}
