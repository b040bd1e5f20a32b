package openlink.jdbc4;

/** The output parameters of a procedure call, one column a parameter. */
class Fetchprocjres
{
  protected Coldesc[] colDesc;
  /**
   * One row; column i-1 holds output parameter i.
   */
  protected Dataset data;
}
