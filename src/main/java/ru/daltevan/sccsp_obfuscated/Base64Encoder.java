/*
 * Converts bytes to and from a 64-symbol text form, writing to an OutputStream and returning how
 * many bytes were written. Encoding maps each 3 input bytes to 4 table symbols and pads a short
 * final group. Decoding uses a reverse table built once in the constructor, skips whitespace, and
 * treats the last four symbols as a separate quantum that may hold padding.
 */
package ru.daltevan.sccsp_obfuscated;

import java.io.IOException;
import java.io.OutputStream;

public class Base64Encoder
    implements Encoder
{
  protected final byte[] encodingTable = { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47 };

  protected byte padding = 61;
  /**
   * Reverse lookup indexed by symbol value. Entries for values not in the encoding table stay 0,
   * so unknown symbols decode as 0 rather than failing.
   */
  protected final byte[] decodingTable = new byte[128];

  public Base64Encoder()
  {
    initialiseDecodingTable();
  }

  private void initialiseDecodingTable()
  {
    for (int i = 0; i < this.encodingTable.length; i++)
      this.decodingTable[this.encodingTable[i]] = (byte)i;
  }

  private boolean ignore(char c)
  {
    return (c == '\n') || (c == '\r') || (c == '\t') || (c == ' ');
  }

  @Override
  public int encode(byte[] data, int off, int length, OutputStream out)
    throws IOException
  {
    // Full 3-byte groups are encoded in the loop and the 1 or 2 leftover bytes below. For length
    // 5, modulus is 2 and dataLength is 3, so the result is 4 + 4 = 8 symbols.
    int modulus = length % 3;
    int dataLength = length - modulus;
    int a1;
    int a2;
    for (int m = off; m < off + dataLength; m += 3)
    {
      a1 = data[m] & 0xFF;
      a2 = data[(m + 1)] & 0xFF;
      int a3 = data[(m + 2)] & 0xFF;
      // The 24 bits of the group are cut into four 6-bit indexes: the top 6 of a1, the low 2 of a1
      // with the top 4 of a2, the low 4 of a2 with the top 2 of a3, then the low 6 of a3.
      out.write(this.encodingTable[(a1 >>> 2 & 0x3F)]);
      out.write(this.encodingTable[(a1 << 4 | a2 >>> 4) & 0x3F]);
      out.write(this.encodingTable[(a2 << 2 | a3 >>> 6) & 0x3F]);
      out.write(this.encodingTable[(a3 & 0x3F)]);
    }
    switch (modulus)
    {
    case 1:
      a1 = data[(off + dataLength)] & 0xFF;
      out.write(this.encodingTable[(a1 >>> 2 & 0x3F)]);
      out.write(this.encodingTable[(a1 << 4 & 0x3F)]);
      out.write(this.padding);
      out.write(this.padding);
      break;
    case 2:
      a1 = data[(off + dataLength)] & 0xFF;
      a2 = data[(off + dataLength + 1)] & 0xFF;
      out.write(this.encodingTable[(a1 >>> 2 & 0x3F)]);
      out.write(this.encodingTable[(a1 << 4 | a2 >>> 4) & 0x3F]);
      out.write(this.encodingTable[(a2 << 2 & 0x3F)]);
      out.write(this.padding);
    }
    return dataLength / 3 * 4 + (modulus == 0 ? 0 : 4);
  }

  @Override
  public int decode(byte[] data, int off, int length, OutputStream out)
    throws IOException
  {
    // Trailing whitespace is trimmed first so that k and the padding checks see the real last four
    // symbols. At least four symbols must remain, and whitespace inside those four is not skipped.
    int i = off + length;
    while ((i > 0) && (ignore((char)data[(i - 1)])))
      i--;
    int j = 0;
    // the last quantum may carry padding and is decoded separately
    int k = i - 4;
    for (int m = off; m < k; m++)
    {
      while ((m < k) && (ignore((char)data[m])))
        m++;
      if (m >= k)
        break;
      byte b1 = this.decodingTable[data[(m++)]];
      while ((m < k) && (ignore((char)data[m])))
        m++;
      byte b2 = this.decodingTable[data[(m++)]];
      while ((m < k) && (ignore((char)data[m])))
        m++;
      byte b3 = this.decodingTable[data[(m++)]];
      while ((m < k) && (ignore((char)data[m])))
        m++;
      byte b4 = this.decodingTable[data[m]];
      // OutputStream.write(int) keeps only the low 8 bits, so high bits left over from shifting
      // the 6-bit values drop out. b4 is read without advancing m because the loop's own m++ steps
      // past it.
      out.write(b1 << 2 | b2 >> 4);
      out.write(b2 << 4 | b3 >> 2);
      out.write(b3 << 6 | b4);
      j += 3;
    }
    // A padding symbol at i-2 means two pads and one output byte; one at i-1 alone means one pad
    // and two bytes; otherwise three bytes are written. For example, eight symbols ending in two
    // pads give 3 + 1 = 4 bytes.
    if (data[(i - 2)] == this.padding)
    {
      byte b1 = this.decodingTable[data[k]];
      byte b2 = this.decodingTable[data[(i - 3)]];
      out.write(b1 << 2 | b2 >> 4);
      j++;
    }
    else if (data[(i - 1)] == this.padding)
    {
      byte b1 = this.decodingTable[data[k]];
      byte b2 = this.decodingTable[data[(i - 3)]];
      byte b3 = this.decodingTable[data[(i - 2)]];
      out.write(b1 << 2 | b2 >> 4);
      out.write(b2 << 4 | b3 >> 2);
      j += 2;
    }
    else
    {
      byte b1 = this.decodingTable[data[k]];
      byte b2 = this.decodingTable[data[(i - 3)]];
      byte b3 = this.decodingTable[data[(i - 2)]];
      byte b4 = this.decodingTable[data[(i - 1)]];
      out.write(b1 << 2 | b2 >> 4);
      out.write(b2 << 4 | b3 >> 2);
      out.write(b3 << 6 | b4);
      j += 3;
    }
    return j;
  }

  @Override
  public int decodeString(String data, OutputStream out)
    throws IOException
  {
    // Same algorithm as decode, but it reads the string's chars from index 0, and each char
    // indexes the 128-entry table directly.
    int i = data.length();
    while ((i > 0) && (ignore(data.charAt(i - 1))))
      i--;
    int j = 0;
    // the last quantum may carry padding and is decoded separately
    int k = i - 4;
    for (int m = 0; m < k; m++)
    {
      while ((m < k) && (ignore(data.charAt(m))))
        m++;
      if (m >= k)
        break;
      byte b1 = this.decodingTable[data.charAt(m++)];
      while ((m < k) && (ignore(data.charAt(m))))
        m++;
      byte b2 = this.decodingTable[data.charAt(m++)];
      while ((m < k) && (ignore(data.charAt(m))))
        m++;
      byte b3 = this.decodingTable[data.charAt(m++)];
      while ((m < k) && (ignore(data.charAt(m))))
        m++;
      byte b4 = this.decodingTable[data.charAt(m)];
      out.write(b1 << 2 | b2 >> 4);
      out.write(b2 << 4 | b3 >> 2);
      out.write(b3 << 6 | b4);
      j += 3;
    }
    if (data.charAt(i - 2) == this.padding)
    {
      byte b1 = this.decodingTable[data.charAt(k)];
      byte b2 = this.decodingTable[data.charAt(i - 3)];
      out.write(b1 << 2 | b2 >> 4);
      j++;
    }
    else if (data.charAt(i - 1) == this.padding)
    {
      byte b1 = this.decodingTable[data.charAt(k)];
      byte b2 = this.decodingTable[data.charAt(i - 3)];
      byte b3 = this.decodingTable[data.charAt(i - 2)];
      out.write(b1 << 2 | b2 >> 4);
      out.write(b2 << 4 | b3 >> 2);
      j += 2;
    }
    else
    {
      byte b1 = this.decodingTable[data.charAt(k)];
      byte b2 = this.decodingTable[data.charAt(i - 3)];
      byte b3 = this.decodingTable[data.charAt(i - 2)];
      byte b4 = this.decodingTable[data.charAt(i - 1)];
      out.write(b1 << 2 | b2 >> 4);
      out.write(b2 << 4 | b3 >> 2);
      out.write(b3 << 6 | b4);
      j += 3;
    }
    return j;
  }
}
