/*
 * Formats byte arrays, big integers and elliptic-curve values as hexadecimal for debugging, either
 * returned as an aligned string by dump or printed to standard output by hex, and compare checks
 * two byte arrays and prints both of them when they differ. Every output goes through the shared
 * hexDigits table, and the labelled hex overloads print a title and element count before
 * delegating to the unlabelled array printers.
 */
package ru.daltevan.util;

import java.math.BigInteger;

import ru.daltevan.crypto.ecgost3410.ECFieldElement;
import ru.daltevan.crypto.ecgost3410.ECPoint;

/**
 * <p>Интерфейс вывода данных.</p>
 */
public class Dump {
	/** Массив шестнадцатеричных цыфр */
	static char[] hexDigits = new char[] {'0', '1', '2', '3', '4', '5', '6', '7',
										  '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	/**
	 * A null on either side returns false without printing anything.
	 */
	public static boolean compare(byte[] expected, byte[] out) {
		if ((expected == null) || (out == null))
			return false;

		if (expected.length != out.length) {
			System.out.println("expected.length=" + expected.length + " out.length=" + out.length);
			hex("expected", expected);
			hex("out", out);
			return false;
		}

		for (int i = 0; i < expected.length; i++) {
			if (expected[i] != out[i]) {
				// Only the first differing offset is reported, and its bytes print as signed
				// decimals, so 0xff shows as -1.
				System.out.println("offset " + i + ": expected[i]=" + expected[i] + " out[i]=" + out[i]);
				hex("expected", expected);
				hex("out", out);
				return false;
			}
		}
		return true;
	}

	public static String dump(String label, BigInteger value) {
		return dump(label, value, 16, 16, ':');
	}

	public static String dump(String label, BigInteger value, int indent, int valuesInRow, char separator) {
		if (value == null)
			return null;

		// toByteArray is two's complement, so a positive value whose top bit is set gains a
		// leading 00 byte, which appears in the dump.
		return dump(label, value.toByteArray(), indent, valuesInRow, separator);
	}

	public static String dump(String label, byte[] value) {
		return dump(label, value, 16, 16, ':');
	}

	public static String dump(String label, byte[] value, int indent, int valuesInRow, char separator) {
		if (value == null)
			return null;


		StringBuffer dump = new StringBuffer();
		String nl = System.getProperty("line.separator");
		// Hex columns start at the larger of indent and the label length, so every row lines up
		// under the first one.
		int l = indent;
		if (label.length() > indent)
			l = label.length();

		dump.append(label);

		for (int i = 0; i < value.length; i++) {
			// valuesInRow must be positive, because a zero value makes this modulo throw
			// ArithmeticException once the array is non-empty.
			if (i % valuesInRow == 0) {
				if (i != 0)
					dump.append(nl);

				int ind;
				// The first row is padded from the end of the label, and later rows from column
				// zero. With label "key" and indent 16, 13 spaces follow the label and 16 lead
				// each later row.
				if (i == 0)
					ind = label.length();
				else
					ind = 0;

				while (ind < l) {
					dump.append(" ");
					ind++;
				}
			}

			// Masking after the shift drops the sign extension, so byte -1 prints as "ff" and not
			// as an out-of-range index.
			dump.append(hexDigits[(value[i] >> 4) & 0xf]);
			dump.append(hexDigits[value[i] & 0xf]);
			// The separator is also appended after the last byte of each full row, before the line
			// break, so only the final byte has none after it.
			if (i != value.length - 1)
				dump.append(separator);
		}

		return dump.toString();
	}

	public static void hex(byte a) {
   		System.out.print("" + hexDigits[(a >> 4) & 0xf] + hexDigits[a & 0xf]);
	}

	public static void hex(char a) {
    	System.out.print("" + hexDigits[(a >> 12) & 0xf] + hexDigits[(a >> 8) & 0xf] + hexDigits[(a >> 4) & 0xf] + hexDigits[a & 0xf]);
	}

	public static void hex(int a) {
   		System.out.print("" + hexDigits[(a >> 28) & 0xf] + hexDigits[(a >> 24) & 0xf] +
                             hexDigits[(a >> 20) & 0xf] + hexDigits[(a >> 16) & 0xf] +
                             hexDigits[(a >> 12) & 0xf] + hexDigits[(a >> 8) & 0xf] +
                             hexDigits[(a >> 4) & 0xf] + hexDigits[a & 0xf]);
	}

	public static void hex(long a) {
		// Long.toHexString does not pad, so 255 prints as "ff" and not as 16 digits like the
		// fixed-width int form.
		System.out.print(Long.toHexString(a));
	}

	public static void hex(String title, BigInteger bi) {
		if (bi == null)
			return;
		System.out.print(title + "(" + bi.bitLength() + "): ");
		hex(bi.toByteArray());
	}

    public static void hex(String title, ECFieldElement fe) {
		if (fe == null)
			return;
		System.out.print(title + "(" + fe.x.bitLength() + "): ");
		hex(fe.x.toByteArray());
	}

    public static void hex(String title, ECPoint p) {
		if (p == null)
			return;
		// A point prints as two separate dumps, titled with ".x" and ".y" appended.
		hex(title + ".x", p.getX().x.toByteArray());
		hex(title + ".y", p.getY().x.toByteArray());
	}

	public static void hex(String title, byte[] a) {
		if (a == null)
			return;
		System.out.print(title + "(" + a.length + "): ");
		hex(a);
	}

	public static void hex(String title, byte[] a, int offset, int length) {
		if (a == null)
			return;
		// The count shown is the slice length and not the whole array length.
		System.out.print(title + "(" + length + "): ");
		hex(a, offset, length);
	}

	public static void hex(String title, char[] a) {
		if (a == null)
			return;
		System.out.print(title + "(" + a.length + "): ");
		hex(a);
	}

	public static void hex(String title, int[] a) {
		if (a == null)
			return;
			System.out.print(title + "(" + a.length + "): ");
		hex(a);
	}

	public static void hex(String title, long[] a) {
		if (a == null)
			return;
		System.out.print(title + "(" + a.length + "): ");
		hex(a);
	}

	public static void hex(String title, short[] a) {
		if (a == null)
			return;
			System.out.print(title + "(" + a.length + "): ");
		hex(a);
	}

	public static void hex(short a) {
   		System.out.print("" + hexDigits[(a >> 12) & 0xf] + hexDigits[(a >> 8) & 0xf] +
                             hexDigits[(a >> 4) & 0xf] + hexDigits[a & 0xf]);
	}

	public static void hex(byte[] a) {
		if (a == null)
			return;
		for (int i = 0; i < a.length; i++) {
			// Each 16-byte row begins on a new line with an eight-digit offset from hex(int), so
			// output always starts with an empty line.
			if (i % 16 == 0) {
				System.out.println("");
                hex(i);
                System.out.print("   ");
			}
            hex(a[i]);
			System.out.print(" ");
		}
		System.out.println();
	}

	public static void hex(byte[] a, int offset, int length) {
		if (a == null)
			return;
		for (int i = 0; i < length; i++) {
			if (i % 16 == 0) {
				System.out.println("");
                // The row offset counts from the start of the slice and not from the start of the
                // array.
                hex(i);
                System.out.print("   ");
			}
            hex(a[offset + i]);
			System.out.print(" ");
		}
		System.out.println();
	}

	public static void hex(byte[] a, boolean multiline) {
		if (a == null)
			return;
		for (int i = 0; i < a.length; i++) {
			// With multiline false the bytes print as one unbroken run of hex digits with no
			// offsets or spaces.
			if (multiline && i % 16 == 0) {
				System.out.println("");
                hex(i);
                System.out.print("   ");
			}
            hex(a[i]);
			if (multiline)
            	System.out.print(" ");
		}
		System.out.println();
	}

	public static void hex(char[] a) {
		if (a == null)
			return;
		for (int i = 0; i < a.length; i++) {
    		hex(a[i]);
    		System.out.print(" ");
		}
		System.out.println();
	}

	public static void hex(int[] a) {
		if (a == null)
			return;
		for (int i = 0; i < a.length; i++) {
    		hex(a[i]);
    		System.out.print(" ");
		}
		System.out.println();
	}

	public static void hex(long[] a) {
		if (a == null)
			return;
		for (int i = 0; i < a.length; i++) {
    		hex(a[i]);
    		System.out.print(" ");
		}
		System.out.println();
	}

	public static void hex(short[] a) {
		if (a == null)
			return;
		for (int i = 0; i < a.length; i++) {
    		hex(a[i]);
    		System.out.print(" ");
		}
		System.out.println();
	}
}
