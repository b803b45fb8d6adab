package ru.daltevan.sccsp_obfuscated;

/**
 * Statistical check of generator output: the monobit test (the count of one bits lies within
 * four standard deviations of half the bits) and, when full is set, the long-run test of
 * FIPS 140-2 (no run of equal bits of 26 or more).
 */
public final class RandomnessTest
{
	public static boolean passes(byte[] data, boolean full)
	{
		int n = data.length * 8, ones = 0, run = 0, last = -1;
		for (int i = 0; i < n; i++)
		{
			int bit = (data[i >> 3] >> (i & 7)) & 1;
			ones += bit;
			run = (bit == last) ? run + 1 : 1;
			last = bit;
			if (full && run >= 26)
				return false;
		}
		// 4σ = 4·sqrt(n)/2; compared squared to stay in integers
		long d = 2L * ones - n;
		return d * d <= 16L * n;
	}

	private RandomnessTest()
	{
	}
}
