/*
 * Covers plain and prepared statements over one fifteen-column table shape. Every column type is
 * written by literal SQL or by setters and read back by checkRows. It also tests fetch sizes and
 * max rows, batches, cursor names and cancel, agent errors, and Dataset send widths. BridgeTest
 * reuses COLS, insertWithParameters and checkRows, so changing them changes that test too.
 */
package openlink.jdbc4;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

public class StatementTest
{
  /**
   * The column order fixes the indexes that the setters and getters below use.
   */
  static final String COLS = "(i INT, s SMALLINT, t TINYINT, b BIGINT, r REAL, d DOUBLE, m DECIMAL(10,3), c CHAR(4),"
      + " v VARCHAR(30), f BOOLEAN, dt DATE, tm TIME, ts TIMESTAMP, bn BINARY(2), vb VARBINARY(8))";

  /** Checks the row that both tests below write, through a connection of the given URL. */
  static void checkRows(Connection c, String table) throws SQLException
  {
    // NULLS LAST puts the full row first and the all-NULL row second.
    ResultSet rs = c.createStatement().executeQuery("SELECT * FROM " + table + " ORDER BY i NULLS LAST");
    ResultSetMetaData md = rs.getMetaData();
    assertEquals(15, md.getColumnCount());
    assertEquals("M", md.getColumnName(7));
    assertEquals(Types.DECIMAL, md.getColumnType(7));
    assertEquals(10, md.getPrecision(7));
    assertEquals(3, md.getScale(7));
    assertEquals(Types.VARBINARY, md.getColumnType(15));
    assertTrue(rs.next());
    assertEquals(42, rs.getInt("I"));
    assertEquals("42", rs.getString(1));
    assertEquals(-7, rs.getShort(2));
    assertEquals(5, rs.getByte(3));
    assertEquals(9000000000L, rs.getObject(4));
    assertEquals(1.5f, rs.getFloat(5), 0);
    assertEquals(2.25, rs.getDouble("d"), 0);
    assertEquals(new BigDecimal("12.345"), rs.getObject(7));
    // DECIMAL 12.345 read as int truncates to 12, and the VARCHAR '17' converts to 17.
    assertEquals(12, rs.getInt(7));
    // CHAR(4) pads 'ab' with two spaces.
    assertEquals("ab  ", rs.getString(8));
    assertEquals(17, rs.getInt("v"));
    assertEquals(Boolean.TRUE, rs.getObject(10));
    assertEquals(Date.valueOf("2024-02-29"), rs.getDate(11));
    assertEquals(Time.valueOf("13:14:15"), rs.getTime(12));
    assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.5"), rs.getTimestamp(13));
    assertEquals("2024-02-29", rs.getString(11));
    assertArrayEquals(new byte[] {1, 2}, rs.getBytes(14));
    // Binary read as a string gives uppercase hex, two digits per byte, so 1, 2 and -1 become
    // 0102FF.
    assertEquals("0102FF", rs.getString(15));
    assertFalse(rs.wasNull());
    assertTrue(rs.next());
    // On the NULL row getInt returns 0, and only wasNull tells it from a stored zero.
    assertEquals(0, rs.getInt(1));
    assertTrue(rs.wasNull());
    for (int i = 1; i <= 15; i++)
      assertNull(rs.getObject(i));
    assertFalse(rs.next());
  }

  @Test
  public void queriesReadEveryType() throws Exception
  {
    try (Connection c = StandIn.connect("")) {
      Statement s = c.createStatement();
      assertEquals(0, s.executeUpdate("CREATE TABLE types " + COLS));
      s.executeUpdate("INSERT INTO types VALUES (42, -7, 5, 9000000000, 1.5, 2.25, 12.345, 'ab', '17', TRUE,"
          + " DATE '2024-02-29', TIME '13:14:15', TIMESTAMP '2024-02-29 13:14:15.5', X'0102', X'0102FF')");
      assertEquals(1, s.executeUpdate("INSERT INTO types (i) VALUES (NULL)"));
      // The UPDATE matches both rows, so it counts 2 although no value changes.
      assertEquals(2, s.executeUpdate("UPDATE types SET s = s"));
      assertTrue(s.execute("SELECT 1"));
      // execute returns false when there is no result set, and the update count is then 0 because
      // no row matched.
      assertFalse(s.execute("DELETE FROM types WHERE 1 = 0"));
      assertEquals(0, s.getUpdateCount());
      checkRows(c, "types");
    }
  }

  static void insertWithParameters(Connection c, String table) throws SQLException
  {
    PreparedStatement p = c.prepareStatement("INSERT INTO " + table + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    for (int k = 0; k < 2; k++) {
      p.setInt(1, 42);
      p.setShort(2, (short) -7);
      p.setByte(3, (byte) 5);
      p.setLong(4, 9000000000L);
      p.setFloat(5, 1.5f);
      p.setDouble(6, 2.25);
      p.setBigDecimal(7, new BigDecimal("12.345"));
      p.setString(8, "ab");
      p.setObject(9, 17);
      p.setBoolean(10, true);
      p.setDate(11, Date.valueOf("2024-02-29"));
      p.setTime(12, Time.valueOf("13:14:15"));
      p.setTimestamp(13, Timestamp.valueOf("2024-02-29 13:14:15.5"));
      p.setBytes(14, new byte[] {1, 2});
      p.setBytes(15, new byte[] {1, 2, -1});
      // The second pass sets every value, then clears them and sets all fifteen to NULL. The table
      // thus ends with the same full row and NULL row that the literal inserts give.
      if (k == 1) {
        p.clearParameters();
        for (int i = 1; i <= 15; i++)
          p.setNull(i, Types.NULL);
      }
      assertEquals(1, p.executeUpdate());
    }
  }

  @Test
  public void preparedStatementsTakeEverySetter() throws Exception
  {
    try (Connection c = StandIn.connect("")) {
      c.createStatement().executeUpdate("CREATE TABLE ptypes " + COLS);
      insertWithParameters(c, "ptypes");
      PreparedStatement q = c.prepareStatement("SELECT v, i FROM ptypes WHERE i = ?");
      // Column metadata is available from the prepared query before it runs.
      assertEquals("V", q.getMetaData().getColumnName(1));
      q.setInt(1, 42);
      ResultSet rs = q.executeQuery();
      assertTrue(rs.next());
      assertEquals("17", rs.getString(1));
      checkRows(c, "ptypes");
    }
  }

  @Test
  public void rowsComeInBatchesUpToMaxRows() throws Exception
  {
    // With FBS=7 in the URL, both fetch size 0 and fetch size 10 must deliver all 250 rows in
    // order.
    try (Connection c = StandIn.connect("/FBS=7")) {
      Statement s = c.createStatement();
      s.executeUpdate("CREATE TABLE many AS SELECT X AS n FROM SYSTEM_RANGE(1, 250)");
      for (int size : new int[] {0, 10}) {
        s.setFetchSize(size);
        ResultSet rs = s.executeQuery("SELECT n FROM many ORDER BY n");
        int n = 0;
        while (rs.next())
          assertEquals(++n, rs.getInt(1));
        assertEquals(250, n);
      }
      // setMaxRows(5) caps the result at 5 rows out of 250.
      s.setMaxRows(5);
      ResultSet rs = s.executeQuery("SELECT n FROM many");
      int n = 0;
      while (rs.next())
        n++;
      assertEquals(5, n);
    }
  }

  @Test
  public void batchesRunOneByOne() throws Exception
  {
    try (Connection c = StandIn.connect("")) {
      Statement s = c.createStatement();
      s.executeUpdate("CREATE TABLE batch (n INT)");
      s.addBatch("INSERT INTO batch VALUES (1)");
      s.addBatch("INSERT INTO batch SELECT n + 1 FROM batch");
      // The second entry sees the first entry's row, so each adds one row: first 1, then 2.
      assertArrayEquals(new int[] {1, 1}, s.executeBatch());
      PreparedStatement p = c.prepareStatement("UPDATE batch SET n = n * 10 WHERE n <= ?");
      p.setInt(1, 1);
      p.addBatch();
      p.setInt(1, 20);
      p.addBatch();
      // n <= 1 matches only 1, which becomes 10. n <= 20 then matches 10 and 2, which become 100
      // and 20, for a sum of 120.
      assertArrayEquals(new int[] {1, 2}, p.executeBatch());
      ResultSet rs = s.executeQuery("SELECT SUM(n) FROM batch");
      rs.next();
      assertEquals(120, rs.getInt(1));
    }
  }

  @Test
  public void sendWidthsOfEmptyNullAndRowStatusCells() throws Exception
  {
    // Checks Dataset widths directly, with no connection. An empty dataset with a fetchType 15
    // column reports an xdr width of 1.
    Coldesc d = new Coldesc();
    d.fetchType = 15;
    assertEquals(1, Dataset.getEmpty(0, new Coldesc[] {d}, 0).get_Col_xdr_width(0));
    d.fetchType = 24;
    d.xdr_width = 8;
    Dataset ds = Dataset.getEmpty(1, new Coldesc[] {d}, 0);
    // With 127 stored in data[1], the fetchType 24 column's send width must equal get_WidthCol(1,
    // 1). The row status dataset's send width must equal get_WidthCol(0, 0).
    ds.data[1] = 127;
    assertEquals(Dataset.get_WidthCol(1, 1), ds.get_Col_send_width(0));
    assertEquals(Dataset.get_WidthCol(0, 0), Dataset.getRowStatusDataset(1).get_Col_send_width(0));
  }

  @Test
  public void cursorNameCancelAndMoreResults() throws Exception
  {
    try (Connection c = StandIn.connect("")) {
      Statement s = c.createStatement();
      s.setCursorName("C1");
      ResultSet rs = s.executeQuery("SELECT 1");
      // The cursor name set on the statement is reported by its result set. After cancel there are
      // no more results, and the update count is -1.
      assertEquals("C1", rs.getCursorName());
      s.cancel();
      assertFalse(s.getMoreResults());
      assertEquals(-1, s.getUpdateCount());
    }
  }

  @Test
  public void badSqlGivesTheAgentsError() throws Exception
  {
    try (Connection c = StandIn.connect("")) {
      Statement s = c.createStatement();
      SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELEC 1"));
      // The agent's SQLState 42001 is kept, and its message quotes the bad SQL.
      assertEquals("42001", e.getSQLState());
      assertTrue(e.getMessage(), e.getMessage().contains("SELEC 1"));
      // A failed prepare must leave the number of AgentStandIn.handles unchanged, and the same
      // statement must still run the next query.
      int open = AgentStandIn.handles.size();
      assertThrows(SQLException.class, () -> c.prepareStatement("SELECT * FROM nowhere"));
      assertEquals(open, AgentStandIn.handles.size());
      ResultSet rs = s.executeQuery("SELECT 2");
      assertTrue(rs.next());
      assertEquals(2, rs.getInt(1));
    }
  }

  @Test
  public void readmeExamplePrintsItsRows() throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // System.out is swapped for a buffer and restored in finally, even if main throws. The output
    // must then be exactly the two rows, each followed by \n.
    System.setOut(new PrintStream(b));
    try {
      example.Example.main(new String[] {Integer.toString(StandIn.broker.getPort())});
    } finally {
      System.setOut(out);
    }
    assertEquals("1 apple 0.50\n2 pear 0.75\n", b.toString());
  }
}
