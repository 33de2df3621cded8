package nz.co.zalnoren.hmsonline.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the forms carriers: the Submission Gateway base URL, the HTTP client pool and the
 * per form request paths, keyed by application, version and event.
 */
public class FormsCarrierSettings extends CommonHttpClientSettings
{
    public static final int DEFAULT_CONNECTION_POOL_TIMEOUT = 300000;
    public static final int DEFAULT_MAX_CONNECTION_PER_HOST = 10;

    private final String quantumServerBaseURL;
    private final int connectionPoolTimeout;
    private final int maxConnectionPerHost;

    /**
     * The superclass constructor runs first, so the shared client.* settings are read before
     * these.
     */
    public FormsCarrierSettings() {
        quantumServerBaseURL = getSetting(OnlineProfileConstants.CLIENT_QUANTUM_SERVER_BASE_URL);
        connectionPoolTimeout = getIntSetting(OnlineProfileConstants.CLIENT_CONNECTION_POOL_TIMEOUT, DEFAULT_CONNECTION_POOL_TIMEOUT);
        maxConnectionPerHost = getIntSetting(OnlineProfileConstants.CLIENT_MAX_CONNECTION_PER_HOST, DEFAULT_MAX_CONNECTION_PER_HOST);
    }

    /**
     * The form key is application.version.event, e.g. ACC.1.0.ACC45.
     */
    static String formKey(String application, String version, String event) {
        // The parts are not escaped, so dotted parts can collide. For example, ("A.1", "0", "E")
        // and ("A", "1.0", "E") both give A.1.0.E.
        return application + "." + version + "." + event;
    }

    /**
     * Returns forms.requestPath.{application}.{version}.{event}, or null when not configured.
     */
    public String getFormsRequestPath(String application, String version, String event) {
        return getSetting(OnlineProfileConstants.FORMS_REQUEST_PATH_PREFIX + formKey(application, version, event));
    }

    /**
     * Returns forms.schema.{application}.{version}.{event}, the form's schema file, or null.
     */
    public String getFormsSchema(String application, String version, String event) {
        return getSetting(OnlineProfileConstants.FORMS_SCHEMA_PREFIX + formKey(application, version, event));
    }

    /**
     * True when forms.validation lists this form; entries are separated by PROPERTY_DELIMITER.
     */
    public boolean getRequireValidation(String application, String version, String event) {
        String forms = getSetting(OnlineProfileConstants.FORMS_REQUIRE_VALIDATION);
        if (forms == null) {
            return false;
        }
        String key = formKey(application, version, event);
        // split takes PROPERTY_DELIMITER as a regular expression. Each entry is trimmed and
        // compared without case, so " acc.1.0.acc45" matches ACC.1.0.ACC45.
        for (String form : forms.split(OnlineProfileConstants.PROPERTY_DELIMITER)) {
            if (form.trim().equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The transformers' parameters: FormsCarrier.parameters as name=value entries separated by
     * PROPERTY_DELIMITER.
     */
    public Map<String, String> getCarrierParameters() {
        // The map is always a new one, and empty when the setting is missing.
        Map<String, String> parameters = new HashMap<String, String>();
        String value = getSetting(OnlineProfileConstants.FORMSCARRIER_PARAMETERS);
        if (value != null) {
            for (String entry : value.split(OnlineProfileConstants.PROPERTY_DELIMITER)) {
                int eq = entry.indexOf('=');
                // Entries with no '=' or an empty name are skipped. Only the first '=' splits, so
                // a value may contain '='. For a repeated name the last entry wins.
                if (eq > 0) {
                    parameters.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
                }
            }
        }
        return parameters;
    }

    public String getQuantumServerBaseURL() {
        return quantumServerBaseURL;
    }

    public int getConnectionPoolTimeout() {
        return connectionPoolTimeout;
    }

    public int getMaxConnectionPerHost() {
        return maxConnectionPerHost;
    }
}
