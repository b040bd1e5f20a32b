/*
 * Answers column questions from the column descriptions alone, with no calls to the agent: a
 * 1-based index is checked and mapped to the array, and name, type, precision, scale and
 * nullability come straight from that entry. The other descriptive methods throw unsupported().
 */
package openlink.jdbc4;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import static openlink.jdbc4.OPLMessage.unsupported;

/** Describes the columns of a result set from the agent's column descriptions. */
public class OPLResultSetMetaData implements ResultSetMetaData
{
  private Coldesc[] cols;

  protected OPLResultSetMetaData(Coldesc[] cols)
  {
    this.cols = cols;
  }

  /**
   * Accepts 1 to cols.length; for a three-column set, 0 or 4 throws message 6, and 3 returns
   * cols[2].
   */
  private Coldesc col(int i) throws SQLException
  {
    if (i < 1 || i > cols.length)
      throw OPLMessage.makeExceptionV(6, i);
    return cols[i - 1];
  }

  /**
   * Needs no range check, and gives 0 for an empty array.
   */
  public int getColumnCount() throws SQLException { return cols.length; }
  public String getColumnName(int i) throws SQLException { return col(i).name; }
  /**
   * The label is the column name; no separate alias is kept.
   */
  public String getColumnLabel(int i) throws SQLException { return col(i).name; }
  /**
   * The stored type is an ODBC code, converted to the JDBC Types value on each call.
   */
  public int getColumnType(int i) throws SQLException { return OPLUtility.OdbcTypeToJdbc(col(i).sqlType); }
  public int getPrecision(int i) throws SQLException { return col(i).precision; }
  public int getScale(int i) throws SQLException { return col(i).scale; }
  /**
   * Returns the stored nullability code as is, with no translation.
   */
  public int isNullable(int i) throws SQLException { return col(i).nullable; }
  public <T> T unwrap(Class<T> iface) throws SQLException { return OPLUtility.unwrap(this, iface); }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
  /**
   * From here on, every method throws unsupported() without checking the index.
   */
  public boolean isReadOnly(int i) throws SQLException { throw unsupported(); }
  public boolean isSigned(int i) throws SQLException { throw unsupported(); }
  public boolean isWritable(int i) throws SQLException { throw unsupported(); }
  public boolean isCaseSensitive(int i) throws SQLException { throw unsupported(); }
  public boolean isAutoIncrement(int i) throws SQLException { throw unsupported(); }
  public boolean isSearchable(int i) throws SQLException { throw unsupported(); }
  public boolean isCurrency(int i) throws SQLException { throw unsupported(); }
  public int getColumnDisplaySize(int i) throws SQLException { throw unsupported(); }
  public String getSchemaName(int i) throws SQLException { throw unsupported(); }
  public String getTableName(int i) throws SQLException { throw unsupported(); }
  public String getCatalogName(int i) throws SQLException { throw unsupported(); }
  public String getColumnTypeName(int i) throws SQLException { throw unsupported(); }
  public boolean isDefinitelyWritable(int i) throws SQLException { throw unsupported(); }
  public String getColumnClassName(int i) throws SQLException { throw unsupported(); }
}
