package openlink.jdbc4;

/** Arguments of dbsv_procedures. */
class DDProcedures
{
  protected String procQualifier, procOwner, procName;
}
