/*
 * Three table name strings plus two short options; fields only.
 */
package openlink.jdbc4;

/** Arguments of dbsv_statistics. */
class DDStatistics
{
  protected String tableQualifier, tableOwner, tableName;
  protected short unique, accuracy;
}
