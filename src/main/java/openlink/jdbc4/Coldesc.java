package openlink.jdbc4;

/** Describes one column or parameter: its SQL type, its fetch type and its cell in a Dataset. */
class Coldesc
{
  protected String name;
  protected int sqlType, fetchType, fetchLength, xdr_width, offset;
  protected int precision, scale, nullable;
}
