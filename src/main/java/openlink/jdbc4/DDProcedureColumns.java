package openlink.jdbc4;

/** Arguments of dbsv_procedurecolumns. */
class DDProcedureColumns
{
  protected String procQualifier, procOwner, procName, columnName;
}
