package openlink.jdbc4;

/** Arguments of dbsv_primarykeys. */
class DDPrimaryKeys
{
  protected String tableQualifier, tableOwner, tableName;
}
