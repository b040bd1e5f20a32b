/*
 * Writes long CLOB and BLOB values through each stream and byte setter and reads them back through
 * each getter. It does this with long data inline and with DLF=Y, with UNICODE=Y, as hex text, and
 * from a stream shorter than its declared length. trickle makes the driver keep reading until it
 * has the declared length.
 */
package openlink.jdbc4;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

public class LongDataTest
{
  /**
   * TEXT is 600 copies of a ten-character phrase, 6000 characters in all.
   */
  static final String TEXT = "long text ".repeat(600);
  static final byte[] BYTES = new byte[7000];

  static {
    // Because 31 and 256 share no factor, i * 31 cast to byte covers every byte value, negatives
    // included. For example, i = 5 gives 155, stored as -101.
    for (int i = 0; i < BYTES.length; i++)
      BYTES[i] = (byte) (i * 31);
  }

  private static String read(Reader r) throws Exception
  {
    StringBuilder b = new StringBuilder();
    for (int ch; (ch = r.read()) >= 0;)
      b.append((char) ch);
    return b.toString();
  }

  /** Hands out at most three bytes a read, as a pipe may. */
  private static InputStream trickle(byte[] b)
  {
    // Array reads go straight to the wrapped stream with len capped at 3. Single-byte reads still
    // reach the same stream through FilterInputStream.
    InputStream in = new ByteArrayInputStream(b);
    return new FilterInputStream(in) {
      @Override
      public int read(byte[] to, int off, int len) throws IOException
      {
        return in.read(to, off, Math.min(len, 3));
      }
    };
  }

  /**
   * Inserts four rows, with text sent as an ASCII stream (id 1), a character stream (id 2), a
   * three-byte-trickled UTF-16BE unicode stream (id 3) or NULL (id 4). BLOBs are sent as streams,
   * except id 3's byte array and id 4's NULL. The rows are then read back in id order.
   */
  private static void roundTrip(String props, String table) throws Exception
  {
    try (Connection c = StandIn.connect(props)) {
      c.createStatement().executeUpdate("CREATE TABLE " + table + " (id INT, t CLOB, b BLOB)");
      PreparedStatement p = c.prepareStatement("INSERT INTO " + table + " VALUES (?, ?, ?)");
      byte[] ascii = TEXT.getBytes(StandardCharsets.US_ASCII);
      for (int id = 1; id <= 4; id++) {
        p.setInt(1, id);
        if (id == 1)
          p.setAsciiStream(2, new ByteArrayInputStream(ascii), ascii.length);
        else if (id == 2)
          p.setCharacterStream(2, new StringReader(TEXT + "tail"), TEXT.length());
        else if (id == 3)
          p.setUnicodeStream(2, trickle(TEXT.getBytes(StandardCharsets.UTF_16BE)), 2 * TEXT.length());
        else
          p.setNull(2, java.sql.Types.CLOB);
        if (id == 4)
          p.setNull(3, java.sql.Types.BLOB);
        else if (id == 3)
          p.setBytes(3, BYTES);
        else
          p.setBinaryStream(3, new ByteArrayInputStream(BYTES), BYTES.length);
        p.executeUpdate();
      }
      // t and b are each selected twice, so row 3 reads its BLOB through column 4.
      ResultSet rs = c.createStatement().executeQuery("SELECT t, b, t, b FROM " + table + " ORDER BY id");
      for (int id = 1; id <= 3; id++) {
        assertTrue(rs.next());
        if (id == 1) {
          assertEquals(TEXT, new String(rs.getAsciiStream(1).readAllBytes(), StandardCharsets.US_ASCII));
          assertArrayEquals(BYTES, rs.getBinaryStream(2).readAllBytes());
        } else if (id == 2) {
          assertEquals(TEXT, read(rs.getCharacterStream(1)));
          assertArrayEquals(BYTES, rs.getBytes(2));
        } else {
          assertEquals(TEXT, rs.getString(1));
          assertArrayEquals(BYTES, rs.getBytes(4));
        }
      }
      // Row 4 gives null for both columns, and wasNull reports it after each getter.
      assertTrue(rs.next());
      assertNull(rs.getString(1));
      assertTrue(rs.wasNull());
      assertNull(rs.getBytes(2));
      assertTrue(rs.wasNull());
    }
  }

  @Test
  public void longColumnsInline() throws Exception
  {
    roundTrip("", "long_inline");
  }

  @Test
  public void longColumnsDeferred() throws Exception
  {
    roundTrip("/DLF=Y", "long_deferred");
  }

  @Test
  public void wideLongTextAndUnicodeStreams() throws Exception
  {
    // The é checks that a character outside ASCII survives with both UNICODE=Y and DLF=Y set.
    try (Connection c = StandIn.connect("/UNICODE=Y/DLF=Y")) {
      c.createStatement().executeUpdate("CREATE TABLE wide (id INT, t CLOB)");
      PreparedStatement p = c.prepareStatement("INSERT INTO wide VALUES (?, ?)");
      p.setInt(1, 1);
      p.setString(2, "caf\u00e9 " + TEXT);
      p.executeUpdate();
      byte[] utf16 = TEXT.getBytes(StandardCharsets.UTF_16BE);
      p.setInt(1, 2);
      p.setUnicodeStream(2, new ByteArrayInputStream(utf16), utf16.length);
      p.executeUpdate();
      ResultSet rs = c.createStatement().executeQuery("SELECT t FROM wide ORDER BY id");
      assertTrue(rs.next());
      assertEquals("caf\u00e9 " + TEXT, rs.getString(1));
      assertTrue(rs.next());
      assertEquals(TEXT, rs.getString(1));
    }
  }

  @Test(timeout = 60000)
  public void hexStreamsReadInPieces() throws Exception
  {
    byte[] hex = new byte[2 * BYTES.length];
    OPLDataConvert.Bin2Hex(BYTES, 0, BYTES.length, hex, 0);
    // Bin2Hex writes two hex characters per byte, so hex is 14000 bytes and wide, its UTF-16BE
    // form, is 28000. Stored in a BLOB column, each must decode back to BYTES.
    byte[] wide = new String(hex, StandardCharsets.US_ASCII).getBytes(StandardCharsets.UTF_16BE);
    try (Connection c = StandIn.connect("")) {
      c.createStatement().executeUpdate("CREATE TABLE hex (b BLOB)");
      PreparedStatement p = c.prepareStatement("INSERT INTO hex VALUES (?)");
      p.setAsciiStream(1, trickle(hex), hex.length);
      p.executeUpdate();
      p.setUnicodeStream(1, trickle(wide), wide.length);
      p.executeUpdate();
      ResultSet rs = c.createStatement().executeQuery("SELECT b FROM hex");
      for (int i = 0; i < 2; i++) {
        assertTrue(rs.next());
        assertArrayEquals(BYTES, rs.getBytes(1));
      }
    }
  }

  @Test
  public void shortStreamFailsAndConnectionLivesOn() throws Exception
  {
    try (Connection c = StandIn.connect("")) {
      c.createStatement().executeUpdate("CREATE TABLE short_stream (b BLOB)");
      PreparedStatement p = c.prepareStatement("INSERT INTO short_stream VALUES (?)");
      InputStream in = new ByteArrayInputStream(new byte[10]);
      // The stream holds 10 bytes but 20 are declared, so the insert fails with message 63's text.
      // The same statement must then insert 20 bytes normally.
      p.setBinaryStream(1, in, 20);
      SQLException e = assertThrows(SQLException.class, p::executeUpdate);
      assertTrue(e.getMessage(), e.getMessage().contains(OPLMessage.getMessage(63)));
      p.setBytes(1, new byte[20]);
      assertEquals(1, p.executeUpdate());
    }
  }
}
