/*
 * Sends SOAP content by HTTP POST through one pooled commons-httpclient client. The constructor
 * reads the parameter set into that client: connection and read timeouts, pool size and pool wait,
 * an optional proxy with credentials, and an optional restricted cipher list. For an https base
 * URL it also binds the URL's host and port to an HttpsSocketFactory, built from either the
 * configured stores or the HMS stores. send serialises the content, posts it to the base URL plus
 * the request path and parses the reply as a SOAP message, and it releases the pooled connection
 * on every path.
 */
package nz.co.zalnoren.hlinkForms.transports;

import com.orchestral.forms.api.Content;
import com.orchestral.forms.api.FormsException;
import com.orchestral.forms.api.configuration.ConfigurationException;
import com.orchestral.forms.api.configuration.Parameter;
import com.orchestral.forms.api.configuration.ParameterSet;
import com.orchestral.forms.engine.content.DefaultSOAPContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;

import nz.co.orion.hms2.SystemProfile;
import nz.co.orion.hms2.httpclient.HttpConnectionClient;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;

/**
 * Posts SOAP messages, with their attachments, to the base URL plus a request path and returns
 * the SOAP reply.
 */
public class SOAPClientTransport extends HttpClientTransportBase implements DynamicTransport
{
    private final String baseURL;
    /** The base URL's path when the client's host configuration holds the https host, else null. */
    private final String basePath;
    private final HttpConnectionClient httpClient;

    public SOAPClientTransport(final ParameterSet parameters) throws ConfigurationException
    {
        baseURL = parameters.getProperty(BASE_URL);

        // The pool belongs to this transport instance. Its per-host limit caps how many sends can
        // run in parallel, and the connection-manager timeout below bounds how long a send waits
        // for a free connection.
        MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
        manager.getParams().setConnectionTimeout(getConnectionTimeout(parameters));
        manager.getParams().setSoTimeout(getSoTimeout(parameters));
        manager.getParams().setDefaultMaxConnectionsPerHost(getInt(parameters, MAX_CONNECTION_PER_HOST));
        httpClient = new HttpConnectionClient(manager);
        httpClient.getParams().setConnectionManagerTimeout(getInt(parameters, CONNECTION_POOL_TIMEOUT));

        String proxyHost = parameters.getProperty(PROXY_HOST);
        // A blank proxy host means a direct connection. When a proxy is set, a proxy port must
        // also parse as an integer.
        if (StringUtils.isNotBlank(proxyHost))
        {
            httpClient.getHostConfiguration().setProxy(proxyHost,
                getInt(parameters, PROXY_PORT));
            String proxyUser = parameters.getProperty(PROXY_USERNAME);
            if (StringUtils.isNotBlank(proxyUser))
            {
                // AuthScope.ANY offers these credentials to any proxy challenge, whatever the
                // realm or scheme.
                httpClient.getState().setProxyCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(proxyUser, parameters.getProperty(PROXY_PASSWORD)));
            }
        }

        // parseBoolean gives false for null or for any value other than "true" in any case.
        restrictCipher = Boolean.parseBoolean(parameters.getProperty(CONNECTION_RESTRICT_CIPHER));
        if (restrictCipher)
        {
            // StringUtils.split drops empty tokens, so "A,,B" gives {A, B}; a null setting gives
            // null.
            restrictedCipherSet = StringUtils.split(parameters.getProperty(CONNECTION_RESTRICT_CIPHER_SET), ",");
            httpClient.setRestrictCipherSet(restrictedCipherSet);
        }

        // The check ignores case, so "HTTPS:" also matches. Any other scheme keeps the client's
        // default sockets, and send then posts the absolute URL.
        if (!baseURL.toLowerCase().startsWith("https:"))
        {
            basePath = null;
            return;
        }
        try
        {
            URL base = new URL(baseURL);
            // basePath is non-null only on this branch. send uses it to post a path relative to
            // the host configuration set on the next line.
            basePath = base.getPath();
            httpClient.getHostConfiguration().setHost(base.getHost(), base.getPort(),
                createSocketFactory(parameters).protocol());
        }
        catch (GeneralSecurityException | IOException e)
        {
            // A bad URL, an unreadable store or a failed TLS setup all surface as one
            // ConfigurationException that names the base URL.
            throw new ConfigurationException("https configuration is invalid: " + baseURL, e);
        }
    }

    /**
     * The key and trust store files of the parameters when given, else the HMS HTTPS stores.
     */
    private HttpsSocketFactory createSocketFactory(ParameterSet parameters)
        throws ConfigurationException, GeneralSecurityException, IOException
    {
        KeyStore keyStore;
        KeyStore trustStore;
        String keyPass = parameters.getProperty(KEY_STORE_PASS);
        String keyStoreFile = parameters.getProperty(KEY_STORE);
        // When a key store file is given, the trust store is read with the same store type, from
        // the TRUST_STORE file and its own password.
        if (keyStoreFile != null)
        {
            String type = parameters.getProperty(KEY_STORE_TYPE);
            keyStore = HttpsSocketFactory.load(keyStoreFile, type, keyPass);
            trustStore = HttpsSocketFactory.load(parameters.getProperty(TRUST_STORE), type,
                parameters.getProperty(TRUST_STORE_PASS));
        }
        else
        {
            // Otherwise the stores come from the inherited HMS getters, and the key password comes
            // from the profile setting.
            keyStore = getHttpsKeyStore();
            trustStore = getHttpsTrustStore();
            keyPass = SystemProfile.getProfileSetting("https.keyStorePass");
        }
        // The cipher list is passed only when restriction is on, so the factory otherwise keeps
        // the default suites.
        return new HttpsSocketFactory(keyStore, keyPass, trustStore,
            Boolean.parseBoolean(parameters.getProperty(VERIFY_HOSTNAME)), restrictCipher ? restrictedCipherSet : null);
    }

    private static int getInt(ParameterSet parameters, Parameter parameter) throws ConfigurationException
    {
        String value = parameters.getProperty(parameter);
        try
        {
            // parseInt throws NumberFormatException on null, empty or non-integer text. A value
            // such as "3m" therefore fails with the message "<name> configuration is invalid: 3m".
            return Integer.parseInt(value);
        }
        catch (NumberFormatException nfe)
        {
            throw new ConfigurationException(parameter.getName() + " configuration is invalid: " + value, nfe);
        }
    }

    @Override
    public Content send(Content content, String requestPath) throws FormsException, IOException
    {
        String url = baseURL + (requestPath == null ? "" : requestPath);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The whole message, attachments included, is buffered in memory before the post.
        content.writeToStream(body);

        PostMethod post = new PostMethod(basePath == null ? url : basePath + url.substring(baseURL.length()));
        try
        {
            // The header carries an empty quoted value, not an absent one.
            post.setRequestHeader("SOAPAction", "\"\"");
            // The content's own type is kept, so a multipart message still carries the MIME
            // boundary its body was written with.
            post.setRequestEntity(new ByteArrayRequestEntity(body.toByteArray(), content.getContentType()));
            int status;
            try
            {
                status = httpClient.executeMethod(post);
            }
            catch (IOException e)
            {
                throw new HttpClientConnectionException("Error occurred when connecting to " + url, e, httpClient);
            }

            // The body is read whatever the status, so an error status that carries a SOAP
            // envelope still comes back as content.
            byte[] reply = post.getResponseBody();
            Header type = post.getResponseHeader("Content-Type");
            MimeHeaders headers = new MimeHeaders();
            // When the reply has no Content-Type, text/xml is assumed for parsing.
            headers.addHeader("Content-Type", type == null ? "text/xml" : type.getValue());
            try
            {
                DefaultSOAPContent result = new DefaultSOAPContent(
                    MessageFactory.newInstance().createMessage(headers, new ByteArrayInputStream(reply)));
                // getSOAPBody makes the message parse now, inside this try, so a non-SOAP reply
                // fails here with the status code rather than later in the caller.
                result.getSOAPMessage().getSOAPBody();
                return result;
            }
            catch (SOAPException e)
            {
                throw new FormsException("No SOAP reply from " + url + " (HTTP status " + status + ")", e);
            }
        }
        finally
        {
            // Releasing returns the connection to the pool; without it, sends would block once the
            // per-host limit was reached.
            post.releaseConnection();
        }
    }
}
