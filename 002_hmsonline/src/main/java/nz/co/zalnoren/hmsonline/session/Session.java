/*
 * Contract for a session with an id, named attributes, a timeout in seconds and expiry.
 * SESSION_ID_SETTING names the profile setting that is cleared when the session expires.
 */
package nz.co.zalnoren.hmsonline.session;

public interface Session {
    public static final String SESSION_ID_SETTING="onlineSessionId";

    String getId();

    void setId(String id);

    Object get(String name);

    void set(String name, Object value);

    void remove(String name);

    void setTimeout(int timeout);

    int getTimeout();

    void touch();

    void expire() throws UnableToDestroyException;
}
