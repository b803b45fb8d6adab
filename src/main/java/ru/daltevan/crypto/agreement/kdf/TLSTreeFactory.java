package ru.daltevan.crypto.agreement.kdf;

/**
 * <p>
 * <b>User factory for TLSTree objects.</b>
 * </p>
 * <p>
 * Please refer to documentation on TLSTree for details.
 * </p>
 */
public class TLSTreeFactory
{
	/**
	 * Factory method instantiating generator object.
	 * @param algorithm - name of the algorithm used, valid values are
	 *     covered by omitting the {@code TLSTREE-} prefix
	 */
	public static TLSTree getInstance(String algorithm)
	{
		final TLSTree result;

		// Throws NullPointerException for a null name before any comparison.
		algorithm.getClass();
		// Names match without regard to case, e.g. "magma" also selects Magma.
		if (algorithm.equalsIgnoreCase("Magma"))
			result = new TLSTree.Magma();
		else if (algorithm.equalsIgnoreCase("Kuznyechik"))
			result = new TLSTree.Kuznyechik();
		else
			throw new IllegalArgumentException("unknown algorithm: " +
				algorithm);
		return result;
	}
}
