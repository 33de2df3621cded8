/*
 * Declares the configuration parameter names shared by the HTTP client transports. It also
 * provides helpers that load the HTTPS key and trust stores and parse the socket and connection
 * timeouts into ints. The key-store loader converts both of its security exception types into
 * ConfigurationException. The cipher restriction fields are protected, and this class only reads
 * them. The public static counter is incremented by XMLSignatureTransformer and read by
 * SubmissionGatewayTransportConfig.
 */
package nz.co.zalnoren.hlinkForms.transports;

import com.orchestral.forms.api.configuration.ConfigurationException;
import com.orchestral.forms.api.configuration.Parameter;
import com.orchestral.forms.api.configuration.ParameterSet;
import com.orchestral.forms.api.configuration.RequiredParameter;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import nz.co.orion.hms2.httpclient.HttpSenderUtils;

public class HttpClientTransportBase
{

    // Static config

    public static final RequiredParameter BASE_URL = new RequiredParameter("baseURL");
    public static final RequiredParameter REQUEST_PATH = new RequiredParameter("requestPath");

    public static final Parameter PROXY_HOST = new Parameter("proxyHost");
    public static final Parameter PROXY_PORT = new Parameter("proxyPort");
    public static final Parameter PROXY_USERNAME = new Parameter("proxyUserName");
    public static final Parameter PROXY_PASSWORD = new Parameter("proxyPassword");

    /**
     * The second constructor argument is a string that goes with the parameter name, such as
     * "180000" for soTimeout.
     */
    public static final Parameter SO_TIMEOUT = new Parameter("soTimeout", "180000");
    public static final Parameter CONNECTION_TIMEOUT = new Parameter("connectionTimeout", "120000");
    public static final Parameter CONNECTION_POOL_TIMEOUT = new Parameter("connectionPoolTimeout", "300000");
    public static final Parameter MAX_CONNECTION_PER_HOST = new Parameter("maxConnectionPerHost", "10");

    public static final Parameter USE_HMS_USER_KEYSTORE = new Parameter("useHMSUserKeyStore");
    public static final RequiredParameter HTTPS_HMS_USER = new RequiredParameter("httpsHMSUser");
    public static final Parameter KEY_STORE = new Parameter("keystore");
    public static final Parameter KEY_STORE_TYPE = new Parameter("keystoreType", "JKS");
    public static final Parameter KEY_STORE_PASS = new Parameter("keystorePassword");
    public static final Parameter TRUST_STORE = new Parameter("trustStore");
    public static final Parameter TRUST_STORE_PASS = new Parameter("trustStorePassword");

    public static final Parameter VERIFY_HOSTNAME = new Parameter("verifyHostname", "true");

    public static final Parameter CONNECTION_RESTRICT_CIPHER_SET = new Parameter("connectionRestrictCipherSet");
    public static final Parameter CONNECTION_RESTRICT_CIPHER = new Parameter("connectionRestrictCipher");

    protected String[] restrictedCipherSet;
    protected boolean restrictCipher;
    /**
     * Static, so one value is shared by every instance; XMLSignatureTransformer increments it and
     * SubmissionGatewayTransportConfig checks it against zero.
     */
    public static int counter;

    public String[] getRestrictedCipherSet()
    {
        // Returns the field as stored, which is null until something assigns it.
        return restrictedCipherSet;
    }

    /**
     * @return the restrictCipher
     */
    public boolean isRestrictCipher()
    {
        return restrictCipher;
    }

    /**
     * Method to load the Https keystore.
     * 
     * @return KeyStore
     * @throws ConfigurationException
     *             exception
     */
    protected KeyStore getHttpsKeyStore() throws ConfigurationException
    {

        try
        {
            // HttpSenderUtils can fail with either a GeneralSecurityException or the hms2
            // SecurityException; both are wrapped with the same message, so callers only handle
            // ConfigurationException.
            return HttpSenderUtils.getHttpsKeyStore();
        }
        catch (GeneralSecurityException e)
        {
            throw new ConfigurationException("error when load https key store.", e);
        }
        catch (nz.co.orion.hms2.exception.SecurityException e)
        {
            throw new ConfigurationException("error when load https key store.", e);
        }
    }

    /**
     * Method to load the Https trust store.
     * 
     * @return KeyStore
     * @throws ConfigurationException
     *             exception
     */
    protected KeyStore getHttpsTrustStore() throws ConfigurationException
    {
        // Unlike the key-store loader, this has no checked security exceptions to translate, so
        // the result is passed straight through.
        return HttpSenderUtils.getHttpsTrustStore();

    }

    /**
     * Get SoTimeout from parameter set.
     * 
     * @param parameterSet
     *            parameterSet
     * @return int
     * @throws ConfigurationException
     *             exception
     */
    protected int getSoTimeout(final ParameterSet parameterSet) throws ConfigurationException
    {
        // "180000" parses to 180000, a null or empty value gives 0, and a value like "3m" raises
        // ConfigurationException quoting the bad text.
        final String str = parameterSet.getProperty(SO_TIMEOUT);
        if (str != null && str.length() > 0)
        {
            try
            {
                return Integer.parseInt(str);
            }
            catch (NumberFormatException nfe)
            {
                throw new ConfigurationException("soTimeout configuration is invalid: " + str, nfe);
            }
        }

        // Zero is returned when no value is configured; how the receiving client treats 0 is up to
        // that client.
        return 0;
    }

    /**
     * Get Connection timeout from parameter set.
     * 
     * @param parameterSet
     *            parameterSet
     * @return int
     * @throws ConfigurationException
     *             exception
     */
    protected int getConnectionTimeout(final ParameterSet parameterSet) throws ConfigurationException
    {
        // Same parsing rules as getSoTimeout, applied to the connectionTimeout key.
        final String str = parameterSet.getProperty(CONNECTION_TIMEOUT);
        if (str != null && str.length() > 0)
        {
            try
            {
                return Integer.parseInt(str);
            }
            catch (NumberFormatException nfe)
            {
                throw new ConfigurationException("connectionTimeout configuration is invalid: " + str, nfe);
            }
        }

        return 0;
    }

}
