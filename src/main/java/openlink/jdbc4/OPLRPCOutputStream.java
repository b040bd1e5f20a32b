package openlink.jdbc4;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Writes the big-endian values of a request or a reply. */
class OPLRPCOutputStream extends DataOutputStream
{
  protected OPLRPCOutputStream(OutputStream out)
  {
    // Writes stay in the buffer until flush, so a request reaches the server only when the caller
    // flushes, as SetupSSL does.
    super(new BufferedOutputStream(out, 8192));
  }

  protected void putByte(byte b) throws IOException { writeByte(b); }
  protected void putShort(short s) throws IOException { writeShort(s); }
  protected void putInt(int i) throws IOException { writeInt(i); }

  protected void put_opaque(byte[] b, int off, int len) throws IOException
  {
    write(b, off, len);
  }

  /** The bytes, then pad zero bytes. */
  protected void put_opaque0(byte[] b, int off, int len, int pad) throws IOException
  {
    write(b, off, len);
    put_rnd_bytes(len, pad);
  }

  /** The pad zero bytes that follow a value of len bytes already written. */
  protected void put_rnd_bytes(int len, int pad) throws IOException
  {
    for (int i = 0; i < pad; i++)
      write(0);
  }

  /** A length (-1 for null) and the UTF-8 bytes. */
  protected void putString(String s) throws IOException
  {
    // The length counts UTF-8 bytes, not characters.
    putBytes(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
  }

  protected void putBytes(byte[] b) throws IOException
  {
    // Null goes out as length -1 with no bytes, which getBytes reads back as null; an empty array
    // goes out as length 0.
    writeInt(b == null ? -1 : b.length);
    if (b != null)
      write(b);
  }
}
