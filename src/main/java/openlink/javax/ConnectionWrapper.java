/*
 * Presents a physical DTXConnection to application code as a logical connection handle tied to an
 * OPLPooledConnection. Most methods check that the handle is still open, forward the call to the
 * physical connection, and pass any failure to exceptionOccurred before rethrowing it, so
 * connection-class errors reach the pool as error events. Closing the handle only signals the
 * pool, and the physical connection stays attached until reset or closeAll detaches it. Statements
 * come back wrapped with a reference to this handle, and objects registered through addObjToClose
 * are closed together by close_objs. The first value of each session setting changed through the
 * handle is remembered and written back by reset, and the XA methods record resource-manager and
 * branch state so that reset_XA can end an active branch and close the resource manager.
 */
package openlink.javax;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import openlink.jdbc4.XID;
import openlink.sql.AppEventListener;
import openlink.sql.DTXConnection;
import openlink.sql.DTXException;

/**
 * An instance stops serving guarded calls once close sets isClosed or once reset or closeAll drops
 * rconn; nothing in the class reopens it.
 */
public class ConnectionWrapper implements DTXConnection
{
  // XA: resource manager states:
  protected static final int RM_CLOSED       = 0; // resource manager closed
  /**
   * RM_OPEN is recorded only after xa_open returns and RM_CLOSED only after xa_close returns;
   * reset_XA reads it to decide whether xa_close is needed.
   */
  protected static final int RM_OPEN         = 1; // resource manager opened

  // XA: internal transaction branchs states:
  protected static final int TXN_NONEXISTENT     = 0; // transaction does not exist
  /**
   * Branch states are written from the outcome of each XA call on rconn; reset_XA acts only on
   * TXN_ACTIVE, and the other values only record the last known outcome.
   */
  protected static final int TXN_ACTIVE          = 1; // transaction not yet ended, start called
  protected static final int TXN_IDLE            = 2; // transaction ended
  protected static final int TXN_PREPARED        = 3; // transaction prepared
  /**
   * Set by xa_start and xa_end when they return one of the rollback codes.
   */
  protected static final int TXN_ROLLBACK_ONLY   = 4; // previous status unlsuccessful: asynchronies
  protected static final int TXN_HEUR_COMPLTD    = 5; // heuristicly completed

  /**
   * Each r_ setting holds the value the connection had before its first change through this
   * handle; null means the setting was never changed, so reset leaves it alone.
   */
  private Boolean r_AutoCommit = null;
  private Boolean r_ReadOnly = null;
  private String r_Catalog = null;
  private Integer r_TxnIsolation = null;
  private Integer r_Holdability = null;
  private int r_txnBranchState = TXN_NONEXISTENT;
  private int r_rmState = RM_CLOSED;
  /**
   * Set by a successful xa_start and cleared by xa_end for the same xid, so it names the branch
   * that reset_XA must end with TMFAIL.
   */
  private XID r_currentXid = null;

  /**
   * Used as a set, each object being its own key; guarded by its own monitor rather than by this,
   * so registering and removing objects does not wait on the synchronized methods.
   */
  private HashMap<Object, Object> objsToClose;
  /**
   * Set only by close; check_conn also rejects calls when rconn is null, which covers handles
   * detached by reset or closeAll.
   */
  private boolean isClosed = false;
  /**
   * Set to null by reset and closeAll, after which isClosed() reports true.
   */
  private DTXConnection rconn;
  /**
   * Receives close and error events; cleared by close and closeAll so that no further events are
   * sent from this handle.
   */
  private OPLPooledConnection pconn;
  
  public ConnectionWrapper(DTXConnection rconn, OPLPooledConnection pconn)
  {
    this.rconn = rconn;
    this.pconn = pconn;
    // The capacity of 100 only presizes the map; it grows if more objects are registered.
    objsToClose = new HashMap<Object, Object>(100);
  }

  /**
   * Runs close when an unclosed handle is finalized, so an attached pool still gets its close
   * event; a handle already closed returns at once.
   */
  public void finalize() throws Throwable
  {
    close();
  }

  /**
   * Ends only this logical handle: rconn is not closed here, and the pool learns of the close
   * through sendCloseEvent.
   */
  public void close() throws SQLException
  {
    // Unsynchronized fast exit for repeated calls; two threads may both pass it, but inside the
    // lock the first one clears pconn, so only one close event is sent.
    if (rconn == null || isClosed)
      return;
    synchronized (this)
    {
      if (pconn != null)
        pconn.sendCloseEvent();
      isClosed = true;
      pconn = null;
    }
  }

  /**
   * Tears down in order: tracked objects first, then XA cleanup while rconn is still set, then
   * rconn itself. pconn is cleared before reset_XA, so failures raised during that cleanup send no
   * error events.
   */
  protected synchronized void closeAll() throws SQLException
  {
    close_objs();
    pconn = null;
    reset_XA();
    // rconn may already be null after reset, and a physical connection that is already closed is
    // not closed again.
    if (rconn != null && !rconn.isClosed())
    {
      rconn.close();
    }
    rconn = null;
  }

  // DTXConnection methods
  public void addAppEventListener(AppEventListener listener) throws SQLException
  {
    // Pattern shared by the delegating methods below: check_conn first, forward to rconn, and on
    // SQLException report through exceptionOccurred, then rethrow the same exception unchanged.
    try
    {
      check_conn();
      rconn.addAppEventListener(listener);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public void removeAppEventListener(AppEventListener listener) throws SQLException
  {
    try
    {
      check_conn();
      rconn.removeAppEventListener(listener);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  // Connection methods
  public Statement createStatement() throws SQLException
  {
    try
    {
      check_conn();
      // The physical statement is created before wrapping, so a failure leaves nothing to wrap;
      // the wrapper receives this handle as its owner.
      return new StatementWrapper(this, rconn.createStatement());
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException
  {
    try
    {
      check_conn();
      return new PreparedStatementWrapper(this, rconn.prepareStatement(sql));
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public CallableStatement prepareCall(String sql) throws SQLException
  {
    try
    {
      check_conn();
      return new CallableStatementWrapper(this, rconn.prepareCall(sql));
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public String nativeSQL(String sql) throws SQLException
  {
    try
    {
      check_conn();
      return rconn.nativeSQL(sql);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException
  {
    try
    {
      check_conn();
      // The original value is captured only on the first call and before rconn changes: starting
      // from true, calls with false and then true leave r_AutoCommit at true, and reset restores
      // true.
      if (r_AutoCommit == null)
        r_AutoCommit = new Boolean(getAutoCommit());
      rconn.setAutoCommit(autoCommit);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public boolean getAutoCommit() throws SQLException
  {
    try
    {
      check_conn();
      return rconn.getAutoCommit();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public void commit() throws SQLException
  {
    try
    {
      check_conn();
      rconn.commit();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public void rollback() throws SQLException
  {
    try
    {
      check_conn();
      rconn.rollback();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  /**
   * Returns true once reset or closeAll has dropped rconn; it neither throws nor goes through
   * check_conn.
   */
  public boolean isClosed() throws SQLException
  {
    return rconn == null;
  }

  public DatabaseMetaData getMetaData() throws SQLException
  {
    try
    {
      check_conn();
      return rconn.getMetaData();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public void setReadOnly(boolean readOnly) throws SQLException
  {
    try
    {
      check_conn();
      // Same first-call capture as setAutoCommit, so reset restores the read-only flag the
      // connection had when the handle first changed it.
      if (r_ReadOnly == null)
        r_ReadOnly = new Boolean(isReadOnly());
      rconn.setReadOnly(readOnly);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public boolean isReadOnly() throws SQLException
  {
    try
    {
      check_conn();
      return rconn.isReadOnly();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public void setCatalog(String catalog) throws SQLException
  {
    try
    {
      check_conn();
      // If getCatalog returns null, r_Catalog stays null, so the capture is tried again on the
      // next call and reset restores no catalog.
      if (r_Catalog == null)
        r_Catalog = getCatalog();
      rconn.setCatalog(catalog);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public String getCatalog() throws SQLException
  {
    try
    {
      check_conn();
      return rconn.getCatalog();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public void setTransactionIsolation(int level) throws SQLException
  {
    try
    {
      check_conn();
      // Example: starting at TRANSACTION_READ_COMMITTED (2), a call with 8 stores 2 here; a later
      // call with 1 keeps 2, and reset sets 2 back.
      if (r_TxnIsolation == null)
        r_TxnIsolation = new Integer(getTransactionIsolation());
      rconn.setTransactionIsolation(level);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public int getTransactionIsolation() throws SQLException
  {
    try
    {
      check_conn();
      return rconn.getTransactionIsolation();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public SQLWarning getWarnings() throws SQLException
  {
    try
    {
      check_conn();
      return rconn.getWarnings();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public void clearWarnings() throws SQLException
  {
    try
    {
      check_conn();
      rconn.clearWarnings();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
  {
    try
    {
      check_conn();
      return new StatementWrapper(this, rconn.createStatement(resultSetType, resultSetConcurrency));
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
  {
    try
    {
      check_conn();
      return new PreparedStatementWrapper(this, rconn.prepareStatement(sql, resultSetType, resultSetConcurrency));
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  } 

  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
  {
    try
    {
      check_conn();
      return new CallableStatementWrapper(this, rconn.prepareCall(sql, resultSetType, resultSetConcurrency));
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public Map<String, Class<?>> getTypeMap() throws SQLException
  {
    try
    {
      check_conn();
      return rconn.getTypeMap();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public void setTypeMap(Map<String, Class<?>> map) throws SQLException
  {
    // Unlike the neighbouring methods, a failure here is not passed to exceptionOccurred; reset
    // later sets the type map to null instead of restoring a saved one.
    check_conn();
    rconn.setTypeMap(map);
  }

  public int getHoldability() throws SQLException
  {
    try
    {
      check_conn();
      return rconn.getHoldability();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public void setHoldability(int holdability) throws SQLException
  {
    try
    {
      check_conn();
      if (r_Holdability == null)
        r_Holdability = new Integer(getHoldability());
      rconn.setHoldability(holdability);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public Savepoint setSavepoint() throws SQLException
  {
    try
    {
      check_conn();
      return rconn.setSavepoint();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public Savepoint setSavepoint(String name) throws SQLException
  {
    try
    {
      check_conn();
      return rconn.setSavepoint(name);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public void rollback(Savepoint savepoint) throws SQLException
  {
    try
    {
      check_conn();
      rconn.rollback(savepoint);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public void releaseSavepoint(Savepoint savepoint) throws SQLException
  {
    try
    {
      check_conn();
      rconn.releaseSavepoint(savepoint);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
  {
    try
    {
      check_conn();
      return new StatementWrapper(this, rconn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  } 

  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
  {
    try
    {
      check_conn();
      return new PreparedStatementWrapper(this, rconn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
  {
    try
    {
      check_conn();
      return new CallableStatementWrapper(this, rconn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
  {
    try
    {
      check_conn();
      return new PreparedStatementWrapper(this, rconn.prepareStatement(sql, autoGeneratedKeys));
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  } 

  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
  {
    try
    {
      check_conn();
      return new PreparedStatementWrapper(this, rconn.prepareStatement(sql, columnIndexes));
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
  {
    try
    {
      check_conn();
      return new PreparedStatementWrapper(this, rconn.prepareStatement(sql, columnNames));
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public Clob createClob() throws SQLException
  {
    try
    {
      check_conn();
      return rconn.createClob();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public Blob createBlob() throws SQLException
  {
    try
    {
      check_conn();
      return rconn.createBlob();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public NClob createNClob() throws SQLException
  {
    try
    {
      check_conn();
      return rconn.createNClob();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public SQLXML createSQLXML() throws SQLException
  {
    try
    {
      check_conn();
      return rconn.createSQLXML();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public boolean isValid(int timeout) throws SQLException
  {
    try
    {
      check_conn();
      return rconn.isValid(timeout);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public void setClientInfo(String name, String value) throws SQLClientInfoException
  {
    try
    {
      check_conn();
      rconn.setClientInfo(name, value);
    }
    catch (SQLClientInfoException e)
    {
      exceptionOccurred(e);
      throw e;
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      // The signature allows only SQLClientInfoException, so other SQLExceptions, including
      // check_conn's closed-handle error, are rebuilt with the same message and SQLState and a
      // null failed-properties map; the original is not attached as the cause.
      throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), null);
    }
  }

  public void setClientInfo(Properties properties) throws SQLClientInfoException
  {
    try
    {
      check_conn();
      rconn.setClientInfo(properties);
    }
    catch (SQLClientInfoException e)
    {
      exceptionOccurred(e);
      throw e;
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), null);
    }
  }

  public String getClientInfo(String name) throws SQLException
  {
    try
    {
      check_conn();
      return rconn.getClientInfo(name);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public Properties getClientInfo() throws SQLException
  {
    try
    {
      check_conn();
      return rconn.getClientInfo();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public Array createArrayOf(String typeName, Object[] elements) throws SQLException
  {
    try
    {
      check_conn();
      return rconn.createArrayOf(typeName, elements);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public Struct createStruct(String typeName, Object[] attributes) throws SQLException
  {
    try
    {
      check_conn();
      return rconn.createStruct(typeName, attributes);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    try
    {
      check_conn();
      // Answered entirely by rconn, so the wrapper's own class is not considered when matching
      // iface.
      return rconn.unwrap(iface);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    try
    {
      check_conn();
      return rconn.isWrapperFor(iface);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public void setSchema(String schema) throws SQLException
  {
    try
    {
      check_conn();
      rconn.setSchema(schema);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public String getSchema() throws SQLException
  {
    try
    {
      check_conn();
      return rconn.getSchema();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public void abort(Executor executor) throws SQLException
  {
    try
    {
      check_conn();
      // The abort goes straight to rconn; isClosed is not set and the pool is not notified here.
      rconn.abort(executor);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
  {
    try
    {
      check_conn();
      rconn.setNetworkTimeout(executor, milliseconds);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public int getNetworkTimeout() throws SQLException
  {
    try
    {
      check_conn();
      return rconn.getNetworkTimeout();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
  }

  public int xa_open(int flags) throws DTXException, SQLException
  {
    int status = 0;
    try
    {
      check_conn();
      status = rconn.xa_open(flags);
      // Recorded only after rconn.xa_open returns normally; the returned status is not inspected,
      // and an exception leaves r_rmState unchanged.
      r_rmState = RM_OPEN;
      return status;
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
    catch (DTXException e) 
    {
      // SQLException(String) carries no SQLState, so exceptionOccurred never forwards these XA
      // failures to the pool as error events; the same holds in every XA catch below, and the
      // DTXException itself is what the caller receives.
      exceptionOccurred(new SQLException("XA Error:" + e));
      throw e;
    }
  }

  public int xa_close(int flags) throws DTXException, SQLException
  {
    int status = 0;
    try
    {
      check_conn();
      status = rconn.xa_close(flags);
      // Reset to closed only on a normal return; a failed xa_close leaves the state open, so a
      // later reset_XA tries to close again.
      r_rmState = RM_CLOSED;
      return status;
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
    catch (DTXException e)
    {
      exceptionOccurred(new SQLException("XA Error:" + e));
      throw e;
    }
  }

  public int xa_commit(XID xid, boolean onePhase) throws DTXException, SQLException
  {
    int status = 0;
    try
    {
      check_conn();
      status = rconn.xa_commit(xid, onePhase);
      // Maps the return code to a branch state before anything is thrown: 0 ends the branch,
      // heuristic codes mark it heuristically completed, rollback codes and unknown codes mark it
      // nonexistent, and XA_RETRY keeps it prepared so the commit can be retried.
      switch (status)
      {
        case 0:
          r_txnBranchState = TXN_NONEXISTENT;
          break;
        case XAException.XA_HEURMIX:
        case XAException.XA_HEURRB:
        case XAException.XA_HEURCOM:
        case XAException.XA_HEURHAZ:
          r_txnBranchState = TXN_HEUR_COMPLTD;
          // The DTXException thrown here is caught by this method's own catch below, so it is
          // reported and checked for XAER_RMERR before it leaves.
          throw new DTXException(status);
        case XAException.XA_RBROLLBACK:
        case XAException.XA_RBCOMMFAIL:
        case XAException.XA_RBDEADLOCK:
        case XAException.XA_RBINTEGRITY:
        case XAException.XA_RBOTHER:
        case XAException.XA_RBPROTO:
        case XAException.XA_RBTIMEOUT:
        case XAException.XA_RBTRANSIENT:
          r_txnBranchState = TXN_NONEXISTENT; // has been rolled back
          throw new DTXException(status);
        case XAException.XA_RETRY:
          r_txnBranchState = TXN_PREPARED; // prepared!
          throw new DTXException(status);
        default:
          r_txnBranchState = TXN_NONEXISTENT; // unclear - assume rolled back
          throw new DTXException(status);
      }
      // Reached only for status 0; every other case throws.
      return status;
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
    catch (DTXException e)
    {
      exceptionOccurred(new SQLException("XA Error:" + e));
      // Only XAER_RMERR changes the branch state here, to nonexistent. All other codes keep
      // whatever the switch above set.
      switch (e.errorCode)
      {
        case XAException.XAER_RMERR:
          r_txnBranchState = TXN_NONEXISTENT;
          break;
      }
      throw e;
    }
  }

  public int xa_end(XID xid, int flags) throws DTXException, SQLException
  {
    int status = 0;
    try
    {
      check_conn();
      // The remembered xid is cleared before calling rconn, so even if xa_end fails, reset_XA will
      // not try to end this branch again; a different xid leaves it in place.
      if (r_currentXid != null && r_currentXid.equals(xid))
      {
        r_currentXid = null;
      }
      status = rconn.xa_end(xid, flags);
      // Unlike xa_commit, codes that are neither 0 nor a rollback code throw without changing the
      // branch state.
      switch (status)
      {
        case 0:
          r_txnBranchState = TXN_IDLE;
          break;
        case XAException.XA_RBROLLBACK:
        case XAException.XA_RBCOMMFAIL:
        case XAException.XA_RBDEADLOCK:
        case XAException.XA_RBINTEGRITY: 
        case XAException.XA_RBOTHER:
        case XAException.XA_RBPROTO:
        case XAException.XA_RBTIMEOUT:
        case XAException.XA_RBTRANSIENT:
          // The same rollback codes that make xa_prepare and xa_commit mark the branch nonexistent
          // mark it rollback-only here.
          r_txnBranchState = TXN_ROLLBACK_ONLY;
          throw new DTXException(status);
        default:
          throw new DTXException(status);
      }
      return status;
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
    catch (DTXException e)
    {
      exceptionOccurred(new SQLException("XA Error:" + e));
      throw e;
    }
  }

  public int xa_forget(XID xid) throws DTXException, SQLException
  {
    int status = 0;
    try
    {
      check_conn();
      status = rconn.xa_forget(xid);
      // Any nonzero return marks the branch heuristically completed, and an XAER_RMERR raised by
      // rconn does the same in the catch; other exceptions from rconn leave the state unchanged.
      switch (status)
      {
        case 0:
          r_txnBranchState = TXN_NONEXISTENT;
          break;
        default:
          r_txnBranchState = TXN_HEUR_COMPLTD;  // heuristic state of transaction unchanged
          throw new DTXException(status);
      }
      return status;
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
    catch (DTXException e)
    {
      exceptionOccurred(new SQLException("XA Error:" + e));
      switch (e.errorCode)
      {
        case XAException.XAER_RMERR:
          r_txnBranchState = TXN_HEUR_COMPLTD; // heuristic state of transaction unchanged
          break;
      }
      throw e;
    }
  }

  public int xa_GetTransactionTimeout() throws DTXException, SQLException
  {
    try
    {
      check_conn();
      // Plain pass-through, as is the setter below: no XA state is read or changed.
      return rconn.xa_GetTransactionTimeout();
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
    catch (DTXException e)
    {
      exceptionOccurred(new SQLException("XA Error:" + e));
      throw e;
    }
  }

  public boolean xa_SetTransactionTimeout(int seconds) throws DTXException, SQLException
  {
    try
    {
      check_conn();
      return rconn.xa_SetTransactionTimeout(seconds);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
    catch (DTXException e)
    {
      exceptionOccurred(new SQLException("XA Error:" + e));
      throw e;
    }
  }

  public int xa_prepare(XID xid) throws DTXException, SQLException
  {
    int status = 0;
    try
    {
      check_conn();
      status = rconn.xa_prepare(xid);
      switch (status)
      {
        // XA_RDONLY completes the branch at prepare time, so it is marked nonexistent; only 0
        // leaves it prepared for xa_commit.
        case XAException.XA_RDONLY:
          r_txnBranchState = TXN_NONEXISTENT;
          break;
        case 0:
          r_txnBranchState = TXN_PREPARED;
          break;
        case XAException.XA_RBROLLBACK:
        case XAException.XA_RBCOMMFAIL:
        case XAException.XA_RBDEADLOCK:
        case XAException.XA_RBINTEGRITY:
        case XAException.XA_RBOTHER:
        case XAException.XA_RBPROTO:
        case XAException.XA_RBTIMEOUT:
        case XAException.XA_RBTRANSIENT:
          r_txnBranchState = TXN_NONEXISTENT;
          throw new DTXException(status);
        default:
          r_txnBranchState = TXN_NONEXISTENT; // unclear - assume rolled back
          throw new DTXException(status);
      }
      // Reached for 0 or XA_RDONLY, and the code returned tells the caller which of the two it
      // was.
      return status;
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
    catch (DTXException e)
    {
      exceptionOccurred(new SQLException("XA Error:" + e));
      // Any DTXException, including the ones thrown from the switch above, ends here and overrides
      // the state just set: XAER_RMERR leaves the branch idle, and every other code marks it nonexistent.
      r_txnBranchState = e.errorCode == XAException.XAER_RMERR ? TXN_IDLE : TXN_NONEXISTENT;
      throw e;
    }
  }

  public XID[] xa_recover(int flags) throws DTXException, SQLException
  {
    try
    {
      check_conn();
      // The array from rconn is returned as is, and recovery changes no branch state.
      return rconn.xa_recover(flags);
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
    catch (DTXException e)
    {
      exceptionOccurred(new SQLException("XA Error:" + e));
      throw e;
    }
  }

  public int xa_rollback(XID xid) throws DTXException, SQLException
  {
    int status = 0;
    try
    {
      check_conn();
      status = rconn.xa_rollback(xid);
      // Same mapping as xa_commit, except that XA_RETRY has no case of its own and falls into the
      // default, which marks the branch nonexistent.
      switch (status)
      {
        case 0:
          r_txnBranchState = TXN_NONEXISTENT;
          break;
        case XAException.XA_HEURMIX:
        case XAException.XA_HEURRB:
        case XAException.XA_HEURCOM:
        case XAException.XA_HEURHAZ:
          r_txnBranchState = TXN_HEUR_COMPLTD;
          throw new DTXException(status);
        case XAException.XA_RBROLLBACK:
        case XAException.XA_RBCOMMFAIL:
        case XAException.XA_RBDEADLOCK:
        case XAException.XA_RBINTEGRITY:
        case XAException.XA_RBOTHER:
        case XAException.XA_RBPROTO:
        case XAException.XA_RBTIMEOUT:
        case XAException.XA_RBTRANSIENT:
          r_txnBranchState = TXN_NONEXISTENT;
          throw new DTXException(status);
        default:
          r_txnBranchState = TXN_NONEXISTENT;
          throw new DTXException(status);
      }
      return status;
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
    catch (DTXException e)
    {
      exceptionOccurred(new SQLException("XA Error:" + e));
      // Same XAER_RMERR rule as in xa_commit, applied after the switch has already chosen a state.
      if (e.errorCode == XAException.XAER_RMERR)
        r_txnBranchState = TXN_NONEXISTENT;
      throw e;
    }
  }

  public int xa_start(XID xid, int flags) throws DTXException, SQLException
  {
    int status = 0;
    try
    {
      check_conn();
      status = rconn.xa_start(xid, flags);
      switch (status)
      {
        // Only a successful start records the xid; reset_XA later needs both TXN_ACTIVE and this
        // xid to end the branch.
        case 0:
          r_txnBranchState = TXN_ACTIVE;
          r_currentXid = xid;
          break;
        case XAException.XA_RBROLLBACK:
        case XAException.XA_RBCOMMFAIL:
        case XAException.XA_RBDEADLOCK:
        case XAException.XA_RBINTEGRITY:
        case XAException.XA_RBOTHER:
        case XAException.XA_RBPROTO:
        case XAException.XA_RBTIMEOUT:
        case XAException.XA_RBTRANSIENT:
          r_txnBranchState = TXN_ROLLBACK_ONLY;
          throw new DTXException(status);
        // Other nonzero codes throw without touching the branch state or the remembered xid.
        default:
          throw new DTXException(status);
      }
      return status;
    }
    catch (SQLException e)
    {
      exceptionOccurred(e);
      throw e;
    }
    catch (DTXException e)
    {
      exceptionOccurred(new SQLException("XA Error:" + e));
      throw e;
    }
  }

  public boolean isConnectionLost(int timeout)
  {
    try
    {
      check_conn();
      return rconn.isConnectionLost(timeout);
    }
    catch (SQLException e)
    {
      // Any SQLException, including check_conn's error on a closed handle, is reported as a lost
      // connection and is not passed to exceptionOccurred.
      return true;
    }
  }

  /**
   * Registering the same object twice keeps a single entry, because the object is its own key.
   */
  protected void addObjToClose(Object o)
  {
    synchronized (objsToClose)
    {
      objsToClose.put(o, o);
    }
  }

  /**
   * Removing an object that was never registered does nothing.
   */
  protected void removeObjFromClose(Object o)
  {
    synchronized (objsToClose)
    {
      objsToClose.remove(o);
    }
  }

  protected synchronized void reset_XA()
  {
    if (rconn == null)
      return;

    // end an active branch, then close the resource manager
    if (r_rmState == RM_OPEN)
    {
      // Only an active branch with a known xid is ended, with TMFAIL; branches in any other state
      // are not touched.
      if (r_txnBranchState == TXN_ACTIVE && r_currentXid != null)
      {
        // Exceptions are swallowed so the xa_close below still runs; both calls go through this
        // class's XA methods rather than straight to rconn.
        try {xa_end(r_currentXid, XAResource.TMFAIL);}catch(Exception e){}
      }
      try {xa_close(0);}catch(Exception e){}
    }
  }

  protected synchronized void reset()
  {
    if (rconn == null)
      return;

    // Order matters: XA work ends first, then the local transaction is rolled back before
    // auto-commit is restored, since by JDBC rules changing auto-commit mid-transaction commits
    // the pending work.
    reset_XA();
    try {rconn.rollback();} catch (SQLException e){}
    close_objs();
    // Each restore is attempted on its own, so a failure on one setting does not stop the others.
    if (r_AutoCommit != null)
      try {rconn.setAutoCommit(r_AutoCommit.booleanValue());} catch (SQLException e) {}
    if (r_ReadOnly != null)
      try {rconn.setReadOnly(r_ReadOnly.booleanValue());} catch (SQLException e) {}
    if (r_Catalog != null)
      try {rconn.setCatalog(r_Catalog);} catch (SQLException e) {}
    if (r_TxnIsolation != null)
      try {rconn.setTransactionIsolation(r_TxnIsolation.intValue());} catch (SQLException e) {}
    if (r_Holdability != null)
      try {rconn.setHoldability(r_Holdability.intValue());} catch (SQLException e) {}
    // The type map is not captured like the other settings; it is reset to null unconditionally.
    try {rconn.setTypeMap(null);}catch (SQLException e){}
    // Dropping rconn makes this wrapper unusable: check_conn fails and isClosed() returns true,
    // while the physical connection itself is not closed here.
    rconn = null; 
  }

  protected void exceptionOccurred(SQLException e)
  {
    if (e == null)
    {
      return;
    }
    String errCode = e.getSQLState();
    // SQLState class 08 is the standard connection-exception class, as in 08S01; only those
    // states, and only while pconn is attached, go to the pool as error events. A state such as
    // 42000, or a null state, sends nothing.
    if (pconn != null && errCode != null && errCode.startsWith("08"))
    {
      pconn.sendErrorEvent(e);
    }
  }

  private void close_objs()
  {
    HashMap aMap;
    synchronized (objsToClose)
    {
      // Iterates a clone, so an object whose close calls removeObjFromClose changes the original
      // map rather than the one being iterated; the monitor is reentrant, so that call from the
      // same thread does not block.
      aMap = (HashMap) objsToClose.clone();
      Iterator i = aMap.keySet().iterator();
      while(i.hasNext())
      {
        // Each close failure is ignored, so one failing object does not keep the rest open.
        try
        {
          ((Closeable)i.next()).close();
        }
        catch (Exception e){/*ignore*/}
      }
      // Entries are dropped even when their close failed, so no object is closed twice by a later
      // call.
      objsToClose.clear();
    }
    aMap.clear();
  }

  /**
   * Both tests are needed: close sets only isClosed, while reset and closeAll clear only rconn.
   */
  private void check_conn() throws SQLException
  {
    if (isClosed || rconn == null)
      throw OPLMessage_x.makeException(2);
  }
}
