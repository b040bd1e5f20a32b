package openlink.jdbc4;

/** One statement of a batch: its text and its parameters. */
class Batch
{
  protected String sql;
  /**
   * The values bound to the parameter markers of sql.
   */
  protected Dataset params;
}
