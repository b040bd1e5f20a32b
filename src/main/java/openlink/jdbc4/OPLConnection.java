/*
 * Opens one agent session through OPLClientConn, then forwards JDBC connection calls to the agent
 * through the Api handle, most of them as connection options read or written on hdbc. Once close
 * has run, check makes the guarded methods fail. Agent calls run inside call, which turns agent
 * and I/O errors into SQLExceptions. The XA methods use xa instead, which turns agent errors into
 * DTXExceptions carrying the agent's code. Requests for any result-set type other than
 * forward-only read-only are refused, and savepoints are named on the agent side.
 */
package openlink.jdbc4;

import java.io.IOException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.transaction.xa.XAResource;

import static openlink.jdbc4.OPLMessage.unsupported;

import openlink.sql.AppEventListener;
import openlink.sql.DTXConnection;
import openlink.sql.DTXException;

/** A connection to one agent session, reached through the broker (RPCApi) or the native library (CApi). */
public class OPLConnection implements DTXConnection
{
  /**
   * Set once from connectAgent; every agent call below goes through it.
   */
  protected Api api;
  /**
   * hdbc names the session in each agent call; hmap is what close hands to disconnectAgent.
   */
  protected int hdbc, hmap;
  /**
   * Set at construction: cn_hasExecute2 from the lowest capability bit, cn_hasUnicode from the
   * UNICODE property.
   */
  protected boolean cn_hasExecute2, cn_hasUnicode;
  /**
   * Fetch buffer size from the FBS property, or else the driver default.
   */
  protected int fetchSize;
  protected String url;
  protected Properties info;
  /**
   * Set once by close and never cleared, so a closed connection stays closed.
   */
  private boolean closed;
  /**
   * Counts unnamed savepoints so that each gets the next id, starting at 1.
   */
  private int savepoints;

  /** An agent call whose DRVException and IOException become SQLExceptions. */
  protected interface Call<T>
  {
    T run() throws IOException, DRVException, SQLException;
  }

  /**
   * Runs c and maps its failures: an agent error becomes the SQLException built for this handle,
   * and an I/O error becomes one built from the IOException. A SQLException from c passes through
   * unchanged.
   */
  protected <T> T call(int handle, Call<T> c) throws SQLException
  {
    try {
      return c.run();
    } catch (DRVException e) {
      throw OPLMessage.makeException(api, handle, 0, e);
    } catch (IOException e) {
      throw OPLMessage.makeException(e);
    }
  }

  /**
   * Connects first, then reads capabilities and applies the UNICODE and DLF options. If any of
   * these agent calls fails, the new session is closed before the error is rethrown, so it does
   * not stay open.
   */
  public OPLConnection(String host, int port, Properties info, String url) throws IOException, SQLException
  {
    this.info = info;
    this.url = url;
    OPLClientConn cc = OPLClientConn.connectAgent(host, port, info, host, OPLUtility.getBoolAttr(info, "ENCRYPTED", false));
    api = cc.agent;
    hdbc = cc.hConn;
    // Read from OPLClientConn's static hmap, not from cc.
    hmap = OPLClientConn.hmap;
    // Registers this connection with the Api before the first agent call below.
    api.setConnection(this, true);
    fetchSize = OPLUtility.getIntAttr(info, "FBS", Driver.defaultFetchBufferSize);
    cn_hasUnicode = OPLUtility.getBoolAttr(info, "UNICODE", false);
    try {
      // Only the lowest capability bit matters: capabilities 6 leave cn_hasExecute2 false, while 7
      // sets it.
      cn_hasExecute2 = (OPLUtility.getIntegerInfo(api, hdbc, OPLUtility.DP_CAPABILITIES) & 1) != 0;
      // Unicode is switched on at the agent only when asked for; nothing is sent when UNICODE is
      // off.
      if (cn_hasUnicode)
        OPLUtility.setIntegerInfo(api, hdbc, OPLUtility.DP_UNICODE, 1);
      // DLF set to true sets DP_DEFERLONG to 1; otherwise the agent's setting is left as it is.
      if (OPLUtility.getBoolAttr(info, "DLF", false))
        OPLUtility.setIntegerInfo(api, hdbc, OPLUtility.DP_DEFERLONG, 1);
    } catch (SQLException e) {
      // Releases the session that connectAgent opened, since the caller never receives this object
      // and cannot close it.
      close();
      throw e;
    }
  }

  /**
   * Raises message 1 once closed is set.
   */
  protected void check() throws SQLException
  {
    if (closed)
      throw OPLMessage.makeException(1);
  }

  public Statement createStatement() throws SQLException
  {
    check();
    return new OPLStatement(this);
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException
  {
    check();
    return new OPLPreparedStatement(this, sql);
  }

  public CallableStatement prepareCall(String sql) throws SQLException
  {
    check();
    return new OPLCallableStatement(this, sql);
  }

  /** Result sets are forward-only and read-only; any other type or concurrency is refused. */
  private void checkType(int type, int concurrency, String name) throws SQLException
  {
    // For example, TYPE_SCROLL_INSENSITIVE, or CONCUR_UPDATABLE with forward-only, is refused with
    // the method's name.
    if (type != ResultSet.TYPE_FORWARD_ONLY || concurrency != ResultSet.CONCUR_READ_ONLY)
      throw OPLMessage.unsupported(name);
  }

  public Statement createStatement(int type, int concurrency) throws SQLException
  {
    checkType(type, concurrency, "createStatement");
    return createStatement();
  }

  public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException
  {
    checkType(type, concurrency, "prepareStatement");
    return prepareStatement(sql);
  }

  public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException
  {
    checkType(type, concurrency, "prepareCall");
    return prepareCall(sql);
  }

  /**
   * Holdability is accepted and ignored; type and concurrency are still checked.
   */
  public Statement createStatement(int type, int concurrency, int holdability) throws SQLException
  {
    return createStatement(type, concurrency);
  }

  public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException
  {
    return prepareStatement(sql, type, concurrency);
  }

  public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException
  {
    return prepareCall(sql, type, concurrency);
  }

  public String nativeSQL(String sql) throws SQLException
  {
    check();
    // The text comes back from the agent, not from the driver.
    return call(hdbc, () -> api.dbsv_nativesql(hdbc, sql));
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException
  {
    check();
    // Sent as connection option 1 or 0; getAutoCommit reads it back and treats any nonzero value
    // as true.
    OPLUtility.setIntegerInfo(api, hdbc, OPLUtility.DP_AUTOCOMMIT, autoCommit ? 1 : 0);
  }

  public boolean getAutoCommit() throws SQLException
  {
    check();
    return OPLUtility.getIntegerInfo(api, hdbc, OPLUtility.DP_AUTOCOMMIT) != 0;
  }

  public void commit() throws SQLException
  {
    check();
    // The lambda returns null only because call expects a value.
    call(hdbc, () -> { api.dbsv_commit(hdbc); return null; });
  }

  public void rollback() throws SQLException
  {
    check();
    call(hdbc, () -> { api.dbsv_rollback(hdbc); return null; });
  }

  /**
   * closed is set before disconnecting, so a second close does nothing, and later calls fail check
   * even if the disconnect throws.
   */
  public void close() throws SQLException
  {
    if (!closed) {
      closed = true;
      OPLClientConn.disconnectAgent(api, hmap);
    }
  }

  public boolean isClosed() throws SQLException
  {
    return closed;
  }

  public DatabaseMetaData getMetaData() throws SQLException
  {
    check();
    return new OPLDatabaseMetaData(this);
  }

  public void setReadOnly(boolean readOnly) throws SQLException
  {
    check();
    OPLUtility.setIntegerInfo(api, hdbc, OPLUtility.DP_READONLY, readOnly ? 1 : 0);
  }

  public boolean isReadOnly() throws SQLException
  {
    check();
    return OPLUtility.getIntegerInfo(api, hdbc, OPLUtility.DP_READONLY) != 0;
  }

  public void setCatalog(String catalog) throws SQLException
  {
    check();
    OPLUtility.setStringInfo(api, hdbc, OPLUtility.DP_CATALOG, catalog);
  }

  public String getCatalog() throws SQLException
  {
    check();
    return OPLUtility.getStringInfo(api, hdbc, OPLUtility.DP_CATALOG);
  }

  public void setTransactionIsolation(int level) throws SQLException
  {
    check();
    // The JDBC level number is passed to the agent unchanged, for example TRANSACTION_SERIALIZABLE
    // as 8.
    OPLUtility.setIntegerInfo(api, hdbc, OPLUtility.DP_ISOLATION, level);
  }

  public int getTransactionIsolation() throws SQLException
  {
    check();
    return OPLUtility.getIntegerInfo(api, hdbc, OPLUtility.DP_ISOLATION);
  }

  public SQLWarning getWarnings() throws SQLException
  {
    check();
    // Warnings are never collected, so this is always null on an open connection.
    return null;
  }

  public void clearWarnings() throws SQLException
  {
    check();
  }

  /** Savepoints go to the agent by name: 1 sets, 2 rolls back to, 3 releases; an unnamed one gets a name of its own. */
  private static class OPLSavepoint implements Savepoint
  {
    /**
     * Meaningful only for unnamed savepoints; named ones carry 0.
     */
    private final int id;
    private final String name;

    OPLSavepoint(int id, String name)
    {
      this.id = id;
      this.name = name;
    }

    /**
     * A savepoint answers only the getter for its own kind: an id if unnamed, a name if named.
     */
    public int getSavepointId() throws SQLException
    {
      if (name != null)
        throw OPLMessage.unsupported("getSavepointId");
      return id;
    }

    public String getSavepointName() throws SQLException
    {
      if (name == null)
        throw OPLMessage.unsupported("getSavepointName");
      return name;
    }

    /**
     * The name sent to the agent; unnamed savepoint 3 becomes OPL_SP_3.
     */
    String agentName()
    {
      return name != null ? name : "OPL_SP_" + id;
    }
  }

  /**
   * Only savepoints made by this class are accepted, else message 13; the same object is returned
   * after the agent call succeeds.
   */
  private Savepoint savepoint(int type, Savepoint s) throws SQLException
  {
    check();
    if (!(s instanceof OPLSavepoint))
      throw OPLMessage.makeException(13);
    call(hdbc, () -> { api.dbsv_savepointj(hdbc, type, ((OPLSavepoint) s).agentName()); return null; });
    return s;
  }

  /**
   * The counter rises before the agent call, so an unnamed savepoint whose set fails still uses up
   * its id.
   */
  public Savepoint setSavepoint() throws SQLException { return savepoint(1, new OPLSavepoint(++savepoints, null)); }
  /**
   * Named savepoints are sent under the caller's name with id 0.
   */
  public Savepoint setSavepoint(String name) throws SQLException { return savepoint(1, new OPLSavepoint(0, name)); }
  public void rollback(Savepoint savepoint) throws SQLException { savepoint(2, savepoint); }
  public void releaseSavepoint(Savepoint savepoint) throws SQLException { savepoint(3, savepoint); }

  public boolean isValid(int timeout) throws SQLException
  {
    // A closed connection is invalid without a round trip; the timeout is not used.
    if (closed)
      return false;
    try {
      // Reading autocommit serves as the round-trip probe, and any SQLException counts as invalid.
      getAutoCommit();
      return true;
    } catch (SQLException e) {
      return false;
    }
  }

  public <T> T unwrap(Class<T> iface) throws SQLException { return OPLUtility.unwrap(this, iface); }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }

  public void addAppEventListener(AppEventListener listener) throws SQLException { api.addAppEventListener(listener); }
  public void removeAppEventListener(AppEventListener listener) throws SQLException { api.removeAppEventListener(listener); }

  /**
   * The inverse of isValid, with any SQLException counted as lost.
   */
  public boolean isConnectionLost(int timeout)
  {
    try {
      return !isValid(timeout);
    } catch (SQLException e) {
      return true;
    }
  }

  /** An XA call on the connection handle; an agent error becomes a DTXException with its number. */
  private <T> T xa(Call<T> c) throws DTXException, SQLException
  {
    // A closed connection gives a SQLException here, not a DTXException.
    check();
    try {
      return c.run();
    } catch (DRVException e) {
      // Only the agent's code is kept; its message text is dropped.
      throw new DTXException(e.errcode);
    } catch (IOException e) {
      throw OPLMessage.makeException(e);
    }
  }

  /**
   * Open and close name no transaction; only the flags come from the caller.
   */
  public int xa_open(int flags) throws DTXException, SQLException { return xa(() -> api.dbsv_xaopen(hdbc, 0, null, 0, flags)); }
  public int xa_close(int flags) throws DTXException, SQLException { return xa(() -> api.dbsv_xaclose(hdbc, null, 0, flags)); }
  public int xa_commit(XID xid, boolean onePhase) throws DTXException, SQLException
  {
    // onePhase picks the TMONEPHASE flag; otherwise no flags are sent.
    return xa(() -> api.dbsv_xacommit(hdbc, xid, 0, onePhase ? XAResource.TMONEPHASE : 0));
  }
  public int xa_end(XID xid, int flags) throws DTXException, SQLException { return xa(() -> api.dbsv_xaend(hdbc, xid, 0, flags)); }
  /**
   * forget, prepare and rollback always send zero flags.
   */
  public int xa_forget(XID xid) throws DTXException, SQLException { return xa(() -> api.dbsv_xaforget(hdbc, xid, 0, 0)); }
  public int xa_prepare(XID xid) throws DTXException, SQLException { return xa(() -> api.dbsv_xaprepare(hdbc, xid, 0, 0)); }
  public int xa_rollback(XID xid) throws DTXException, SQLException { return xa(() -> api.dbsv_xarollback(hdbc, xid, 0, 0)); }
  public int xa_start(XID xid, int flags) throws DTXException, SQLException { return xa(() -> api.dbsv_xastart(hdbc, xid, 0, flags)); }

  public XID[] xa_recover(int flags) throws DTXException, SQLException
  {
    // Returns only the XID array of the agent's reply.
    return xa(() -> api.dbsv_xarecover(hdbc, 0, 0, flags).xids);
  }

  /**
   * From here on, each method throws without contacting the agent: transaction timeout, type map,
   * holdability, generated keys, LOB and structure factories, client info, schema, abort and
   * network timeout.
   */
  public int xa_GetTransactionTimeout() throws DTXException, SQLException { throw unsupported(); }
  public boolean xa_SetTransactionTimeout(int seconds) throws DTXException, SQLException { throw unsupported(); }
  public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
  public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
  public int getHoldability() throws SQLException { throw unsupported(); }
  public void setHoldability(int holdability) throws SQLException { throw unsupported(); }
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw unsupported(); }
  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw unsupported(); }
  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw unsupported(); }
  public Clob createClob() throws SQLException { throw unsupported(); }
  public Blob createBlob() throws SQLException { throw unsupported(); }
  public NClob createNClob() throws SQLException { throw unsupported(); }
  public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
  /**
   * The signature allows only SQLClientInfoException, so message 40 is wrapped in one directly,
   * with no map of failed properties.
   */
  public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(OPLMessage.getMessage(40, "'setClientInfo()'"), null); }
  public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(OPLMessage.getMessage(40, "'setClientInfo()'"), null); }
  public String getClientInfo(String name) throws SQLException { throw unsupported(); }
  public Properties getClientInfo() throws SQLException { throw unsupported(); }
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw unsupported(); }
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw unsupported(); }
  public void setSchema(String schema) throws SQLException { throw unsupported(); }
  public String getSchema() throws SQLException { throw unsupported(); }
  public void abort(Executor executor) throws SQLException { throw unsupported(); }
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw unsupported(); }
  public int getNetworkTimeout() throws SQLException { throw unsupported(); }
}
