package ru.daltevan.util;

public final class Arrays
{
    /**
	 * 	Prevent instances of this class being constructed.
	 */
	private Arrays()
	{
	}

	/**
	 * 	Compareive two byte arrays.
	 * 
	 *  @param  one			one byte array.
	 *  @param	two			two byte array.
	 *  @return	true if byte array equals.
	 */
	public static boolean areEqual(
			byte[]	one,
			byte[]	two)
	{
		// The same reference counts as equal, so two nulls compare equal.
		if (one == two)
			return true;

		// Exactly one null is never equal to the other array.
		if ((one == null) || (two == null))
			return false;

		if (one.length != two.length)
			return false;

			for (int i = 0; i != one.length; i++)
		{
			if (one[i] != two[i])
				return false;
		}

		return true;
	}

	/**
	 * 	Compareive two int arrays.
	 * 
	 *  @param  one			one integer array.
	 *  @param	two			two integer array.
	 *  @return	true if int array equals.
	 */
	public static boolean areEqual(
			int[]	one,
			int[]	two)
	{
		if (one == two)
			return true;

		if ((one == null) || (two == null))
			return false;

		if (one.length != two.length)
			return false;

		for (int i = 0; i != one.length; i++)
		{
			if (one[i] != two[i])
				return false;
		}

		return true;
	}

	/**
	 * 	Access to a one byte array.
	 * 
	 *  @param  array		one byte array.
	 *  @return	another array
	 */
	public static byte[] clone(
			byte[]	array)
	{
		if (array == null)
			return null;

		// The copy has the same length, so later writes to it leave the source untouched. A null
		// input gives null.
		byte[] copy = new byte[array.length];
		
		System.arraycopy(array, 0, copy, 0, array.length);
		return copy;
	}

	/**
	 * 	Access to a one int array.
	 * 
	 *  @param  array		one int array.
	 *  @return	another array
	 */
	public static int[] clone(
			int[] array)
	{
		if (array == null)
			return null;

		int[] copy = new int[array.length];
		
		System.arraycopy(array, 0, copy, 0, array.length);
		return copy;
	}

	/**
	 * 	Filling a byte array value.
	 * 
	 *  @param  array	byte array.
	 *  @param  value   byte value.
	 */
	public static void fill(
			byte[]	array,
			byte	value)
	{
		// A null array throws NullPointerException. An empty array is left as it is.
		for (int i = 0; i < array.length; i++)
		{
			array[i] = value;
		}
	}

	/**
	 * 	Filling a long array value.
	 * 
	 *  @param  array	long array.
	 *  @param  value   long value.
	 */
	public static void fill(
			long[]	array,
			long	value)
	{
		for (int i = 0; i < array.length; i++)
		{
			array[i] = value;
		}
	}

	/**
	 * 	Filling a short array value.
	 * 
	 *  @param  array	short array.
	 *  @param  value   short value.
	 */
	public static void fill(
			short[]	array,
			short	value)
	{
		for (int i = 0; i < array.length; i++)
		{
			array[i] = value;
		}
	}

	/**
	 * 	Accumulated calculations.
	 * 
	 *  @param  data	byte data.
	 */
	public static int hashCode(
			byte[] data)
	{
		int	hash = 0;
		
		if (data != null)
		{
			for (int i = 0; i != data.length; i++)
			{
				// Each byte is shifted left by 0 to 3 bits according to its position, so {1, 0}
				// hashes to 1 and {0, 1} to 2. Results stay within 0..0x7F8. Null and empty both
				// give 0.
				hash ^= ((data[i] & 0xff) << (i % 4));
			}
		}
		
		return hash;
	}
}
