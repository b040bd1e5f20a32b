/*
 * Walks the rows of an agent cursor forward only: next() pulls a batch of up to fetchSize rows
 * with dbsv_fetch whenever the current batch is used up, and keeps a 0-based row index into it.
 * Column getters go through var(), which checks that a row is current and the 1-based index is in
 * range, then takes the value from the batch and remembers it for wasNull. The cursor may be
 * shared with the statement that created the set, so close() either ends it or only closes it,
 * depending on ownsCursor. Scrolling, updating, LOB and Calendar-, Map- or Class-based getters
 * throw unsupported().
 */
package openlink.jdbc4;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

import static openlink.jdbc4.OPLMessage.unsupported;

/** The rows of a cursor, fetched from the agent a batch (the fetch size) at a time; forward-only and read-only. */
public class OPLResultSet implements ResultSet
{
  /**
   * Null when the set was not made by a statement; the constructor then takes the fetch size from
   * the connection and sets no row limit, and getStatement returns null.
   */
  private OPLStatement stmt;
  private OPLConnection conn;
  private Api api;
  /**
   * cursor is the agent handle for every call; row is the 0-based index into ds, the current
   * batch; rowsRead counts rows handed out by next() across all batches and is compared to
   * maxRows.
   */
  private int cursor, fetchSize, maxRows, row, rowsRead;
  private Coldesc[] cols;
  /**
   * ownsCursor picks how close() releases the cursor; closed makes later calls fail in check();
   * once eof is set, every later next() returns false without asking the agent.
   */
  private boolean ownsCursor, closed, eof;
  /**
   * The batch last fetched, or null before the first next() and after a fetch that returned
   * nothing.
   */
  private Dataset ds;
  /**
   * The value most recently read by var(); wasNull looks at it, and next() does not clear it.
   */
  private OPLVar last;

  /**
   * cols is kept as given and is the same array later passed to each metadata object.
   */
  protected OPLResultSet(OPLStatement stmt, OPLConnection conn, int cursor, Coldesc[] cols, boolean ownsCursor)
  {
    this.stmt = stmt;
    this.conn = conn;
    this.api = conn.api;
    this.cursor = cursor;
    this.cols = cols;
    this.ownsCursor = ownsCursor;
    // A statement's current fetch size and row limit are copied here, so later changes on the
    // statement do not reach a set already open; maxRows 0 means no limit.
    this.fetchSize = stmt != null ? stmt.fetchSize : conn.fetchSize;
    this.maxRows = stmt != null ? stmt.maxRows : 0;
  }

  /**
   * Fails with message 4 once this set is closed, then lets the connection report its own state.
   */
  private void check() throws SQLException
  {
    if (closed)
      throw OPLMessage.makeException(4);
    conn.check();
  }

  /**
   * Returns true when a row is current; the agent is asked again only when the index moves past
   * the last row of the batch. With fetchSize 2 and full batches: call 1 fetches and sets row 0,
   * call 2 moves to row 1, and call 3 finds 2 >= 2 and fetches again, back to row 0.
   */
  public boolean next() throws SQLException
  {
    check();
    // With maxRows 5, the sixth call stops here without fetching; !(eof = true) records the end
    // and returns false in one step.
    if (eof || (maxRows > 0 && rowsRead >= maxRows))
      return !(eof = true);
    // When ds is null the || short-circuits, so row is not incremented before the first fetch.
    if (ds == null || ++row >= ds.nRows) {
      // fetchSize is read at each fetch, so setFetchSize changes the size of the next batch; the
      // cast to short passes values up to 32767 unchanged.
      ds = conn.call(cursor, () -> api.dbsv_fetch(cursor, (short) fetchSize, cols));
      row = 0;
      // A null batch from the agent marks the end of the cursor, and the set stays at the end from
      // then on.
      if (ds == null)
        return !(eof = true);
    }
    rowsRead++;
    return true;
  }

  /**
   * Resolves 1-based column i of the current row; every typed getter comes through here, so the
   * closed, current-row and range checks run on each read.
   */
  private OPLVar var(int i) throws SQLException
  {
    check();
    // Message 8 covers reading before the first next() and reading after next() has returned
    // false, whether the end came from the data or from maxRows.
    if (ds == null || eof)
      throw OPLMessage.makeException(8);
    // Valid indexes run from 1 to cols.length; 0 or cols.length + 1 fails with message 6.
    if (i < 1 || i > cols.length)
      throw OPLMessage.makeExceptionV(6, i);
    // The batch is indexed from 0, hence i - 1; the value is also stored in last for wasNull.
    return last = ds.getVar(api, cursor, row, i - 1, conn);
  }

  /**
   * A second call returns at once; when the connection is already closed, no agent call is made.
   */
  public void close() throws SQLException
  {
    if (closed)
      return;
    // Set before the agent call, so the set counts as closed even if that call throws.
    closed = true;
    if (!conn.isClosed())
      conn.call(cursor, () -> {
        // A set that owns its cursor ends it; otherwise only dbsv_close is sent and the statement
        // keeps its cursor, which its next execute reuses.
        if (ownsCursor)
          api.dbsv_endcursor(cursor);
        else
          api.dbsv_close(cursor);
        return null;
      });
  }

  /**
   * Matches labels without regard to case and returns the first match, so with two columns named
   * ID the lower index wins; columns with a null name never match, and no match throws message 7.
   */
  public int findColumn(String label) throws SQLException
  {
    check();
    for (int i = 0; i < cols.length; i++)
      if (cols[i].name != null && cols[i].name.equalsIgnoreCase(label))
        return i + 1;
    throw OPLMessage.makeExceptionV(7, label);
  }

  /**
   * False before any value has been read; otherwise it reports on the last value read, even one
   * from an earlier row.
   */
  public boolean wasNull() throws SQLException { return last != null && last.isNull(); }
  public String getString(int i) throws SQLException { return var(i).getString(); }
  public boolean getBoolean(int i) throws SQLException { return var(i).getBoolean(); }
  /**
   * The narrow getters apply a Java cast to the long, which keeps only the low bits: a long 300
   * gives byte 44, and 4294967297 gives int 1.
   */
  public byte getByte(int i) throws SQLException { return (byte) var(i).getLong(); }
  public short getShort(int i) throws SQLException { return (short) var(i).getLong(); }
  public int getInt(int i) throws SQLException { return (int) var(i).getLong(); }
  public long getLong(int i) throws SQLException { return var(i).getLong(); }
  /**
   * The double is narrowed to float, so values beyond float range become infinity and extra digits
   * are rounded away.
   */
  public float getFloat(int i) throws SQLException { return (float) var(i).getDouble(); }
  public double getDouble(int i) throws SQLException { return var(i).getDouble(); }
  public BigDecimal getBigDecimal(int i) throws SQLException { return var(i).getBigDecimal(); }
  public BigDecimal getBigDecimal(int i, int scale) throws SQLException { return var(i).getBigDecimal(scale); }
  public byte[] getBytes(int i) throws SQLException { return var(i).getBytes(); }
  public Date getDate(int i) throws SQLException { return var(i).getDate(); }
  public Time getTime(int i) throws SQLException { return var(i).getTime(); }
  public Timestamp getTimestamp(int i) throws SQLException { return var(i).getTimestamp(); }
  public InputStream getAsciiStream(int i) throws SQLException { return var(i).getBinaryStream(); }
  public InputStream getBinaryStream(int i) throws SQLException { return var(i).getBinaryStream(); }
  public Reader getCharacterStream(int i) throws SQLException { return var(i).getCharacterStream(); }

  /** The value as the Java type of its JDBC type; BIGINT and DECIMAL come from the agent as text. */
  public Object getObject(int i) throws SQLException
  {
    // Fetching the value first runs the range check, so the cols[i - 1] lookup below cannot go out
    // of bounds.
    OPLVar v = var(i);
    // The column's ODBC type code is mapped to its JDBC type, which chooses the Java class
    // returned.
    switch (OPLUtility.OdbcTypeToJdbc(cols[i - 1].sqlType)) {
      case Types.BIGINT:
        // Boxed as a Long, or null when the value is SQL NULL.
        return v.isNull() ? null : (Object) v.getLong();
      case Types.DECIMAL:
      case Types.NUMERIC:
        // DECIMAL and NUMERIC both come back as BigDecimal.
        return v.getBigDecimal();
      default:
        return v.getObject();
    }
  }

  /**
   * Each label overload resolves the name with findColumn and then calls the index overload, so a
   * bad name fails before any value is read.
   */
  public String getString(String label) throws SQLException { return getString(findColumn(label)); }
  public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
  public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
  public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
  public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
  public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
  public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
  public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
  public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
  public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label), scale); }
  public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
  public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
  public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
  public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
  public InputStream getAsciiStream(String label) throws SQLException { return getAsciiStream(findColumn(label)); }
  public InputStream getBinaryStream(String label) throws SQLException { return getBinaryStream(findColumn(label)); }
  public Reader getCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }
  public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }

  /**
   * Asks the agent for the cursor's name on every call; nothing is cached here.
   */
  public String getCursorName() throws SQLException
  {
    check();
    return conn.call(cursor, () -> api.dbsv_getcursorname(cursor));
  }

  /**
   * Returns a new metadata object on each call, all sharing the one column array.
   */
  public ResultSetMetaData getMetaData() throws SQLException { check(); return new OPLResultSetMetaData(cols); }
  public Statement getStatement() throws SQLException { check(); return stmt; }
  public boolean isClosed() throws SQLException { return closed; }
  /**
   * No warnings are kept, so this returns null while open and only checks the state.
   */
  public SQLWarning getWarnings() throws SQLException { check(); return null; }
  public void clearWarnings() throws SQLException { check(); }
  /**
   * Zero or a negative count restores the connection's fetch size; the new size applies from the
   * next batch fetch on.
   */
  public void setFetchSize(int rows) throws SQLException { check(); fetchSize = rows > 0 ? rows : conn.fetchSize; }
  public int getFetchSize() throws SQLException { check(); return fetchSize; }
  /**
   * Type and concurrency are fixed, and they are reported even after close because neither calls
   * check().
   */
  public int getType() throws SQLException { return TYPE_FORWARD_ONLY; }
  public int getConcurrency() throws SQLException { return CONCUR_READ_ONLY; }
  public <T> T unwrap(Class<T> iface) throws SQLException { return OPLUtility.unwrap(this, iface); }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
  /**
   * From here on, every method throws unsupported() without checking state: updates, scrolling and
   * row position, fetch direction, Calendar, Map and Class lookups, and LOB, URL, ref, array, row
   * id, XML and national character types.
   */
  public void updateBytes(int i, byte[] x) throws SQLException { throw unsupported(); }
  public void updateBytes(String name, byte[] x) throws SQLException { throw unsupported(); }
  public boolean last() throws SQLException { throw unsupported(); }
  public boolean first() throws SQLException { throw unsupported(); }
  public Object getObject(String name, Map<String, Class<?>> x) throws SQLException { throw unsupported(); }
  public Object getObject(int i, Map<String, Class<?>> x) throws SQLException { throw unsupported(); }
  public <T> T getObject(int i, Class<T> x) throws SQLException { throw unsupported(); }
  public <T> T getObject(String name, Class<T> x) throws SQLException { throw unsupported(); }
  public Ref getRef(String name) throws SQLException { throw unsupported(); }
  public Ref getRef(int i) throws SQLException { throw unsupported(); }
  public boolean previous() throws SQLException { throw unsupported(); }
  public Array getArray(String name) throws SQLException { throw unsupported(); }
  public Array getArray(int i) throws SQLException { throw unsupported(); }
  public boolean absolute(int i) throws SQLException { throw unsupported(); }
  public Timestamp getTimestamp(int i, Calendar x) throws SQLException { throw unsupported(); }
  public Timestamp getTimestamp(String name, Calendar x) throws SQLException { throw unsupported(); }
  public Time getTime(int i, Calendar x) throws SQLException { throw unsupported(); }
  public Time getTime(String name, Calendar x) throws SQLException { throw unsupported(); }
  public void updateTime(int i, Time x) throws SQLException { throw unsupported(); }
  public void updateTime(String name, Time x) throws SQLException { throw unsupported(); }
  public Date getDate(int i, Calendar x) throws SQLException { throw unsupported(); }
  public Date getDate(String name, Calendar x) throws SQLException { throw unsupported(); }
  public URL getURL(int i) throws SQLException { throw unsupported(); }
  public URL getURL(String name) throws SQLException { throw unsupported(); }
  public boolean relative(int i) throws SQLException { throw unsupported(); }
  public InputStream getUnicodeStream(String name) throws SQLException { throw unsupported(); }
  public InputStream getUnicodeStream(int i) throws SQLException { throw unsupported(); }
  public boolean isBeforeFirst() throws SQLException { throw unsupported(); }
  public boolean isAfterLast() throws SQLException { throw unsupported(); }
  public boolean isFirst() throws SQLException { throw unsupported(); }
  public boolean isLast() throws SQLException { throw unsupported(); }
  public void beforeFirst() throws SQLException { throw unsupported(); }
  public void afterLast() throws SQLException { throw unsupported(); }
  public int getRow() throws SQLException { throw unsupported(); }
  public void setFetchDirection(int i) throws SQLException { throw unsupported(); }
  public int getFetchDirection() throws SQLException { throw unsupported(); }
  public boolean rowUpdated() throws SQLException { throw unsupported(); }
  public boolean rowInserted() throws SQLException { throw unsupported(); }
  public boolean rowDeleted() throws SQLException { throw unsupported(); }
  public void updateNull(int i) throws SQLException { throw unsupported(); }
  public void updateNull(String name) throws SQLException { throw unsupported(); }
  public void updateBoolean(int i, boolean x) throws SQLException { throw unsupported(); }
  public void updateBoolean(String name, boolean x) throws SQLException { throw unsupported(); }
  public void updateByte(int i, byte x) throws SQLException { throw unsupported(); }
  public void updateByte(String name, byte x) throws SQLException { throw unsupported(); }
  public void updateShort(int i, short x) throws SQLException { throw unsupported(); }
  public void updateShort(String name, short x) throws SQLException { throw unsupported(); }
  public void updateInt(String name, int x) throws SQLException { throw unsupported(); }
  public void updateInt(int i, int x) throws SQLException { throw unsupported(); }
  public void updateLong(int i, long x) throws SQLException { throw unsupported(); }
  public void updateLong(String name, long x) throws SQLException { throw unsupported(); }
  public void updateFloat(int i, float x) throws SQLException { throw unsupported(); }
  public void updateFloat(String name, float x) throws SQLException { throw unsupported(); }
  public void updateDouble(int i, double x) throws SQLException { throw unsupported(); }
  public void updateDouble(String name, double x) throws SQLException { throw unsupported(); }
  public void updateBigDecimal(int i, BigDecimal x) throws SQLException { throw unsupported(); }
  public void updateBigDecimal(String name, BigDecimal x) throws SQLException { throw unsupported(); }
  public void updateString(int i, String x) throws SQLException { throw unsupported(); }
  public void updateString(String name, String x) throws SQLException { throw unsupported(); }
  public void updateDate(int i, Date x) throws SQLException { throw unsupported(); }
  public void updateDate(String name, Date x) throws SQLException { throw unsupported(); }
  public void updateTimestamp(int i, Timestamp x) throws SQLException { throw unsupported(); }
  public void updateTimestamp(String name, Timestamp x) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(String name, InputStream x) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(String name, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(String name, InputStream x, int y) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(int i, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(int i, InputStream x) throws SQLException { throw unsupported(); }
  public void updateAsciiStream(int i, InputStream x, int y) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(int i, InputStream x) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(String name, InputStream x, int y) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(int i, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(int i, InputStream x, int y) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(String name, InputStream x) throws SQLException { throw unsupported(); }
  public void updateBinaryStream(String name, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(int i, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(String name, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(int i, Reader x) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(String name, Reader x, int y) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(String name, Reader x) throws SQLException { throw unsupported(); }
  public void updateCharacterStream(int i, Reader x, int y) throws SQLException { throw unsupported(); }
  public void updateObject(String name, Object x, int y) throws SQLException { throw unsupported(); }
  public void updateObject(int i, Object x) throws SQLException { throw unsupported(); }
  public void updateObject(int i, Object x, int y) throws SQLException { throw unsupported(); }
  public void updateObject(String name, Object x) throws SQLException { throw unsupported(); }
  public void insertRow() throws SQLException { throw unsupported(); }
  public void updateRow() throws SQLException { throw unsupported(); }
  public void deleteRow() throws SQLException { throw unsupported(); }
  public void refreshRow() throws SQLException { throw unsupported(); }
  public void cancelRowUpdates() throws SQLException { throw unsupported(); }
  public void moveToInsertRow() throws SQLException { throw unsupported(); }
  public void moveToCurrentRow() throws SQLException { throw unsupported(); }
  public Blob getBlob(String name) throws SQLException { throw unsupported(); }
  public Blob getBlob(int i) throws SQLException { throw unsupported(); }
  public Clob getClob(int i) throws SQLException { throw unsupported(); }
  public Clob getClob(String name) throws SQLException { throw unsupported(); }
  public void updateRef(String name, Ref x) throws SQLException { throw unsupported(); }
  public void updateRef(int i, Ref x) throws SQLException { throw unsupported(); }
  public void updateBlob(int i, InputStream x) throws SQLException { throw unsupported(); }
  public void updateBlob(String name, Blob x) throws SQLException { throw unsupported(); }
  public void updateBlob(String name, InputStream x) throws SQLException { throw unsupported(); }
  public void updateBlob(int i, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void updateBlob(String name, InputStream x, long y) throws SQLException { throw unsupported(); }
  public void updateBlob(int i, Blob x) throws SQLException { throw unsupported(); }
  public void updateClob(int i, Clob x) throws SQLException { throw unsupported(); }
  public void updateClob(String name, Clob x) throws SQLException { throw unsupported(); }
  public void updateClob(String name, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateClob(int i, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateClob(String name, Reader x) throws SQLException { throw unsupported(); }
  public void updateClob(int i, Reader x) throws SQLException { throw unsupported(); }
  public void updateArray(int i, Array x) throws SQLException { throw unsupported(); }
  public void updateArray(String name, Array x) throws SQLException { throw unsupported(); }
  public RowId getRowId(String name) throws SQLException { throw unsupported(); }
  public RowId getRowId(int i) throws SQLException { throw unsupported(); }
  public void updateRowId(String name, RowId x) throws SQLException { throw unsupported(); }
  public void updateRowId(int i, RowId x) throws SQLException { throw unsupported(); }
  public int getHoldability() throws SQLException { throw unsupported(); }
  public void updateNString(int i, String x) throws SQLException { throw unsupported(); }
  public void updateNString(String name, String x) throws SQLException { throw unsupported(); }
  public void updateNClob(String name, Reader x) throws SQLException { throw unsupported(); }
  public void updateNClob(int i, Reader x) throws SQLException { throw unsupported(); }
  public void updateNClob(int i, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateNClob(int i, NClob x) throws SQLException { throw unsupported(); }
  public void updateNClob(String name, NClob x) throws SQLException { throw unsupported(); }
  public void updateNClob(String name, Reader x, long y) throws SQLException { throw unsupported(); }
  public NClob getNClob(int i) throws SQLException { throw unsupported(); }
  public NClob getNClob(String name) throws SQLException { throw unsupported(); }
  public SQLXML getSQLXML(String name) throws SQLException { throw unsupported(); }
  public SQLXML getSQLXML(int i) throws SQLException { throw unsupported(); }
  public void updateSQLXML(String name, SQLXML x) throws SQLException { throw unsupported(); }
  public void updateSQLXML(int i, SQLXML x) throws SQLException { throw unsupported(); }
  public String getNString(int i) throws SQLException { throw unsupported(); }
  public String getNString(String name) throws SQLException { throw unsupported(); }
  public Reader getNCharacterStream(int i) throws SQLException { throw unsupported(); }
  public Reader getNCharacterStream(String name) throws SQLException { throw unsupported(); }
  public void updateNCharacterStream(int i, Reader x) throws SQLException { throw unsupported(); }
  public void updateNCharacterStream(String name, Reader x) throws SQLException { throw unsupported(); }
  public void updateNCharacterStream(String name, Reader x, long y) throws SQLException { throw unsupported(); }
  public void updateNCharacterStream(int i, Reader x, long y) throws SQLException { throw unsupported(); }
}
