/*
 * Timer task that expires idle sessions. Each run takes a snapshot array of the manager's
 * sessions, so expiry can remove them from the map during the loop.
 */
package nz.co.zalnoren.hmsonline.session;

import java.util.TimerTask;

/**
 * clean up expired sessions
 */
class SessionCheckTask extends TimerTask{
    final SessionManager manager;
    SessionCheckTask(SessionManager manager){
        super();
        this.manager=manager;
    }
    public void run() {
        Session[] sessions = manager.findSessions();
        for(int i=0; i<sessions.length;i++){
            SimpleSession session=(SimpleSession)sessions[i];
            // The timeout is in seconds and is scaled to milliseconds: a timeout of 600 expires a
            // session left untouched for 600000 ms or more.
            if((System.currentTimeMillis()-session.getLastAccessTime())>=(session.getTimeout()*1000)){
                try {
                    session.expire();
                    // Reached only if expire succeeded; a failed expiry leaves the user mapping in
                    // place.
                    manager.removeUserSessionId(session.getId());
                } catch (UnableToDestroyException e) {
                    SessionManager.log.error("Session can not be destroyed:" + sessions[i].getId(),e);
                }
                //Don't break, otherwise some sessions may not be bing cleaned up
            }
        }
    }
}
