/*
 * Shared names and defaults for sessions: the cookie and URL parameter names that carry the
 * session id, the default session limit, and the attribute keys under which session contents are
 * stored.
 */
package nz.co.zalnoren.hmsonline.session;

public interface SessionConstants {
	public static final String SESSION_COOKIE_NAME = "JSESSIONID";
	public static final String SESSION_PARAMETER_NAME = "jsessionid";
	public static final int DEFAULT_MAX_SESSION = 20;

    public static final String SESSION_USER_PROFILE="userProfile";
    public static final String SESSION_HEALTHPAC_AGENT="healthpacAgent";
    public static final String SESSION_HMS6_AGENT="hms6Agent";
    public static final String SESSION_ADMIN_USER="adminUser";
}
