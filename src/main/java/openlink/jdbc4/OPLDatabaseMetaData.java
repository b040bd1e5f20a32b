/*
 * Serves JDBC catalog queries by turning each request into a filled-in descriptor object and one
 * dbsv_* call on a fresh agent cursor. Every catalog method builds its descriptor and hands a
 * lambda to query. query checks the connection, opens the cursor, runs the call, describes the
 * columns and wraps it all in an OPLResultSet that takes the cursor. getImportedKeys and
 * getExportedKeys both go through getCrossReference, and the two special-column methods share one
 * helper. A few properties come straight from the connection or the Driver class; the rest throw a
 * feature-not-supported exception that names the method called.
 */
package openlink.jdbc4;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

import static openlink.jdbc4.OPLMessage.unsupported;

/** Catalog data asked of the agent through its dbsv_* catalog calls; every other property is refused. */
public class OPLDatabaseMetaData implements DatabaseMetaData
{
  /**
   * The connection every call goes through: its api and hdbc reach the agent, its url and info
   * answer the plain getters, and query checks it before each catalog call.
   */
  private final OPLConnection conn;

  /**
   * Package-private, so instances are made only within the driver package, each bound to one
   * connection for its whole life.
   */
  OPLDatabaseMetaData(OPLConnection conn)
  {
    this.conn = conn;
  }

  /** One catalog call on a fresh cursor. */
  private interface Catalog
  {
    /**
     * Issues one catalog request on the given cursor; query describes that cursor's columns
     * afterwards, so an implementation has to leave its rows on that same cursor.
     */
    void run(int cursor) throws IOException, DRVException;
  }

  /** Opens a cursor, runs the catalog call on it and returns its rows; the cursor ends if that fails. */
  private ResultSet query(Catalog c) throws SQLException
  {
    // The check runs before any cursor is opened, so a failed check allocates nothing that would
    // need ending.
    conn.check();
    Api api = conn.api;
    // The first argument to conn.call is the handle the call concerns: the connection here, since
    // no cursor exists yet. A failure on this line is outside the try below and needs no cleanup.
    int cursor = conn.call(conn.hdbc, () -> api.dbsv_cursor(conn.hdbc));
    try {
      // Running the request and describing its columns inside one call keeps them in that order on
      // the same cursor; a failure in either reaches the catch below as SQLException.
      Coldesc[] cols = conn.call(cursor, () -> { c.run(cursor); return api.dbsv_describecolumns(cursor); });
      // On success the new result set receives the cursor, and this method does not end it.
      return new OPLResultSet(null, conn, cursor, cols, true);
    } catch (SQLException e) {
      // Ending the cursor here covers any SQLException raised once the cursor exists, whether from
      // the call or from building the result set, so a failed catalog request does not leave an
      // open cursor behind.
      try {
        api.dbsv_endcursor(cursor);
      } catch (IOException | DRVException x) {
        // If ending the cursor also fails, that failure is attached as suppressed, and the catalog
        // error stays the one thrown.
        e.addSuppressed(x);
      }
      throw e;
    }
  }

  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException
  {
    // Arguments are copied into the descriptor verbatim; null stays null and reaches the agent
    // unchanged, so any pattern matching is done by the agent.
    DDTables dd = new DDTables();
    dd.tableQualifier = catalog;
    dd.tableOwner = schemaPattern;
    dd.tableName = tableNamePattern;
    // The type array is folded into one comma-separated string: {"TABLE", "VIEW"} becomes
    // "TABLE,VIEW", null stays null, and an empty array becomes an empty string rather than null.
    dd.tableType = types == null ? null : String.join(",", types);
    // The lambda captures dd already filled in, and it runs only after query has opened the cursor
    // c.
    return query(c -> conn.api.dbsv_tables(c, dd));
  }

  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
  {
    // Same fields as getTables, without a type list and with a column-name pattern added; each
    // argument goes to the like-named descriptor field.
    DDColumns dd = new DDColumns();
    dd.tableQualifier = catalog;
    dd.tableOwner = schemaPattern;
    dd.tableName = tableNamePattern;
    dd.columnName = columnNamePattern;
    return query(c -> conn.api.dbsv_columns(c, dd));
  }

  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
  {
    // Catalog, schema and table fill the three table fields; nothing is validated before the agent
    // sees them.
    DDPrimaryKeys dd = new DDPrimaryKeys();
    dd.tableQualifier = catalog;
    dd.tableOwner = schema;
    dd.tableName = table;
    return query(c -> conn.api.dbsv_primarykeys(c, dd));
  }

  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
  {
    // The given table is the foreign-key side; all three parent fields are null, so only the fk
    // half of the request is filled.
    return getCrossReference(null, null, null, catalog, schema, table);
  }

  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
  {
    // The mirror of getImportedKeys: the given table is the parent side and all three foreign
    // fields are null.
    return getCrossReference(catalog, schema, table, null, null, null);
  }

  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
      String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
  {
    // Both halves of the key relation go into one descriptor: the pk fields take the parent
    // arguments and the fk fields the foreign ones, so swapping the two argument groups swaps the
    // direction of the lookup.
    DDForeignKeys dd = new DDForeignKeys();
    dd.pkTableQualifier = parentCatalog;
    dd.pkTableOwner = parentSchema;
    dd.pkTableName = parentTable;
    dd.fkTableQualifier = foreignCatalog;
    dd.fkTableOwner = foreignSchema;
    dd.fkTableName = foreignTable;
    return query(c -> conn.api.dbsv_foreignkeys(c, dd));
  }

  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException
  {
    DDStatistics dd = new DDStatistics();
    dd.tableQualifier = catalog;
    dd.tableOwner = schema;
    dd.tableName = table;
    // Booleans become short flags: unique=true gives 1 and false gives 0. approximate is sent the
    // same way in accuracy.
    dd.unique = (short) (unique ? 1 : 0);
    dd.accuracy = (short) (approximate ? 1 : 0);
    return query(c -> conn.api.dbsv_statistics(c, dd));
  }

  /**
   * Shared by getBestRowIdentifier and getVersionColumns, which differ only in the colType, scope
   * and nullable they pass.
   */
  private ResultSet specialColumns(String catalog, String schema, String table, int colType, int scope, boolean nullable) throws SQLException
  {
    DDSpecialColumns dd = new DDSpecialColumns();
    dd.tableQualifier = catalog;
    dd.tableOwner = schema;
    dd.tableName = table;
    // colType and scope are narrowed to short by cast before they go into the descriptor.
    dd.colType = (short) colType;
    dd.scope = (short) scope;
    // nullable is sent as a short flag, 1 for true and 0 for false.
    dd.nullable = (short) (nullable ? 1 : 0);
    return query(c -> conn.api.dbsv_specialcolumns(c, dd));
  }

  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException
  {
    // Passes colType 1 and forwards the caller's scope and nullable.
    return specialColumns(catalog, schema, table, 1, scope, nullable);
  }

  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
  {
    // Passes colType 2 with scope 0 and nullable false, because the JDBC method takes neither
    // argument.
    return specialColumns(catalog, schema, table, 2, 0, false);
  }

  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException
  {
    DDProcedures dd = new DDProcedures();
    // The procedure descriptor uses proc* fields rather than the table* fields of the other calls.
    dd.procQualifier = catalog;
    dd.procOwner = schemaPattern;
    dd.procName = procedureNamePattern;
    return query(c -> conn.api.dbsv_procedures(c, dd));
  }

  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException
  {
    // Like getProcedures, with a column-name pattern added.
    DDProcedureColumns dd = new DDProcedureColumns();
    dd.procQualifier = catalog;
    dd.procOwner = schemaPattern;
    dd.procName = procedureNamePattern;
    dd.columnName = columnNamePattern;
    return query(c -> conn.api.dbsv_procedurecolumns(c, dd));
  }

  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
  {
    // Same three table fields as getPrimaryKeys, passed to the agent's table-privilege call.
    DDTablePrivileges dd = new DDTablePrivileges();
    dd.tableQualifier = catalog;
    dd.tableOwner = schemaPattern;
    dd.tableName = tableNamePattern;
    return query(c -> conn.api.dbsv_tableprivileges(c, dd));
  }

  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException
  {
    // Adds a column-name pattern to the table fields for the column-privilege call.
    DDColumnPrivileges dd = new DDColumnPrivileges();
    dd.tableQualifier = catalog;
    dd.tableOwner = schema;
    dd.tableName = table;
    dd.columnName = columnNamePattern;
    return query(c -> conn.api.dbsv_columnprivileges(c, dd));
  }

  public ResultSet getTypeInfo() throws SQLException
  {
    // No descriptor is built here: the type-info call takes only the cursor and a fixed short 0.
    return query(c -> conn.api.dbsv_typeinfo(c, (short) 0));
  }

  public String getURL() throws SQLException { return conn.url; }
  /**
   * The user name is the UID entry of the connection properties; Properties.getProperty gives null
   * when no UID entry was set.
   */
  public String getUserName() throws SQLException { return conn.info.getProperty("UID"); }
  /**
   * Returns the same connection object that was passed to the constructor.
   */
  public Connection getConnection() throws SQLException { return conn; }
  /**
   * The four driver getters read static fields of Driver and make no call to the agent.
   * getDriverMajorVersion and getDriverMinorVersion declare no SQLException.
   */
  public String getDriverName() throws SQLException { return Driver.driverName; }
  public String getDriverVersion() throws SQLException { return Driver.versionString; }
  public int getDriverMajorVersion() { return Driver.majorVersion; }
  public int getDriverMinorVersion() { return Driver.minorVersion; }

  public String getDatabaseProductName() throws SQLException
  {
    // Unlike the driver getters, the product name and version come from the agent, so the
    // connection is checked first.
    conn.check();
    return OPLUtility.getStringInfo(conn.api, conn.hdbc, OPLUtility.DP_DBMSNAME);
  }

  public String getDatabaseProductVersion() throws SQLException
  {
    conn.check();
    return OPLUtility.getStringInfo(conn.api, conn.hdbc, OPLUtility.DP_DBMSVERSION);
  }

  /**
   * unwrap is delegated. isWrapperFor is true for any class or interface this object is an
   * instance of, such as DatabaseMetaData.class, and it answers without asking the agent.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException { return OPLUtility.unwrap(this, iface); }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }

  /**
   * From here on each method throws through unsupported(), which walks the stack to the first
   * frame outside OPLMessage. Message 40 therefore names the method called, e.g. 'isReadOnly()',
   * and the arguments are ignored.
   */
  public ResultSet getAttributes(String name, String x, String y, String z) throws SQLException { throw unsupported(); }
  public boolean isReadOnly() throws SQLException { throw unsupported(); }
  public boolean allProceduresAreCallable() throws SQLException { throw unsupported(); }
  public boolean allTablesAreSelectable() throws SQLException { throw unsupported(); }
  public boolean nullsAreSortedHigh() throws SQLException { throw unsupported(); }
  public boolean nullsAreSortedLow() throws SQLException { throw unsupported(); }
  public boolean nullsAreSortedAtStart() throws SQLException { throw unsupported(); }
  public boolean nullsAreSortedAtEnd() throws SQLException { throw unsupported(); }
  public boolean usesLocalFiles() throws SQLException { throw unsupported(); }
  public boolean usesLocalFilePerTable() throws SQLException { throw unsupported(); }
  public boolean supportsMixedCaseIdentifiers() throws SQLException { throw unsupported(); }
  public boolean storesUpperCaseIdentifiers() throws SQLException { throw unsupported(); }
  public boolean storesLowerCaseIdentifiers() throws SQLException { throw unsupported(); }
  public boolean storesMixedCaseIdentifiers() throws SQLException { throw unsupported(); }
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
  /**
   * Identifier quoting, keywords and the function lists are refused too, so callers that build SQL
   * text cannot obtain them here.
   */
  public String getIdentifierQuoteString() throws SQLException { throw unsupported(); }
  public String getSQLKeywords() throws SQLException { throw unsupported(); }
  public String getNumericFunctions() throws SQLException { throw unsupported(); }
  public String getStringFunctions() throws SQLException { throw unsupported(); }
  public String getSystemFunctions() throws SQLException { throw unsupported(); }
  public String getTimeDateFunctions() throws SQLException { throw unsupported(); }
  public String getSearchStringEscape() throws SQLException { throw unsupported(); }
  public String getExtraNameCharacters() throws SQLException { throw unsupported(); }
  public boolean supportsAlterTableWithAddColumn() throws SQLException { throw unsupported(); }
  public boolean supportsAlterTableWithDropColumn() throws SQLException { throw unsupported(); }
  public boolean supportsColumnAliasing() throws SQLException { throw unsupported(); }
  public boolean nullPlusNonNullIsNull() throws SQLException { throw unsupported(); }
  public boolean supportsConvert() throws SQLException { throw unsupported(); }
  public boolean supportsConvert(int i, int x) throws SQLException { throw unsupported(); }
  public boolean supportsTableCorrelationNames() throws SQLException { throw unsupported(); }
  public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw unsupported(); }
  public boolean supportsExpressionsInOrderBy() throws SQLException { throw unsupported(); }
  public boolean supportsOrderByUnrelated() throws SQLException { throw unsupported(); }
  public boolean supportsGroupBy() throws SQLException { throw unsupported(); }
  public boolean supportsGroupByUnrelated() throws SQLException { throw unsupported(); }
  public boolean supportsGroupByBeyondSelect() throws SQLException { throw unsupported(); }
  public boolean supportsLikeEscapeClause() throws SQLException { throw unsupported(); }
  public boolean supportsMultipleResultSets() throws SQLException { throw unsupported(); }
  public boolean supportsMultipleTransactions() throws SQLException { throw unsupported(); }
  public boolean supportsNonNullableColumns() throws SQLException { throw unsupported(); }
  public boolean supportsMinimumSQLGrammar() throws SQLException { throw unsupported(); }
  public boolean supportsCoreSQLGrammar() throws SQLException { throw unsupported(); }
  public boolean supportsExtendedSQLGrammar() throws SQLException { throw unsupported(); }
  public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw unsupported(); }
  public boolean supportsANSI92IntermediateSQL() throws SQLException { throw unsupported(); }
  public boolean supportsANSI92FullSQL() throws SQLException { throw unsupported(); }
  public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw unsupported(); }
  public boolean supportsOuterJoins() throws SQLException { throw unsupported(); }
  public boolean supportsFullOuterJoins() throws SQLException { throw unsupported(); }
  public boolean supportsLimitedOuterJoins() throws SQLException { throw unsupported(); }
  /**
   * Naming terms and the catalog separator are also refused, even though the catalog calls above
   * accept catalog and schema arguments.
   */
  public String getSchemaTerm() throws SQLException { throw unsupported(); }
  public String getProcedureTerm() throws SQLException { throw unsupported(); }
  public String getCatalogTerm() throws SQLException { throw unsupported(); }
  public boolean isCatalogAtStart() throws SQLException { throw unsupported(); }
  public String getCatalogSeparator() throws SQLException { throw unsupported(); }
  public boolean supportsSchemasInDataManipulation() throws SQLException { throw unsupported(); }
  public boolean supportsSchemasInProcedureCalls() throws SQLException { throw unsupported(); }
  public boolean supportsSchemasInTableDefinitions() throws SQLException { throw unsupported(); }
  public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw unsupported(); }
  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw unsupported(); }
  public boolean supportsCatalogsInDataManipulation() throws SQLException { throw unsupported(); }
  public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw unsupported(); }
  public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw unsupported(); }
  public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw unsupported(); }
  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw unsupported(); }
  public boolean supportsPositionedDelete() throws SQLException { throw unsupported(); }
  public boolean supportsPositionedUpdate() throws SQLException { throw unsupported(); }
  public boolean supportsSelectForUpdate() throws SQLException { throw unsupported(); }
  public boolean supportsStoredProcedures() throws SQLException { throw unsupported(); }
  public boolean supportsSubqueriesInComparisons() throws SQLException { throw unsupported(); }
  public boolean supportsSubqueriesInExists() throws SQLException { throw unsupported(); }
  public boolean supportsSubqueriesInIns() throws SQLException { throw unsupported(); }
  public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw unsupported(); }
  public boolean supportsCorrelatedSubqueries() throws SQLException { throw unsupported(); }
  public boolean supportsUnion() throws SQLException { throw unsupported(); }
  public boolean supportsUnionAll() throws SQLException { throw unsupported(); }
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw unsupported(); }
  public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw unsupported(); }
  public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw unsupported(); }
  public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw unsupported(); }
  /**
   * None of the size limits is given here; a caller gets neither a number nor a zero, only the
   * exception.
   */
  public int getMaxBinaryLiteralLength() throws SQLException { throw unsupported(); }
  public int getMaxCharLiteralLength() throws SQLException { throw unsupported(); }
  public int getMaxColumnNameLength() throws SQLException { throw unsupported(); }
  public int getMaxColumnsInGroupBy() throws SQLException { throw unsupported(); }
  public int getMaxColumnsInIndex() throws SQLException { throw unsupported(); }
  public int getMaxColumnsInOrderBy() throws SQLException { throw unsupported(); }
  public int getMaxColumnsInSelect() throws SQLException { throw unsupported(); }
  public int getMaxColumnsInTable() throws SQLException { throw unsupported(); }
  public int getMaxConnections() throws SQLException { throw unsupported(); }
  public int getMaxCursorNameLength() throws SQLException { throw unsupported(); }
  public int getMaxIndexLength() throws SQLException { throw unsupported(); }
  public int getMaxSchemaNameLength() throws SQLException { throw unsupported(); }
  public int getMaxProcedureNameLength() throws SQLException { throw unsupported(); }
  public int getMaxCatalogNameLength() throws SQLException { throw unsupported(); }
  public int getMaxRowSize() throws SQLException { throw unsupported(); }
  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw unsupported(); }
  public int getMaxStatementLength() throws SQLException { throw unsupported(); }
  public int getMaxStatements() throws SQLException { throw unsupported(); }
  public int getMaxTableNameLength() throws SQLException { throw unsupported(); }
  public int getMaxTablesInSelect() throws SQLException { throw unsupported(); }
  public int getMaxUserNameLength() throws SQLException { throw unsupported(); }
  /**
   * Transaction capabilities are refused as well, including the default isolation level.
   */
  public int getDefaultTransactionIsolation() throws SQLException { throw unsupported(); }
  public boolean supportsTransactions() throws SQLException { throw unsupported(); }
  public boolean supportsTransactionIsolationLevel(int i) throws SQLException { throw unsupported(); }
  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw unsupported(); }
  public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw unsupported(); }
  public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw unsupported(); }
  public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw unsupported(); }
  /**
   * Listings of schemas, catalogs and table types throw, although getTables accepts a list of
   * table types; the types to pass have to be known by other means.
   */
  public ResultSet getSchemas(String name, String x) throws SQLException { throw unsupported(); }
  public ResultSet getSchemas() throws SQLException { throw unsupported(); }
  public ResultSet getCatalogs() throws SQLException { throw unsupported(); }
  public ResultSet getTableTypes() throws SQLException { throw unsupported(); }
  public boolean supportsResultSetType(int i) throws SQLException { throw unsupported(); }
  public boolean supportsResultSetConcurrency(int i, int x) throws SQLException { throw unsupported(); }
  public boolean ownUpdatesAreVisible(int i) throws SQLException { throw unsupported(); }
  public boolean ownDeletesAreVisible(int i) throws SQLException { throw unsupported(); }
  public boolean ownInsertsAreVisible(int i) throws SQLException { throw unsupported(); }
  public boolean othersUpdatesAreVisible(int i) throws SQLException { throw unsupported(); }
  public boolean othersDeletesAreVisible(int i) throws SQLException { throw unsupported(); }
  public boolean othersInsertsAreVisible(int i) throws SQLException { throw unsupported(); }
  public boolean updatesAreDetected(int i) throws SQLException { throw unsupported(); }
  public boolean deletesAreDetected(int i) throws SQLException { throw unsupported(); }
  public boolean insertsAreDetected(int i) throws SQLException { throw unsupported(); }
  public boolean supportsBatchUpdates() throws SQLException { throw unsupported(); }
  public ResultSet getUDTs(String name, String x, String y, int[] z) throws SQLException { throw unsupported(); }
  public boolean supportsSavepoints() throws SQLException { throw unsupported(); }
  public boolean supportsNamedParameters() throws SQLException { throw unsupported(); }
  public boolean supportsMultipleOpenResults() throws SQLException { throw unsupported(); }
  public boolean supportsGetGeneratedKeys() throws SQLException { throw unsupported(); }
  public ResultSet getSuperTypes(String name, String x, String y) throws SQLException { throw unsupported(); }
  public ResultSet getSuperTables(String name, String x, String y) throws SQLException { throw unsupported(); }
  public boolean supportsResultSetHoldability(int i) throws SQLException { throw unsupported(); }
  public int getResultSetHoldability() throws SQLException { throw unsupported(); }
  /**
   * The numeric database versions throw even though getDatabaseProductVersion returns the agent's
   * version string; no numbers are parsed out of it.
   */
  public int getDatabaseMajorVersion() throws SQLException { throw unsupported(); }
  public int getDatabaseMinorVersion() throws SQLException { throw unsupported(); }
  public int getJDBCMajorVersion() throws SQLException { throw unsupported(); }
  public int getJDBCMinorVersion() throws SQLException { throw unsupported(); }
  public int getSQLStateType() throws SQLException { throw unsupported(); }
  public boolean locatorsUpdateCopy() throws SQLException { throw unsupported(); }
  public boolean supportsStatementPooling() throws SQLException { throw unsupported(); }
  /**
   * Row-id lifetime, client-info properties, functions and pseudo-columns are refused like the
   * rest, and so is generatedKeyAlwaysReturned at the end.
   */
  public RowIdLifetime getRowIdLifetime() throws SQLException { throw unsupported(); }
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw unsupported(); }
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw unsupported(); }
  public ResultSet getClientInfoProperties() throws SQLException { throw unsupported(); }
  public ResultSet getFunctions(String name, String x, String y) throws SQLException { throw unsupported(); }
  public ResultSet getFunctionColumns(String name, String x, String y, String z) throws SQLException { throw unsupported(); }
  public ResultSet getPseudoColumns(String name, String x, String y, String z) throws SQLException { throw unsupported(); }
  public boolean generatedKeyAlwaysReturned() throws SQLException { throw unsupported(); }
}
