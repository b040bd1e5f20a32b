/*
 * Each wrapper registers itself with its ConnectionWrapper when built and removes itself when
 * closed, so the connection wrapper can close any statement the caller left open. Methods that
 * execute SQL go through run, which takes a Call so that a lambda may throw SQLException; all
 * other methods forward straight to the physical statement.
 */
package openlink.javax;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

// A statement lent out by a ConnectionWrapper: delegates to the physical statement and reports
// errors of the execute methods to the wrapper, so a lost connection becomes a pool error event.
public class StatementWrapper implements Statement, Closeable
{
  /**
   * A callback that may throw SQLException, which the java.util.function types cannot declare; the
   * generic T lets one run serve boolean, int, int[] and ResultSet results.
   */
  protected interface Call<T> { T call() throws SQLException; }

  protected final ConnectionWrapper wconn;
  /**
   * The physical statement; it is final and shared with subclasses, which cast it to their
   * narrower type.
   */
  protected final Statement stmt;

  public StatementWrapper(ConnectionWrapper wconn, Statement stmt)
  {
    this.wconn = wconn;
    this.stmt = stmt;
    // Registration happens during construction, before any caller holds the wrapper, so even a
    // statement never closed explicitly is on the list.
    wconn.addObjToClose(this);
  }

  // Runs one call on the physical statement; its SQLException goes to exceptionOccurred first.
  protected <T> T run(Call<T> c) throws SQLException
  {
    try
    {
      return c.call();
    }
    catch (SQLException e)
    {
      // Only SQLException is caught; the connection wrapper sees it first, then the same object is
      // rethrown unchanged, so callers get the driver's message and SQLState.
      wconn.exceptionOccurred(e);
      throw e;
    }
  }

  public void close() throws SQLException
  {
    try
    {
      // The physical close runs first; the finally block drops this wrapper from the close list
      // even when that close throws, so the bulk close does not try it again.
      stmt.close();
    }
    finally
    {
      wconn.removeObjFromClose(this);
    }
  }

  /**
   * Returns the handle, not the physical connection, so calls made on the statement's connection
   * still go through the ConnectionWrapper.
   */
  public Connection getConnection() throws SQLException { return wconn; }
  public void addBatch(String sql) throws SQLException { stmt.addBatch(sql); }
  public void cancel() throws SQLException { stmt.cancel(); }
  public void clearBatch() throws SQLException { stmt.clearBatch(); }
  public void clearWarnings() throws SQLException { stmt.clearWarnings(); }
  public void closeOnCompletion() throws SQLException { stmt.closeOnCompletion(); }
  public boolean execute(String sql) throws SQLException { return run(() -> stmt.execute(sql)); }
  public boolean execute(String sql, int[] x) throws SQLException { return run(() -> stmt.execute(sql, x)); }
  public boolean execute(String sql, String[] x) throws SQLException { return run(() -> stmt.execute(sql, x)); }
  public boolean execute(String sql, int x) throws SQLException { return run(() -> stmt.execute(sql, x)); }
  /**
   * Batch execution goes through run, so a failing batch is reported like a single execute, while
   * addBatch and clearBatch are not.
   */
  public int[] executeBatch() throws SQLException { return run(() -> stmt.executeBatch()); }
  public ResultSet executeQuery(String sql) throws SQLException { return run(() -> stmt.executeQuery(sql)); }
  public int executeUpdate(String sql) throws SQLException { return run(() -> stmt.executeUpdate(sql)); }
  public int executeUpdate(String sql, int[] x) throws SQLException { return run(() -> stmt.executeUpdate(sql, x)); }
  public int executeUpdate(String sql, String[] x) throws SQLException { return run(() -> stmt.executeUpdate(sql, x)); }
  public int executeUpdate(String sql, int x) throws SQLException { return run(() -> stmt.executeUpdate(sql, x)); }
  public int getFetchDirection() throws SQLException { return stmt.getFetchDirection(); }
  public int getFetchSize() throws SQLException { return stmt.getFetchSize(); }
  /**
   * Result sets from these getters come back unwrapped and outside run, so their errors are not
   * reported and they are not in the close list.
   */
  public ResultSet getGeneratedKeys() throws SQLException { return stmt.getGeneratedKeys(); }
  public int getMaxFieldSize() throws SQLException { return stmt.getMaxFieldSize(); }
  public int getMaxRows() throws SQLException { return stmt.getMaxRows(); }
  public boolean getMoreResults() throws SQLException { return stmt.getMoreResults(); }
  public boolean getMoreResults(int i) throws SQLException { return stmt.getMoreResults(i); }
  public int getQueryTimeout() throws SQLException { return stmt.getQueryTimeout(); }
  public ResultSet getResultSet() throws SQLException { return stmt.getResultSet(); }
  public int getResultSetConcurrency() throws SQLException { return stmt.getResultSetConcurrency(); }
  public int getResultSetHoldability() throws SQLException { return stmt.getResultSetHoldability(); }
  public int getResultSetType() throws SQLException { return stmt.getResultSetType(); }
  public int getUpdateCount() throws SQLException { return stmt.getUpdateCount(); }
  public SQLWarning getWarnings() throws SQLException { return stmt.getWarnings(); }
  public boolean isCloseOnCompletion() throws SQLException { return stmt.isCloseOnCompletion(); }
  public boolean isClosed() throws SQLException { return stmt.isClosed(); }
  public boolean isPoolable() throws SQLException { return stmt.isPoolable(); }
  public void setCursorName(String name) throws SQLException { stmt.setCursorName(name); }
  public void setEscapeProcessing(boolean x) throws SQLException { stmt.setEscapeProcessing(x); }
  public void setFetchDirection(int i) throws SQLException { stmt.setFetchDirection(i); }
  public void setFetchSize(int i) throws SQLException { stmt.setFetchSize(i); }
  public void setMaxFieldSize(int i) throws SQLException { stmt.setMaxFieldSize(i); }
  public void setMaxRows(int i) throws SQLException { stmt.setMaxRows(i); }
  public void setPoolable(boolean x) throws SQLException { stmt.setPoolable(x); }
  public void setQueryTimeout(int i) throws SQLException { stmt.setQueryTimeout(i); }
  /**
   * Both questions are answered by the physical statement, so any object unwrap returns is not
   * covered by run or by this wrapper's close list.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException { return stmt.unwrap(iface); }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { return stmt.isWrapperFor(iface); }
}
