/*
 * An IOException that keeps the HTTP client involved in a failed connection, so that the error
 * text can show the restricted cipher suites configured on that client. getMessage and toString
 * both return the base message, followed by the cipher list when the client has one.
 */
package nz.co.zalnoren.hlinkForms.transports;

import java.io.IOException;

import nz.co.orion.hms2.httpclient.HttpConnectionClient;

import org.apache.commons.lang.StringUtils;

public class HttpClientConnectionException extends IOException
{
    private static final long serialVersionUID = 9016038823219564270L;

    /**
     * Transient, so it is not serialised; after deserialisation it is null and the message is just
     * the base text.
     */
    private final transient HttpConnectionClient httpConnectionClient;

    /**
     * 
     * @param message
     *            message
     * @param cause
     *            exception
     * @param httpConnectionClient
     *            httpConnectionClient
     */
    public HttpClientConnectionException(final String message, final Throwable cause,
        final HttpConnectionClient httpConnectionClient)
    {
        super(message, cause);

        this.httpConnectionClient = httpConnectionClient;
    }

    @Override
    public String getMessage()
    {
        // Built on every call, so the cipher list reflects the client's settings at the time the
        // message is read.
        return createDetailCause(super.getMessage());
    }

    @Override
    public String toString()
    {
        return getMessage();
    }

    /**
     * 
     * @param message
     *            message
     * @return String
     */
    private String createDetailCause(final String message)
    {
        // String.valueOf turns a null message into "null" instead of failing.
        StringBuilder sb = new StringBuilder(String.valueOf(message));
        if (httpConnectionClient != null)
        {
            String[] ciphers = httpConnectionClient.getRestrictCipherSet();
            if (ciphers != null && ciphers.length > 0)
            {
                sb.append("\n");
                sb.append("Cipher used are:");
                // For ciphers {"A","B"} and message "timeout", the result is "timeout\nCipher used
                // are:A,B".
                sb.append(StringUtils.join(ciphers, ","));
            }
        }
        return sb.toString();
    }
}
