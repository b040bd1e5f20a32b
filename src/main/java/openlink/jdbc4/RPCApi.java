/*
 * Implements Api as a synchronous request-and-reply client over the in and out streams inherited
 * from OPLRPCClient. Each dbsv_ method sends its request through call, which encodes arguments
 * with put, sends the buffered request, checks the status and returns the shared input stream. The
 * method then reads its results from that stream in a fixed order, using helpers such as coldescs,
 * xid and Dataset._get. The methods synchronize on this object because one stream pair carries
 * every call, so one thread's request and reply must not interleave with another's. The connection
 * and listeners given through setConnection and addAppEventListener feed CheckError when an error
 * status comes back.
 */
package openlink.jdbc4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.Properties;
import java.util.Vector;

import openlink.sql.AppEventListener;

/**
 * Api over TCP to the agent that the broker mapped. Each call is one request: its procedure
 * number (the call's place in Api, from 1), the handle and the arguments; the reply is a status
 * (0, or the error number) and then the results. A null string, array or dataset goes as -1.
 */
class RPCApi extends OPLRPCClient implements Api
{
  /**
   * Set only by setConnection; until then every error status throws DRVException carrying the
   * agent's number.
   */
  private boolean isEventSupported;
  /**
   * AppEventListeners passed to Check4AgentEvent. It is guarded by its own monitor rather than
   * this object's, so adding or removing a listener doesn't wait for an RPC in progress.
   */
  private Vector listeners = new Vector();
  private Connection conn;

  protected RPCApi(String domain, int port, String host, Properties info) throws IOException
  {
    super(host, port, info);
  }

  /** The request is written whole before it is sent, so one that fails half-way (a short stream) sends nothing. */
  private OPLRPCInputStream call(int proc, int handle, Object... args) throws IOException, DRVException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    OPLRPCOutputStream req = new OPLRPCOutputStream(b);
    req.putInt(proc);
    req.putInt(handle);
    for (Object a : args)
      put(req, a);
    // flush pushes the encoded bytes into b before they are copied to out in one write.
    req.flush();
    b.writeTo(out);
    out.flush();
    // The status comes first, and on 0 the results follow on the same stream, which is why in
    // itself is returned.
    int sts = in.getInt();
    // With event support and no event found, CheckError returns without throwing, and the caller
    // goes on to read results.
    if (sts != 0)
      CheckError(handle, sts);
    return in;
  }

  private void put(OPLRPCOutputStream req, Object a) throws IOException
  {
    // A null argument matches none of these tests and goes out as a null string (-1); a null
    // Dataset or array is sent the same way.
    if (a instanceof Integer)
      req.putInt((Integer) a);
    else if (a instanceof Short)
      req.putShort((Short) a);
    else if (a instanceof Dataset) {
      // A non-null Dataset is marked 1 before its body, where a null one has -1.
      req.putInt(1);
      Dataset._put((Dataset) a, req);
    } else if (a instanceof XID) {
      // Written in the order xid() reads an XID back: format id, gtrid, bqual.
      req.putInt(((XID) a).formatID);
      req.putBytes(((XID) a).gtrid);
      req.putBytes(((XID) a).bqual);
    } else if (a instanceof Object[]) {
      // Arrays go as a count followed by each element. Bindesc elements write nothing, so a
      // Bindesc array sends only its length.
      req.putInt(((Object[]) a).length);
      for (Object o : (Object[]) a)
        put(req, o);
    } else if (a instanceof Batch) {
      // A Batch is sent as its SQL string followed by its params, encoded like any other argument.
      put(req, ((Batch) a).sql);
      put(req, ((Batch) a).params);
    } else if (!(a instanceof Bindesc))
      req.putString((String) a);
  }

  /** As CApi.CheckError: with event support the error info is read and agent events are told. */
  private void CheckError(int handle, int errNo) throws DRVException
  {
    // The failed reply's status has already been read, so the dbsv_errinfo request can use the
    // same streams. The monitor is reentrant, so calling errinfo from inside a synchronized method
    // doesn't block.
    if (isEventSupported) {
      ErrInfo err = null;
      try {
        // If fetching the error info fails, err stays null and the event check still runs.
        err = dbsv_errinfo(handle);
      } catch (Exception ignore) {
      }
      int eventID = OPLUtility.Check4AgentEvent(errNo, err, conn, listeners);
      // The exception carries the event id and the error info, not errNo.
      if (eventID != 0)
        throw new DRVException(eventID, err);
    } else
      throw new DRVException(errNo);
  }

  private Coldesc[] coldescs() throws IOException
  {
    int n = in.getInt();
    // A negative count means no descriptions and gives null.
    if (n < 0)
      return null;
    Coldesc[] d = new Coldesc[n];
    for (int i = 0; i < n; i++) {
      // The eight fields are read in the order the agent sends them; any change to this order
      // shifts every later read on the stream.
      Coldesc c = d[i] = new Coldesc();
      c.name = in.getString();
      c.sqlType = in.getInt();
      c.fetchType = in.getInt();
      c.fetchLength = in.getInt();
      c.xdr_width = in.getInt();
      c.precision = in.getInt();
      c.scale = in.getInt();
      c.nullable = in.getInt();
    }
    return d;
  }

  private XID xid() throws IOException
  {
    return new XID(in.getInt(), in.getBytes(), in.getBytes());
  }

  private Xfetchres xfetchres(Coldesc[] colDescs) throws IOException
  {
    Xfetchres r = new Xfetchres();
    r.rowsFetched = in.getInt();
    r.data = Dataset._get(in, colDescs);
    return r;
  }

  private Getdatares getdatares() throws IOException
  {
    Getdatares r = new Getdatares();
    r.data = in.getBytes();
    return r;
  }

  @Override
  public synchronized Object[] dbsv_getdrvparameter(int handle, int parameterNumber) throws IOException, DRVException
  {
    // Bits 24 to 27 select the kind: 0x1000000 is a string, 0x2000000 an int. For example,
    // 0x2000005 returns {2, the int}; any other kind returns {0, null} without a request.
    int type = parameterNumber & 0xF000000;
    if (type != 0x1000000 && type != 0x2000000)
      return new Object[] {(short) 0, null};
    call(1, handle, parameterNumber);
    return type == 0x1000000 ? new Object[] {(short) 1, in.getString()} : new Object[] {(short) 2, in.getInt()};
  }

  @Override
  public synchronized void dbsv_setdrvparameter(int handle, int parameterNumber, Object[] value) throws IOException, DRVException
  {
    int type = parameterNumber & 0xF000000;
    // value[1] carries the value, as in the {kind, value} pair that getdrvparameter returns; other
    // kinds are not sent.
    if (type == 0x1000000 || type == 0x2000000)
      call(2, handle, parameterNumber, value[1]);
  }

  @Override
  public synchronized ErrInfo dbsv_errinfo(int handle) throws IOException, DRVException
  {
    call(3, handle);
    ErrInfo e = new ErrInfo();
    // The reply holds a message count, that many strings, then the SQLSTATE.
    e.messages = new String[in.getInt()];
    for (int i = 0; i < e.messages.length; i++)
      e.messages[i] = in.getString();
    e.sqlState = in.getString();
    return e;
  }

  @Override
  public synchronized int dbsv_cursor(int handle) throws IOException, DRVException { return call(4, handle).getInt(); }
  @Override
  public synchronized void dbsv_endcursor(int handle) throws IOException, DRVException { call(5, handle); }
  @Override
  public synchronized String dbsv_getcursorname(int handle) throws IOException, DRVException { return call(6, handle).getString(); }
  @Override
  public synchronized void dbsv_setcursorname(int handle, String name) throws IOException, DRVException { call(7, handle, name); }
  @Override
  public synchronized void dbsv_prepare(int handle, String sql) throws IOException, DRVException { call(8, handle, sql); }
  @Override
  public synchronized void dbsv_parameters(int handle, Dataset dataset) throws IOException, DRVException { call(9, handle, dataset); }
  @Override
  public synchronized void dbsv_execute(int handle) throws IOException, DRVException { call(10, handle); }

  @Override
  public synchronized Coldesc[] dbsv_describecolumns(int handle) throws IOException, DRVException
  {
    call(11, handle);
    return coldescs();
  }

  @Override
  public synchronized Coldesc[] dbsv_describeparams(int handle) throws IOException, DRVException
  {
    call(12, handle);
    return coldescs();
  }

  @Override
  public synchronized String dbsv_nativesql(int handle, String sql) throws IOException, DRVException { return call(13, handle, sql).getString(); }
  /**
   * The (Object) cast passes the array as one argument. Without it Java would use the Bindesc[] as
   * the varargs array itself, so its elements would go out with no count.
   */
  @Override
  public synchronized void dbsv_bind(int handle, Bindesc[] bindings) throws IOException, DRVException { call(14, handle, (Object) bindings); }

  @Override
  public synchronized Dataset dbsv_fetch(int handle, short expected, Coldesc[] colDescs) throws IOException, DRVException
  {
    // expected goes as a short. The rows are decoded against the caller's colDescs, so these must
    // describe the current result set.
    return Dataset._get(call(15, handle, expected), colDescs);
  }

  @Override
  public synchronized void dbsv_close(int handle) throws IOException, DRVException { call(16, handle); }
  @Override
  public synchronized void dbsv_commit(int handle) throws IOException, DRVException { call(17, handle); }
  @Override
  public synchronized void dbsv_rollback(int handle) throws IOException, DRVException { call(18, handle); }
  @Override
  public synchronized void dbsv_moreresults(int handle) throws IOException, DRVException { call(19, handle); }

  @Override
  public synchronized Xfetchres dbsv_extendedfetch(int handle, int rows, Coldesc[] colDescs) throws IOException, DRVException
  {
    call(20, handle, rows);
    return xfetchres(colDescs);
  }

  @Override
  public synchronized short[] dbsv_setpos(int handle, int row, short operation, short lockType, Dataset dataset, short[] erroredColumns) throws IOException, DRVException
  {
    // The reply is a count followed by that many shorts.
    call(21, handle, row, operation, lockType, dataset);
    short[] r = new short[in.getInt()];
    for (int i = 0; i < r.length; i++)
      r[i] = in.getShort();
    return r;
  }

  @Override
  public synchronized Getdatares dbsv_getdata(int handle, int row, int column, int maxLength) throws IOException, DRVException
  {
    call(22, handle, row, column, maxLength);
    return getdatares();
  }

  @Override
  public synchronized void dbsv_columnprivileges(int handle, DDColumnPrivileges d) throws IOException, DRVException
  {
    // Catalog calls send their pattern strings in this order, and a null pattern goes as -1.
    call(23, handle, d.tableQualifier, d.tableOwner, d.tableName, d.columnName);
  }

  @Override
  public synchronized void dbsv_columns(int handle, DDColumns d) throws IOException, DRVException
  {
    call(24, handle, d.tableQualifier, d.tableOwner, d.tableName, d.columnName);
  }

  @Override
  public synchronized void dbsv_foreignkeys(int handle, DDForeignKeys d) throws IOException, DRVException
  {
    call(25, handle, d.pkTableQualifier, d.pkTableOwner, d.pkTableName, d.fkTableQualifier, d.fkTableOwner, d.fkTableName);
  }

  @Override
  public synchronized void dbsv_primarykeys(int handle, DDPrimaryKeys d) throws IOException, DRVException
  {
    call(26, handle, d.tableQualifier, d.tableOwner, d.tableName);
  }

  @Override
  public synchronized void dbsv_procedurecolumns(int handle, DDProcedureColumns d) throws IOException, DRVException
  {
    call(27, handle, d.procQualifier, d.procOwner, d.procName, d.columnName);
  }

  @Override
  public synchronized void dbsv_procedures(int handle, DDProcedures d) throws IOException, DRVException
  {
    call(28, handle, d.procQualifier, d.procOwner, d.procName);
  }

  @Override
  public synchronized void dbsv_specialcolumns(int handle, DDSpecialColumns d) throws IOException, DRVException
  {
    // colType, scope and nullable are encoded by put according to their Java type.
    call(29, handle, d.tableQualifier, d.tableOwner, d.tableName, d.colType, d.scope, d.nullable);
  }

  @Override
  public synchronized void dbsv_statistics(int handle, DDStatistics d) throws IOException, DRVException
  {
    call(30, handle, d.tableQualifier, d.tableOwner, d.tableName, d.unique, d.accuracy);
  }

  @Override
  public synchronized void dbsv_tableprivileges(int handle, DDTablePrivileges d) throws IOException, DRVException
  {
    call(31, handle, d.tableQualifier, d.tableOwner, d.tableName);
  }

  @Override
  public synchronized void dbsv_tables(int handle, DDTables d) throws IOException, DRVException
  {
    call(32, handle, d.tableQualifier, d.tableOwner, d.tableName, d.tableType);
  }

  @Override
  public synchronized void dbsv_typeinfo(int handle, short dataType) throws IOException, DRVException { call(33, handle, dataType); }

  @Override
  public synchronized Xfetchres dbsv_extendedfetch2(int handle, int rows, int bookmark, Coldesc[] colDescs) throws IOException, DRVException
  {
    call(34, handle, rows, bookmark);
    return xfetchres(colDescs);
  }

  @Override
  public synchronized void dbsv_execute2(int handle, String sql, Dataset varparam, Bindesc[] bindDescs) throws IOException, DRVException
  {
    // bindDescs sends only its element count, because Bindesc elements write nothing.
    call(35, handle, sql, varparam, bindDescs);
  }

  @Override
  public synchronized Executejres dbsv_executej(int handle, String sql, Dataset varparam, Bindesc[] bindDescs, int options) throws IOException, DRVException
  {
    call(36, handle, sql, varparam, bindDescs, options);
    Executejres r = new Executejres();
    // Read in order: status, rows processed, rowset size, then column and parameter descriptions,
    // either of which may be null.
    r.sts = in.getInt();
    r.rowsProcessed = in.getInt();
    r.rowSetSize = in.getInt();
    r.colDesc = coldescs();
    r.parDesc = coldescs();
    return r;
  }

  @Override
  public synchronized int dbsv_preparej(int handle, String sql, int rows, int options) throws IOException, DRVException
  {
    return call(37, handle, sql, rows, options).getInt();
  }

  @Override
  public synchronized Fetchprocjres dbsv_fetchprocj(int handle) throws IOException, DRVException
  {
    call(38, handle);
    Fetchprocjres r = new Fetchprocjres();
    r.colDesc = coldescs();
    // The dataset is decoded with the descriptions just read from the same reply.
    r.data = Dataset._get(in, r.colDesc);
    return r;
  }

  @Override
  public synchronized Xfetchres dbsv_extendedfetch2j(int handle, int rows, int bookmark, Coldesc[] colDescs) throws IOException, DRVException
  {
    call(39, handle, rows, bookmark);
    return xfetchres(colDescs);
  }

  @Override
  public synchronized Getdatares dbsv_getdataj(int handle, int row, int column, int maxLength) throws IOException, DRVException
  {
    call(40, handle, row, column, maxLength);
    return getdatares();
  }

  @Override
  public synchronized Executebatchres dbsv_executebatchj(int handle, Batch[] batches) throws IOException, DRVException
  {
    // (Object) keeps the Batch[] as one argument, sent as a count followed by each batch's SQL and
    // params.
    call(41, handle, (Object) batches);
    Executebatchres r = new Executebatchres();
    r.counts = new int[in.getInt()];
    for (int i = 0; i < r.counts.length; i++)
      r.counts[i] = in.getInt();
    return r;
  }

  @Override
  public synchronized void dbsv_savepointj(int handle, int type, String oplstring) throws IOException, DRVException
  {
    call(42, handle, type, oplstring);
  }

  @Override
  public synchronized int dbsv_xaclose(int handle, String opl_xa_switch, int rmid, int flags) throws IOException, DRVException
  {
    // XA calls read the agent's int result after the status word; a nonzero status has already
    // gone through CheckError.
    return call(43, handle, opl_xa_switch, rmid, flags).getInt();
  }

  @Override
  public synchronized int dbsv_xacommit(int handle, XID opl_xid, int rmid, int flags) throws IOException, DRVException
  {
    return call(44, handle, opl_xid, rmid, flags).getInt();
  }

  @Override
  public synchronized int dbsv_xaend(int handle, XID opl_xid, int rmid, int flags) throws IOException, DRVException
  {
    return call(45, handle, opl_xid, rmid, flags).getInt();
  }

  @Override
  public synchronized int dbsv_xaforget(int handle, XID opl_xid, int rmid, int flags) throws IOException, DRVException
  {
    return call(46, handle, opl_xid, rmid, flags).getInt();
  }

  @Override
  public synchronized int dbsv_xaopen(int handle, int rmid, String opl_xa_switch, int loosely_coupled, int flags) throws IOException, DRVException
  {
    return call(47, handle, rmid, opl_xa_switch, loosely_coupled, flags).getInt();
  }

  @Override
  public synchronized int dbsv_xaprepare(int handle, XID opl_xid, int rmid, int flags) throws IOException, DRVException
  {
    return call(48, handle, opl_xid, rmid, flags).getInt();
  }

  @Override
  public synchronized Xarcvrres dbsv_xarecover(int handle, int objid, int count, int flags) throws IOException, DRVException
  {
    call(49, handle, objid, count, flags);
    Xarcvrres r = new Xarcvrres();
    // A count, then that many XIDs, each decoded by xid().
    r.xids = new XID[in.getInt()];
    for (int i = 0; i < r.xids.length; i++)
      r.xids[i] = xid();
    return r;
  }

  @Override
  public synchronized int dbsv_xarollback(int handle, XID opl_xid, int rmid, int flags) throws IOException, DRVException
  {
    return call(50, handle, opl_xid, rmid, flags).getInt();
  }

  @Override
  public synchronized int dbsv_xastart(int handle, XID opl_xid, int rmid, int flags) throws IOException, DRVException
  {
    return call(51, handle, opl_xid, rmid, flags).getInt();
  }

  @Override
  public synchronized void dbsv_cancel(int handle) throws IOException, DRVException { call(52, handle); }

  @Override
  public void addAppEventListener(AppEventListener listener)
  {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  @Override
  public int removeAppEventListener(AppEventListener listener)
  {
    synchronized (listeners) {
      // Removing a listener that isn't there changes nothing. The size is read under the same
      // lock, so it counts exactly the listeners left after this removal.
      listeners.remove(listener);
      return listeners.size();
    }
  }

  @Override
  public void setConnection(Connection connection, boolean isEventSupported)
  {
    // Later error statuses use these, and conn is the connection passed to Check4AgentEvent.
    this.conn = connection;
    this.isEventSupported = isEventSupported;
  }
}
