/*
 * Pools at most 16 released byte arrays; getBuffer reuses the first one that fits, zeroed, and
 * allocates only when none does.
 */
package openlink.jdbc4;

import java.util.Arrays;
import java.util.Vector;

/** Keeps a few released Dataset buffers for reuse. */
class BufferCache
{
  private static final Vector<byte[]> free = new Vector<>();

  protected static synchronized byte[] getBuffer(int size)
  {
    for (int i = 0; i < free.size(); i++) {
      byte[] b = free.get(i);
      // Fit example: size 100 takes lengths 100 through 1224.
      if (b.length >= size && b.length <= 2 * size + 1024) {
        free.remove(i);
        Arrays.fill(b, (byte) 0);
        return b;
      }
    }
    return new byte[size];
  }

  protected static synchronized void putBuffer(byte[] b)
  {
    if (free.size() < 16)
      free.add(b);
  }
}
