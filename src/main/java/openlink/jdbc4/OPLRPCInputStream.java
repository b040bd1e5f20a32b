/*
 * Decodes big-endian integers and length-prefixed byte strings from a socket stream through an
 * 8192-byte buffer, forming the reading half of the wire format; getBytes reads the length prefix,
 * and getString decodes those bytes as UTF-8.
 */
package openlink.jdbc4;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads the big-endian values of a request or a reply. */
class OPLRPCInputStream extends DataInputStream
{
  protected OPLRPCInputStream(InputStream in)
  {
    super(new BufferedInputStream(in, 8192));
  }

  protected byte getByte() throws IOException { return readByte(); }
  protected short getShort() throws IOException { return readShort(); }
  protected int getInt() throws IOException { return readInt(); }

  protected void get_opaque(byte[] b, int off, int len) throws IOException
  {
    readFully(b, off, len);
  }

  protected String getString() throws IOException
  {
    byte[] b = getBytes();
    return b == null ? null : new String(b, StandardCharsets.UTF_8);
  }

  /**
   * A length of -1 means null and 0 means an empty array; anything below -1 is rejected, e.g. -2
   * throws message 43.
   */
  protected byte[] getBytes() throws IOException
  {
    int len = readInt();
    if (len < -1)
      throw new IOException(OPLMessage.getMessage(43));
    byte[] b = len < 0 ? null : new byte[len];
    if (b != null)
      readFully(b);
    return b;
  }
}
