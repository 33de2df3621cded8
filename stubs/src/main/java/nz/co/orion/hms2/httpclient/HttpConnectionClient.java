/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.httpclient.HttpConnectionClient: a
 * commons-httpclient client that remembers the cipher set its connections are restricted to.
 */
package nz.co.orion.hms2.httpclient;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;

public class HttpConnectionClient extends HttpClient {

    private String[] restrictCipherSet;

    public HttpConnectionClient(HttpConnectionManager manager) {
        super(manager);
    }

    public String[] getRestrictCipherSet() {
        return restrictCipherSet;
    }

    public void setRestrictCipherSet(String[] restrictCipherSet) {
        this.restrictCipherSet = restrictCipherSet;
    }
}
