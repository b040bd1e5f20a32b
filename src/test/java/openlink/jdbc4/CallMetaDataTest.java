/*
 * Exercises callable statements, savepoints and DatabaseMetaData against connections from StandIn.
 * Each test opens its connection in try-with-resources, so it is closed even when an assertion
 * fails.
 */
package openlink.jdbc4;

import static org.junit.Assert.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Test;

public class CallMetaDataTest
{
  @Test
  public void callsReturnTheirOutput() throws Exception
  {
    try (Connection c = StandIn.connect("")) {
      // Parameter 1 is the return value and parameter 2 the argument, so ABS of -5 must come back
      // through getInt(1) as 5.
      CallableStatement f = c.prepareCall("{? = call ABS(?)}");
      f.registerOutParameter(1, Types.INTEGER);
      f.setInt(2, -5);
      f.execute();
      assertEquals(5, f.getInt(1));
      assertFalse(f.wasNull());
      // A call with no return placeholder only has to execute without throwing.
      CallableStatement p = c.prepareCall("{call ABS(CAST(? AS INT))}");
      p.setInt(1, -3);
      p.execute();
      // Output parameters are read by index; asking for one by name is expected to fail with error
      // code 40.
      assertEquals(40, assertThrows(SQLException.class, () -> f.getInt("x")).getErrorCode());
    }
  }

  @Test
  public void rollbackToSavepoint() throws Exception
  {
    try (Connection c = StandIn.connect("")) {
      Statement s = c.createStatement();
      s.executeUpdate("CREATE TABLE sp (n INT)");
      c.setAutoCommit(false);
      s.executeUpdate("INSERT INTO sp VALUES (1)");
      Savepoint one = c.setSavepoint();
      s.executeUpdate("INSERT INTO sp VALUES (2)");
      Savepoint two = c.setSavepoint("two");
      s.executeUpdate("INSERT INTO sp VALUES (3)");
      c.releaseSavepoint(two);
      // Releasing two leaves one in force, and rolling back to one undoes rows 2 and 3. After the
      // commit only row 1 is left, so SUM and COUNT are both 1.
      c.rollback(one);
      c.commit();
      ResultSet rs = s.executeQuery("SELECT SUM(n), COUNT(*) FROM sp");
      rs.next();
      assertEquals(1, rs.getInt(1));
      assertEquals(1, rs.getInt(2));
    }
  }

  @Test
  public void catalogCallsDescribeTheSchema() throws Exception
  {
    try (Connection c = StandIn.connect("")) {
      Statement s = c.createStatement();
      s.executeUpdate("CREATE TABLE md_parent (id INT PRIMARY KEY, name VARCHAR(10))");
      s.executeUpdate("CREATE TABLE md_child (id INT PRIMARY KEY, parent INT REFERENCES md_parent(id))");
      DatabaseMetaData md = c.getMetaData();
      // The metadata must return the very same Connection object, and its URL must equal
      // StandIn.url with no extra properties.
      assertSame(c, md.getConnection());
      assertEquals(StandIn.url(""), md.getURL());
      assertEquals("sa", md.getUserName());
      assertEquals("H2", md.getDatabaseProductName());
      assertEquals(Driver.versionString, md.getDriverVersion());
      // Both spellings of the table type are passed. Exactly two rows are expected for MD_%, with
      // MD_CHILD first.
      ResultSet rs = md.getTables(null, null, "MD_%", new String[] {"TABLE", "BASE TABLE"});
      assertTrue(rs.next());
      assertEquals("MD_CHILD", rs.getString("TABLE_NAME"));
      assertTrue(rs.next());
      assertFalse(rs.next());
      rs = md.getColumns(null, null, "MD_PARENT", null);
      assertTrue(rs.next());
      assertEquals("ID", rs.getString("COLUMN_NAME"));
      assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
      assertTrue(rs.next());
      assertEquals(Types.VARCHAR, rs.getInt("DATA_TYPE"));
      rs = md.getPrimaryKeys(null, null, "MD_PARENT");
      assertTrue(rs.next());
      assertEquals("ID", rs.getString("COLUMN_NAME"));
      rs = md.getImportedKeys(null, null, "MD_CHILD");
      assertTrue(rs.next());
      assertEquals("MD_PARENT", rs.getString("PKTABLE_NAME"));
      assertEquals("PARENT", rs.getString("FKCOLUMN_NAME"));
      rs = md.getExportedKeys(null, null, "MD_PARENT");
      assertTrue(rs.next());
      assertEquals("MD_CHILD", rs.getString("FKTABLE_NAME"));
      rs = md.getTypeInfo();
      assertTrue(rs.next());
      assertNotNull(rs.getString("TYPE_NAME"));
      rs.close();
      // supportsBatchUpdates is expected to throw with error code 40 rather than return a boolean.
      assertEquals(40, assertThrows(SQLException.class, md::supportsBatchUpdates).getErrorCode());
    }
  }
}
