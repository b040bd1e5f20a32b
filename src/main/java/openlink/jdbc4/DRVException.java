package openlink.jdbc4;

/** An error that the agent answered; errcode is its number, errinfo its text where it was read. */
class DRVException extends Exception
{
  protected int errcode;
  protected ErrInfo errinfo;

  protected DRVException(int errcode)
  {
    this(errcode, null);
  }

  protected DRVException(int errcode, ErrInfo errinfo)
  {
    // The agent's messages, one per line, when there are any; otherwise "Agent error" and the
    // number.
    super(errinfo != null && errinfo.messages.length > 0 ? String.join("\n", errinfo.messages) : "Agent error " + errcode);
    this.errcode = errcode;
    this.errinfo = errinfo;
  }
}
