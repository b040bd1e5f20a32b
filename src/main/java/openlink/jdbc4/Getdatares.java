package openlink.jdbc4;

/** One piece of a long value; data is null once the value is read to its end. */
class Getdatares
{
  protected byte[] data;
}
