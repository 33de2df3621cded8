/*
 * Holds the session limits: the maximum number of sessions, the idle timeout and the check
 * interval, with the last two in seconds. The constructor loads them from OnlineProfile and keeps
 * the defaults when a setting is unparsable or not positive. Setting the check interval notifies
 * the registered listeners; SessionManager registers itself so it can restart its check timer.
 * persist writes all three values back to the profile and saves it.
 */
package nz.co.zalnoren.hmsonline.session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionManagerSettings {
	private static final Log log = LogFactory
			.getLog(SessionManagerSettings.class);
	private int maxSessionAllowed = SessionConstants.DEFAULT_MAX_SESSION;
	private int sessionTimeout = 600; // in seconds
	private int checkInterval = 120; // in seconds

	private List listeners;

    public int getMaxSessionAllowed() {
		return maxSessionAllowed;
	}

	public void setMaxSessionAllowed(int maxSessionAllowed) {
		this.maxSessionAllowed = maxSessionAllowed;
	}

	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public int getSessionCheckInterval() {
		return this.checkInterval;
	}

	/**
	 * Stores the value and notifies listeners synchronously on the caller's thread. There is no
	 * range check here, unlike the constructor, which ignores values of 0 or less.
	 */
	public void setSessionCheckInterval(int checkInterval) {
		this.checkInterval=checkInterval;
        fireCheckIntervalChanged(checkInterval);
	}

	/**
	 * Reads the count from the SessionManager singleton, which getInstance creates on its first
	 * call.
	 */
	public int getSessionCount() {
		return SessionManager.getInstance().getSessionCount();
	}

	public SessionManagerSettings() {
        listeners=new ArrayList();
		OnlineProfile profile = OnlineProfile.getInstance();
		try {
			String setting = profile
					.getProfileSetting("session.timeoutInSeconds");
			// Any value parseInt rejects, null included, throws NumberFormatException and keeps
			// the default. Values such as "0" or "-5" parse but fail the positive check, so 600
			// stays.
			int i = Integer.parseInt(setting);
			if (i > 0)
				sessionTimeout = i;
		} catch (NumberFormatException e) {
			log.info("session.timeoutInSecondsis not configured, use default: "
					+ sessionTimeout + ".", e);
		}

		try {
			String setting = profile
					.getProfileSetting("session.checkIntervalInSeconds");
			int i = Integer.parseInt(setting);
			if (i > 0)
				checkInterval = i;
		} catch (NumberFormatException e) {
			log.info("session.checkIntervalInSecondsis not configured, use default."
					, e);
		}

		try {
			String setting = profile
					.getProfileSetting("session.maxSessionAllowed");
			int i = Integer.parseInt(setting);
			if (i > 0)
				maxSessionAllowed = i;
		} catch (NumberFormatException e) {
			log.info("session.maxSessionAllowedis not configured, use default."
					, e);
		}

		try{
			// Only warns; an interval under 10 seconds is still used.
			if (checkInterval < 10) {
				log.warn("Session checkup interval is too short:"
						+ checkInterval);

			}
		}catch(NumberFormatException e){
			throw e;
		}

	}
    
    public void addIntervalChangeListener(SessionCheckIntervalChangeListener l){
        listeners.add(l);
    }
    public void removeIntervalChangeListener(SessionCheckIntervalChangeListener l){
        listeners.remove(l);
    }
    /**
     * Creates a new event for each listener and calls the listeners in registration order.
     */
    public void fireCheckIntervalChanged(int interval){
        Iterator i=listeners.iterator();
        while (i.hasNext()) {
            SessionCheckIntervalChangeListener l = (SessionCheckIntervalChangeListener) i.next();
            l.onSessionIntervalChanged(new SessionCheckIntervalChangeEvent(this, interval));
        }

    }

	public void persist() throws IOException {
		OnlineProfile profile = OnlineProfile.getInstance();
		// Values are written as decimal strings, the same form the constructor parses back.
		profile.setProfileSetting("session.timeoutInSeconds", "" + sessionTimeout);
		profile.setProfileSetting("session.checkIntervalInSeconds", "" + checkInterval);
		profile.setProfileSetting("session.maxSessionAllowed", "" + maxSessionAllowed);
		profile.save();
	}

}
