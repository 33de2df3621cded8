/*
 * Exercises the shared SessionManager singleton: expiry by SessionCheckTask, the session limit,
 * the id format and the user-to-session mapping. Because every test uses the same instance, each
 * one removes the sessions it creates and restores any limit it changes.
 */
package nz.co.zalnoren.hmsonline.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import nz.co.orion.hms2.UserProfile;
import nz.co.orion.hms2.exception.ServerException;

import org.junit.Test;

public class SessionManagerTest {

    private final SessionManager manager = SessionManager.getInstance();

    @Test
    public void idleSessionIsExpiredByTheCheckTask() throws Exception {
        Session idle = manager.createSession();
        Session busy = manager.createSession();
        // A one-second timeout plus the 1100 ms sleep below puts idle past its limit, while busy
        // keeps its timeout and must survive the check.
        idle.setTimeout(1);
        assertTrue(manager.putUserSessionID("demo01", idle.getId()));
        final UserProfile[] destroyedWith = new UserProfile[1];
        UserProfile profile = new UserProfile(new Properties());
        profile.setProfileSetting(Session.SESSION_ID_SETTING, idle.getId());
        idle.set(SessionConstants.SESSION_USER_PROFILE, profile);
        // The check is expected to call destroy on this value with the profile stored under
        // SESSION_USER_PROFILE, drop the demo01 mapping and blank the profile's session id
        // setting.
        idle.set("agent", new Destroyable() {
            public void destroy(UserProfile userProfile) {
                destroyedWith[0] = userProfile;
            }
        });
        Thread.sleep(1100);

        new SessionCheckTask(manager).run();

        assertNull(manager.getSession(idle.getId()));
        assertSame(busy, manager.getSession(busy.getId()));
        assertNull(manager.getUserSessionID("demo01"));
        assertSame(profile, destroyedWith[0]);
        assertEquals("", profile.getProfileSetting(Session.SESSION_ID_SETTING));
        manager.remove(busy);
    }

    @Test
    public void createSessionPastTheMaximumFails() throws Exception {
        // The limit becomes one above the current count, so exactly one more session fits and the
        // second createSession must be refused.
        manager.getSettings().setMaxSessionAllowed(manager.getSessionCount() + 1);
        Session session = manager.createSession();
        try {
            manager.createSession();
            fail("expected ServerException");
        } catch (ServerException e) {
            assertTrue(e.getMessage().startsWith("Maximum number of session"));
        } finally {
            manager.remove(session);
            manager.getSettings().setMaxSessionAllowed(SessionConstants.DEFAULT_MAX_SESSION);
        }
    }

    @Test
    public void sessionIdsAreDistinctHex() {
        String a = manager.generateSessionId();
        assertTrue(a.matches("[0-9A-F]{32}"));
        assertNotEquals(a, manager.generateSessionId());
    }

    @Test
    public void oneLiveSessionPerUserMapping() throws Exception {
        Session first = manager.createSession();
        assertTrue(manager.putUserSessionID("demo02", first.getId()));
        // A second mapping for a mapped user is refused and the first id kept; removing the
        // session frees the user for a new mapping.
        assertFalse(manager.putUserSessionID("demo02", "other"));
        assertEquals(first.getId(), manager.getUserSessionID("demo02"));
        manager.remove(first);
        assertNull(manager.getUserSessionID("demo02"));
        assertTrue(manager.putUserSessionID("demo02", "other"));
    }
}
