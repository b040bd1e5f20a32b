/*
 * Runs a procedure call as a prepared statement and, right after each execute, fetches its output
 * parameters from the agent as one row whose columns are the parameters in order. Getters by index
 * read that row through out(), which checks the statement, the fetch and the index, and remembers
 * the value read so that wasNull can report on it. Output registration by index only checks the
 * index. Every access by parameter name, and the Calendar, Ref, Array, URL, LOB, RowId, SQLXML,
 * national-character and stream getters, throw the exception that OPLMessage.unsupported builds.
 */
package openlink.jdbc4;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import static openlink.jdbc4.OPLMessage.unsupported;

/** A procedure call; after it runs, its output parameters come from the agent through dbsv_fetchprocj. */
public class OPLCallableStatement extends OPLPreparedStatement implements CallableStatement
{
  /**
   * The output row of the last execute whose fetch succeeded; it is null until then, which out()
   * reports as error 8.
   */
  private Dataset outs;
  /**
   * The value out() returned last; wasNull reads its null flag, so it answers for the most recent
   * getter by index.
   */
  private OPLVar last;

  protected OPLCallableStatement(OPLConnection conn, String sql) throws SQLException
  {
    super(conn, sql);
  }

  /**
   * The statement's own execute runs first, so the cursor holds this call's handle before the
   * output row is fetched; its boolean result is returned unchanged.
   */
  public boolean execute() throws SQLException
  {
    boolean r = super.execute();
    // Copied once so that the same cursor value is both the error handle and the argument of
    // dbsv_fetchprocj.
    int c = cursor;
    // Only the row data is kept; the column descriptions that come with it are dropped.
    outs = conn.call(c, () -> api.dbsv_fetchprocj(c)).data;
    return r;
  }

  /** The agent tells the output parameters from the form of the call, so only the index is checked. */
  public void registerOutParameter(int i, int sqlType) throws SQLException { var(i); }
  /**
   * The scale here, and the type name below, go nowhere; only var(i) runs.
   */
  public void registerOutParameter(int i, int sqlType, int scale) throws SQLException { var(i); }
  public void registerOutParameter(int i, int sqlType, String typeName) throws SQLException { var(i); }

  /**
   * Shared by every getter by index. The 1-based index i maps to column i - 1 of row 0 of outs, so
   * with three outputs getInt(2) reads column 1, while 0 or 4 raise error 6 carrying the index.
   */
  private OPLVar out(int i) throws SQLException
  {
    // Whatever check() raises comes before the missing-fetch error.
    check();
    // No execute has fetched outputs yet.
    if (outs == null)
      throw OPLMessage.makeException(8);
    if (i < 1 || i > outs.nCols)
      throw OPLMessage.makeExceptionV(6, i);
    // Assigned before the caller converts the value, so last is set even if that conversion then
    // fails.
    return last = outs.getVar(api, cursor, 0, i - 1, conn);
  }

  /**
   * Before any read, last is null and this returns false rather than raising an error.
   */
  public boolean wasNull() throws SQLException { return last != null && last.isNull(); }
  /**
   * These getters add no conversion of their own beyond the narrowing casts below; the rest is
   * done by OPLVar.
   */
  public String getString(int i) throws SQLException { return out(i).getString(); }
  public boolean getBoolean(int i) throws SQLException { return out(i).getBoolean(); }
  /**
   * Narrowed from long by a plain cast, so out-of-range values wrap without error: 300 becomes 44
   * as a byte.
   */
  public byte getByte(int i) throws SQLException { return (byte) out(i).getLong(); }
  /**
   * The same wrap applies for short: 70000 becomes 4464.
   */
  public short getShort(int i) throws SQLException { return (short) out(i).getLong(); }
  /**
   * For int, 2^32 + 5 becomes 5.
   */
  public int getInt(int i) throws SQLException { return (int) out(i).getLong(); }
  public long getLong(int i) throws SQLException { return out(i).getLong(); }
  /**
   * Read as a double and cast, so precision beyond float's is rounded away and very large values
   * become infinity.
   */
  public float getFloat(int i) throws SQLException { return (float) out(i).getDouble(); }
  public double getDouble(int i) throws SQLException { return out(i).getDouble(); }
  public BigDecimal getBigDecimal(int i) throws SQLException { return out(i).getBigDecimal(); }
  /**
   * The scale argument is passed through to OPLVar unchanged.
   */
  public BigDecimal getBigDecimal(int i, int scale) throws SQLException { return out(i).getBigDecimal(scale); }
  public byte[] getBytes(int i) throws SQLException { return out(i).getBytes(); }
  public Date getDate(int i) throws SQLException { return out(i).getDate(); }
  public Time getTime(int i) throws SQLException { return out(i).getTime(); }
  public Timestamp getTimestamp(int i) throws SQLException { return out(i).getTimestamp(); }
  /**
   * Only the form without a map is served; the forms with a type map or a target class below
   * throw.
   */
  public Object getObject(int i) throws SQLException { return out(i).getObject(); }
  /**
   * From here to the end, each method that takes a parameter name, whether getter, setter or
   * registration, throws without touching the statement or the agent.
   */
  public boolean getBoolean(String name) throws SQLException { throw unsupported(); }
  public byte getByte(String name) throws SQLException { throw unsupported(); }
  public short getShort(String name) throws SQLException { throw unsupported(); }
  public int getInt(String name) throws SQLException { throw unsupported(); }
  public long getLong(String name) throws SQLException { throw unsupported(); }
  public float getFloat(String name) throws SQLException { throw unsupported(); }
  public double getDouble(String name) throws SQLException { throw unsupported(); }
  public byte[] getBytes(String name) throws SQLException { throw unsupported(); }
  /**
   * Setters by name throw as well; none of them binds a value.
   */
  public void setBoolean(String name, boolean x) throws SQLException { throw unsupported(); }
  public void setByte(String name, byte x) throws SQLException { throw unsupported(); }
  public void setShort(String name, short x) throws SQLException { throw unsupported(); }
  public void setInt(String name, int x) throws SQLException { throw unsupported(); }
  public void setLong(String name, long x) throws SQLException { throw unsupported(); }
  public void setFloat(String name, float x) throws SQLException { throw unsupported(); }
  public void setDouble(String name, double x) throws SQLException { throw unsupported(); }
  /**
   * Even by index, a value mapped through a type map or to a requested class is refused.
   */
  public Object getObject(int i, Map<String, Class<?>> x) throws SQLException { throw unsupported(); }
  public <T> T getObject(int i, Class<T> x) throws SQLException { throw unsupported(); }
  public <T> T getObject(String name, Class<T> x) throws SQLException { throw unsupported(); }
  public Object getObject(String name) throws SQLException { throw unsupported(); }
  public Object getObject(String name, Map<String, Class<?>> x) throws SQLException { throw unsupported(); }
  /**
   * Ref and Array values cannot be read by index or by name.
   */
  public Ref getRef(int i) throws SQLException { throw unsupported(); }
  public Ref getRef(String name) throws SQLException { throw unsupported(); }
  public Array getArray(int i) throws SQLException { throw unsupported(); }
  public Array getArray(String name) throws SQLException { throw unsupported(); }
  public void setURL(String name, URL x) throws SQLException { throw unsupported(); }
  /**
   * Timestamp, Time and Date getters that take a Calendar throw even by index, so only the plain
   * index forms above can read date and time values.
   */
  public Timestamp getTimestamp(String name) throws SQLException { throw unsupported(); }
  public Timestamp getTimestamp(String name, Calendar x) throws SQLException { throw unsupported(); }
  public Timestamp getTimestamp(int i, Calendar x) throws SQLException { throw unsupported(); }
  public String getString(String name) throws SQLException { throw unsupported(); }
  public BigDecimal getBigDecimal(String name) throws SQLException { throw unsupported(); }
  public Time getTime(String name, Calendar x) throws SQLException { throw unsupported(); }
  public Time getTime(int i, Calendar x) throws SQLException { throw unsupported(); }
  public Time getTime(String name) throws SQLException { throw unsupported(); }
  public void setTime(String name, Time x, Calendar y) throws SQLException { throw unsupported(); }
  public void setTime(String name, Time x) throws SQLException { throw unsupported(); }
  public void setDate(String name, Date x) throws SQLException { throw unsupported(); }
  public void setDate(String name, Date x, Calendar y) throws SQLException { throw unsupported(); }
  public Date getDate(String name) throws SQLException { throw unsupported(); }
  public Date getDate(String name, Calendar x) throws SQLException { throw unsupported(); }
  public Date getDate(int i, Calendar x) throws SQLException { throw unsupported(); }
  /**
   * URL values cannot be read at all.
   */
  public URL getURL(int i) throws SQLException { throw unsupported(); }
  public URL getURL(String name) throws SQLException { throw unsupported(); }
  /**
   * Registering an output by name throws, unlike the index forms, which only check the index.
   */
  public void registerOutParameter(String name, int x, String y) throws SQLException { throw unsupported(); }
  public void registerOutParameter(String name, int x, int y) throws SQLException { throw unsupported(); }
  public void registerOutParameter(String name, int x) throws SQLException { throw unsupported(); }
  /**
   * Blob, Clob and NClob getters throw for both index and name.
   */
  public Blob getBlob(String name) throws SQLException { throw unsupported(); }
  public Blob getBlob(int i) throws SQLException { throw unsupported(); }
  public Clob getClob(int i) throws SQLException { throw unsupported(); }
  public Clob getClob(String name) throws SQLException { throw unsupported(); }
  public void setNull(String name, int x, String y) throws SQLException { throw unsupported(); }
  public void setNull(String name, int x) throws SQLException { throw unsupported(); }
  public void setBigDecimal(String name, BigDecimal x) throws SQLException { throw unsupported(); }
  public void setString(String name, String x) throws SQLException { throw unsupported(); }
  public void setBytes(String name, byte[] x) throws SQLException { throw unsupported(); }
  public void setTimestamp(String name, Timestamp x, Calendar y) throws SQLException { throw unsupported(); }
  public void setTimestamp(String name, Timestamp x) throws SQLException { throw unsupported(); }
  /**
   * Stream setters by name throw for every length type: int, long or none.
   */
  public void setAsciiStream(String name, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void setAsciiStream(String name, InputStream x) throws SQLException { throw unsupported(); }
  public void setAsciiStream(String name, InputStream x, int y) throws SQLException { throw unsupported(); }
  public void setBinaryStream(String name, InputStream x, int y) throws SQLException { throw unsupported(); }
  public void setBinaryStream(String name, InputStream x) throws SQLException { throw unsupported(); }
  public void setBinaryStream(String name, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void setObject(String name, Object x) throws SQLException { throw unsupported(); }
  public void setObject(String name, Object x, int y) throws SQLException { throw unsupported(); }
  public void setObject(String name, Object x, int y, int z) throws SQLException { throw unsupported(); }
  public void setCharacterStream(String name, Reader x) throws SQLException { throw unsupported(); }
  public void setCharacterStream(String name, Reader x, long y) throws SQLException { throw unsupported(); }
  public void setCharacterStream(String name, Reader x, int y) throws SQLException { throw unsupported(); }
  /**
   * A RowId can be neither read nor set.
   */
  public RowId getRowId(int i) throws SQLException { throw unsupported(); }
  public RowId getRowId(String name) throws SQLException { throw unsupported(); }
  public void setRowId(String name, RowId x) throws SQLException { throw unsupported(); }
  public void setNString(String name, String x) throws SQLException { throw unsupported(); }
  public void setNCharacterStream(String name, Reader x) throws SQLException { throw unsupported(); }
  public void setNCharacterStream(String name, Reader x, long y) throws SQLException { throw unsupported(); }
  public void setNClob(String name, Reader x) throws SQLException { throw unsupported(); }
  public void setNClob(String name, NClob x) throws SQLException { throw unsupported(); }
  public void setNClob(String name, Reader x, long y) throws SQLException { throw unsupported(); }
  public void setClob(String name, Reader x) throws SQLException { throw unsupported(); }
  public void setClob(String name, Reader x, long y) throws SQLException { throw unsupported(); }
  public void setClob(String name, Clob x) throws SQLException { throw unsupported(); }
  public void setBlob(String name, InputStream x) throws SQLException { throw unsupported(); }
  public void setBlob(String name, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void setBlob(String name, Blob x) throws SQLException { throw unsupported(); }
  public NClob getNClob(String name) throws SQLException { throw unsupported(); }
  public NClob getNClob(int i) throws SQLException { throw unsupported(); }
  /**
   * SQLXML is refused in every direction.
   */
  public void setSQLXML(String name, SQLXML x) throws SQLException { throw unsupported(); }
  public SQLXML getSQLXML(String name) throws SQLException { throw unsupported(); }
  public SQLXML getSQLXML(int i) throws SQLException { throw unsupported(); }
  /**
   * National strings are refused by index too; getString(int) is the way to read text outputs.
   */
  public String getNString(String name) throws SQLException { throw unsupported(); }
  public String getNString(int i) throws SQLException { throw unsupported(); }
  /**
   * Character streams, national or not, are refused; the whole value comes only as a String or as
   * bytes from the getters above.
   */
  public Reader getNCharacterStream(int i) throws SQLException { throw unsupported(); }
  public Reader getNCharacterStream(String name) throws SQLException { throw unsupported(); }
  public Reader getCharacterStream(String name) throws SQLException { throw unsupported(); }
  public Reader getCharacterStream(int i) throws SQLException { throw unsupported(); }
}
