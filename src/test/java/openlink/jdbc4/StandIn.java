/*
 * Shares one BrokerStandIn across all tests, started when the class is first used, and builds URLs
 * and logins for it. Before starting it, the class makes a keystore with the JDK's keytool if none
 * exists and points the JSSE key and trust store properties at it, so USESSL=Y connections can
 * complete a TLS handshake.
 */
package openlink.jdbc4;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Test helper: one stand-in broker for the whole run, and a TLS key for it made with keytool. */
class StandIn
{
  static final BrokerStandIn broker = start();

  private static BrokerStandIn start()
  {
    try {
      File ks = new File("target/standin.jks");
      // Made only when absent, so later runs reuse the file under target.
      if (!ks.exists())
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
            "-storepass", "changeit", "-keypass", "changeit", "-alias", "standin", "-dname", "CN=localhost",
            "-keyalg", "RSA", "-validity", "2").inheritIO().start().waitFor();
      for (String p : new String[] {"keyStore", "trustStore"}) {
        System.setProperty("javax.net.ssl." + p, ks.getPath());
        System.setProperty("javax.net.ssl." + p + "Password", "changeit");
      }
      BrokerStandIn b = new BrokerStandIn(0);
      b.start();
      return b;
    } catch (Exception e) {
      // Wrapping the failure in an unchecked exception fails class initialization, so every test
      // that touches StandIn fails.
      throw new IllegalStateException(e);
    }
  }

  static String url(String rest)
  {
    return "jdbc:openlink://localhost:" + broker.getPort() + "/SVT=H2/DATABASE=demo" + rest;
  }

  static Connection connect(String rest) throws SQLException
  {
    return DriverManager.getConnection(url(rest), "sa", "pw");
  }

  static int count(Connection c, String table) throws SQLException
  {
    ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
    rs.next();
    return rs.getInt(1);
  }
}
