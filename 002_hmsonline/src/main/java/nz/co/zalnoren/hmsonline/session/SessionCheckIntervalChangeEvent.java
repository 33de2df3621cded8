/*
 * Carries the new session check interval, in seconds, that SessionManagerSettings sends to each
 * listener.
 */
package nz.co.zalnoren.hmsonline.session;

import java.util.EventObject;

public class SessionCheckIntervalChangeEvent extends EventObject {
    int newInterval;
    public SessionCheckIntervalChangeEvent(Object source, int newInterval) {
        super(source);
        this.newInterval=newInterval;
    }
}
