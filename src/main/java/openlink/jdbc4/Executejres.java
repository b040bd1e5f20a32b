package openlink.jdbc4;

/** The outcome of an execute: status, result and parameter descriptions, affected rows. */
class Executejres
{
  protected int sts, rowsProcessed, rowSetSize;
  protected Coldesc[] colDesc, parDesc;
}
