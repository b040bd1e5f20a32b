/*
 * Exercises pooled connections from OPLConnectionPoolDataSource: handle reset on return, error
 * events after the broker stops, XA branches, and app events. The test instance is itself the
 * ConnectionEventListener and records each event as a string in events, which the tests then
 * compare.
 */
package openlink.jdbc4;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import openlink.javax.OPLConnectionPoolDataSource;
import openlink.sql.AppEventListener;
import openlink.sql.DTXConnection;

import org.junit.Test;

public class PoolTest implements ConnectionEventListener
{
  /**
   * JUnit makes a new instance for each test method, so every test starts with an empty list.
   */
  private final List<String> events = new ArrayList<>();

  public void connectionClosed(ConnectionEvent e) { events.add("closed"); }
  public void connectionErrorOccurred(ConnectionEvent e) { events.add("error " + e.getSQLException().getSQLState()); }

  /**
   * Points a pool data source at the given broker's port with a five-second login timeout, and
   * registers this test as the PooledConnection's listener.
   */
  private PooledConnection pooled(BrokerStandIn broker) throws SQLException
  {
    OPLConnectionPoolDataSource ds = new OPLConnectionPoolDataSource();
    ds.setURL("jdbc:openlink://localhost:" + broker.getPort() + "/SVT=H2/DATABASE=demo");
    ds.setUser("sa");
    ds.setPassword("pw");
    ds.setLoginTimeout(5);
    PooledConnection pc = ds.getPooledConnection();
    pc.addConnectionEventListener(this);
    return pc;
  }

  @Test
  public void handlesComeBackClean() throws Exception
  {
    PooledConnection pc = pooled(StandIn.broker);
    Connection h = pc.getConnection();
    Statement s = h.createStatement();
    s.executeUpdate("CREATE TABLE pooled (n INT)");
    h.setAutoCommit(false);
    h.setReadOnly(true);
    h.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
    h.close();
    // Closing the handle raises exactly one closed event. After that, both the handle and a
    // statement made from it refuse use.
    assertEquals(List.of("closed"), events);
    assertTrue(h.isClosed());
    assertThrows(SQLException.class, h::createStatement);
    assertThrows(SQLException.class, () -> s.executeQuery("SELECT 1"));
    // A second handle comes back with autocommit on, read-write and READ_COMMITTED. The table
    // created while autocommit was still on exists and is empty.
    Connection h2 = pc.getConnection();
    assertTrue(h2.getAutoCommit());
    assertFalse(h2.isReadOnly());
    assertEquals(Connection.TRANSACTION_READ_COMMITTED, h2.getTransactionIsolation());
    assertEquals(0, StandIn.count(h2, "pooled"));
    pc.close();
  }

  @Test
  public void lostAgentSendsAnErrorEvent() throws Exception
  {
    BrokerStandIn broker = new BrokerStandIn(0);
    broker.start();
    Connection h = pooled(broker).getConnection();
    broker.stop();
    // Once the broker has stopped, the query fails with SQLSTATE class 08. The listener hears one
    // error event carrying that same state.
    SQLException e = assertThrows(SQLException.class, () -> h.createStatement().executeQuery("SELECT 1"));
    assertEquals("08", e.getSQLState().substring(0, 2));
    assertEquals(List.of("error " + e.getSQLState()), events);
  }

  @Test
  public void xaBranchesCommitRollBackAndRecover() throws Exception
  {
    PooledConnection pc = pooled(StandIn.broker);
    DTXConnection h = (DTXConnection) pc.getConnection();
    h.createStatement().executeUpdate("CREATE TABLE xa (n INT)");
    XID[] xid = {new XID(1, new byte[] {1}, new byte[] {1}), new XID(1, new byte[] {2}, new byte[] {1}),
        new XID(1, new byte[] {3}, new byte[] {1})};
    h.xa_open(0);
    for (int i = 0; i < 3; i++) {
      h.xa_start(xid[i], 0);
      h.createStatement().executeUpdate("INSERT INTO xa VALUES (" + i + ")");
      // Each branch is ended and prepared. Branch 0 is then committed and branches 1 and 2 rolled
      // back, with branch 2 first required to appear in xa_recover.
      h.xa_end(xid[i], 0x04000000);
      h.xa_prepare(xid[i]);
      if (i == 2)
        assertTrue(List.of(h.xa_recover(0x01800000)).contains(xid[2]));
      if (i == 0)
        h.xa_commit(xid[i], false);
      else
        h.xa_rollback(xid[i]);
    }
    // A branch still active when its handle closes must leave no row, so only the 0 from branch 0
    // is read.
    XID active = new XID(1, new byte[] {4}, new byte[] {1});
    h.xa_start(active, 0);
    h.createStatement().executeUpdate("INSERT INTO xa VALUES (4)");
    h.close();
    try (Connection c = StandIn.connect("")) {
      ResultSet rs = c.createStatement().executeQuery("SELECT n FROM xa");
      assertTrue(rs.next());
      assertEquals(0, rs.getInt(1));
      assertFalse(rs.next());
    }
    pc.close();
  }

  @Test
  public void failoverMessagesBecomeAppEvents() throws Exception
  {
    List<Integer> heard = new ArrayList<>();
    AppEventListener l = ev -> heard.add(ev.getEventID());
    try (Connection c = StandIn.connect("")) {
      DTXConnection d = (DTXConnection) c;
      d.addAppEventListener(l);
      // The two quoted failover table names must yield event ids 16 and 17, in that order. The
      // plain missing table, and the query after the listener is removed, must add nothing.
      for (String table : new String[] {"\"Failover completed.\"", "\"Failover aborted.\"", "plain_missing"})
        assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM " + table));
      d.removeAppEventListener(l);
      assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM \"Failover completed.\""));
    }
    assertEquals(List.of(16, 17), heard);
  }
}
