package openlink.jdbc4;

import java.io.IOException;
import java.io.InputStream;

/** A long value that the agent deferred: it is read later, in pieces, through dbsv_getdata. */
class OPLInputStreamFactory
{
  protected int type, col, row;

  protected OPLInputStreamFactory(int type, int col, int row)
  {
    this.type = type;
    this.col = col;
    this.row = row;
  }

  /** The value of cell (row, col) of the last fetch on cursor hstmt; each read asks for the next piece. */
  protected InputStream getStream(final Api api, final int hstmt)
  {
    return new InputStream() {
      private byte[] piece = new byte[0];
      private int pos;

      public int read() throws IOException
      {
        byte[] b = new byte[1];
        // Masked to 0..255 so that a 0xFF byte is not mistaken for -1, the end of stream.
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
      }

      public int read(byte[] b, int off, int len) throws IOException
      {
        // Loops so that an empty piece fetches again instead of returning 0. A null piece marks
        // the end, and after it -1 comes back with no further call.
        while (piece != null && pos >= piece.length) {
          try {
            piece = api.dbsv_getdata(hstmt, row, col, Driver.defaultDelayFetchSize).data;
          } catch (DRVException e) {
            throw new IOException(e.getMessage(), e);
          }
          pos = 0;
        }
        if (piece == null)
          return -1;
        int n = Math.min(len, piece.length - pos);
        System.arraycopy(piece, pos, b, off, n);
        pos += n;
        return n;
      }
    };
  }
}
