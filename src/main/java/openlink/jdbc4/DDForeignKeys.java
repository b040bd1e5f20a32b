/*
 * Qualifier, owner and table name for each side of a key.
 */
package openlink.jdbc4;

/** Arguments of dbsv_foreignkeys. */
class DDForeignKeys
{
  protected String pkTableQualifier, pkTableOwner, pkTableName, fkTableQualifier, fkTableOwner, fkTableName;
}
