/*
 * Prepares one SQL text on the agent at construction, reads its parameter and column descriptions,
 * and keeps the parameter values in a one-row Dataset sized from those descriptions. Every setter
 * goes through var, which checks the statement and the 1-based index and then returns the cell to
 * write. The stream setters either keep a long value as a stream or read it into a plain value at
 * once. execute passes the row to the inherited exec, addBatch snapshots it, and clearParameters
 * replaces it with a fresh empty row.
 */
package openlink.jdbc4;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import static openlink.jdbc4.OPLMessage.unsupported;

/** A statement prepared once on its cursor; its parameters are the cells of a one-row Dataset. */
public class OPLPreparedStatement extends OPLStatement implements PreparedStatement
{
  /**
   * Set once by the constructor. parDesc.length is the parameter count that bounds var and decides
   * whether execute sends the row, and colDesc is empty when the statement describes no columns.
   */
  protected Coldesc[] parDesc, colDesc;
  /**
   * Replaced rather than emptied in place by clearParameters; addBatch copies from it.
   */
  protected Dataset params;

  protected OPLPreparedStatement(OPLConnection conn, String sql) throws SQLException
  {
    super(conn);
    // The prepared cursor goes both to the inherited cursor field and to the local c, which the
    // two describe lambdas capture.
    int c = cursor = conn.call(conn.hdbc, () -> OPLUtility.dbsv_preparej(api, conn.hdbc, sql, 0, 0));
    parDesc = conn.call(c, () -> api.dbsv_describeparams(c));
    colDesc = conn.call(c, () -> api.dbsv_describecolumns(c));
    // One row, laid out from the parameter descriptions; the setters fill its cells.
    params = Dataset.getEmpty(1, parDesc, 0);
  }

  protected OPLVar var(int i) throws SQLException
  {
    // check() runs before the index test.
    check();
    // Indexes are 1-based: with three parameters, 1 to 3 pass, while 0 or 4 raises message 6
    // carrying the index.
    if (i < 1 || i > parDesc.length)
      throw OPLMessage.makeExceptionV(6, i);
    // Parameter i is column i-1 of row 0.
    return params.getVar(api, cursor, 0, i - 1, conn);
  }

  /**
   * A statement without parameters passes null instead of the empty row.
   */
  public boolean execute() throws SQLException { return exec(null, parDesc.length > 0 ? params : null); }

  public ResultSet executeQuery() throws SQLException
  {
    // Message 5 is raised when execute reports no result set.
    if (!execute())
      throw OPLMessage.makeException(5);
    return result;
  }

  public int executeUpdate() throws SQLException
  {
    // The boolean from execute is ignored; the count returned is whatever exec left in the
    // inherited updateCount.
    execute();
    return updateCount;
  }

  /** The batch keeps a copy of the parameters as they are now. */
  public void addBatch() throws SQLException
  {
    check();
    Batch b = new Batch();
    b.params = Dataset.getEmpty(1, parDesc, 0);
    // Only the first row_width entries are copied, which is the one row. longdata gets a shallow
    // array clone, so the arrays are separate but the objects in them are shared.
    System.arraycopy(params.data, 0, b.params.data, 0, params.row_width);
    if (params.longdata != null)
      b.params.longdata = params.longdata.clone();
    batch.add(b);
  }

  public void clearParameters() throws SQLException
  {
    check();
    // Starting from a fresh empty row drops every value set so far.
    params = Dataset.getEmpty(1, parDesc, 0);
  }

  public ResultSetMetaData getMetaData() throws SQLException
  {
    check();
    // Returns null when the prepared statement describes no result columns.
    return colDesc.length > 0 ? new OPLResultSetMetaData(colDesc) : null;
  }

  /**
   * setNull ignores sqlType, and the setObject overloads ignore targetSqlType and scale; each
   * stores the value exactly as given.
   */
  public void setNull(int i, int sqlType) throws SQLException { var(i).set(null); }
  public void setBoolean(int i, boolean x) throws SQLException { var(i).set(x); }
  public void setByte(int i, byte x) throws SQLException { var(i).set(x); }
  public void setShort(int i, short x) throws SQLException { var(i).set(x); }
  public void setInt(int i, int x) throws SQLException { var(i).set(x); }
  public void setLong(int i, long x) throws SQLException { var(i).set(x); }
  public void setFloat(int i, float x) throws SQLException { var(i).set(x); }
  public void setDouble(int i, double x) throws SQLException { var(i).set(x); }
  public void setBigDecimal(int i, BigDecimal x) throws SQLException { var(i).set(x); }
  public void setString(int i, String x) throws SQLException { var(i).set(x); }
  public void setBytes(int i, byte[] x) throws SQLException { var(i).set(x); }
  public void setDate(int i, Date x) throws SQLException { var(i).set(x); }
  public void setTime(int i, Time x) throws SQLException { var(i).set(x); }
  public void setTimestamp(int i, Timestamp x) throws SQLException { var(i).set(x); }
  public void setObject(int i, Object x) throws SQLException { var(i).set(x); }
  public void setObject(int i, Object x, int targetSqlType) throws SQLException { var(i).set(x); }
  public void setObject(int i, Object x, int targetSqlType, int scale) throws SQLException { var(i).set(x); }

  /** A long parameter keeps the stream until the statement runs; any other reads it now. */
  private void stream(int i, int type, InputStream x, int length) throws SQLException
  {
    OPLVar v = var(i);
    // The fetch type from the parameter's description decides which path the value takes.
    int ft = parDesc[i - 1].fetchType;
    // A null stream, or fetch type 15 or 16, ends here: null sets the parameter to null, and
    // otherwise the stream is wrapped in an OPLStreamSaver without being read now.
    if (x == null || ft == 15 || ft == 16) {
      v.set(x == null ? null : new OPLStreamSaver(type, x, length, ft));
      return;
    }
    try {
      // readNBytes stops early only at end of stream, so a short stream, e.g. 6 bytes for length
      // 10, raises message 63.
      byte[] b = x.readNBytes(length);
      if (b.length < length)
        throw OPLMessage.makeException(63);
      // Unicode bytes are decoded as UTF-16BE at two bytes per character, so length 8 gives four
      // characters. ASCII is decoded as US-ASCII, and binary keeps the bytes.
      v.set(type == OPLStreamSaver.S_BINARY ? b
          : new String(b, type == OPLStreamSaver.S_UNICODE ? StandardCharsets.UTF_16BE : StandardCharsets.US_ASCII));
    } catch (IOException e) {
      // An IOException becomes message 60 with SQLSTATE 08S01 through makeException.
      throw OPLMessage.makeException(e);
    }
  }

  public void setAsciiStream(int i, InputStream x, int length) throws SQLException { stream(i, OPLStreamSaver.S_ASCII, x, length); }
  public void setUnicodeStream(int i, InputStream x, int length) throws SQLException { stream(i, OPLStreamSaver.S_UNICODE, x, length); }
  public void setBinaryStream(int i, InputStream x, int length) throws SQLException { stream(i, OPLStreamSaver.S_BINARY, x, length); }
  /**
   * The long-length forms narrow length to int and reuse the int forms.
   */
  public void setAsciiStream(int i, InputStream x, long length) throws SQLException { setAsciiStream(i, x, (int) length); }
  public void setBinaryStream(int i, InputStream x, long length) throws SQLException { setBinaryStream(i, x, (int) length); }

  /** The reader's first length characters become the parameter's text. */
  public void setCharacterStream(int i, Reader x, int length) throws SQLException
  {
    // var runs first, so a bad index fails before anything is read from the reader.
    OPLVar v = var(i);
    // A null reader gets a zero-length buffer, so the loop is skipped and the parameter is set to
    // null.
    char[] c = new char[x == null ? 0 : length];
    int n = 0, k = 0;
    try {
      // Reads repeat until length characters have arrived or the reader returns -1 or 0.
      while (n < c.length && (k = x.read(c, n, c.length - n)) > 0)
        n += k;
    } catch (IOException e) {
      throw OPLMessage.makeException(e);
    }
    // Fewer characters than length, e.g. 3 for length 5, raise message 63.
    if (n < c.length)
      throw OPLMessage.makeException(63);
    v.set(x == null ? null : new String(c));
  }

  public void setCharacterStream(int i, Reader x, long length) throws SQLException { setCharacterStream(i, x, (int) length); }
  /**
   * The remaining setters, including the Calendar, no-length stream and N-type forms, throw via
   * unsupported(), which names the method; getParameterMetaData does as well.
   */
  public void setURL(int i, URL x) throws SQLException { throw unsupported(); }
  public void setArray(int i, Array x) throws SQLException { throw unsupported(); }
  public void setTime(int i, Time x, Calendar y) throws SQLException { throw unsupported(); }
  public void setDate(int i, Date x, Calendar y) throws SQLException { throw unsupported(); }
  public void setAsciiStream(int i, InputStream x) throws SQLException { throw unsupported(); }
  public void setBinaryStream(int i, InputStream x) throws SQLException { throw unsupported(); }
  public void setCharacterStream(int i, Reader x) throws SQLException { throw unsupported(); }
  public void setNull(int i, int x, String y) throws SQLException { throw unsupported(); }
  public void setTimestamp(int i, Timestamp x, Calendar y) throws SQLException { throw unsupported(); }
  public void setRef(int i, Ref x) throws SQLException { throw unsupported(); }
  public void setBlob(int i, Blob x) throws SQLException { throw unsupported(); }
  public void setBlob(int i, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void setBlob(int i, InputStream x) throws SQLException { throw unsupported(); }
  public void setClob(int i, Reader x) throws SQLException { throw unsupported(); }
  public void setClob(int i, Clob x) throws SQLException { throw unsupported(); }
  public void setClob(int i, Reader x, long y) throws SQLException { throw unsupported(); }
  public ParameterMetaData getParameterMetaData() throws SQLException { throw unsupported(); }
  public void setRowId(int i, RowId x) throws SQLException { throw unsupported(); }
  public void setNString(int i, String x) throws SQLException { throw unsupported(); }
  public void setNCharacterStream(int i, Reader x) throws SQLException { throw unsupported(); }
  public void setNCharacterStream(int i, Reader x, long y) throws SQLException { throw unsupported(); }
  public void setNClob(int i, Reader x, long y) throws SQLException { throw unsupported(); }
  public void setNClob(int i, Reader x) throws SQLException { throw unsupported(); }
  public void setNClob(int i, NClob x) throws SQLException { throw unsupported(); }
  public void setSQLXML(int i, SQLXML x) throws SQLException { throw unsupported(); }
}
