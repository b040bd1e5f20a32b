/*
 * Keeps connection settings set through bean setters. Each getPooledConnection call opens a new
 * physical connection through RunConnect and wraps it in an OPLPooledConnection; the stored user
 * and password are the defaults for the no-argument form.
 */
package openlink.javax;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import openlink.jdbc4.RunConnect;

// The factory a pool or an application server creates: opens physical connections for pooling.
public class OPLConnectionPoolDataSource implements ConnectionPoolDataSource
{
  /**
   * There is no validation; getPooledConnection reads these fields at call time, so a setter
   * affects only connections opened after it.
   */
  private String url, user, password;
  private int loginTimeout;
  private PrintWriter logWriter;

  public void setURL(String url) { this.url = url; }
  public String getURL() { return url; }
  public void setUser(String user) { this.user = user; }
  public String getUser() { return user; }
  public void setPassword(String password) { this.password = password; }
  public String getPassword() { return password; }
  public void setLoginTimeout(int seconds) { loginTimeout = seconds; }
  public int getLoginTimeout() { return loginTimeout; }
  public void setLogWriter(PrintWriter out) { logWriter = out; }
  public PrintWriter getLogWriter() { return logWriter; }
  public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw OPLMessage_x.notSupported("getParentLogger"); }

  public PooledConnection getPooledConnection() throws SQLException { return getPooledConnection(user, password); }

  public PooledConnection getPooledConnection(String user, String password) throws SQLException
  {
    Properties props = new Properties();
    // Properties is a Hashtable, which rejects null values, so a missing user or password is left
    // out rather than stored.
    if (user != null)
      props.setProperty("user", user);
    if (password != null)
      props.setProperty("password", password);
    return new OPLPooledConnection(RunConnect.connect(url, props, loginTimeout));
  }
}
