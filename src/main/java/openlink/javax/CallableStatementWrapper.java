/*
 * Exposes a physical CallableStatement through the pooled-connection handle. Every getter,
 * OUT-parameter registration and name-keyed setter here forwards to the same physical statement
 * through cs(). The index-keyed setters come from PreparedStatementWrapper, and the execute
 * methods from it and StatementWrapper. No method in this class goes through run, so its
 * SQLExceptions reach the caller without being passed to the connection wrapper's
 * exceptionOccurred. Per JDBC, OUT parameters are registered before an inherited execute and read
 * after it.
 */
package openlink.javax;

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

// A callable statement lent out by a ConnectionWrapper; delegates to the physical one.
public class CallableStatementWrapper extends PreparedStatementWrapper implements CallableStatement
{
  /**
   * Takes the callable statement to wrap; it ends up in StatementWrapper's final stmt field, typed
   * Statement, which cs() casts back.
   */
  public CallableStatementWrapper(ConnectionWrapper wconn, CallableStatement stmt)
  {
    // The chain ends in StatementWrapper's constructor, which adds this wrapper to wconn's close
    // list, so the connection wrapper's bulk close reaches it.
    super(wconn, stmt);
  }

  /**
   * The cast cannot fail for these objects, because the only constructor accepts a
   * CallableStatement and stmt is final; it is redone on each call instead of being kept in a
   * second field.
   */
  private CallableStatement cs() { return (CallableStatement) stmt; }

  /**
   * Name-keyed getters (String n) find a parameter by its declared name, and index-keyed ones (int
   * i) by its 1-based position; both read what the last execution left in the physical statement.
   */
  public Array getArray(String n) throws SQLException { return cs().getArray(n); }
  public Array getArray(int i) throws SQLException { return cs().getArray(i); }
  public BigDecimal getBigDecimal(String n) throws SQLException { return cs().getBigDecimal(n); }
  public BigDecimal getBigDecimal(int i) throws SQLException { return cs().getBigDecimal(i); }
  /**
   * x goes on as the scale argument of the JDBC overload, which JDBC marks deprecated; the other
   * getBigDecimal forms leave the scale to the driver.
   */
  public BigDecimal getBigDecimal(int i, int x) throws SQLException { return cs().getBigDecimal(i, x); }
  public Blob getBlob(String n) throws SQLException { return cs().getBlob(n); }
  public Blob getBlob(int i) throws SQLException { return cs().getBlob(i); }
  public boolean getBoolean(String n) throws SQLException { return cs().getBoolean(n); }
  public boolean getBoolean(int i) throws SQLException { return cs().getBoolean(i); }
  public byte getByte(String n) throws SQLException { return cs().getByte(n); }
  public byte getByte(int i) throws SQLException { return cs().getByte(i); }
  public byte[] getBytes(String n) throws SQLException { return cs().getBytes(n); }
  public byte[] getBytes(int i) throws SQLException { return cs().getBytes(i); }
  public Reader getCharacterStream(String n) throws SQLException { return cs().getCharacterStream(n); }
  public Reader getCharacterStream(int i) throws SQLException { return cs().getCharacterStream(i); }
  public Clob getClob(String n) throws SQLException { return cs().getClob(n); }
  public Clob getClob(int i) throws SQLException { return cs().getClob(i); }
  public Date getDate(String n) throws SQLException { return cs().getDate(n); }
  public Date getDate(int i) throws SQLException { return cs().getDate(i); }
  /**
   * The Calendar overloads let the physical driver build the value in the calendar's time zone
   * instead of the JVM default; x, even when null, is passed on as given.
   */
  public Date getDate(String n, Calendar x) throws SQLException { return cs().getDate(n, x); }
  public Date getDate(int i, Calendar x) throws SQLException { return cs().getDate(i, x); }
  public double getDouble(String n) throws SQLException { return cs().getDouble(n); }
  public double getDouble(int i) throws SQLException { return cs().getDouble(i); }
  public float getFloat(String n) throws SQLException { return cs().getFloat(n); }
  public float getFloat(int i) throws SQLException { return cs().getFloat(i); }
  public int getInt(String n) throws SQLException { return cs().getInt(n); }
  public int getInt(int i) throws SQLException { return cs().getInt(i); }
  public long getLong(String n) throws SQLException { return cs().getLong(n); }
  public long getLong(int i) throws SQLException { return cs().getLong(i); }
  /**
   * The Reader comes straight from the physical statement and, unlike this statement wrapper, is
   * never added to the close list.
   */
  public Reader getNCharacterStream(String n) throws SQLException { return cs().getNCharacterStream(n); }
  public Reader getNCharacterStream(int i) throws SQLException { return cs().getNCharacterStream(i); }
  public NClob getNClob(String n) throws SQLException { return cs().getNClob(n); }
  public NClob getNClob(int i) throws SQLException { return cs().getNClob(i); }
  public String getNString(String n) throws SQLException { return cs().getNString(n); }
  public String getNString(int i) throws SQLException { return cs().getNString(i); }
  /**
   * Objects come back exactly as the physical driver builds them; nothing here wraps them, so LOB
   * and array objects got this way are not in the close list either.
   */
  public Object getObject(String n) throws SQLException { return cs().getObject(n); }
  public Object getObject(int i) throws SQLException { return cs().getObject(i); }
  /**
   * The Class<T> forms ask the driver for a specific Java type; if it cannot convert, its
   * SQLException passes through unchanged.
   */
  public <T> T getObject(String n, Class<T> x) throws SQLException { return cs().getObject(n, x); }
  public Object getObject(String n, Map<String, Class<?>> x) throws SQLException { return cs().getObject(n, x); }
  public <T> T getObject(int i, Class<T> x) throws SQLException { return cs().getObject(i, x); }
  public Object getObject(int i, Map<String, Class<?>> x) throws SQLException { return cs().getObject(i, x); }
  public Ref getRef(String n) throws SQLException { return cs().getRef(n); }
  public Ref getRef(int i) throws SQLException { return cs().getRef(i); }
  public RowId getRowId(String n) throws SQLException { return cs().getRowId(n); }
  public RowId getRowId(int i) throws SQLException { return cs().getRowId(i); }
  public SQLXML getSQLXML(String n) throws SQLException { return cs().getSQLXML(n); }
  public SQLXML getSQLXML(int i) throws SQLException { return cs().getSQLXML(i); }
  public short getShort(String n) throws SQLException { return cs().getShort(n); }
  public short getShort(int i) throws SQLException { return cs().getShort(i); }
  public String getString(String n) throws SQLException { return cs().getString(n); }
  public String getString(int i) throws SQLException { return cs().getString(i); }
  public Time getTime(String n) throws SQLException { return cs().getTime(n); }
  public Time getTime(int i) throws SQLException { return cs().getTime(i); }
  public Time getTime(String n, Calendar x) throws SQLException { return cs().getTime(n, x); }
  public Time getTime(int i, Calendar x) throws SQLException { return cs().getTime(i, x); }
  public Timestamp getTimestamp(String n) throws SQLException { return cs().getTimestamp(n); }
  public Timestamp getTimestamp(int i) throws SQLException { return cs().getTimestamp(i); }
  public Timestamp getTimestamp(String n, Calendar x) throws SQLException { return cs().getTimestamp(n, x); }
  public Timestamp getTimestamp(int i, Calendar x) throws SQLException { return cs().getTimestamp(i, x); }
  public URL getURL(String n) throws SQLException { return cs().getURL(n); }
  public URL getURL(int i) throws SQLException { return cs().getURL(i); }
  /**
   * x is a java.sql.Types code; registering before the inherited execute is what lets the matching
   * getter read the value afterwards.
   */
  public void registerOutParameter(String n, int x) throws SQLException { cs().registerOutParameter(n, x); }
  public void registerOutParameter(int i, int x) throws SQLException { cs().registerOutParameter(i, x); }
  /**
   * The String third argument is the SQL type name for user-defined and REF types, while the int
   * form is the scale, as in registerOutParameter("p", Types.DECIMAL, 2) for two decimal places.
   */
  public void registerOutParameter(String n, int x, String y) throws SQLException { cs().registerOutParameter(n, x, y); }
  public void registerOutParameter(String n, int x, int y) throws SQLException { cs().registerOutParameter(n, x, y); }
  public void registerOutParameter(int i, int x, String y) throws SQLException { cs().registerOutParameter(i, x, y); }
  public void registerOutParameter(int i, int x, int y) throws SQLException { cs().registerOutParameter(i, x, y); }
  /**
   * These name-keyed setters sit beside the index-keyed ones inherited from
   * PreparedStatementWrapper; setString("p", v) and setString(1, v) are told apart by argument
   * type at compile time.
   */
  public void setAsciiStream(String n, InputStream x) throws SQLException { cs().setAsciiStream(n, x); }
  /**
   * The int and long length overloads are separate JDBC methods, and each forwards to its own
   * counterpart on the physical statement.
   */
  public void setAsciiStream(String n, InputStream x, int y) throws SQLException { cs().setAsciiStream(n, x, y); }
  public void setAsciiStream(String n, InputStream x, long y) throws SQLException { cs().setAsciiStream(n, x, y); }
  public void setBigDecimal(String n, BigDecimal x) throws SQLException { cs().setBigDecimal(n, x); }
  public void setBinaryStream(String n, InputStream x) throws SQLException { cs().setBinaryStream(n, x); }
  public void setBinaryStream(String n, InputStream x, int y) throws SQLException { cs().setBinaryStream(n, x, y); }
  public void setBinaryStream(String n, InputStream x, long y) throws SQLException { cs().setBinaryStream(n, x, y); }
  public void setBlob(String n, InputStream x) throws SQLException { cs().setBlob(n, x); }
  public void setBlob(String n, Blob x) throws SQLException { cs().setBlob(n, x); }
  public void setBlob(String n, InputStream x, long y) throws SQLException { cs().setBlob(n, x, y); }
  public void setBoolean(String n, boolean x) throws SQLException { cs().setBoolean(n, x); }
  public void setByte(String n, byte x) throws SQLException { cs().setByte(n, x); }
  public void setBytes(String n, byte[] x) throws SQLException { cs().setBytes(n, x); }
  public void setCharacterStream(String n, Reader x) throws SQLException { cs().setCharacterStream(n, x); }
  public void setCharacterStream(String n, Reader x, int y) throws SQLException { cs().setCharacterStream(n, x, y); }
  public void setCharacterStream(String n, Reader x, long y) throws SQLException { cs().setCharacterStream(n, x, y); }
  public void setClob(String n, Reader x) throws SQLException { cs().setClob(n, x); }
  public void setClob(String n, Clob x) throws SQLException { cs().setClob(n, x); }
  public void setClob(String n, Reader x, long y) throws SQLException { cs().setClob(n, x, y); }
  public void setDate(String n, Date x) throws SQLException { cs().setDate(n, x); }
  public void setDate(String n, Date x, Calendar y) throws SQLException { cs().setDate(n, x, y); }
  public void setDouble(String n, double x) throws SQLException { cs().setDouble(n, x); }
  public void setFloat(String n, float x) throws SQLException { cs().setFloat(n, x); }
  public void setInt(String n, int x) throws SQLException { cs().setInt(n, x); }
  public void setLong(String n, long x) throws SQLException { cs().setLong(n, x); }
  public void setNCharacterStream(String n, Reader x) throws SQLException { cs().setNCharacterStream(n, x); }
  public void setNCharacterStream(String n, Reader x, long y) throws SQLException { cs().setNCharacterStream(n, x, y); }
  public void setNClob(String n, Reader x) throws SQLException { cs().setNClob(n, x); }
  public void setNClob(String n, NClob x) throws SQLException { cs().setNClob(n, x); }
  public void setNClob(String n, Reader x, long y) throws SQLException { cs().setNClob(n, x, y); }
  public void setNString(String n, String x) throws SQLException { cs().setNString(n, x); }
  /**
   * x is the java.sql.Types code of the NULL value; the three-argument form adds a type name for
   * user-defined and REF types.
   */
  public void setNull(String n, int x) throws SQLException { cs().setNull(n, x); }
  public void setNull(String n, int x, String y) throws SQLException { cs().setNull(n, x, y); }
  public void setObject(String n, Object x) throws SQLException { cs().setObject(n, x); }
  public void setObject(String n, Object x, int y) throws SQLException { cs().setObject(n, x, y); }
  /**
   * y is the target SQL type and z the scale or length, e.g. setObject("amt", v, Types.NUMERIC,
   * 2); neither is checked here.
   */
  public void setObject(String n, Object x, int y, int z) throws SQLException { cs().setObject(n, x, y, z); }
  public void setRowId(String n, RowId x) throws SQLException { cs().setRowId(n, x); }
  public void setSQLXML(String n, SQLXML x) throws SQLException { cs().setSQLXML(n, x); }
  public void setShort(String n, short x) throws SQLException { cs().setShort(n, x); }
  public void setString(String n, String x) throws SQLException { cs().setString(n, x); }
  public void setTime(String n, Time x) throws SQLException { cs().setTime(n, x); }
  public void setTime(String n, Time x, Calendar y) throws SQLException { cs().setTime(n, x, y); }
  public void setTimestamp(String n, Timestamp x) throws SQLException { cs().setTimestamp(n, x); }
  public void setTimestamp(String n, Timestamp x, Calendar y) throws SQLException { cs().setTimestamp(n, x, y); }
  public void setURL(String n, URL x) throws SQLException { cs().setURL(n, x); }
  /**
   * Reports on the last OUT value read from the physical statement, so it must follow the getter
   * it refers to; every getter above reads from the same cs() target, so a get here and this call
   * stay paired.
   */
  public boolean wasNull() throws SQLException { return cs().wasNull(); }
}
