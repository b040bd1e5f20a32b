package openlink.jdbc4;

/** The agent's error: its messages and SQLSTATE. */
class ErrInfo
{
  /**
   * Starts as an empty array, so an ErrInfo with no messages gives length 0 rather than null.
   */
  protected String[] messages = new String[0];
  protected String sqlState;
}
