/*
 * Creates entropy generators from a class name. By default it uses ReadTickCounter, unless the
 * system property named after EntropyGenerator names another class.
 */
package ru.daltevan.crypto.rand;

public abstract class EntropyGeneratorFactory {
	
	private static final String DEFAULT_GENERATOR = ReadTickCounter.class.getName();

	public static EntropyGenerator getInstance() {
		return getInstance(System.getProperty(
				EntropyGenerator.class.getName(), DEFAULT_GENERATOR));
	}

	public static EntropyGenerator getInstance(String entropyGenerator) {
		if (entropyGenerator == null)
			throw new IllegalArgumentException("null entropy generator");
		try {
			// Needs a public no-argument constructor; any reflection failure is rethrown as
			// IllegalArgumentException naming the class.
			return (EntropyGenerator)Class.forName(entropyGenerator).getConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"could not get entropy generator: " + entropyGenerator, e);
		}
	}
	
}
