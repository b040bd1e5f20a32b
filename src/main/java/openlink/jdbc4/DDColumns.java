package openlink.jdbc4;

/** Arguments of dbsv_columns. */
class DDColumns
{
  protected String tableQualifier, tableOwner, tableName, columnName;
}
