package openlink.javax;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

import openlink.sql.DTXConnection;

// One physical connection held by a pool, lent out through one ConnectionWrapper at a time.
public class OPLPooledConnection implements PooledConnection
{
  private final DTXConnection conn;
  // The handle handed out last; only it can still send events.
  private volatile ConnectionWrapper wrapper;
  /**
   * Copy-on-write lets a listener add or remove itself while an event is being sent.
   */
  private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<>();

  public OPLPooledConnection(DTXConnection conn)
  {
    this.conn = conn;
  }

  // A handle still open is closed (detached first, so without an event) and reset, so only one
  // handle is live and the old one can send no error events.
  public synchronized Connection getConnection() throws SQLException
  {
    if (conn.isClosed())
      throw OPLMessage_x.makeException(2);
    ConnectionWrapper w = wrapper;
    // Cleared before w.close(), so sendCloseEvent finds wrapper null and fires no
    // connectionClosed.
    wrapper = null;
    if (w != null)
    {
      w.close();
      w.reset();
    }
    return wrapper = new ConnectionWrapper(conn, this);
  }

  // Closes the physical connection; a handle reset earlier no longer holds it, hence the check.
  public synchronized void close() throws SQLException
  {
    if (wrapper != null)
      wrapper.closeAll();
    if (!conn.isClosed())
      conn.close();
  }

  // Called by ConnectionWrapper.close: the physical connection is reset, then handed back. A
  // handle that getConnection is replacing (wrapper null) sends nothing.
  protected void sendCloseEvent()
  {
    // The volatile field is read once, so a concurrent getConnection cannot null it between the
    // check and the reset.
    ConnectionWrapper w = wrapper;
    if (w == null)
      return;
    w.reset();
    ConnectionEvent ev = new ConnectionEvent(this);
    for (ConnectionEventListener l : listeners)
      l.connectionClosed(ev);
  }

  /**
   * Unlike sendCloseEvent, this does not check wrapper, so it also sends when no handle is
   * current.
   */
  protected void sendErrorEvent(SQLException e)
  {
    ConnectionEvent ev = new ConnectionEvent(this, e);
    for (ConnectionEventListener l : listeners)
      l.connectionErrorOccurred(ev);
  }

  /**
   * A listener added twice is called twice, and remove drops only one entry.
   */
  public void addConnectionEventListener(ConnectionEventListener l) { listeners.add(l); }
  public void removeConnectionEventListener(ConnectionEventListener l) { listeners.remove(l); }
  // Statement events are not sent, so these listeners are not kept.
  public void addStatementEventListener(StatementEventListener l) { }
  public void removeStatementEventListener(StatementEventListener l) { }
}
