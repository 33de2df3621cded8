/*
 * Reads the client.hpac.sa.* address and the client key and trust store settings once, in the
 * constructor, through the inherited helpers. The scheme falls back to https and the port to -1.
 * Each store name falls back to its default file and is resolved under the certs directory. Host,
 * paths and passwords stay null when they are not set.
 */
package nz.co.zalnoren.hmsonline.config;

import nz.co.zalnoren.hmsonline.startup.Environment;

/**
 * Settings of the HealthPac Special Authority client: the client.hpac.sa.* address of the service
 * and the client key and trust stores under certs.
 */
public class HealthPacAgentSettings extends CommonHttpClientSettings
{
    private final String scheme;
    private final String host;
    private final int port;
    private final String applicationRequestPath;
    private final String enquiryRequestPath;
    private final String keystoreFile;
    private final String trustStoreFile;
    private final String keyStorePass;
    private final String trustStorePass;

    public HealthPacAgentSettings() {
        String s = getSetting(OnlineProfileConstants.CLIENT_HPAC_SA_SCHEME);
        // Only null needs checking, because getSetting already turned a blank value into null.
        scheme = (s == null) ? "https" : s;
        host = getSetting(OnlineProfileConstants.CLIENT_HPAC_SA_HOST);
        // -1 marks a port that is not configured.
        port = getIntSetting(OnlineProfileConstants.CLIENT_HPAC_SA_PORT, -1);
        applicationRequestPath = getSetting(OnlineProfileConstants.CLIENT_HPAC_SA_APPLICATION_REQUEST_PATH);
        enquiryRequestPath = getSetting(OnlineProfileConstants.CLIENT_HPAC_SA_ENQUIRY_REQUEST_PATH);
        keystoreFile = resolveStore(OnlineProfileConstants.CLIENT_KEYSTORE_FILE, ConfigConstants.DEFAULT_HTTP_CLIENT_KEYSTORE);
        trustStoreFile = resolveStore(OnlineProfileConstants.CLIENT_TRUST_STORE_FILE, ConfigConstants.DEFAULT_HTTP_CLIENT_TRUST_STORE);
        // Passwords stay null when they are missing, unlike the store files, which always get a
        // default.
        keyStorePass = getSetting(OnlineProfileConstants.CLIENT_KEYSTORE_PASS);
        trustStorePass = getSetting(OnlineProfileConstants.CLIENT_TRUST_STORE_PASS);
    }

    /**
     * Takes the configured file name, or defaultFile when the key is blank or missing, and
     * resolves it with Environment.resolvePath against CERTS_DIR. For example, with no client key
     * store set, the result is the default client key store name under certs.
     */
    private static String resolveStore(String key, String defaultFile) {
        String file = getSetting(key);
        return Environment.resolvePath(Environment.CERTS_DIR, file == null ? defaultFile : file);
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getApplicationRequestPath() {
        return applicationRequestPath;
    }

    public String getEnquiryRequestPath() {
        return enquiryRequestPath;
    }

    public String getKeystoreFile() {
        return keystoreFile;
    }

    public String getTrustStoreFile() {
        return trustStoreFile;
    }

    public String getKeyStorePass() {
        return keyStorePass;
    }

    public String getTrustStorePass() {
        return trustStorePass;
    }
}
