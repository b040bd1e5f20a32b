/*
 * Runs SQL on one agent cursor, which cursor() opens lazily on first need and close() ends. Each
 * execute first closes the previous result set and sends the SQL with dbsv_executej. It then
 * either wraps the returned column descriptions in a result set on the same cursor or records the
 * rows-processed count. Batches collect SQL strings and go to the agent in one call, with a
 * per-statement fallback. Fetch size and row limit are copied into each result set when it is
 * created.
 */
package openlink.jdbc4;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Vector;

import static openlink.jdbc4.OPLMessage.unsupported;

/** A statement on one agent cursor, opened on first use; each execute sends its SQL to the agent. */
public class OPLStatement implements Statement
{
  protected OPLConnection conn;
  protected Api api;
  /**
   * 0 until cursor() first prepares one; close() ends it only if it was opened.
   */
  protected int cursor;
  protected OPLResultSet result;
  /**
   * -1 while a result set is current; otherwise the rows-processed count of the last execute.
   */
  protected int updateCount = -1;
  /**
   * Copied into each new result set; maxRows 0 means no limit, and changes reach only sets created
   * later.
   */
  protected int fetchSize, maxRows;
  protected Vector<Batch> batch = new Vector<>();
  private boolean closed;

  protected OPLStatement(OPLConnection conn)
  {
    this.conn = conn;
    this.api = conn.api;
    this.fetchSize = conn.fetchSize;
  }

  protected void check() throws SQLException
  {
    if (closed)
      throw OPLMessage.makeException(3);
    conn.check();
  }

  /**
   * The first time, prepares a cursor with null SQL on the connection handle, and reuses it for
   * every later execute.
   */
  protected int cursor() throws SQLException
  {
    check();
    if (cursor == 0)
      cursor = conn.call(conn.hdbc, () -> OPLUtility.dbsv_preparej(api, conn.hdbc, null, 0, 0));
    return cursor;
  }

  private void closeResult() throws SQLException
  {
    if (result != null)
      result.close();
    result = null;
  }

  /** Runs sql, or with sql null the statement prepared on the cursor, with its parameters. */
  protected boolean exec(String sql, Dataset params) throws SQLException
  {
    int c = cursor();
    // The old result set shares this cursor, so it is closed before the cursor runs new SQL.
    closeResult();
    Executejres r = conn.call(c, () -> OPLUtility.dbsv_executej(api, conn, c, sql, params, null, fetchSize, 0));
    // A nonzero status becomes an exception built from the agent's error for this cursor.
    if (r.sts != 0)
      throw OPLMessage.makeException(api, c, 0, new DRVException(r.sts));
    return results(r.colDesc, r.rowsProcessed);
  }

  /**
   * Any column description means rows: the set is created with ownsCursor false, so closing it
   * leaves the cursor to this statement, and updateCount becomes -1; with no columns, result is
   * null and rows becomes the update count.
   */
  private boolean results(Coldesc[] cols, int rows)
  {
    boolean hasRows = cols != null && cols.length > 0;
    result = hasRows ? new OPLResultSet(this, conn, cursor, cols, false) : null;
    updateCount = hasRows ? -1 : rows;
    return hasRows;
  }

  public boolean execute(String sql) throws SQLException { return exec(sql, null); }

  public ResultSet executeQuery(String sql) throws SQLException
  {
    // SQL that returns no columns fails with message 5, though it has already run by then.
    if (!exec(sql, null))
      throw OPLMessage.makeException(5);
    return result;
  }

  public int executeUpdate(String sql) throws SQLException
  {
    exec(sql, null);
    return updateCount;
  }

  /**
   * Moves the cursor to its next result and asks again for its columns; with none, result is null
   * and the update count is -1, since no count is passed.
   */
  public boolean getMoreResults() throws SQLException
  {
    int c = cursor();
    closeResult();
    conn.call(c, () -> { api.dbsv_moreresults(c); return null; });
    return results(conn.call(c, () -> api.dbsv_describecolumns(c)), -1);
  }

  public ResultSet getResultSet() throws SQLException { check(); return result; }
  public int getUpdateCount() throws SQLException { check(); return updateCount; }

  public void addBatch(String sql) throws SQLException
  {
    check();
    Batch b = new Batch();
    b.sql = sql;
    batch.add(b);
  }

  public void clearBatch() throws SQLException { batch.clear(); }

  /** The agent runs the batch; where it answers 43 (no batches), the statements run one by one. */
  public int[] executeBatch() throws SQLException
  {
    int c = cursor();
    // The batch is copied and cleared before sending, so it is empty afterwards whether the call
    // succeeds or throws.
    Batch[] b = batch.toArray(new Batch[0]);
    batch.clear();
    try {
      return api.dbsv_executebatchj(c, b).counts;
    } catch (DRVException e) {
      // Only error 43 falls through to the loop below; any other agent error or an I/O failure is
      // thrown.
      if (e.errcode != 43)
        throw OPLMessage.makeException(api, c, 0, e);
    } catch (IOException e) {
      throw OPLMessage.makeException(e);
    }
    int[] counts = new int[b.length];
    // Each entry runs through exec, so each count is the rows processed, or -1 for an entry that
    // returned rows.
    for (int i = 0; i < b.length; i++) {
      exec(b[i].sql, b[i].params);
      counts[i] = updateCount;
    }
    return counts;
  }

  public void cancel() throws SQLException
  {
    int c = cursor();
    conn.call(c, () -> { api.dbsv_cancel(c); return null; });
  }

  public void setCursorName(String name) throws SQLException
  {
    int c = cursor();
    conn.call(c, () -> { api.dbsv_setcursorname(c, name); return null; });
  }

  /**
   * Closes the current result and ends the cursor while the connection is open; closed is set only
   * after those calls, so if one throws, the statement stays open.
   */
  public void close() throws SQLException
  {
    if (closed)
      return;
    if (!conn.isClosed()) {
      closeResult();
      if (cursor != 0)
        conn.call(cursor, () -> { api.dbsv_endcursor(cursor); return null; });
    }
    closed = true;
  }

  public boolean isClosed() throws SQLException { return closed; }
  public Connection getConnection() throws SQLException { check(); return conn; }
  /**
   * Zero or less falls back to the connection's fetch size.
   */
  public void setFetchSize(int rows) throws SQLException { check(); fetchSize = rows > 0 ? rows : conn.fetchSize; }
  public int getFetchSize() throws SQLException { check(); return fetchSize; }
  public void setMaxRows(int max) throws SQLException { check(); maxRows = max; }
  public int getMaxRows() throws SQLException { check(); return maxRows; }
  public SQLWarning getWarnings() throws SQLException { check(); return null; }
  public void clearWarnings() throws SQLException { check(); }
  public int getResultSetType() throws SQLException { return ResultSet.TYPE_FORWARD_ONLY; }
  public int getResultSetConcurrency() throws SQLException { return ResultSet.CONCUR_READ_ONLY; }
  public <T> T unwrap(Class<T> iface) throws SQLException { return OPLUtility.unwrap(this, iface); }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
  /**
   * From here on, every method throws unsupported() without checking state.
   */
  public boolean execute(String sql, int x) throws SQLException { throw unsupported(); }
  public boolean execute(String sql, int[] x) throws SQLException { throw unsupported(); }
  public boolean execute(String sql, String[] x) throws SQLException { throw unsupported(); }
  public int executeUpdate(String sql, String[] x) throws SQLException { throw unsupported(); }
  public int executeUpdate(String sql, int[] x) throws SQLException { throw unsupported(); }
  public int executeUpdate(String sql, int x) throws SQLException { throw unsupported(); }
  public boolean getMoreResults(int i) throws SQLException { throw unsupported(); }
  public int getMaxFieldSize() throws SQLException { throw unsupported(); }
  public void setMaxFieldSize(int i) throws SQLException { throw unsupported(); }
  public void setEscapeProcessing(boolean o) throws SQLException { throw unsupported(); }
  public int getQueryTimeout() throws SQLException { throw unsupported(); }
  public void setQueryTimeout(int i) throws SQLException { throw unsupported(); }
  public void setFetchDirection(int i) throws SQLException { throw unsupported(); }
  public int getFetchDirection() throws SQLException { throw unsupported(); }
  public ResultSet getGeneratedKeys() throws SQLException { throw unsupported(); }
  public int getResultSetHoldability() throws SQLException { throw unsupported(); }
  public void setPoolable(boolean o) throws SQLException { throw unsupported(); }
  public boolean isPoolable() throws SQLException { throw unsupported(); }
  public void closeOnCompletion() throws SQLException { throw unsupported(); }
  public boolean isCloseOnCompletion() throws SQLException { throw unsupported(); }
}
