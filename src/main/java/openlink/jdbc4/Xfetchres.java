package openlink.jdbc4;

/** The rows of an extended fetch. */
class Xfetchres
{
  /**
   * Read from the reply before the dataset.
   */
  protected int rowsFetched;
  protected Dataset data;
}
