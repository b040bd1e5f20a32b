package openlink.sql;

import java.sql.Connection;
import java.util.EventObject;

/**
 * An event that the agent raised on a connection, such as 16 (failover completed) or 17 (failover
 * aborted).
 */
public class AppEvent extends EventObject
{
  private final int eventID;

  public AppEvent(Connection conn, int eventID)
  {
    super(conn);
    // getSource() returns the connection passed here.
    this.eventID = eventID;
  }

  public int getEventID()
  {
    return eventID;
  }
}
