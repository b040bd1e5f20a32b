package openlink.javax;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.MessageFormat;

import openlink.jdbc4.OPLMessage;

// The exceptions of openlink.javax, with texts from the openlink.jdbc4 bundle.
class OPLMessage_x
{
  // "x.N": a closed or detached handle (SQLSTATE 08003).
  static SQLException makeException(int n)
  {
    // n is both the key suffix and the vendor code, so n = 2 reads key "x.2".
    return new SQLException(OPLMessage.getResourceString("x." + n), "08003", n);
  }

  // Message 40: the method is not supported.
  static SQLFeatureNotSupportedException notSupported(String method)
  {
    // Argument {0} gets the quoted name, so "close" becomes "'close()'".
    return new SQLFeatureNotSupportedException(MessageFormat.format(OPLMessage.getResourceString("msg.40"), "'" + method + "()'"), "0A000", 40);
  }
}
