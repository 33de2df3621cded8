package nz.co.zalnoren.hmsonline.session;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;

import nz.co.orion.hms2.exception.ServerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SessionManager keeps all the sessions and user sessions
 */
public class SessionManager implements SessionCheckIntervalChangeListener {

    static final Log log = LogFactory.getLog(SessionManager.class);
	private static volatile SessionManager instance = null;
    protected static final String DEFAULT_ALGORITHM = "MD5";
    protected static final int SESSION_ID_BYTES = 16;

	protected String algorithm = DEFAULT_ALGORITHM;
	protected MessageDigest digest = null;
	protected Random random = null;

	private HashMap sessions = new HashMap(); //(key, value)=(session id, session object)
    private Map userSessions = new HashMap();//(key, value)=(User ID, Session ID)
    private SessionManagerSettings settings;
    private Timer timer=null;

	private SessionManager() {
		settings = new SessionManagerSettings();
		settings.addIntervalChangeListener(this);
        timer=new Timer();
        // The first check runs at once, then every interval seconds; 120 s gives a period of
        // 120000 ms.
        timer.schedule(new SessionCheckTask(this), new Date(), getCheckInterval()*1000);
	}

    /**
     * A cancelled Timer cannot take new tasks, so a fresh Timer is needed to apply a new interval.
     */
    void restartTimer(){
        timer.cancel();
        timer=new Timer();
        timer.schedule(new SessionCheckTask(this), new Date(), getCheckInterval()*1000);
    }

    public void onSessionIntervalChanged(SessionCheckIntervalChangeEvent event){
    	restartTimer();
    }
	/**
	 * Double-checked creation; instance is volatile, so no thread sees a partly built object.
	 */
	public static SessionManager getInstance() {
		if (instance == null) {
			synchronized (SessionManager.class) {
				if (instance == null)
					instance = new SessionManager();
			}
		}
		return instance;
	}

	public SessionManagerSettings getSettings() {
		return settings;
	}

	private int getMaxSessions() {
		return settings.getMaxSessionAllowed();
	}

	private int getSessionTimeout() {
		return settings.getSessionTimeout();
	}

	private int getCheckInterval() {
		return settings.getSessionCheckInterval();
	}

	/**
	 * Read without locking sessions, so the count may be stale.
	 */
	public int getSessionCount() {
		return sessions.size();
	}

	public Session getSession(String sessionId) {
		if (sessionId == null)
			return null;
		synchronized (sessions) {
			return (Session) sessions.get(sessionId);
		}
	}

	/**
	 * The limit check and the insert are in one locked block, so concurrent callers cannot go
	 * past the maximum.
	 */
	public Session createSession() throws ServerException {
		int sessionCount = 0;
		synchronized (sessions) {
			sessionCount = sessions.size();
			if (sessionCount >= getMaxSessions()) {
				throw new ServerException("Maximum number of session "
						+ getMaxSessions() + " reached.");
			}
			// generateSessionId() is synchronized on the manager itself.
			String sessionId=generateSessionId();
			Session session=new SimpleSession();
			session.setId(sessionId);
			session.setTimeout(getSessionTimeout());
			sessions.put(session.getId(), session);
			return session;
		}
	}

    public void removeSession(String sessionId) {
        synchronized (sessions) {
            sessions.remove(sessionId);
		}
	}

	public void remove(Session session) {
		synchronized (sessions) {
			sessions.remove(session.getId());
		}

	}

    //userSessions Accessors
    public String getUserSessionID(String userId){
        synchronized (userSessions) {
            return lookupUserSessionId(userId);
        }
    }
    /**
     * looks up user session id for userId
     * looks up session by session id
     * removes user session if session has been destroyed
     * @param userId
     * @return
     */
    private String lookupUserSessionId(String userId){
        String sessionId = (String)userSessions.get(userId);
        if( sessionId!=null ){
            Session session=getSession(sessionId);
            if(session==null ) {
                userSessions.remove(userId);
                sessionId=null;
            }
        }
        return sessionId;
    }
	/**
	 * Returns false, and keeps the current mapping, when the user already has a live session.
	 */
	public boolean putUserSessionID(String userId, String sessionId) {
        synchronized (userSessions) {
            String exist=lookupUserSessionId(userId);
            if(exist==null ){
                userSessions.put(userId, sessionId);
                return true;
            }
           return false;
        }
    }
    
    /**
     * A null sessionId throws NullPointerException; only the first matching entry is removed.
     */
    final void removeUserSessionId(String sessionId){
        synchronized (userSessions) {
            //value will not be null, so it's safe to use 'value' as side object 
            Iterator i=userSessions.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                if( sessionId.equals((String)entry.getValue()) ){
                    i.remove();
                    break;
                }
            }
        }
    }

	/**
	 * Expires every session, then in finally clears both maps, nulls them and cancels the timer;
	 * afterwards this instance is unusable, since any access to sessions throws
	 * NullPointerException.
	 */
	public void clear() {
        //destroy all sessions
        try {
            Session[] s = findSessions();
            for (int i = 0; i < s.length; i++) {
                try{
                    SimpleSession session=(SimpleSession)s[i];
                    try {
                        session.expire();
                        // Reached only when expire() succeeds; a failed session's user mapping
                        // stays until the maps are cleared.
                        removeUserSessionId(session.getId());
                    } catch (UnableToDestroyException e) {
                        log.error("Session can not be destroyed:" + s[i].getId(),e);
                    }
                }catch(ConcurrentModificationException e){
                    log.info("concurrent modification to sessions", e);
                }
                //don't break, otherwise many sessions may remain alive during shutdown
            }
        } finally{
            synchronized (sessions) {
                sessions.clear();
            }
            synchronized (userSessions) {
                userSessions.clear();
            }
            settings.removeIntervalChangeListener(this);
            sessions=null;
            userSessions=null;
            timer.cancel();
            timer=null;
            
        }
	}

	/**
	 * Generate a new session identifier rendered as hexadecimal digits.
	 */
    protected synchronized String generateSessionId() {

        // Generate a byte array containing a session identifier
        byte[] bytes = new byte[SESSION_ID_BYTES];
        // 16 random bytes; with MD5 available they are hashed to another 16 bytes, so the id is
        // always 32 hex characters.
        getRandom().nextBytes(bytes);
        MessageDigest digest = getDigest();
        // Without a digest the raw random bytes are used directly.
        if (digest != null)
        	bytes = getDigest().digest(bytes);

        // Render the result as a String of hexadecimal digits
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops sign extension, e.g. byte 0xA7 gives b1 = 10 ('A') and b2 = 7 ('7').
            byte b1 = (byte) ((bytes[i] & 0xf0) >> 4);
            byte b2 = (byte) (bytes[i] & 0x0f);
            if (b1 < 10)
                result.append((char) ('0' + b1));
            else
                result.append((char) ('A' + (b1 - 10)));
            if (b2 < 10)
                result.append((char) ('0' + b2));
            else
                result.append((char) ('A' + (b2 - 10)));
        }
        return result.toString();

    }

	 public synchronized Random getRandom() {
		 if (random == null) {
			// Calculate a seed to be used for the fallback random number generator
			long seed = System.currentTimeMillis();
			// Only the fallback Random uses this seed; each character is XORed into one of the 8
			// seed bytes in turn.
			char entropy[] = this.toString().toCharArray();
			for (int i = 0; i < entropy.length; i++) {
				long update = ((byte) entropy[i]) << ((i % 8) * 8);
				seed ^= update;
			}
	        try {
	    		// SecureRandom seeds itself; a predictable seed would weaken session ids
	            random = new SecureRandom();
	        } catch (Exception e) {
	        	log.debug("Exception when instantiate a java.security.SecureRandom",e);
	            random = new java.util.Random();
	            random.setSeed(seed);
	        }

		}
	    return (random);
	}

	/**
	 * Return the MessageDigest implementation to be used when creating session
	 * identifiers.
	 */
	public synchronized MessageDigest getDigest() {
		 if (this.digest == null) {
	            try {
	                // An unavailable algorithm leaves digest null, and it is tried again on the
	                // next call.
	                this.digest = MessageDigest.getInstance(this.algorithm);
	            } catch (NoSuchAlgorithmException e) {
	            	log.error("MessageDigest for " + this.algorithm
	                                       + " does not exist.",e);
	                this.digest = null;
	            }
	     }
	     return digest;
	}

	/**
	 * Return the sessions for this Manager. If there are no Sessions, a
	 * zero-length array is returned.
	 */
	public Session[] findSessions() {
		synchronized (sessions) {
			Session results[] = new Session[sessions.size()];
			results = (Session[]) sessions.values().toArray(results);
			return (results);
		}

	}

}
