/*
 * Carries HTTP request settings: a session id, a secure flag, and lists of cookies and name/value
 * headers. The add methods create their list on first use, so each list getter returns null until
 * something is added or set.
 */
package nz.co.zalnoren.hmsonline.server;

import java.util.ArrayList;

import javax.servlet.http.Cookie;

import nz.co.zalnoren.hmsonline.misc.NameValuePair;

public class HttpParameters {
    private String sessionId;
    private boolean secure = false;
    /**
     * Raw list; addCookie puts Cookie objects here.
     */
    private ArrayList cookies;
    /**
     * addHeader stores NameValuePair entries, keeping duplicate names and insertion order.
     */
    private ArrayList headers;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public ArrayList getCookies() {
        return cookies;
    }

    /**
     * Replaces the whole list, dropping anything added earlier.
     */
    public void setCookies(ArrayList cookies) {
        this.cookies = cookies;
    }

    public ArrayList getHeaders() {
        return headers;
    }

    public void setHeaders(ArrayList headers) {
        this.headers = headers;
    }

    public void addCookie(Cookie cookie) {
        if (cookies == null)
            cookies = new ArrayList();
        cookies.add(cookie);
    }

    public void addHeader(String name, String value) {
        if (headers == null)
            headers = new ArrayList();
        headers.add(new NameValuePair(name, value));
    }

}
