/*
 * Forwards every PreparedStatement call to the physical statement through ps(). Only execute,
 * executeQuery and executeUpdate go through StatementWrapper.run, so a failure while executing is
 * handed to the connection wrapper's exceptionOccurred before it is rethrown. Parameter setters,
 * addBatch and metadata calls go straight through, so their SQLExceptions reach the caller
 * unreported. CallableStatementWrapper extends this class, so these index-keyed setters serve
 * callable statements too.
 */
package openlink.javax;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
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

// A prepared statement lent out by a ConnectionWrapper; delegates to the physical one.
public class PreparedStatementWrapper extends StatementWrapper implements PreparedStatement
{
  /**
   * Passing the statement up puts this wrapper into wconn's close list through the
   * StatementWrapper constructor, so the handle's bulk close reaches it even if the caller never
   * closes it.
   */
  public PreparedStatementWrapper(ConnectionWrapper wconn, PreparedStatement stmt)
  {
    super(wconn, stmt);
  }

  /**
   * The cast holds for every instance, since each constructor path stores a PreparedStatement, or
   * its CallableStatement subtype, in the final stmt field.
   */
  private PreparedStatement ps() { return (PreparedStatement) stmt; }

  /**
   * addBatch only queues the current parameters and is not wrapped in run; the inherited
   * executeBatch is, and that is where batch failures get reported.
   */
  public void addBatch() throws SQLException { ps().addBatch(); }
  public void clearParameters() throws SQLException { ps().clearParameters(); }
  /**
   * The lambda defers the physical call into run, which catches the SQLException, hands it to
   * wconn.exceptionOccurred, then rethrows the same object; a RuntimeException passes through
   * unreported.
   */
  public boolean execute() throws SQLException { return run(() -> ps().execute()); }
  /**
   * The ResultSet comes back as the physical statement produced it, with no wrapper, so it is not
   * added to the close list.
   */
  public ResultSet executeQuery() throws SQLException { return run(() -> ps().executeQuery()); }
  public int executeUpdate() throws SQLException { return run(() -> ps().executeUpdate()); }
  /**
   * This is not wrapped in run, so a SQLException from describing the statement goes straight to
   * the caller.
   */
  public ResultSetMetaData getMetaData() throws SQLException { return ps().getMetaData(); }
  public ParameterMetaData getParameterMetaData() throws SQLException { return ps().getParameterMetaData(); }
  /**
   * Index-keyed setters use JDBC's 1-based positions, e.g. setInt(1, 5) binds the first parameter
   * marker; values are handed on as given.
   */
  public void setArray(int i, Array x) throws SQLException { ps().setArray(i, x); }
  public void setAsciiStream(int i, InputStream x) throws SQLException { ps().setAsciiStream(i, x); }
  public void setAsciiStream(int i, InputStream x, int y) throws SQLException { ps().setAsciiStream(i, x, y); }
  public void setAsciiStream(int i, InputStream x, long y) throws SQLException { ps().setAsciiStream(i, x, y); }
  public void setBigDecimal(int i, BigDecimal x) throws SQLException { ps().setBigDecimal(i, x); }
  public void setBinaryStream(int i, InputStream x) throws SQLException { ps().setBinaryStream(i, x); }
  public void setBinaryStream(int i, InputStream x, int y) throws SQLException { ps().setBinaryStream(i, x, y); }
  public void setBinaryStream(int i, InputStream x, long y) throws SQLException { ps().setBinaryStream(i, x, y); }
  public void setBlob(int i, InputStream x) throws SQLException { ps().setBlob(i, x); }
  public void setBlob(int i, Blob x) throws SQLException { ps().setBlob(i, x); }
  public void setBlob(int i, InputStream x, long y) throws SQLException { ps().setBlob(i, x, y); }
  public void setBoolean(int i, boolean x) throws SQLException { ps().setBoolean(i, x); }
  public void setByte(int i, byte x) throws SQLException { ps().setByte(i, x); }
  public void setBytes(int i, byte[] x) throws SQLException { ps().setBytes(i, x); }
  public void setCharacterStream(int i, Reader x) throws SQLException { ps().setCharacterStream(i, x); }
  public void setCharacterStream(int i, Reader x, int y) throws SQLException { ps().setCharacterStream(i, x, y); }
  public void setCharacterStream(int i, Reader x, long y) throws SQLException { ps().setCharacterStream(i, x, y); }
  public void setClob(int i, Reader x) throws SQLException { ps().setClob(i, x); }
  public void setClob(int i, Clob x) throws SQLException { ps().setClob(i, x); }
  public void setClob(int i, Reader x, long y) throws SQLException { ps().setClob(i, x, y); }
  public void setDate(int i, Date x) throws SQLException { ps().setDate(i, x); }
  public void setDate(int i, Date x, Calendar y) throws SQLException { ps().setDate(i, x, y); }
  public void setDouble(int i, double x) throws SQLException { ps().setDouble(i, x); }
  public void setFloat(int i, float x) throws SQLException { ps().setFloat(i, x); }
  public void setInt(int i, int x) throws SQLException { ps().setInt(i, x); }
  public void setLong(int i, long x) throws SQLException { ps().setLong(i, x); }
  public void setNCharacterStream(int i, Reader x) throws SQLException { ps().setNCharacterStream(i, x); }
  public void setNCharacterStream(int i, Reader x, long y) throws SQLException { ps().setNCharacterStream(i, x, y); }
  public void setNClob(int i, Reader x) throws SQLException { ps().setNClob(i, x); }
  public void setNClob(int i, NClob x) throws SQLException { ps().setNClob(i, x); }
  public void setNClob(int i, Reader x, long y) throws SQLException { ps().setNClob(i, x, y); }
  public void setNString(int i, String x) throws SQLException { ps().setNString(i, x); }
  /**
   * x is the java.sql.Types code of the parameter set to NULL; the String overload adds the type
   * name that user-defined and REF types need.
   */
  public void setNull(int i, int x) throws SQLException { ps().setNull(i, x); }
  public void setNull(int i, int x, String y) throws SQLException { ps().setNull(i, x, y); }
  public void setObject(int i, Object x) throws SQLException { ps().setObject(i, x); }
  public void setObject(int i, Object x, int y) throws SQLException { ps().setObject(i, x, y); }
  /**
   * y is the target SQL type and z the scale for numeric types or the length for streams, e.g.
   * setObject(2, v, Types.DECIMAL, 3).
   */
  public void setObject(int i, Object x, int y, int z) throws SQLException { ps().setObject(i, x, y, z); }
  public void setRef(int i, Ref x) throws SQLException { ps().setRef(i, x); }
  public void setRowId(int i, RowId x) throws SQLException { ps().setRowId(i, x); }
  public void setSQLXML(int i, SQLXML x) throws SQLException { ps().setSQLXML(i, x); }
  public void setShort(int i, short x) throws SQLException { ps().setShort(i, x); }
  public void setString(int i, String x) throws SQLException { ps().setString(i, x); }
  public void setTime(int i, Time x) throws SQLException { ps().setTime(i, x); }
  public void setTime(int i, Time x, Calendar y) throws SQLException { ps().setTime(i, x, y); }
  public void setTimestamp(int i, Timestamp x) throws SQLException { ps().setTimestamp(i, x); }
  public void setTimestamp(int i, Timestamp x, Calendar y) throws SQLException { ps().setTimestamp(i, x, y); }
  public void setURL(int i, URL x) throws SQLException { ps().setURL(i, x); }
  /**
   * setUnicodeStream is deprecated in JDBC but still part of the interface, so it is forwarded
   * like the others; y is the stream length in bytes.
   */
  public void setUnicodeStream(int i, InputStream x, int y) throws SQLException { ps().setUnicodeStream(i, x, y); }
}
