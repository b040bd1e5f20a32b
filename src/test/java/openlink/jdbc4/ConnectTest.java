/*
 * Covers how Driver recognises URLs and lists its properties, and how OPLUtility.urlToInfo parses
 * the network and odbc URL forms. It also tests logins with good, wrong and unreachable targets,
 * the login timeout, and connection settings across commit and rollback. names and pipe are
 * helpers for the property-list and timeout tests.
 */
package openlink.jdbc4;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class ConnectTest
{
  /**
   * Returns the property names in their given order and fails on any property whose description
   * begins with url.prop.
   */
  private static List<String> names(DriverPropertyInfo[] info)
  {
    List<String> l = new ArrayList<>();
    for (DriverPropertyInfo i : info) {
      assertFalse(i.name, i.description.startsWith("url.prop"));
      l.add(i.name);
    }
    return l;
  }

  /**
   * Copies in to out on a started thread until in ends or an IOException stops it. The caller can
   * join the returned thread to learn when the source stream closed.
   */
  private static Thread pipe(InputStream in, OutputStream out)
  {
    Thread t = new Thread(() -> {
      try {
        in.transferTo(out);
      } catch (IOException ignore) {
      }
    });
    t.start();
    return t;
  }

  @Test
  public void driverAnswersItsUrls() throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    System.setOut(new PrintStream(b));
    Driver.main(new String[0]);
    System.setOut(out);
    assertTrue(b.toString().contains("Version 04.49"));
    assertTrue(DriverManager.getDriver("jdbc:openlink://h:1/") instanceof Driver);
    assertTrue(DriverManager.getDriver("jdbc:odbc:x") instanceof Driver);
    // getDriver throws when no registered driver takes the URL. connect returns null instead,
    // which the JDBC contract uses to let DriverManager try other drivers.
    assertThrows(SQLException.class, () -> DriverManager.getDriver("jdbc:other:x"));
    assertNull(new Driver().connect("jdbc:other:x", new Properties()));

    List<String> net = names(new Driver().getPropertyInfo("jdbc:openlink://h:1/", new Properties()));
    // The first seven network properties must come in exactly this order; the rest only have to be
    // present.
    assertEquals(List.of("_HOST", "_PORT", "SVT", "DSN", "DATABASE", "UID", "PWD"), net.subList(0, 7));
    assertTrue(net.containsAll(List.of("FBS", "DLF", "UNICODE", "USESSL", "ENCRYPTED", "CHARSET", "TIMEOUT")));
    List<String> odbc = names(new Driver().getPropertyInfo("jdbc:odbc:x", new Properties()));
    assertEquals("DSN", odbc.get(0));
    // Index 5 is UID. The ODBC list must therefore be DSN followed by the network list from UID
    // onward.
    assertEquals(net.subList(5, net.size()), odbc.subList(1, odbc.size()));
    assertEquals(0, new Driver().getPropertyInfo("jdbc:other:x", new Properties()).length);
  }

  @Test
  public void urlRules()
  {
    // Host and port are split out even without a trailing slash. An odbc URL puts its name in
    // DATABASE and sets _HOST to ODBC.
    Properties p = OPLUtility.urlToInfo("jdbc:openlink://host:5001", new Properties());
    assertEquals("host", p.get("_HOST"));
    assertEquals("5001", p.get("_PORT"));
    p = OPLUtility.urlToInfo("jdbc:odbc:demo", new Properties());
    assertEquals("demo", p.get("DATABASE"));
    assertEquals("ODBC", p.get("_HOST"));
    Properties info = new Properties();
    info.put("user", "u");
    // With no port, _PORT defaults to 5000. DSN sets SVT to ODBC and is also copied to DATABASE,
    // quotes let a value hold slashes and equals signs, and the user entry from info becomes UID.
    p = OPLUtility.urlToInfo("jdbc:openlink://h/DSN=sales/PWD='a/b=c'", info);
    assertEquals("5000", p.get("_PORT"));
    assertEquals("ODBC", p.get("SVT"));
    assertEquals("sales", p.get("DATABASE"));
    assertEquals("a/b=c", p.get("PWD"));
    assertEquals("u", p.get("UID"));
  }

  @Test
  public void connectsThroughTheBroker() throws Exception
  {
    try (Connection c = StandIn.connect("/USESSL=Y")) {
      assertTrue(c.isValid(0));
    }
    // A wrong password and a port with nothing listening both fail with error code 50.
    SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(StandIn.url(""), "sa", "wrong"));
    assertEquals(50, e.getErrorCode());
    assertTrue(e.getMessage(), e.getMessage().contains("Wrong user name or password"));
    int free;
    // Binding port 0 and closing the socket again yields a port that is very likely unused, so the
    // connect below finds no listener.
    try (ServerSocket s = new ServerSocket(0)) {
      free = s.getLocalPort();
    }
    e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:openlink://localhost:" + free + "/SVT=H2", "sa", "pw"));
    assertEquals(50, e.getErrorCode());
  }

  @Test
  public void loginTimeout() throws Exception
  {
    Properties p = new Properties();
    p.put("user", "sa");
    p.put("password", "pw");
    RunConnect.connect(StandIn.url(""), p, 5).close();
    // This socket accepts but never replies, so the connect with a one-second limit fails with
    // error code 75. The accepted socket is kept in held for the relay below.
    try (ServerSocket silent = new ServerSocket(0)) {
      Socket[] held = new Socket[1];
      new Thread(() -> {
        try {
          held[0] = silent.accept();
        } catch (Exception ignore) {
        }
      }).start();
      SQLException e = assertThrows(SQLException.class, () -> RunConnect.connect("jdbc:openlink://localhost:" + silent.getLocalPort() + "/SVT=H2", p, 1));
      assertEquals(75, e.getErrorCode());
      // The broker answers after the timeout: the connection made then is closed, broker socket and all.
      Socket late = new Socket("localhost", StandIn.broker.getPort());
      // Relays what the driver already wrote to the silent socket on to the broker, and the
      // replies back. toBroker ends only when the driver's side of held reaches end of stream, so
      // its finishing within five seconds shows the close.
      Thread toBroker = pipe(held[0].getInputStream(), late.getOutputStream());
      pipe(late.getInputStream(), held[0].getOutputStream());
      toBroker.join(5000);
      assertFalse(toBroker.isAlive());
      late.close();
      held[0].close();
    }
  }

  @Test
  public void connectionSettingsLiveOnTheAgent() throws Exception
  {
    Connection c = StandIn.connect("");
    c.setReadOnly(true);
    assertTrue(c.isReadOnly());
    c.setReadOnly(false);
    c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
    assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
    c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    assertEquals("DEMO", c.getCatalog());
    Statement s = c.createStatement();
    s.executeUpdate("CREATE TABLE tx (id INT)");
    c.setAutoCommit(false);
    assertFalse(c.getAutoCommit());
    s.executeUpdate("INSERT INTO tx VALUES (1)");
    // The rollback must undo row 1 and the commit keep row 2, which a second connection then
    // counts as 1.
    c.rollback();
    assertEquals(0, StandIn.count(c, "tx"));
    s.executeUpdate("INSERT INTO tx VALUES (2)");
    c.commit();
    try (Connection other = StandIn.connect("")) {
      assertEquals(1, StandIn.count(other, "tx"));
    }
    c.close();
    assertTrue(c.isClosed());
    assertEquals(1, assertThrows(SQLException.class, c::createStatement).getErrorCode());
  }
}
