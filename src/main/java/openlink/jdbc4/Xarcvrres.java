package openlink.jdbc4;

/** The prepared branches that xa_recover found. */
class Xarcvrres
{
  /**
   * The branches come in the order the agent sent them. The array is empty when none were found.
   */
  protected XID[] xids;
}
