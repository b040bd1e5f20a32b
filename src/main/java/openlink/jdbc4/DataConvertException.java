package openlink.jdbc4;

/** Raised by OPLDataConvert on a byte that is no hexadecimal digit. */
class DataConvertException extends Exception
{
  protected DataConvertException(String msg)
  {
    super(msg);
  }
}
