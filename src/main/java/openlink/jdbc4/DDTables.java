package openlink.jdbc4;

/** Arguments of dbsv_tables. */
class DDTables
{
  protected String tableQualifier, tableOwner, tableName, tableType;
}
