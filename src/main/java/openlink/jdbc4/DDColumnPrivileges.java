/*
 * A plain holder of four name strings, with no methods.
 */
package openlink.jdbc4;

/** Arguments of dbsv_columnprivileges. */
class DDColumnPrivileges
{
  protected String tableQualifier, tableOwner, tableName, columnName;
}
