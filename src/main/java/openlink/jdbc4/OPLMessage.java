package openlink.jdbc4;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The driver's messages, from the bundle openlink/jdbc4/messages.properties: "msg.N" is the text
 * of message N, "state.N" its SQLSTATE (HY000 where none is given).
 */
public class OPLMessage
{
  private static final ResourceBundle bundle = ResourceBundle.getBundle("openlink.jdbc4.messages");

  public static String getResourceString(String key)
  {
    try {
      return bundle.getString(key);
    } catch (MissingResourceException e) {
      // A missing key comes back as itself. state() relies on this.
      return key;
    }
  }

  protected static String getMessage(int n, Object... args)
  {
    return MessageFormat.format(getResourceString("msg." + n), args);
  }

  private static String state(int n)
  {
    String s = getResourceString("state." + n);
    // An absent "state.N" comes back as the key, which starts with "state.", and so becomes HY000.
    return s.startsWith("state.") ? "HY000" : s;
  }

  protected static SQLException makeException(int n)
  {
    return new SQLException(getMessage(n), state(n), n);
  }

  protected static SQLException makeExceptionV(int n, Object arg)
  {
    return new SQLException(getMessage(n, arg), state(n), n);
  }

  protected static SQLFeatureNotSupportedException makeFExceptionV(int n, String arg)
  {
    return new SQLFeatureNotSupportedException(getMessage(n, arg), state(n), n);
  }

  /** Message 40 for a method that the driver does not support. */
  protected static SQLFeatureNotSupportedException unsupported(String method)
  {
    return makeFExceptionV(40, "'" + method + "()'");
  }

  /** Message 40, naming the method that calls this one. */
  protected static SQLFeatureNotSupportedException unsupported()
  {
    // Names the first frame outside OPLMessage, so it must be called directly from the method
    // being refused. Called from a helper, it would name the helper.
    return unsupported(StackWalker.getInstance().walk(s -> s.filter(f -> !f.getClassName().equals(OPLMessage.class.getName()))
        .findFirst()).get().getMethodName());
  }

  /** Message n, followed by the cause's own text. */
  protected static SQLException makeException(int n, Exception cause)
  {
    return new SQLException(getMessage(n) + ": " + cause.getMessage(), state(n), n, cause);
  }

  /** An I/O failure on an open connection carries SQLSTATE 08S01. */
  protected static SQLException makeException(Exception e)
  {
    if (e instanceof SQLException)
      return (SQLException) e;
    if (e instanceof IOException)
      return new SQLException(getMessage(60, e.getMessage()), "08S01", 60, e);
    return new SQLException(e.toString(), "HY000", 0, e);
  }

  /** The agent's error, with its text and SQLSTATE read from the agent where the exception holds none. */
  protected static SQLException makeException(Api api, int handle, int n, DRVException e)
  {
    ErrInfo info = e.errinfo;
    if (info == null && api != null) {
      try {
        // A failure to read the agent's error info is ignored so that the original error is still
        // reported.
        info = api.dbsv_errinfo(handle);
      } catch (Exception ignore) {
      }
    }
    if (info == null || info.messages.length == 0)
      return n != 0 ? makeException(n) : new SQLException(e.getMessage(), "HY000", e.errcode);
    return new SQLException(String.join("\n", info.messages), info.sqlState, e.errcode);
  }
}
