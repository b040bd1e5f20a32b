/*
 * Stand-in for the database agent, used by the tests and the README; not shipped. Every operation
 * runs for real on an in-memory H2 database. The static methods have the parameter lists of CApi's
 * native methods: BrokerStandIn (TCP) and the native stand-in library (stubs/native) both call them.
 */
package openlink.jdbc4;

import static java.sql.Types.*;
import static openlink.jdbc4.OPLUtility.*;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sql.XAConnection;
import javax.transaction.xa.*;
import org.h2.jdbcx.JdbcDataSource;

/**
 * Carries out each agent operation on an in-memory H2 database through JDBC, where sessions and
 * cursors share one handle map keyed by a counter that grows with every connect and cursor call. A
 * failure is stored as an ErrInfo under the session, including for a cursor handle, or under 0 for
 * connect, and errinfo reads it back. A caller connects, opens a cursor, then prepares, sets
 * parameters and executes before fetch, getdata or procBytes. Catalog calls replace the cursor's
 * current result instead. Rows and OUT values are written in the byte layout that Dataset._get
 * reads.
 */
public class AgentStandIn {
  /** A connection: H2's XA connection, its SQL connection, the session flags and savepoints. */
  static class Session {
    int h;
    XAConnection xa;
    Connection c;
    boolean readOnly, deferLong, unicode;
    Map<String, Savepoint> savepoints = new HashMap<>();
  }

  /** A statement handle: its statement, current result and columns, and the last fetch for getdata. */
  static class Cursor {
    Session s;
    PreparedStatement st;
    ResultSet rs;
    int count = -1;
    String name;
    boolean outFirst; // "{? = call ...}": parameter 1 is the OUT value
    Coldesc[] cols = new Coldesc[0];
    Dataset last;
    Map<Long, Integer> offsets = new HashMap<>();
  }

  interface Op<T> { T run() throws Exception; }
  interface VOp { void run() throws Exception; }
  interface XaOp { int run(XAResource r, Xid x) throws XAException; }

  private static final AtomicInteger next = new AtomicInteger();
  static final Map<Integer, Object> handles = new ConcurrentHashMap<>();
  private static final Map<Integer, ErrInfo> errors = new ConcurrentHashMap<>(); // by session; 0: connect
  private static final int[] FIXED = {0, 0, 1, 1, 2, 4, 1, 2, 4, 4, 8, 6, 6, 16}; // cells of types 2..13

  private static int errKey(int h) {
    Object o = handles.get(h);
    return o instanceof Cursor ? ((Cursor) o).s.h : h;
  }

  static DRVException fail(int h, int code, String msg, String state) {
    ErrInfo e = new ErrInfo();
    e.messages = new String[] {msg == null ? "" : msg};
    e.sqlState = state;
    errors.put(errKey(h), e);
    return new DRVException(code);
  }

  private static <T> T call(int h, Op<T> op) throws DRVException {
    try {
      return op.run();
    } catch (DRVException e) {
      throw e;
    } catch (SQLException e) {
      throw fail(h, 15, e.getMessage(), e.getSQLState());
    } catch (Exception e) {
      throw fail(h, 15, e.toString(), "HY000");
    }
  }

  private static void exec(int h, VOp op) throws DRVException { call(h, () -> { op.run(); return null; }); }

  private static Session ses(int h) throws DRVException {
    Object o = handles.get(h);
    if (o == null)
      throw fail(h, 15, "Invalid handle " + h, "HY000");
    return o instanceof Cursor ? ((Cursor) o).s : (Session) o;
  }

  private static Cursor cur(int h) throws DRVException {
    if (!(handles.get(h) instanceof Cursor))
      throw fail(h, 15, "Invalid cursor handle " + h, "HY000");
    return (Cursor) handles.get(h);
  }

  private static PreparedStatement st(int h) throws DRVException {
    if (cur(h).st == null)
      throw fail(h, 15, "No statement prepared", "HY010");
    return cur(h).st;
  }

  // ---- connections and driver parameters

  static int connect(String server, String userName, String password, String instanceName, String hostName,
      String servicePort, int eventSupport, String charSet, String options) throws DRVException {
    return call(0, () -> {
      JdbcDataSource ds = new JdbcDataSource();
      ds.setURL("jdbc:h2:mem:" + (instanceName == null ? "" : instanceName) + ";DB_CLOSE_DELAY=-1");
      Session s = new Session();
      s.xa = ds.getXAConnection(userName, password);
      s.c = s.xa.getConnection();
      handles.put(s.h = next.incrementAndGet(), s);
      return s.h;
    });
  }

  static void endconnect(int h) throws DRVException {
    Session s = ses(h);
    handles.values().removeIf(o -> o instanceof Cursor && ((Cursor) o).s == s);
    handles.remove(h);
    errors.remove(h);
    exec(h, () -> s.xa.close());
  }

  static Object getdrvparameter(int h, int param, String cs) throws DRVException {
    return call(h, () -> {
      Session s = ses(h);
      switch (param) {
        case DP_AUTOCOMMIT: return s.c.getAutoCommit() ? 1 : 0;
        case DP_ISOLATION: return s.c.getTransactionIsolation();
        case DP_READONLY: return s.readOnly ? 1 : 0;
        case DP_CATALOG: return s.c.getCatalog();
        case DP_DEFERLONG: return s.deferLong ? 1 : 0;
        case DP_CAPABILITIES: return 1; // execute2
        case DP_DBMSNAME: return s.c.getMetaData().getDatabaseProductName();
        case DP_DBMSVERSION: return s.c.getMetaData().getDatabaseProductVersion();
        case DP_UNICODE: return s.unicode ? 1 : 0;
        case 838926336: return cur(h).rs != null ? -1 : cur(h).count; // affected rows
      }
      throw unknown(h, param);
    });
  }

  static void setdrvparameter(int h, int param, Object value, String cs) throws DRVException {
    exec(h, () -> {
      Session s = ses(h);
      boolean on = value instanceof Integer && (Integer) value != 0;
      switch (param) {
        case DP_AUTOCOMMIT: s.c.setAutoCommit(on); break;
        case DP_ISOLATION: s.c.setTransactionIsolation((Integer) value); break;
        case DP_READONLY: s.c.setReadOnly(s.readOnly = on); break; // H2 does not give it back
        case DP_CATALOG: s.c.setCatalog((String) value); break;
        case DP_DEFERLONG: s.deferLong = on; break;
        case DP_UNICODE: s.unicode = on; break;
        default: throw unknown(h, param);
      }
    });
  }

  private static DRVException unknown(int h, int param) { return fail(h, 75, "Unknown driver parameter " + param, "HY092"); }

  static ErrInfo errinfo(int h, String cs) {
    ErrInfo e = errors.get(errKey(h));
    return e != null ? e : new ErrInfo();
  }

  static void commit(int h) throws DRVException { exec(h, () -> ses(h).c.commit()); }
  static void rollback(int h) throws DRVException { exec(h, () -> ses(h).c.rollback()); }
  static String nativesql(int h, String sql, String cs) throws DRVException { return call(h, () -> ses(h).c.nativeSQL(sql)); }

  /** 1 sets a named savepoint, 2 rolls back to it, 3 releases it. */
  static void savepointj(int h, int type, String name, String cs) throws DRVException {
    exec(h, () -> {
      Session s = ses(h);
      Savepoint p = s.savepoints.get(name);
      if (type == 1)
        s.savepoints.put(name, s.c.setSavepoint(name));
      else if (p == null || type != 2 && type != 3)
        throw fail(h, 15, "Savepoint " + name + " does not exist", "3B001");
      else if (type == 2)
        s.c.rollback(p);
      else
        s.c.releaseSavepoint(s.savepoints.remove(name));
    });
  }

  // ---- cursors and statements

  static int cursor(int h) throws DRVException {
    Cursor k = new Cursor();
    k.s = ses(h);
    int id = next.incrementAndGet();
    k.name = "SQL_CUR" + id;
    handles.put(id, k);
    return id;
  }

  static void endcursor(int h) throws DRVException {
    Cursor k = cur(h);
    handles.remove(h);
    exec(h, () -> {
      if (k.rs != null)
        k.rs.close();
      if (k.st != null)
        k.st.close();
    });
  }

  static String getcursorname(int h, String cs) throws DRVException { return cur(h).name; }
  static void setcursorname(int h, String name, String cs) throws DRVException { cur(h).name = name; }
  static void bind(int h, Bindesc[] b) {}
  static void cancel(int h) throws DRVException { exec(h, () -> st(h).cancel()); }

  /** SQL that starts with "{" is a call; "{? = call ...}" has its parameter 1 registered as OUT. */
  static void prepare(int h, String sql, String cs) throws DRVException {
    exec(h, () -> {
      Cursor k = cur(h);
      close(h);
      if (k.st != null)
        k.st.close();
      k.st = null;
      result(k, null, -1);
      String t = sql.trim();
      k.outFirst = t.startsWith("{") && t.substring(1).trim().startsWith("?");
      k.st = t.startsWith("{") ? k.s.c.prepareCall(sql) : k.s.c.prepareStatement(sql);
      if (k.outFirst)
        ((CallableStatement) k.st).registerOutParameter(1, OTHER);
      else if (!t.startsWith("{"))
        k.cols = cols(k.s, k.st.getMetaData()); // a query is described before it runs
    });
  }

  /** Makes rs (or, when null, the update count) the cursor's current result. */
  private static void result(Cursor k, ResultSet rs, int count) throws SQLException {
    k.rs = rs;
    k.count = rs != null ? -1 : count;
    k.cols = cols(k.s, rs == null ? null : rs.getMetaData());
    k.last = null;
    k.offsets.clear();
  }

  static void execute(int h) throws DRVException {
    exec(h, () -> {
      Cursor k = cur(h);
      close(h);
      result(k, null, -1); // so that a failed execute describes no columns
      boolean r = st(h).execute();
      // The result set of "{? = call ...}" carries the OUT value, which fetchprocj reads.
      result(k, r && !k.outFirst ? k.st.getResultSet() : null, r ? -1 : k.st.getUpdateCount());
    });
  }

  static void moreresults(int h) throws DRVException {
    exec(h, () -> {
      Cursor k = cur(h);
      close(h); // a catalog result, or the current one, which getMoreResults would close
      boolean r = k.st != null && k.st.getMoreResults();
      result(k, r ? k.st.getResultSet() : null, r || k.st == null ? -1 : k.st.getUpdateCount());
    });
  }

  static void close(int h) throws DRVException {
    exec(h, () -> {
      if (cur(h).rs != null)
        cur(h).rs.close();
      cur(h).rs = null;
    });
  }

  static void parameters(int h, Dataset ds) throws IOException, DRVException { params(h, decode(in(bytes(ds)))); }

  static void execute2(int h, String sql, Dataset varparam, Bindesc[] b, String cs) throws IOException, DRVException {
    execute2(h, sql, varparam == null ? null : decode(in(bytes(varparam))));
  }

  /** execute2 with the parameters already decoded. */
  static void execute2(int h, String sql, Dataset params) throws DRVException {
    if (sql != null)
      prepare(h, sql, null);
    if (params != null)
      params(h, params);
    execute(h);
  }

  /** Sets the values of a decoded one-row dataset on the statement, column i on parameter i + 1. */
  static void params(int h, Dataset d) throws DRVException {
    exec(h, () -> {
      for (int c = cur(h).outFirst ? 1 : 0; d != null && c < d.nCols; c++) {
        Object v = d.getVar(null, 0, 0, c, null).getObject();
        // H2 types the arguments of a call as text, so a number that came as text goes as a number
        if (st(h) instanceof CallableStatement && v instanceof String && ((String) v).trim().matches("-?[0-9.]+"))
          v = new java.math.BigDecimal(((String) v).trim());
        st(h).setObject(c + 1, v);
      }
    });
  }

  // ---- descriptions

  /** The fetch type and cell width of a JDBC type; parameters (par) take text and binary values as long data. */
  static Coldesc desc(String name, int t, long p, int scale, int nullable, boolean uni, boolean par) {
    boolean num = t == BIGINT || t == DECIMAL || t == NUMERIC;
    long n = num ? p + 2 : 4 * p;
    int f;
    switch (t) {
      case BOOLEAN: case BIT: f = 2; break;
      case TINYINT: f = 3; break;
      case SMALLINT: f = 4; break;
      case INTEGER: f = 5; break;
      case REAL: f = 9; break;
      case FLOAT: case DOUBLE: f = 10; break;
      case DATE: f = 11; break;
      case TIME: f = 12; break;
      case TIMESTAMP: f = 13; break;
      case CHAR: case NCHAR: f = par ? 15 : 1; break;
      case BINARY: f = par ? 16 : 14; break;
      case VARBINARY: f = par || p > 8000 ? 16 : 21; break;
      case CLOB: case NCLOB: case LONGVARCHAR: case LONGNVARCHAR: f = 15; break;
      case BLOB: case LONGVARBINARY: f = 16; break;
      default: f = n > 8000 || par && !num ? 15 : 17;
    }
    int w = f == 1 ? (int) n : f == 14 ? (int) p : f == 17 ? (int) n + 4 : f == 21 ? (int) p + 4 : f > 14 ? 8 : FIXED[f];
    if (uni && (f == 1 || f == 17)) {
      w += f == 1 ? 4 : 0;
      f = 24;
    } else if (uni && f == 15)
      f = 26;
    Coldesc d = new Coldesc();
    d.name = name;
    d.sqlType = t;
    d.precision = (int) p;
    d.scale = scale;
    d.nullable = nullable;
    d.fetchType = f;
    d.xdr_width = w;
    d.fetchLength = f >= 17 && f <= 25 || f == 27 ? w - 4 : w; // less the length prefix
    return d;
  }

  private static Coldesc[] cols(Session s, ResultSetMetaData m) throws SQLException {
    Coldesc[] d = new Coldesc[m == null ? 0 : m.getColumnCount()];
    for (int i = 1; i <= d.length; i++)
      d[i - 1] = desc(m.getColumnLabel(i), m.getColumnType(i), m.getPrecision(i), m.getScale(i), m.isNullable(i), s.unicode, false);
    return d;
  }

  static Coldesc[] describecolumns(int h, String cs) throws DRVException { return call(h, () -> cur(h).cols); }

  static Coldesc[] describeparams(int h, String cs) throws DRVException {
    return call(h, () -> {
      Cursor k = cur(h);
      ParameterMetaData m = k.st == null ? null : k.st.getParameterMetaData();
      Coldesc[] d = new Coldesc[m == null ? 0 : m.getParameterCount()];
      for (int i = 1; i <= d.length; i++)
        d[i - 1] = desc("P" + i, m.getParameterType(i), m.getPrecision(i), m.getScale(i), m.isNullable(i), k.s.unicode, true);
      return d;
    });
  }

  // ---- rows

  /** The rows in a dataset, each value put into its cell through OPLVar. */
  private static Dataset fill(Coldesc[] cd, List<Object[]> rows) throws SQLException {
    Dataset ds = Dataset.getEmpty(rows.size(), cd, 0);
    for (int r = 0; r < rows.size(); r++)
      for (int c = 0; c < cd.length; c++)
        ds.getVar(null, 0, r, c, null).set(rows.get(r)[c]);
    return ds;
  }

  /** A dataset in the layout that Dataset._getCol reads; with defer, a long value is only announced. */
  static byte[] write(Dataset ds, boolean defer) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    OPLRPCOutputStream o = new OPLRPCOutputStream(b);
    int nc = ds.desc.length;
    o.putShort((short) nc);
    o.putInt(ds.nRows);
    for (int c = 0; c < nc && ds.nRows > 0; c++) { // no rows: only the counts, as _get reads them
      Coldesc d = ds.desc[c];
      int t = d.fetchType;
      boolean lng = t == 15 || t == 16 || t == 26;
      o.putInt(t);
      o.putInt(d.xdr_width);
      for (int r = 0; r < ds.nRows; r++) {
        int p = r * ds.row_width + d.offset;
        byte ind = ds.data[p++];
        o.putByte(ind == Dataset.IND_NORMAL && lng && defer ? Dataset.IND_DEFERRED_FETCH : ind);
        if (ind != Dataset.IND_NORMAL || lng && defer)
          continue;
        if (t == 25 || t == 26 || t == 27)
          o.putInt(0);
        if (lng)
          o.putBytes((byte[]) ds.longdata[r * nc + c]);
        else
          o.write(ds.data, p, t >= 17 ? 4 + ByteBuffer.wrap(ds.data).getInt(p) : d.xdr_width);
      }
    }
    o.flush();
    return b.toByteArray();
  }

  /** Up to max rows of the cursor's result set, as written on the wire; no rows once it is done. */
  static byte[] fetchBytes(int h, int max) throws DRVException {
    return call(h, () -> {
      Cursor k = cur(h);
      ResultSet rs = k.rs;
      List<Object[]> rows = new ArrayList<>();
      while (rs != null && rows.size() < Math.max(max, 1) && rs.next()) {
        Object[] v = new Object[k.cols.length];
        for (int c = 0; c < v.length; c++) {
          int i = c + 1, f = k.cols[c].fetchType, t = k.cols[c].sqlType;
          v[c] = f == 11 ? rs.getDate(i) : f == 12 ? rs.getTime(i) : f == 13 ? rs.getTimestamp(i)
              : f == 14 || f == 16 || f == 21 ? rs.getBytes(i)
              : f > 1 && f < 11 || t == BIGINT || t == DECIMAL || t == NUMERIC ? rs.getObject(i) : rs.getString(i);
        }
        rows.add(v);
      }
      k.offsets.clear();
      k.last = fill(k.cols, rows);
      return write(k.last, k.s.deferLong);
    });
  }

  private static OPLRPCInputStream in(byte[] b) { return new OPLRPCInputStream(new ByteArrayInputStream(b)); }

  static Dataset fetch(int h, short expected, Coldesc[] cd) throws IOException, DRVException {
    byte[] b = fetchBytes(h, expected);
    return Dataset._get(in(b), cd != null ? cd : cur(h).cols);
  }

  /** Successive pieces of a cell of the last fetch (row and column from 0); null once it is read to its end. */
  static Getdatares getdata(int h, int row, int column, int maxLength) throws DRVException {
    return call(h, () -> {
      Cursor k = cur(h);
      Dataset ds = k.last;
      if (ds == null || row < 0 || row >= ds.nRows || column < 0 || column >= ds.nCols)
        throw fail(h, 15, "No such row or column in the last fetch", "07009");
      Object v = ds.longdata != null ? ds.longdata[row * ds.nCols + column] : null;
      String s = v instanceof byte[] ? null : ds.getVar(null, 0, row, column, null).getString();
      byte[] b = v instanceof byte[] ? (byte[]) v : s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
      long key = (long) row << 32 | column;
      int off = k.offsets.getOrDefault(key, 0), len = Math.min(b.length - off, maxLength > 0 ? maxLength : b.length);
      Getdatares r = new Getdatares();
      if (len > 0) {
        r.data = Arrays.copyOfRange(b, off, off + len);
        k.offsets.put(key, off + len);
      }
      return r;
    });
  }

  /** The OUT values of a call: its parameter descriptions and a one-row dataset as written on the wire. */
  static Object[] procBytes(int h) throws DRVException {
    Coldesc[] d = describeparams(h, null);
    return call(h, () -> {
      Object[] row = new Object[d.length];
      if (cur(h).outFirst && d.length > 0) {
        Object o = ((CallableStatement) st(h)).getObject(1);
        row[0] = o instanceof Clob ? ((Clob) o).getSubString(1, (int) ((Clob) o).length())
            : o instanceof Blob ? ((Blob) o).getBytes(1, (int) ((Blob) o).length()) : o;
      }
      return new Object[] {d, write(fill(d, Collections.singletonList(row)), false)};
    });
  }

  static Fetchprocjres fetchprocj(int h, String cs) throws IOException, DRVException {
    Object[] p = procBytes(h);
    Fetchprocjres r = new Fetchprocjres();
    r.colDesc = (Coldesc[]) p[0];
    r.data = Dataset._get(in((byte[]) p[1]), r.colDesc);
    return r;
  }

  // ---- parameters as the client sends them (Dataset._put)

  static byte[] bytes(Dataset ds) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    OPLRPCOutputStream o = new OPLRPCOutputStream(b);
    Dataset._put(ds, o);
    o.flush();
    return b.toByteArray();
  }

  /** Reads the _put layout (one row at most) into a one-row dataset whose cells OPLVar reads; null when empty. */
  static Dataset decode(OPLRPCInputStream in) throws IOException {
    int n = in.getShort(), rows = in.getInt();
    if (n <= 0 || rows == 0)
      return null;
    if (rows != 1)
      throw new IOException("A parameter dataset has one row, not " + rows);
    Coldesc[] d = new Coldesc[n];
    byte[] ind = new byte[n];
    byte[][] v = new byte[n][];
    for (int c = 0; c < n; c++) {
      Coldesc x = d[c] = new Coldesc();
      x.fetchType = in.getInt();
      x.xdr_width = in.getInt(); // the value's bytes, but for type 24, whose length comes first
      if ((ind[c] = in.getByte()) == Dataset.IND_NORMAL) {
        int len = x.fetchType == 24 ? in.getInt() : x.xdr_width;
        if (len < 0)
          throw new IOException("Negative length in a parameter dataset");
        v[c] = x.fetchType == 24 ? ByteBuffer.allocate(len + 4).putInt(len).array() : new byte[len];
        in.readFully(v[c], v[c].length - len, len);
        x.xdr_width = v[c].length;
      } else
        x.xdr_width = Math.max(x.fetchType == 24 ? 4 : 0, x.xdr_width);
    }
    Dataset ds = new Dataset(1, d);
    for (int c = 0; c < n; c++) {
      ds.data[d[c].offset] = ind[c];
      if (v[c] != null)
        System.arraycopy(v[c], 0, ds.data, d[c].offset + 1, v[c].length);
    }
    return ds;
  }

  // ---- catalog calls: H2's DatabaseMetaData result becomes the cursor's result set

  private static void meta(int h, Op<ResultSet> q) throws DRVException {
    exec(h, () -> {
      close(h);
      result(cur(h), null, -1);
      result(cur(h), q.run(), -1);
    });
  }

  private static DatabaseMetaData md(int h) throws Exception { return cur(h).s.c.getMetaData(); }

  static void columnprivileges(int h, String q, String o, String t, String c, String cs) throws DRVException { meta(h, () -> md(h).getColumnPrivileges(q, o, t, c)); }
  static void columns(int h, String q, String o, String t, String c, String cs) throws DRVException { meta(h, () -> md(h).getColumns(q, o, t, c)); }
  static void primarykeys(int h, String q, String o, String t, String cs) throws DRVException { meta(h, () -> md(h).getPrimaryKeys(q, o, t)); }
  static void procedurecolumns(int h, String q, String o, String p, String c, String cs) throws DRVException { meta(h, () -> md(h).getProcedureColumns(q, o, p, c)); }
  static void procedures(int h, String q, String o, String p, String cs) throws DRVException { meta(h, () -> md(h).getProcedures(q, o, p)); }
  static void tableprivileges(int h, String q, String o, String t, String cs) throws DRVException { meta(h, () -> md(h).getTablePrivileges(q, o, t)); }
  static void typeinfo(int h, short dataType) throws DRVException { meta(h, () -> md(h).getTypeInfo()); } // every type

  /** Both tables: the keys between them; else the foreign key table's imported or the primary's exported keys. */
  static void foreignkeys(int h, String pq, String po, String pt, String fq, String fo, String ft, String cs) throws DRVException {
    meta(h, () -> pt == null ? md(h).getImportedKeys(fq, fo, ft) : ft == null ? md(h).getExportedKeys(pq, po, pt)
        : md(h).getCrossReference(pq, po, pt, fq, fo, ft));
  }

  /** colType 1: the best row identifier; 2: the version columns. */
  static void specialcolumns(int h, String q, String o, String t, short colType, short scope, short nullable, String cs) throws DRVException {
    meta(h, () -> colType == 1 ? md(h).getBestRowIdentifier(q, o, t, scope, nullable != 0) : md(h).getVersionColumns(q, o, t));
  }

  static void statistics(int h, String q, String o, String t, short unique, short accuracy, String cs) throws DRVException {
    meta(h, () -> md(h).getIndexInfo(q, o, t, unique != 0, accuracy != 0));
  }

  /** tableType: a comma-separated list, such as "TABLE,VIEW" or "'TABLE'", or null for all. */
  static void tables(int h, String q, String o, String t, String tableType, String cs) throws DRVException {
    meta(h, () -> md(h).getTables(q, o, t, tableType == null ? null : tableType.replace("'", "").trim().split("\\s*,\\s*")));
  }

  // ---- XA through H2's XAResource: the status is the XAResource's, or an XAException's error code

  /** An XA branch id for H2, equal by content. */
  static class Xa implements Xid {
    final XID x;
    Xa(XID x) { this.x = x; }
    public int getFormatId() { return x.formatID; }
    public byte[] getGlobalTransactionId() { return x.gtrid; }
    public byte[] getBranchQualifier() { return x.bqual; }
    public boolean equals(Object o) { return o instanceof Xa && ((Xa) o).x.equals(x); }
    public int hashCode() { return x.hashCode(); }
  }

  private static int xaCode(XAException e) { return e.errorCode != 0 ? e.errorCode : XAException.XAER_RMERR; } // H2 may leave 0

  private static int xa(int h, XID x, XaOp op) throws DRVException {
    XAResource r = call(h, () -> ses(h).xa.getXAResource());
    try {
      return op.run(r, x == null ? null : new Xa(x));
    } catch (XAException e) {
      return xaCode(e);
    }
  }

  static int xaopen(int h, int rmid, String sw, int looselyCoupled, int flags) { return 0; }
  static int xaclose(int h, String sw, int rmid, int flags) { return 0; }
  static int xastart(int h, XID x, int rmid, int flags) throws DRVException { return xa(h, x, (r, i) -> { r.start(i, flags); return 0; }); }
  static int xaend(int h, XID x, int rmid, int flags) throws DRVException { return xa(h, x, (r, i) -> { r.end(i, flags); return 0; }); }
  static int xaprepare(int h, XID x, int rmid, int flags) throws DRVException { return xa(h, x, (r, i) -> r.prepare(i)); }
  static int xarollback(int h, XID x, int rmid, int flags) throws DRVException { return xa(h, x, (r, i) -> { r.rollback(i); return 0; }); }
  static int xaforget(int h, XID x, int rmid, int flags) throws DRVException { return xa(h, x, (r, i) -> { r.forget(i); return 0; }); }

  /** flags 0x40000000: one phase. */
  static int xacommit(int h, XID x, int rmid, int flags) throws DRVException {
    return xa(h, x, (r, i) -> { r.commit(i, (flags & 0x40000000) != 0); return 0; });
  }

  static Xarcvrres xarecover(int h, int objid, int count, int flags) throws DRVException {
    Xarcvrres res = new Xarcvrres();
    try {
      Xid[] v = call(h, () -> ses(h).xa.getXAResource()).recover(flags);
      res.xids = new XID[v == null ? 0 : v.length];
      for (int i = 0; i < res.xids.length; i++)
        res.xids[i] = new XID(v[i].getFormatId(), v[i].getGlobalTransactionId(), v[i].getBranchQualifier());
      return res;
    } catch (XAException e) {
      throw fail(h, xaCode(e), e.getMessage(), "HY000");
    }
  }

  // ---- operations that the driver never calls

  private static DRVException no(int h) { return fail(h, 43, "Not supported by the stand-in agent", "HYC00"); }

  static Executebatchres executebatchj(int h, Batch[] b) throws DRVException { throw no(h); }
  static Xfetchres extendedfetch(int h, int n, Coldesc[] d) throws DRVException { throw no(h); }
  static Xfetchres extendedfetch2(int h, int n, int m, Coldesc[] d) throws DRVException { throw no(h); }
  static Xfetchres extendedfetch2j(int h, int n, int m, Coldesc[] d) throws DRVException { throw no(h); }
  static short[] setpos(int h, int n, short o, short l, Dataset d, short[] e) throws DRVException { throw no(h); }
  static Executejres executej(int h, String q, Dataset d, Bindesc[] b, int o, String cs) throws DRVException { throw no(h); }
  static int preparej(int h, String q, int n, int o, String cs) throws DRVException { throw no(h); }
  static Getdatares getdataj(int h, int r, int c, int n) throws DRVException { throw no(h); }
}
