/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.httpclient.HttpResponse: the status, content
 * type and body of an HTTP response.
 */
package nz.co.orion.hms2.httpclient;

public class HttpResponse {

    private final int statusCode;
    private final String contentType;
    private final String content;

    public HttpResponse(int statusCode, String contentType, String content) {
        this.statusCode = statusCode;
        this.contentType = contentType;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContent() {
        return content;
    }
}
