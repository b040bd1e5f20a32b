/*
 * Defines the whole set of agent calls a connection makes, one method per operation. Each dbsv_
 * method takes an int handle first and declares both IOException and DRVException. The last three
 * methods take no handle and declare no checked exception; they register listeners and the owning
 * connection. Results come back as plain values or as result objects such as Dataset, Xfetchres
 * and Getdatares.
 */
package openlink.jdbc4;

import java.io.IOException;
import java.sql.Connection;

import openlink.sql.AppEventListener;

/** The calls a connection makes on its agent; CApi reaches it through JNI, RPCApi over TCP. */
interface Api
{
  /**
   * Driver parameters are read and written as Object arrays selected by parameterNumber; the
   * interface puts no bound on either.
   */
  Object[] dbsv_getdrvparameter(int handle, int parameterNumber) throws IOException, DRVException;
  void dbsv_setdrvparameter(int handle, int parameterNumber, Object[] value) throws IOException, DRVException;
  ErrInfo dbsv_errinfo(int handle) throws IOException, DRVException;
  int dbsv_cursor(int handle) throws IOException, DRVException;
  void dbsv_endcursor(int handle) throws IOException, DRVException;
  String dbsv_getcursorname(int handle) throws IOException, DRVException;
  void dbsv_setcursorname(int handle, String name) throws IOException, DRVException;
  /**
   * Prepare, parameter passing, execution and description are separate calls here, while
   * dbsv_execute2 and dbsv_executej further down take SQL text, a parameter Dataset and bindings
   * in one call.
   */
  void dbsv_prepare(int handle, String sql) throws IOException, DRVException;
  void dbsv_parameters(int handle, Dataset dataset) throws IOException, DRVException;
  void dbsv_execute(int handle) throws IOException, DRVException;
  Coldesc[] dbsv_describecolumns(int handle) throws IOException, DRVException;
  Coldesc[] dbsv_describeparams(int handle) throws IOException, DRVException;
  String dbsv_nativesql(int handle, String sql) throws IOException, DRVException;
  void dbsv_bind(int handle, Bindesc[] bindings) throws IOException, DRVException;
  /**
   * Each fetch form takes a Coldesc array, the type dbsv_describecolumns returns; dbsv_fetch sizes
   * its request with a short, while the extended forms use an int row count.
   */
  Dataset dbsv_fetch(int handle, short expected, Coldesc[] colDescs) throws IOException, DRVException;
  void dbsv_close(int handle) throws IOException, DRVException;
  void dbsv_commit(int handle) throws IOException, DRVException;
  void dbsv_rollback(int handle) throws IOException, DRVException;
  void dbsv_moreresults(int handle) throws IOException, DRVException;
  Xfetchres dbsv_extendedfetch(int handle, int rows, Coldesc[] colDescs) throws IOException, DRVException;
  short[] dbsv_setpos(int handle, int row, short operation, short lockType, Dataset dataset, short[] erroredColumns) throws IOException, DRVException;
  Getdatares dbsv_getdata(int handle, int row, int column, int maxLength) throws IOException, DRVException;
  /**
   * The catalog calls return void and each takes a descriptor of its own DD type, except
   * dbsv_typeinfo, which takes only a short data type.
   */
  void dbsv_columnprivileges(int handle, DDColumnPrivileges ddColumnPrivileges) throws IOException, DRVException;
  void dbsv_columns(int handle, DDColumns ddColumns) throws IOException, DRVException;
  void dbsv_foreignkeys(int handle, DDForeignKeys ddForeignKeys) throws IOException, DRVException;
  void dbsv_primarykeys(int handle, DDPrimaryKeys ddPrimaryKeys) throws IOException, DRVException;
  void dbsv_procedurecolumns(int handle, DDProcedureColumns ddProcedureColumns) throws IOException, DRVException;
  void dbsv_procedures(int handle, DDProcedures ddProcedures) throws IOException, DRVException;
  void dbsv_specialcolumns(int handle, DDSpecialColumns ddSpecialColumns) throws IOException, DRVException;
  void dbsv_statistics(int handle, DDStatistics ddStatistics) throws IOException, DRVException;
  void dbsv_tableprivileges(int handle, DDTablePrivileges ddTablePrivileges) throws IOException, DRVException;
  void dbsv_tables(int handle, DDTables ddTables) throws IOException, DRVException;
  void dbsv_typeinfo(int handle, short dataType) throws IOException, DRVException;
  Xfetchres dbsv_extendedfetch2(int handle, int rows, int bookmark, Coldesc[] colDescs) throws IOException, DRVException;
  void dbsv_execute2(int handle, String sql, Dataset varparam, Bindesc[] bindDescs) throws IOException, DRVException;
  Executejres dbsv_executej(int handle, String sql, Dataset varparam, Bindesc[] bindDescs, int options) throws IOException, DRVException;
  int dbsv_preparej(int handle, String sql, int rows, int options) throws IOException, DRVException;
  Fetchprocjres dbsv_fetchprocj(int handle) throws IOException, DRVException;
  /**
   * dbsv_extendedfetch2j and dbsv_getdataj have the same parameters and results as
   * dbsv_extendedfetch2 and dbsv_getdata; only the method called differs.
   */
  Xfetchres dbsv_extendedfetch2j(int handle, int rows, int bookmark, Coldesc[] colDescs) throws IOException, DRVException;
  Getdatares dbsv_getdataj(int handle, int row, int column, int maxLength) throws IOException, DRVException;
  Executebatchres dbsv_executebatchj(int handle, Batch[] batches) throws IOException, DRVException;
  void dbsv_savepointj(int handle, int type, String oplstring) throws IOException, DRVException;
  /**
   * The XA calls follow the X/Open XA shape: a resource manager id and a flags word on each call,
   * an XID for branch operations and an int result code; dbsv_xarecover instead takes an object id
   * and count and returns an Xarcvrres.
   */
  int dbsv_xaclose(int handle, String opl_xa_switch, int rmid, int flags) throws IOException, DRVException;
  int dbsv_xacommit(int handle, XID opl_xid, int rmid, int flags) throws IOException, DRVException;
  int dbsv_xaend(int handle, XID opl_xid, int rmid, int flags) throws IOException, DRVException;
  int dbsv_xaforget(int handle, XID opl_xid, int rmid, int flags) throws IOException, DRVException;
  int dbsv_xaopen(int handle, int rmid, String opl_xa_switch, int loosely_coupled, int flags) throws IOException, DRVException;
  int dbsv_xaprepare(int handle, XID opl_xid, int rmid, int flags) throws IOException, DRVException;
  Xarcvrres dbsv_xarecover(int handle, int objid, int count, int flags) throws IOException, DRVException;
  int dbsv_xarollback(int handle, XID opl_xid, int rmid, int flags) throws IOException, DRVException;
  int dbsv_xastart(int handle, XID opl_xid, int rmid, int flags) throws IOException, DRVException;
  void dbsv_cancel(int handle) throws IOException, DRVException;
  /**
   * Listener registration has no handle; removeAppEventListener returns an int, while
   * addAppEventListener returns nothing.
   */
  void addAppEventListener(AppEventListener listener);
  int removeAppEventListener(AppEventListener listener);
  void setConnection(Connection connection, boolean isEventSupported);
}
