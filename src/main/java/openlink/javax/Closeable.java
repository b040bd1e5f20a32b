package openlink.javax;

import java.sql.SQLException;

// An object that a ConnectionWrapper closes in bulk (close_objs) when it is reset or closed.
interface Closeable
{
  /**
   * Implementations must also take themselves off the handle's list, as StatementWrapper.close
   * does.
   */
  void close() throws SQLException;
}
