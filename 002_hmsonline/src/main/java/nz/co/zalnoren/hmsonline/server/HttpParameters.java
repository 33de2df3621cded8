/*
 * Collects values gathered while parsing a request: the session id, the secure flag, cookies and
 * headers. The cookie and header lists start null and are created on the first add, so their
 * getters return null until something is added or a list is set.
 */
package nz.co.zalnoren.hmsonline.server;

import java.util.ArrayList;

import javax.servlet.http.Cookie;

import nz.co.zalnoren.hmsonline.misc.NameValuePair;

/**
 * hold http parameters settings that are usually set during parsing an http request string
 * eg session id, request secure flag and cookie related stuff.
 */
public class HttpParameters {
    private String sessionId;
    private boolean secure = false; 
    private ArrayList cookies;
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
        if( cookies==null ){
            cookies = new ArrayList();
        }
        cookies.add(cookie);
    }
    public void addHeader(String name, String value) {
        if( headers==null ){
            headers = new ArrayList();
        }
        // Headers are kept as NameValuePair entries in insertion order, so repeated names are
        // stored separately rather than merged.
        headers.add(new NameValuePair(name, value));
    }
}
