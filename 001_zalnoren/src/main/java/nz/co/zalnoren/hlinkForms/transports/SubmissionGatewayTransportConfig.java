/*
 * Builds the transport parameter map for the submission gateway from the forms carrier settings in
 * the QuantumConfig singleton. The map keys are the parameter names declared in
 * HttpClientTransportBase. Every value is stored as a string, and optional proxy settings are
 * added only when present. The method also increments its own static counter when
 * HttpClientTransportBase.counter is nonzero.
 */
package nz.co.zalnoren.hlinkForms.transports;

import java.util.HashMap;
import java.util.Map;

import nz.co.zalnoren.hmsonline.config.FormsCarrierSettings;
import nz.co.zalnoren.hmsonline.config.QuantumConfig;

public class SubmissionGatewayTransportConfig
{

    public static int counter;

    public SubmissionGatewayTransportConfig()
    {
    }

    /**
     * Get transport parameters.
     * 
     * @return Map
     */
    public Map getTransportParameters()
    {
        // The settings are fetched again on each call, so each map reflects the configuration at
        // the time it is built.
        final FormsCarrierSettings carrierSettings = QuantumConfig.getInstance().getFormsSettings();

        // Raw map holding String values; numeric and boolean settings are converted with "" +
        // value.
        final Map params = new HashMap();
        params.put(HttpClientTransportBase.BASE_URL.getName(), carrierSettings.getQuantumServerBaseURL());
        // Optional string settings are only added when non-null, so an absent setting means a
        // missing key, not a null value.
        if (carrierSettings.getProxyHost() != null)
        {
            params.put(HttpClientTransportBase.PROXY_HOST.getName(), carrierSettings.getProxyHost());
        }
        // Always added, even without a proxy host; concatenation turns a port such as 8080 into
        // "8080".
        params.put(HttpClientTransportBase.PROXY_PORT.getName(), "" + carrierSettings.getProxyPort());
        if (carrierSettings.getProxyUserName() != null)
        {
            params.put(HttpClientTransportBase.PROXY_USERNAME.getName(), carrierSettings.getProxyUserName());
        }
        if (carrierSettings.getProxyPassword() != null)
        {
            params.put(HttpClientTransportBase.PROXY_PASSWORD.getName(), carrierSettings.getProxyPassword());
        }
        // A timeout of 120000 becomes "120000", which HttpClientTransportBase.getConnectionTimeout
        // later parses back with Integer.parseInt.
        params.put(HttpClientTransportBase.CONNECTION_TIMEOUT.getName(), "" + carrierSettings.getConnectionTimeout());
        params.put(HttpClientTransportBase.SO_TIMEOUT.getName(), "" + carrierSettings.getSoTimeout());
        params.put(HttpClientTransportBase.CONNECTION_POOL_TIMEOUT.getName(), "" + carrierSettings.getConnectionPoolTimeout());
        params.put(HttpClientTransportBase.MAX_CONNECTION_PER_HOST.getName(), "" + carrierSettings.getMaxConnectionPerHost());
        // A boolean setting becomes "true" or "false".
        params.put(HttpClientTransportBase.VERIFY_HOSTNAME.getName(), "" + carrierSettings.getVerifyHostname());
        // Reads the static counter that XMLSignatureTransformer increments; only a nonzero value
        // moves this class's own counter.
        if (HttpClientTransportBase.counter != 0)
        {
            counter++;
        }
        return params;
    }

}
