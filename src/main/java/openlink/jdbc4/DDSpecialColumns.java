/*
 * Three table name strings and three short options; fields only.
 */
package openlink.jdbc4;

/** Arguments of dbsv_specialcolumns. */
class DDSpecialColumns
{
  protected String tableQualifier, tableOwner, tableName;
  protected short colType, scope, nullable;
}
