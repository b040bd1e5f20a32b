/*
 * Reads and writes one cell of a Dataset row, converting between the cell's fetch-type encoding
 * and Java values. A cell is an indicator byte at cellofs followed by its value. A long cell keeps
 * its value in the dataset's longdata slot at cellIndex instead, either as bytes or as a factory
 * that streams it from the agent through api and hValue. getObject decodes the natural value and
 * the typed getters convert that object, while set encodes a Java value back in place.
 */
package openlink.jdbc4;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;

/**
 * One cell of a Dataset, by its fetch type: 2 bit; 3, 4, 5 signed and 6, 7, 8 unsigned integers
 * of 1, 2 and 4 bytes; 9 float; 10 double; 11 date, 12 time and 13 timestamp as two-byte fields
 * (and four bytes of nanoseconds); 1 text and 14 bytes of the cell's width; 17 to 20 and 24, 25,
 * 27 text and 21 to 23 bytes, each after a four-byte length; 15 and 26 long text and 16 long
 * bytes, held in longdata. Text is UTF-8, integers big-endian.
 */
class OPLVar
{
  /**
   * Every read and write goes straight to ds.data and ds.longdata, so the cell's value lives in
   * the dataset, not here.
   */
  private Dataset ds;
  private Api api;
  /**
   * cellofs is the indicator byte's offset in ds.data, and the value starts one byte after it;
   * width counts the value's bytes in the row, including any four-byte length prefix; cellIndex
   * selects this cell's longdata slot.
   */
  private int hValue, fetchType, width, cellofs, cellIndex;

  protected OPLVar(Dataset ds, Api api, int hValue, int fetchType, int width, int cellofs,
      int cellIndex, int fetchLength, OPLConnection conn)
  {
    this.ds = ds;
    this.api = api;
    this.hValue = hValue;
    this.fetchType = fetchType;
    this.width = width;
    this.cellofs = cellofs;
    this.cellIndex = cellIndex;
  }

  private boolean isBinary()
  {
    return fetchType == 14 || fetchType == 16 || (fetchType >= 21 && fetchType <= 23);
  }

  private boolean isLong()
  {
    return fetchType == 15 || fetchType == 16 || fetchType == 26;
  }

  protected boolean isNull()
  {
    // Only the indicator byte decides NULL; set(null) leaves the value bytes after it as they
    // were.
    return ds.data[cellofs] == Dataset.IND_NULL;
  }

  /** The raw bytes of a text, binary or long cell; a deferred value is read from the agent once and kept. */
  private byte[] raw() throws SQLException
  {
    ByteBuffer b = ByteBuffer.wrap(ds.data);
    int p = cellofs + 1;
    if (isLong()) {
      Object o = ds.longdata[cellIndex];
      if (o instanceof OPLInputStreamFactory) {
        try {
          // The deferred value is stored back into longdata, so later calls return these bytes
          // without reading from the agent again.
          o = ds.longdata[cellIndex] = stream().readAllBytes();
        } catch (IOException e) {
          throw OPLMessage.makeException(e);
        }
      }
      return (byte[]) o;
    }
    if (fetchType == 1) {
      // Type 1 ends at a NUL within its width: with width 8 and bytes "ab" then zeros, n stops at
      // 2, and a value filling all 8 bytes is cut at width.
      int n = 0;
      while (n < width && ds.data[p + n] != 0)
        n++;
      return Arrays.copyOfRange(ds.data, p, p + n);
    }
    if (fetchType == 14)
      return Arrays.copyOfRange(ds.data, p, p + width);
    // Other text and binary types hold a big-endian int length at p, then that many bytes from
    // p+4; a length of 3 gives the bytes at p+4 to p+6.
    return Arrays.copyOfRange(ds.data, p + 4, p + 4 + b.getInt(p));
  }

  private InputStream stream()
  {
    return ((OPLInputStreamFactory) ds.longdata[cellIndex]).getStream(api, hValue);
  }

  /** The cell as its natural value: Boolean, Integer, Long, Float, Double, String, byte[], Date, Time or Timestamp. */
  protected Object getObject() throws SQLException
  {
    if (isNull())
      return null;
    // ByteBuffer reads big-endian by default, which matches the cell encoding; only absolute gets
    // are used.
    ByteBuffer b = ByteBuffer.wrap(ds.data);
    int p = cellofs + 1;
    switch (fetchType) {
      case 2: return b.get(p) != 0;
      case 3: return (int) b.get(p);
      case 4: return (int) b.getShort(p);
      case 5: return b.getInt(p);
      // Unsigned types widen: byte 0xFF gives 255, short 0xFFFF gives 65535, and 0xFFFFFFFF gives
      // Long 4294967295 because it overflows int.
      case 6: return b.get(p) & 0xFF;
      case 7: return b.getShort(p) & 0xFFFF;
      case 8: return b.getInt(p) & 0xFFFFFFFFL;
      case 9: return b.getFloat(p);
      case 10: return b.getDouble(p);
      // Fields are shorts at p, p+2 and p+4. Timestamps add hour, minute and second at p+6 to p+10
      // and nanoseconds as an int at p+12, 16 bytes in all. An out-of-range field makes the
      // java.time factory throw DateTimeException.
      case 11: return Date.valueOf(LocalDate.of(b.getShort(p), b.getShort(p + 2), b.getShort(p + 4)));
      case 12: return Time.valueOf(LocalTime.of(b.getShort(p), b.getShort(p + 2), b.getShort(p + 4)));
      case 13: return Timestamp.valueOf(LocalDateTime.of(b.getShort(p), b.getShort(p + 2), b.getShort(p + 4),
          b.getShort(p + 6), b.getShort(p + 8), b.getShort(p + 10), b.getInt(p + 12)));
    }
    // Every other type, fixed or long, goes through raw(): text is decoded as UTF-8 and binary is
    // returned as bytes.
    return isBinary() ? raw() : new String(raw(), StandardCharsets.UTF_8);
  }

  protected String getString() throws SQLException
  {
    Object o = getObject();
    // Binary cells come back as hex text, two characters per byte, so {0x0A, 0xFF} gives four
    // characters.
    return o instanceof byte[] ? hex((byte[]) o) : o == null ? null : o.toString();
  }

  private SQLException cvt(Object o)
  {
    return OPLMessage.makeExceptionV(11, o);
  }

  /**
   * Strings are parsed as BigDecimal after trimming, so " 12.5 " works. An empty or non-numeric
   * string, a byte[] or a date all end in cvt.
   */
  private Number number(Object o) throws SQLException
  {
    try {
      if (o instanceof Number)
        return (Number) o;
      if (o instanceof Boolean)
        return (Boolean) o ? 1 : 0;
      if (o instanceof String)
        return new BigDecimal(((String) o).trim());
    } catch (NumberFormatException e) {
    }
    throw cvt(o);
  }

  protected long getLong() throws SQLException
  {
    Object o = getObject();
    // longValue truncates, so "12.9" gives 12; a NULL cell reads as 0.
    return o == null ? 0 : number(o).longValue();
  }

  protected double getDouble() throws SQLException
  {
    Object o = getObject();
    try {
      // Text is parsed with OPLUtility.parseDouble rather than BigDecimal, and its
      // NumberFormatException is mapped to the same conversion error.
      return o == null ? 0 : o instanceof String ? OPLUtility.parseDouble(((String) o).trim()) : number(o).doubleValue();
    } catch (NumberFormatException e) {
      throw cvt(o);
    }
  }

  protected BigDecimal getBigDecimal() throws SQLException
  {
    Object o = getObject();
    // Going through toString keeps the decimal form: Double 0.1 gives BigDecimal 0.1, not the
    // binary expansion that new BigDecimal(double) would give.
    return o == null ? null : o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(number(o).toString());
  }

  protected BigDecimal getBigDecimal(int scale) throws SQLException
  {
    BigDecimal d = getBigDecimal();
    // HALF_UP at scale 2 rounds 2.345 to 2.35 and 2.344 to 2.34.
    return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
  }

  private boolean bool(Object o) throws SQLException
  {
    if (o instanceof String)
      return "true".equalsIgnoreCase(((String) o).trim()) || OPLUtility.convString2Boolean(((String) o).trim());
    return o instanceof Boolean ? (Boolean) o : number(o).doubleValue() != 0;
  }

  protected boolean getBoolean() throws SQLException
  {
    Object o = getObject();
    return o != null && bool(o);
  }

  protected byte[] getBytes() throws SQLException
  {
    return isNull() ? null : raw();
  }

  /** The cell as a Date (11), Time (12) or Timestamp (13), converting from the other two and from text. */
  private java.util.Date dateAs(Object o, int type) throws SQLException
  {
    java.util.Date d = null;
    if (o instanceof String)
      d = type == 11 ? OPLUtility.getDate(((String) o).trim()) : type == 12 ? OPLUtility.getTime(((String) o).trim())
          : OPLUtility.getTimestamp(((String) o).trim());
    else if (o instanceof java.util.Date) {
      long t = ((java.util.Date) o).getTime();
      // A Time can't become a Date, and a Date can't become a Time; both leave d null. A Timestamp
      // becomes a Date through its local date, which drops the time of day. A new Time keeps all
      // the milliseconds of its source.
      d = type == 11 ? (o instanceof Time ? null : Date.valueOf(new Timestamp(t).toLocalDateTime().toLocalDate()))
          : type == 12 ? (o instanceof Date ? null : new Time(t)) : o instanceof Timestamp ? (Timestamp) o : new Timestamp(t);
    }
    // Numbers, byte arrays and failed parses all reach here with d null; a null input returns
    // null.
    if (d == null && o != null)
      throw cvt(o);
    return d;
  }

  protected Date getDate() throws SQLException { return (Date) dateAs(getObject(), 11); }
  protected Time getTime() throws SQLException { return (Time) dateAs(getObject(), 12); }
  protected Timestamp getTimestamp() throws SQLException { return (Timestamp) dateAs(getObject(), 13); }

  protected InputStream getBinaryStream() throws SQLException
  {
    // A still-deferred long value is streamed straight from the agent and not kept in longdata;
    // once raw() has cached it, the cached bytes are wrapped instead.
    if (!isNull() && isLong() && ds.longdata[cellIndex] instanceof OPLInputStreamFactory)
      return stream();
    byte[] b = getBytes();
    return b == null ? null : new ByteArrayInputStream(b);
  }

  protected Reader getCharacterStream() throws SQLException
  {
    // Deferred long text is decoded as UTF-8 while it streams. Any other cell goes through
    // getString, so a binary cell gives hex.
    if (!isNull() && !isBinary() && isLong() && ds.longdata[cellIndex] instanceof OPLInputStreamFactory)
      return new InputStreamReader(stream(), StandardCharsets.UTF_8);
    String s = getString();
    return s == null ? null : new StringReader(s);
  }

  /** Writes x into the cell in its fetch type; null makes it NULL, an OPLStreamSaver goes to a long cell. */
  protected void set(Object x) throws SQLException
  {
    ByteBuffer b = ByteBuffer.wrap(ds.data);
    int p = cellofs + 1;
    // Any earlier long value or deferred stream in this slot is dropped before the new value is
    // written.
    if (ds.longdata != null)
      ds.longdata[cellIndex] = null;
    ds.data[cellofs] = x == null ? Dataset.IND_NULL : Dataset.IND_NORMAL;
    if (x == null)
      return;
    switch (fetchType) {
      case 2: b.put(p, (byte) (bool(x) ? 1 : 0)); return;
      // Narrowing casts wrap: 300 in a one-byte cell becomes 44. 4294967295 in type 8 goes in as
      // int -1, whose bytes read back as 4294967295.
      case 3: case 6: b.put(p, (byte) number(x).intValue()); return;
      case 4: case 7: b.putShort(p, (short) number(x).intValue()); return;
      case 5: case 8: b.putInt(p, (int) number(x).longValue()); return;
      case 9: b.putFloat(p, number(x).floatValue()); return;
      case 10: b.putDouble(p, number(x).doubleValue()); return;
      case 11: case 12: case 13:
        // Values other than Timestamp go through dateAs for this fetch type, so text is parsed and
        // a Date given to a time cell is refused.
        LocalDateTime t = x instanceof Timestamp ? ((Timestamp) x).toLocalDateTime()
            : new Timestamp(dateAs(x, fetchType).getTime()).toLocalDateTime();
        // The layout matches getObject. Dates and timestamps put the date parts at p to p+4. Times
        // put hour, minute and second at p, timestamps at p+6, and nanoseconds go at p+12.
        if (fetchType != 12)
          b.putShort(p, (short) t.getYear()).putShort(p + 2, (short) t.getMonthValue()).putShort(p + 4, (short) t.getDayOfMonth());
        if (fetchType == 12)
          b.putShort(p, (short) t.getHour()).putShort(p + 2, (short) t.getMinute()).putShort(p + 4, (short) t.getSecond());
        if (fetchType == 13)
          b.putShort(p + 6, (short) t.getHour()).putShort(p + 8, (short) t.getMinute()).putShort(p + 10, (short) t.getSecond())
              .putInt(p + 12, t.getNano());
        return;
    }
    byte[] v;
    // An OPLStreamSaver has no bytes here; only a long cell accepts it, and the saver itself is
    // kept in longdata.
    if (x instanceof OPLStreamSaver)
      v = null;
    else if (!isBinary())
      v = (x instanceof BigDecimal ? ((BigDecimal) x).toPlainString() : x instanceof byte[] ? hex((byte[]) x) : x.toString())
          .getBytes(StandardCharsets.UTF_8);
    else if (x instanceof byte[])
      v = (byte[]) x;
    else {
      // Anything else given to a binary cell is read as hex digits, two per byte: "0aff" gives two
      // bytes. A DataConvertException from the parser becomes the conversion error.
      byte[] h = x.toString().getBytes(StandardCharsets.US_ASCII);
      v = new byte[h.length / 2];
      try {
        OPLDataConvert.Hex2Bin(h, h.length, v, 0);
      } catch (DataConvertException e) {
        throw cvt(x);
      }
    }
    if (isLong()) {
      ds.longdata[cellIndex] = v != null ? v : x;
      return;
    }
    if (v == null)
      throw cvt(x);
    // Types 1 and 14 use the whole width, while length-prefixed types lose four bytes to the
    // length.
    int room = fetchType == 1 || fetchType == 14 ? width : width - 4;
    // Oversized values are refused rather than cut; for example, 17 bytes into a room of 16 fails
    // with message 12.
    if (v.length > room)
      throw OPLMessage.makeExceptionV(12, x);
    // Zero-filling first clears old bytes behind a shorter value, and gives type 1 its NUL
    // terminator whenever the value is shorter than width.
    Arrays.fill(ds.data, p, p + width, (byte) 0);
    if (room < width)
      b.putInt(p, v.length);
    // p + width - room is p for types 1 and 14 and p+4 otherwise. For example, width 20 and a
    // 5-byte value put length 5 at p and the bytes at p+4 to p+8.
    System.arraycopy(v, 0, ds.data, p + width - room, v.length);
  }

  private static String hex(byte[] x)
  {
    byte[] h = new byte[2 * x.length];
    OPLDataConvert.Bin2Hex(x, 0, x.length, h, 0);
    return new String(h, StandardCharsets.US_ASCII);
  }
}
