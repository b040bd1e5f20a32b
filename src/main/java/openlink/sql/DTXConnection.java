/*
 * Extends a JDBC Connection with registration of AppEventListeners and with calls named after the
 * XA resource-manager operations, each branch given by an XID. It adds a recover call that returns
 * XIDs, accessors for the transaction timeout in seconds, and a lost-connection check. The xa_
 * calls declare both DTXException and SQLException.
 */
package openlink.sql;

import java.sql.Connection;
import java.sql.SQLException;

import openlink.jdbc4.XID;

/** A connection that can also run XA branches and report agent events. */
public interface DTXConnection extends Connection
{
  void addAppEventListener(AppEventListener listener) throws SQLException;
  void removeAppEventListener(AppEventListener listener) throws SQLException;
  int xa_open(int flags) throws DTXException, SQLException;
  int xa_close(int flags) throws DTXException, SQLException;
  /**
   * onePhase asks for a one-phase commit of the branch, as XA defines it.
   */
  int xa_commit(XID xid, boolean onePhase) throws DTXException, SQLException;
  int xa_end(XID xid, int flags) throws DTXException, SQLException;
  int xa_forget(XID xid) throws DTXException, SQLException;
  int xa_prepare(XID xid) throws DTXException, SQLException;
  XID[] xa_recover(int flags) throws DTXException, SQLException;
  int xa_rollback(XID xid) throws DTXException, SQLException;
  int xa_start(XID xid, int flags) throws DTXException, SQLException;
  int xa_GetTransactionTimeout() throws DTXException, SQLException;
  boolean xa_SetTransactionTimeout(int seconds) throws DTXException, SQLException;
  boolean isConnectionLost(int timeout);
}
