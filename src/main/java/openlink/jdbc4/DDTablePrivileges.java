package openlink.jdbc4;

/** Arguments of dbsv_tableprivileges. */
class DDTablePrivileges
{
  protected String tableQualifier, tableOwner, tableName;
}
