/*
 * Called by SessionManagerSettings, in registration order, each time setSessionCheckInterval runs.
 */
package nz.co.zalnoren.hmsonline.session;

import java.util.EventListener;

public interface SessionCheckIntervalChangeListener extends EventListener {
    public void onSessionIntervalChanged(SessionCheckIntervalChangeEvent event);
}
