/*
 * Checks that a jdbc:odbc URL yields an OPLConnection whose api is a CApi. Over that path it runs
 * StatementTest's insert and read helpers, a batch, a syntax error, an XA open and a bad login.
 */
package openlink.jdbc4;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import openlink.sql.DTXConnection;
import openlink.sql.DTXException;

import org.junit.Test;

public class BridgeTest
{
  @Test
  public void odbcUrlsGoThroughTheNativeLibrary() throws Exception
  {
    Connection c = DriverManager.getConnection("jdbc:odbc:bridge;UID=sa;PWD=pw");
    assertTrue(((OPLConnection) c).api instanceof CApi);
    Statement s = c.createStatement();
    s.executeUpdate("CREATE TABLE native " + StatementTest.COLS);
    StatementTest.insertWithParameters(c, "native");
    StatementTest.checkRows(c, "native");
    s.addBatch("DELETE FROM native WHERE i IS NULL");
    s.addBatch("DELETE FROM native");
    // insertWithParameters leaves one full row and one all-NULL row, so each delete removes one
    // row.
    assertArrayEquals(new int[] {1, 1}, s.executeBatch());
    assertEquals("42001", assertThrows(SQLException.class, () -> s.execute("SELEC")).getSQLState());
    assertEquals(1, assertThrows(DTXException.class, () -> ((DTXConnection) c).xa_open(0)).errorCode);
    c.close();
    assertTrue(c.isClosed());
    SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:odbc:bridge;UID=sa;PWD=no"));
    assertEquals(50, e.getErrorCode());
  }
}
