package openlink.jdbc4;

/** The update count of each statement of a batch. */
class Executebatchres
{
  protected int[] counts;
}
