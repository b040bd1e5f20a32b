/*
 * Connects the driver's Api interface to a native library: each dbsv_ method is synchronized on
 * the instance and forwards its arguments to a matching native method, adding the configured
 * charset name whenever text crosses the call. As a result, no two calls through one instance run
 * native code at the same time. Connecting goes through dbsv_connect, which also takes a static
 * lock so connects from different instances never overlap. Driver-parameter calls exchange values
 * in a two-slot array whose first slot is a Short type tag. The XA methods and batch execution
 * never reach native code and throw a DRVException instead, while listener registration uses a
 * separate lock on the listener vector.
 */
package openlink.jdbc4;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.Vector;

import openlink.sql.AppEventListener;

/**
 * The instance monitor serializes every dbsv_ call, the listeners vector has its own monitor for
 * add and remove, and the static lck serializes connects across instances, so three separate locks
 * are in play.
 */
class CApi implements Api {
    /**
     * Set by the constructor and never null afterwards, because a null argument falls back to the
     * JVM default charset name. Every native call that carries strings receives this value.
     */
    protected String charSet;

    /**
     * Picks the value type from bits 24 to 27 of parameterNumber. For 0x1000005 the mask gives
     * 0x1000000, so the native result is cast to String and tagged with Short 1. A masked value of
     * 0x2000000 gives an Integer tagged 2. Any other kind returns tag 0 and a null value without
     * calling native code. If the native side returns another class for the chosen kind, the cast
     * throws ClassCastException.
     */
    @Override
    public synchronized Object[] dbsv_getdrvparameter(final int handle, final int parameterNumber) throws IOException, DRVException {
        // Slot 0 holds the type tag and slot 1 the value, which is the same slot
        // dbsv_setdrvparameter reads.
        final Object[] res = new Object[2];
        switch (parameterNumber & 0xF000000) {
            case 0x1000000:
                res[0] = new Short((short) 1);
                res[1] = (String)_getdrvparameter(handle, parameterNumber, charSet);
                break;
            case 0x2000000:
                res[0] = new Short((short) 2);
                res[1] = (Integer)_getdrvparameter(handle, parameterNumber, charSet);
                break;
            default:
                res[0] = new Short((short) 0);
                res[1] = null;
        }
        return res;
    }

    /**
     * Uses the same masked kind as dbsv_getdrvparameter but reads only value[1]. The tag in
     * value[0] is ignored, so the type comes from parameterNumber alone. Kinds other than the two
     * handled ones fall through the switch and do nothing, without an exception. value needs at
     * least two elements, and a value[1] of the wrong class throws ClassCastException before
     * native code runs.
     */
    @Override
    public synchronized void dbsv_setdrvparameter(final int handle, final int parameterNumber, final Object[] value) throws IOException, DRVException {
        switch (parameterNumber & 0xF000000) {
            case 0x1000000:
                _setdrvparameter(handle, parameterNumber, (String)value[1], charSet);
                break;
            case 0x2000000:
                _setdrvparameter(handle, parameterNumber, (Integer)value[1], charSet);
                break;
        }
    }

    /**
     * Passes charSet with the handle, as every call here does when strings come back from native
     * code.
     */
    @Override
    public synchronized ErrInfo dbsv_errinfo(final int handle) throws IOException, DRVException {
        return _errinfo(handle, charSet);
    }

    /**
     * Takes no charSet, like the other calls here that pass only numbers or prebuilt objects
     * across the boundary.
     */
    @Override
    public synchronized int dbsv_cursor(final int handle) throws IOException, DRVException {
        return _cursor(handle);
    }

    @Override
    public synchronized void dbsv_endcursor(final int handle) throws IOException, DRVException {
        _endcursor(handle);
    }

    @Override
    public synchronized String dbsv_getcursorname(final int handle) throws IOException, DRVException {
        return _getcursorname(handle, charSet);
    }

    @Override
    public synchronized void dbsv_setcursorname(final int handle, final String name) throws IOException, DRVException {
        _setcursorname(handle, name, charSet);
    }

    /**
     * The SQL string travels with charSet, the same pairing that dbsv_nativesql, dbsv_execute2,
     * dbsv_executej and dbsv_preparej use.
     */
    @Override
    public synchronized void dbsv_prepare(final int handle, final String sql) throws IOException, DRVException {
        _prepare(handle, sql, charSet);
    }

    /**
     * The Dataset is handed over as is, with no charSet; the same is true of dbsv_bind, dbsv_fetch
     * and dbsv_setpos.
     */
    @Override
    public synchronized void dbsv_parameters(final int handle, final Dataset dataset) throws IOException, DRVException {
        _parameters(handle, dataset);
    }

    @Override
    public synchronized void dbsv_execute(final int handle) throws IOException, DRVException {
        _execute(handle);
    }

    @Override
    public synchronized Coldesc[] dbsv_describecolumns(final int handle) throws IOException, DRVException {
        return _describecolumns(handle, charSet);
    }

    @Override
    public synchronized Coldesc[] dbsv_describeparams(final int handle) throws IOException, DRVException {
        return _describeparams(handle, charSet);
    }

    @Override
    public synchronized String dbsv_nativesql(final int handle, final String sql) throws IOException, DRVException {
        return _nativesql(handle, sql, charSet);
    }

    @Override
    public synchronized void dbsv_bind(final int handle, final Bindesc[] bindings) throws IOException, DRVException {
        _bind(handle, bindings);
    }

    /**
     * expected is a short, so the requested count cannot exceed 32767. Callers must narrow larger
     * counts themselves before calling.
     */
    @Override
    public synchronized Dataset dbsv_fetch(final int handle, final short expected, final Coldesc[] colDescs) throws IOException, DRVException {
        return _fetch(handle, expected, colDescs);
    }

    @Override
    public synchronized void dbsv_close(final int handle) throws IOException, DRVException {
        _close(handle);
    }

    @Override
    public synchronized void dbsv_commit(final int handle) throws IOException, DRVException {
        _commit(handle);
    }

    @Override
    public synchronized void dbsv_rollback(final int handle) throws IOException, DRVException {
        _rollback(handle);
    }

    @Override
    public synchronized void dbsv_moreresults(final int handle) throws IOException, DRVException {
        _moreresults(handle);
    }

    /**
     * Unlike dbsv_fetch, the row count here is an int, and the column descriptors are passed
     * through for the native side to use.
     */
    @Override
    public synchronized Xfetchres dbsv_extendedfetch(final int handle, final int rows, final Coldesc[] colDescs) throws IOException, DRVException {
        return _extendedfetch(handle, rows, colDescs);
    }

    /**
     * Returns the short array produced by the native call unchanged. The erroredColumns argument
     * is passed in without being copied or inspected here.
     */
    @Override
    public synchronized short[] dbsv_setpos(final int handle, final int row, final short operation, final short lockType, final Dataset dataset, final short[] erroredColumns) throws IOException, DRVException {
        return _setpos(handle, row, operation, lockType, dataset, erroredColumns);
    }

    @Override
    public synchronized Getdatares dbsv_getdata(final int handle, final int row, final int column, final int maxLength) throws IOException, DRVException {
        return _getdata(handle, row, column, maxLength);
    }

    /**
     * Each catalog call from here to dbsv_tables unpacks public fields of its descriptor into
     * separate native arguments plus charSet. A null descriptor throws NullPointerException before
     * any native code runs.
     */
    @Override
    public synchronized void dbsv_columnprivileges(final int handle, final DDColumnPrivileges ddColumnPrivileges) throws IOException, DRVException {
        _columnprivileges(handle, ddColumnPrivileges.tableQualifier, ddColumnPrivileges.tableOwner, ddColumnPrivileges.tableName, ddColumnPrivileges.columnName, charSet);
    }

    @Override
    public synchronized void dbsv_columns(final int handle, final DDColumns ddColumns) throws IOException, DRVException {
        _columns(handle, ddColumns.tableQualifier, ddColumns.tableOwner, ddColumns.tableName, ddColumns.columnName, charSet);
    }

    @Override
    public synchronized void dbsv_foreignkeys(final int handle, final DDForeignKeys ddForeignKeys) throws IOException, DRVException {
        // The three primary-key table names come before the three foreign-key table names,
        // matching the order of the native parameter list.
        _foreignkeys(handle, ddForeignKeys.pkTableQualifier, ddForeignKeys.pkTableOwner, ddForeignKeys.pkTableName, ddForeignKeys.fkTableQualifier, ddForeignKeys.fkTableOwner, ddForeignKeys.fkTableName, charSet);
    }

    @Override
    public synchronized void dbsv_primarykeys(final int handle, final DDPrimaryKeys ddPrimaryKeys) throws IOException, DRVException {
        _primarykeys(handle, ddPrimaryKeys.tableQualifier, ddPrimaryKeys.tableOwner, ddPrimaryKeys.tableName, charSet);
    }

    @Override
    public synchronized void dbsv_procedurecolumns(final int handle, final DDProcedureColumns ddProcedureColumns) throws IOException, DRVException {
        _procedurecolumns(handle, ddProcedureColumns.procQualifier, ddProcedureColumns.procOwner, ddProcedureColumns.procName, ddProcedureColumns.columnName, charSet);
    }

    @Override
    public synchronized void dbsv_procedures(final int handle, final DDProcedures ddProcedures) throws IOException, DRVException {
        _procedures(handle, ddProcedures.procQualifier, ddProcedures.procOwner, ddProcedures.procName, charSet);
    }

    @Override
    public synchronized void dbsv_specialcolumns(final int handle, final DDSpecialColumns ddSpecialColumns) throws IOException, DRVException {
        // The descriptor's nullable field goes into the native parameter named nillable. colType,
        // scope and nullable stay shorts end to end.
        _specialcolumns(handle, ddSpecialColumns.tableQualifier, ddSpecialColumns.tableOwner, ddSpecialColumns.tableName, ddSpecialColumns.colType, ddSpecialColumns.scope, ddSpecialColumns.nullable, charSet);
    }

    @Override
    public synchronized void dbsv_statistics(final int handle, final DDStatistics ddStatistics) throws IOException, DRVException {
        _statistics(handle, ddStatistics.tableQualifier, ddStatistics.tableOwner, ddStatistics.tableName, ddStatistics.unique, ddStatistics.accuracy, charSet);
    }

    @Override
    public synchronized void dbsv_tableprivileges(final int handle, final DDTablePrivileges ddTablePrivileges) throws IOException, DRVException {
        _tableprivileges(handle, ddTablePrivileges.tableQualifier, ddTablePrivileges.tableOwner, ddTablePrivileges.tableName, charSet);
    }

    @Override
    public synchronized void dbsv_tables(final int handle, final DDTables ddTables) throws IOException, DRVException {
        _tables(handle, ddTables.tableQualifier, ddTables.tableOwner, ddTables.tableName, ddTables.tableType, charSet);
    }

    /**
     * Only a numeric type code crosses the call, so no charSet is passed.
     */
    @Override
    public synchronized void dbsv_typeinfo(final int handle, final short dataType) throws IOException, DRVException {
        _typeinfo(handle, dataType);
    }

    /**
     * Same as dbsv_extendedfetch but adds a bookmark int, forwarded unchanged.
     */
    @Override
    public synchronized Xfetchres dbsv_extendedfetch2(final int handle, final int rows, final int bookmark, final Coldesc[] colDescs) throws IOException, DRVException {
        return _extendedfetch2(handle, rows, bookmark, colDescs);
    }

    /**
     * Sends the SQL text, parameter data and bind descriptors in a single native call rather than
     * through separate prepare, parameters and bind steps.
     */
    @Override
    public synchronized void dbsv_execute2(final int handle, final String sql, final Dataset varparam, final Bindesc[] bindDescs) throws IOException, DRVException {
        _execute2(handle, sql, varparam, bindDescs, charSet);
    }

    /**
     * Also forwards an options int and returns the native result object unchanged.
     */
    @Override
    public synchronized Executejres dbsv_executej(final int handle, final String sql, final Dataset varparam, final Bindesc[] bindDescs, final int options) throws IOException, DRVException {
        return _executej(handle, sql, varparam, bindDescs, options, charSet);
    }

    /**
     * Returns the int produced by the native prepare call; rows and options are forwarded
     * untouched.
     */
    @Override
    public synchronized int dbsv_preparej(final int handle, final String sql, final int rows, final int options) throws IOException, DRVException {
        return _preparej(handle, sql, rows, options, charSet);
    }

    @Override
    public synchronized Fetchprocjres dbsv_fetchprocj(final int handle) throws IOException, DRVException {
        return _fetchprocj(handle, charSet);
    }

    /**
     * Same shape as dbsv_extendedfetch2 but routed to a separate native entry point.
     */
    @Override
    public synchronized Xfetchres dbsv_extendedfetch2j(final int handle, final int rows, final int bookmark, final Coldesc[] colDescs) throws IOException, DRVException {
        return _extendedfetch2j(handle, rows, bookmark, colDescs);
    }

    @Override
    public synchronized Getdatares dbsv_getdataj(final int handle, final int row, final int column, final int maxLength) throws IOException, DRVException {
        return _getdataj(handle, row, column, maxLength);
    }

    /**
     * Always throws DRVException(43) without calling native code, since this class has no native
     * counterpart for batch execution.
     */
    @Override
    public synchronized Executebatchres dbsv_executebatchj(final int handle, final Batch[] batches) throws IOException, DRVException {
        throw new DRVException(43);
    }

    /**
     * The savepoint type int and string are forwarded together with charSet.
     */
    @Override
    public synchronized void dbsv_savepointj(final int handle, final int type, final String oplstring) throws IOException, DRVException {
        _savepointj(handle, type, oplstring, charSet);
    }

    /**
     * Every XA method from here to dbsv_xastart throws DRVException(1) before touching native
     * code, so none of their arguments are read.
     */
    @Override
    public synchronized int dbsv_xaclose(final int handle, final String opl_xa_switch, final int rmid, final int flags) throws IOException, DRVException {
        throw new DRVException(1);
    }

    @Override
    public synchronized int dbsv_xacommit(final int handle, final XID opl_xid, final int rmid, final int flags) throws IOException, DRVException {
        throw new DRVException(1);
    }

    @Override
    public synchronized int dbsv_xaend(final int handle, final XID opl_xid, final int rmid, final int flags) throws IOException, DRVException {
        throw new DRVException(1);
    }

    @Override
    public synchronized int dbsv_xaforget(final int handle, final XID opl_xid, final int rmid, final int flags) throws IOException, DRVException {
        throw new DRVException(1);
    }

    @Override
    public synchronized int dbsv_xaopen(final int handle, final int rmid, final String opl_xa_switch, final int loosely_coupled, final int flags) throws IOException, DRVException {
        throw new DRVException(1);
    }

    @Override
    public synchronized int dbsv_xaprepare(final int handle, final XID opl_xid, final int rmid, final int flags) throws IOException, DRVException {
        throw new DRVException(1);
    }

    @Override
    public synchronized Xarcvrres dbsv_xarecover(final int handle, final int objid, final int count, final int flags) throws IOException, DRVException {
        throw new DRVException(1);
    }

    @Override
    public synchronized int dbsv_xarollback(final int handle, final XID opl_xid, final int rmid, final int flags) throws IOException, DRVException {
        throw new DRVException(1);
    }

    @Override
    public synchronized int dbsv_xastart(final int handle, final XID opl_xid, final int rmid, final int flags) throws IOException, DRVException {
        throw new DRVException(1);
    }

    /**
     * Being synchronized, a cancel issued while another dbsv_ call on the same instance is running
     * waits until that call returns.
     */
    @Override
    public synchronized void dbsv_cancel(final int handle) throws IOException, DRVException {
        _cancel(handle);
    }

    /**
     * Each dbsv_ method maps to one of these native methods, and _connect and _endconnect serve
     * dbsv_connect and dbsv_endconnect. Calling any of them before their native implementation is
     * linked throws UnsatisfiedLinkError.
     */
    protected native Object _getdrvparameter(int handle, int parameterNumber, String charSet) throws IOException, DRVException;
    protected native void _setdrvparameter(int handle, int parameterNumber, Object value, String charSet) throws IOException, DRVException;
    protected native ErrInfo _errinfo(int handle, String charSet) throws IOException, DRVException;
    protected native int _cursor(int handle) throws IOException, DRVException;
    protected native void _endcursor(int handle) throws IOException, DRVException;
    protected native String _getcursorname(int handle, String charSet) throws IOException, DRVException;                                //get name from JDRV
    protected native void _setcursorname(int handle, String name, String charSet) throws IOException, DRVException;                    //pass name to JDRV
    protected native void _prepare(int handle, String sql, String charSet) throws IOException, DRVException;
    protected native void _parameters(int handle, Dataset dataset) throws IOException, DRVException;                                //pass data to JDRV
    protected native void _execute(int handle) throws IOException, DRVException;
    protected native Coldesc[] _describecolumns(int handle, String charSet) throws IOException, DRVException;                            //return data to OPL
    protected native Coldesc[] _describeparams(int handle, String charSet) throws IOException, DRVException;                            //return data to OPL
    protected native String _nativesql(int handle, String sql, String charSet) throws IOException, DRVException;                        //return data to OPL
    protected native void _bind(int handle, Bindesc[] bindings) throws IOException, DRVException;
    protected native Dataset _fetch(int handle, short expected, Coldesc[] colDescs) throws IOException, DRVException;                    //return data to OPL
    protected native void _close(int handle) throws IOException, DRVException;
    protected native void _commit(int handle) throws IOException, DRVException;
    protected native void _rollback(int handle) throws IOException, DRVException;
    protected native void _moreresults(int handle) throws IOException, DRVException;
    protected native Xfetchres _extendedfetch(int handle, int rows, Coldesc[] colDescs) throws IOException, DRVException;                //return data to OPL
    protected native short[] _setpos(int handle, int row, short operation, short lockType, Dataset dataset, short[] erroredColumns) throws IOException, DRVException;    //return data to OPL
    protected native Getdatares _getdata(int handle, int row, int column, int maxLength) throws IOException, DRVException;                //return data to OPL
    protected native void _columnprivileges(int handle, String tableQualifier, String tableOwner, String tableName, String columnName, String charSet) throws IOException, DRVException;
    protected native void _columns(int handle, String tableQualifier, String tableOwner, String tableName, String columnName, String charSet) throws IOException, DRVException;
    protected native void _foreignkeys(int handle, String pkTableQualifier, String pkTableOwner, String pkTableName, String fkTableQualifier, String fkTableOwner, String fkTableName, String charSet) throws IOException, DRVException;
    protected native void _primarykeys(int handle, String tableQualifier, String tableOwner, String tableName, String charSet) throws IOException, DRVException;
    protected native void _procedurecolumns(int handle, String procQualifier, String procOwner, String procName, String columnName, String charSet) throws IOException, DRVException;
    protected native void _procedures(int handle, String procQualifier, String procOwner, String procName, String charSet) throws IOException, DRVException;
    protected native void _specialcolumns(int handle, String tableQualifier, String tableOwner, String tableName, short colType, short scope, short nillable, String charSet) throws IOException, DRVException;
    protected native void _statistics(int handle, String tableQualifier, String tableOwner, String tableName, short nonunique, short accuracy, String charSet) throws IOException, DRVException;
    protected native void _tableprivileges(int handle, String tableQualifier, String tableOwner, String tableName, String charSet) throws IOException, DRVException;
    protected native void _tables(int handle, String tableQualifier, String tableOwner, String tableName, String tableType, String charSet) throws IOException, DRVException;
    protected native void _typeinfo(int handle, short dataType) throws IOException, DRVException;
    protected native Xfetchres _extendedfetch2(int handle, int rows, int bookmark, Coldesc[] colDescs) throws IOException, DRVException;
    protected native void _execute2(int handle, String sql, Dataset varparam, Bindesc[] bindDescs, String charSet) throws IOException, DRVException;
    protected native Executejres _executej(int handle, String sql, Dataset varparam, Bindesc[] bindDescs, int options, String charSet) throws IOException, DRVException;
    protected native int _preparej(int handle, String sql, int rows, int options, String charSet) throws IOException, DRVException;
    protected native Fetchprocjres _fetchprocj(int handle, String charSet) throws IOException, DRVException;
    protected native Xfetchres _extendedfetch2j(int handle, int rows, int bookmark, Coldesc[] colDescs) throws IOException, DRVException;
    protected native Getdatares _getdataj(int handle, int row, int column, int maxLength) throws IOException, DRVException;
    protected native void _savepointj(int handle, int type, String oplstring, String charSet) throws IOException, DRVException;
    protected native void _cancel(int handle) throws IOException, DRVException;
    /**
     * eventSupport arrives as an int, 1 or 0, converted by dbsv_connect from its boolean.
     */
    protected native int _connect(String server, String userName, String password, String instanceName, String hostName, String servicePort, int eventSupport, String charSet, String options) throws IOException, DRVException;
    protected native void _endconnect(int handle) throws IOException, DRVException;

    private void CheckError(final int handle, final int errNo) throws DRVException {
        if (isEventSupported) {
            ErrInfo err = null;
            try {
                err = dbsv_errinfo(handle);
            }
            catch (final Exception ignore) {
            }
            final int eventID = OPLUtility.Check4AgentEvent(errNo, err, conn, listeners);
            if (eventID != 0)
                throw new DRVException(eventID, err);
        }
        else
            throw new DRVException(errNo);
    }

    /**
     * Locks the vector itself rather than this instance, so registering does not wait for a native
     * call in progress. Vector permits duplicates, so adding the same listener twice stores it
     * twice.
     */
    @Override
    public void addAppEventListener(final AppEventListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Removes only the first matching entry and returns how many listeners remain. Removing a
     * listener that is not registered leaves the count unchanged, so the result is then the
     * current size.
     */
    @Override
    public int removeAppEventListener(final AppEventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            return listeners.size();
        }
    }

    /**
     * Static, so one lock object is shared by all instances in the JVM. It serializes _connect
     * across every CApi, while other native calls are serialized only per instance.
     */
    private static Object lck = new Object();

    /**
     * Takes the instance monitor first, then lck, so a connect waits for any running call on this
     * instance and for any connect on another instance. databaseName fills the native instanceName
     * slot, eventSupport true becomes 1, and the int from _connect is returned unchanged.
     */
    public synchronized int dbsv_connect(final String serverName, final String userName, final String password, final String databaseName, final String hostName, final String servicePort, final boolean eventSupport, final String options) throws IOException, DRVException {
        synchronized (lck) {
            return _connect(serverName, userName, password, databaseName, hostName, servicePort, eventSupport ? 1 : 0, charSet, options);
        }
    }

    /**
     * Unlike dbsv_connect, this does not take lck, so it can run while another instance is
     * connecting.
     */
    public synchronized void dbsv_endconnect(final int handle) throws IOException, DRVException {
        _endconnect(handle);
    }

    /**
     * Stays false, and conn stays null, until setConnection is called.
     */
    private boolean isEventSupported;
    /**
     * Raw Vector, guarded by its own monitor in the add and remove methods above.
     */
    private Vector listeners = new Vector();
    private Connection conn;

    /**
     * Only records the connection and flag; no native call is made and no other state changes.
     */
    @Override
    public void setConnection(final Connection connection, final boolean isEventSupported) {
        this.conn = connection;
        this.isEventSupported = isEventSupported;
    }

    /**
     * A null charSet falls back to Charset.defaultCharset().name(), for example "UTF-8" on a JVM
     * whose default is UTF-8. Any non-null value, including an empty string, is kept as given.
     */
    CApi(final String charSet) {
        this.charSet = charSet != null ? charSet : Charset.defaultCharset().name();
    }
}
