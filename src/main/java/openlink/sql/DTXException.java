package openlink.sql;

/** An XA failure; errorCode holds the XA status that the resource manager returned. */
public class DTXException extends Exception
{
  public int errorCode;

  /**
   * The status lands both in the message and in errorCode.
   */
  public DTXException(int errorCode)
  {
    super("XA status " + errorCode);
    this.errorCode = errorCode;
  }
}
