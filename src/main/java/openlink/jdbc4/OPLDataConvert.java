package openlink.jdbc4;

/** Byte conversions for long data: hexadecimal text, two-byte (big-endian) characters, UTF-8 counts. */
class OPLDataConvert
{
  private static final byte[] hex = "0123456789ABCDEF".getBytes();

  /** The number of characters that len bytes of UTF-8 hold. */
  protected static int utf8_length(byte[] b, int off, int len)
  {
    int n = 0;
    // Counts each byte that is not a continuation byte (10xxxxxx); e.g. é as C3 A9 counts 1.
    for (int i = off; i < off + len; i++)
      if ((b[i] & 0xC0) != 0x80)
        n++;
    return n;
  }

  /** Writes two hexadecimal digits for each of len bytes; each byte is read before its digits are written. */
  protected static boolean Bin2Hex(byte[] src, int off, int len, byte[] dst, int dstOff)
  {
    // Writes nothing and returns false when dst lacks room for 2*len bytes; e.g. len 3 needs 6.
    if (dstOff + 2 * len > dst.length)
      return false;
    for (int i = 0; i < len; i++) {
      int b = src[off + i] & 0xFF;
      dst[dstOff + 2 * i] = hex[b >> 4];
      dst[dstOff + 2 * i + 1] = hex[b & 15];
    }
    return true;
  }

  protected static void Hex2Bin(byte[] buf, int len, byte[] dst, int dstOff) throws DataConvertException
  {
    // A trailing odd byte is skipped; e.g. 5 bytes give 2.
    for (int i = 0; i + 1 < len; i += 2)
      dst[dstOff + i / 2] = (byte) (digit(buf[i]) << 4 | digit(buf[i + 1]));
  }

  /** Like Hex2Bin, for digits written as two-byte characters. */
  protected static void UHex2Bin(byte[] buf, int len, byte[] dst, int dstOff) throws DataConvertException
  {
    // Only the low byte of each two-byte character is read as a digit; e.g. 10 bytes give 2.
    for (int i = 0; i + 3 < len; i += 4)
      dst[dstOff + i / 4] = (byte) (digit(buf[i + 1]) << 4 | digit(buf[i + 3]));
  }

  /** Keeps the low byte of each two-byte character. */
  protected static void Uni2Ascii(byte[] buf, int len, byte[] dst, int dstOff)
  {
    // A trailing odd byte is skipped.
    for (int i = 0; i + 1 < len; i += 2)
      dst[dstOff + i / 2] = buf[i + 1];
  }

  private static int digit(byte c) throws DataConvertException
  {
    // Lower-case digits are accepted as well as upper case.
    int d = Character.digit(c, 16);
    if (d < 0)
      throw new DataConvertException(OPLMessage.getMessage(44));
    return d;
  }
}
