/*
 * Callback for AppEvents; RPCApi passes registered listeners to its event check.
 */
package openlink.sql;

import java.util.EventListener;

public interface AppEventListener extends EventListener
{
  void appEventHappened(AppEvent event);
}
