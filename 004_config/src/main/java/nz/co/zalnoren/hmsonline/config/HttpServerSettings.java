/*
 * Loads the server.* keys into mutable fields with fixed defaults; setters change only this object
 * until persist() writes every field back to the shared profile and saves it. The key store path,
 * password and type are not fields: they are read from the profile on each call and persist() does
 * not write them. Values are trimmed, and numbers that are missing or fail to parse fall back to
 * their defaults.
 */
package nz.co.zalnoren.hmsonline.config;

import java.io.IOException;

import nz.co.zalnoren.hmsonline.startup.Environment;

/**
 * Settings of the embedded HTTP server that carries the SOAP services, read from the server.* keys
 * of the online profile on construction and written back by persist().
 */
public class HttpServerSettings
{

    /**
     * Both the constructor and persist() use this same key.
     */
    private static final String EXTERNAL_URL = "server.externalURL";

    private String scheme;
    private String address;
    private int port;
    private String proxyName;
    private int proxyPort;
    private int connectionTimeout;
    private int acceptCount;
    private int minProcessors;
    private int maxProcessors;
    private String externalURL;
    private boolean enableLookups;

    public HttpServerSettings(int whichServer) {
        // Defaults: http on port 8080, an empty address, proxy port 0, timeout 20000, accept count
        // 10, and between 5 and 75 processors.
        scheme = value(OnlineProfileConstants.SERVER_SCHEME, "http");
        address = value(OnlineProfileConstants.SERVER_ADDRESS, "");
        port = intValue(OnlineProfileConstants.SERVER_PORT, 8080);
        proxyName = value(OnlineProfileConstants.SERVER_PROXY_NAME, "");
        proxyPort = intValue(OnlineProfileConstants.SERVER_PROXY_PORT, 0);
        connectionTimeout = intValue(OnlineProfileConstants.SERVER_CONNECTION_TIMEOUT, 20000);
        acceptCount = intValue(OnlineProfileConstants.SERVER_ACCEPT_COUNT, 10);
        minProcessors = intValue(OnlineProfileConstants.SERVER_MIN_PROCESSORS, 5);
        maxProcessors = intValue(OnlineProfileConstants.SERVER_MAX_PROCESSORS, 75);
        externalURL = value(EXTERNAL_URL, "");
        // Boolean.parseBoolean gives true only for "true" in any case; any other text gives false.
        enableLookups = Boolean.parseBoolean(value(OnlineProfileConstants.SERVER_ENABLE_LOOKUPS, "false"));
    }

    /**
     * Only a missing key takes the default: a present but blank value comes back as "", unlike
     * getSetting in the client settings.
     */
    private static String value(String key, String defaultValue) {
        String value = OnlineProfile.getInstance().getProfileSetting(key);
        return (value == null) ? defaultValue : value.trim();
    }

    /**
     * A missing key yields "", which fails to parse, so the default applies. For example " 9090 "
     * is trimmed and gives 9090, while "80x" gives the default.
     */
    private static int intValue(String key, int defaultValue) {
        try {
            return Integer.parseInt(value(key, ""));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The server key store: server.secure.keyStoreFile, by default httpserver.keystore, under
     * certs.
     */
    public static String getKeyStoreFilePath() {
        // A missing or blank key falls back to the default server key store name before resolving
        // under certs; being static, it can be called without loading the other settings.
        String file = value(OnlineProfileConstants.SERVER_SECURE_KEYSTORE_FILE, "");
        if (file.length() == 0) {
            file = ConfigConstants.DEFAULT_HTTP_SERVER_KEYSTORE;
        }
        return Environment.resolvePath(Environment.CERTS_DIR, file);
    }

    /**
     * Read afresh from the profile on each call; "" when it is not set.
     */
    public String getKeyStorePass() {
        return value(OnlineProfileConstants.SERVER_SECURE_KEYSTORE_PASS, "");
    }

    /**
     * server.secure.keyStoreType, JKS when it is not set.
     */
    public String getKeyStoreType() {
        String type = value(OnlineProfileConstants.SERVER_SECURE_KEYSTORE_TYPE, "");
        return (type.length() == 0) ? "JKS" : type;
    }

    public boolean isSecure() {
        // Only the scheme https, in any case, counts as secure.
        return "https".equalsIgnoreCase(scheme);
    }

    /**
     * Writes the settings back to the online profile and saves it.
     */
    public void persist() throws IOException {
        // All eleven fields are set on the profile before save(); if save() throws, the profile
        // object already holds the new values.
        OnlineProfile profile = OnlineProfile.getInstance();
        profile.setProfileSetting(OnlineProfileConstants.SERVER_SCHEME, scheme);
        profile.setProfileSetting(OnlineProfileConstants.SERVER_ADDRESS, address);
        // Numbers are written as decimal strings, which intValue parses back on the next load.
        profile.setProfileSetting(OnlineProfileConstants.SERVER_PORT, String.valueOf(port));
        profile.setProfileSetting(OnlineProfileConstants.SERVER_PROXY_NAME, proxyName);
        profile.setProfileSetting(OnlineProfileConstants.SERVER_PROXY_PORT, String.valueOf(proxyPort));
        profile.setProfileSetting(OnlineProfileConstants.SERVER_CONNECTION_TIMEOUT, String.valueOf(connectionTimeout));
        profile.setProfileSetting(OnlineProfileConstants.SERVER_ACCEPT_COUNT, String.valueOf(acceptCount));
        profile.setProfileSetting(OnlineProfileConstants.SERVER_MIN_PROCESSORS, String.valueOf(minProcessors));
        profile.setProfileSetting(OnlineProfileConstants.SERVER_MAX_PROCESSORS, String.valueOf(maxProcessors));
        profile.setProfileSetting(EXTERNAL_URL, externalURL);
        profile.setProfileSetting(OnlineProfileConstants.SERVER_ENABLE_LOOKUPS, String.valueOf(enableLookups));
        profile.save();
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProxyName() {
        return proxyName;
    }

    public void setProxyName(String proxyName) {
        this.proxyName = proxyName;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getAcceptCount() {
        return acceptCount;
    }

    public void setAcceptCount(int acceptCount) {
        this.acceptCount = acceptCount;
    }

    public int getMinProcessors() {
        return minProcessors;
    }

    public void setMinProcessors(int minProcessors) {
        this.minProcessors = minProcessors;
    }

    public int getMaxProcessors() {
        return maxProcessors;
    }

    public void setMaxProcessors(int maxProcessors) {
        this.maxProcessors = maxProcessors;
    }

    public String getExternalURL() {
        return externalURL;
    }

    public void setExternalURL(String externalURL) {
        this.externalURL = externalURL;
    }

    public boolean getEnableLookups() {
        return enableLookups;
    }

    public void setEnableLookups(boolean enableLookups) {
        this.enableLookups = enableLookups;
    }
}
