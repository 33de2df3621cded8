/*
 * Reads the client proxy, timeout and hostname-verification settings once, in the constructor,
 * into final fields, so later profile changes need a new object. Subclasses read their own keys
 * through the same protected helpers, which turn blank values into null so each default applies.
 */
package nz.co.zalnoren.hmsonline.config;

import nz.co.orion.hms2.Utils;

/**
 * The client.* settings shared by the HTTP clients: proxy and timeouts, read from the online
 * profile when the object is constructed.
 */
public class CommonHttpClientSettings
{
    /**
     * Used when the profile key is missing or blank.
     */
    public static final int DEFAULT_SO_TIMEOUT = 180000;
    public static final int DEFAULT_CONNECTION_TIMEOUT = 120000;

    private final String proxyHost;
    private final int proxyPort;
    private final String proxyUserName;
    private final String proxyPassword;
    private final int soTimeout;
    private final int connectionTimeout;
    private final boolean verifyHostname;

    public CommonHttpClientSettings() {
        proxyHost = getSetting(OnlineProfileConstants.CLIENT_PROXY_HOST);
        // A proxy port of 0 stands for a port that is not set.
        proxyPort = getIntSetting(OnlineProfileConstants.CLIENT_PROXY_PORT, 0);
        proxyUserName = getSetting(OnlineProfileConstants.CLIENT_PROXY_USERNAME);
        proxyPassword = getSetting(OnlineProfileConstants.CLIENT_PROXY_PASSWORD);
        soTimeout = getIntSetting(OnlineProfileConstants.CLIENT_SO_TIMEOUT, DEFAULT_SO_TIMEOUT);
        connectionTimeout = getIntSetting(OnlineProfileConstants.CLIENT_CONNECTION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT);
        // A blank or missing value reaches Utils.getBooleanValue as null, so hostname verification
        // defaults to on.
        verifyHostname = Utils.getBooleanValue(getSetting(OnlineProfileConstants.CLIENT_VERIFY_HOSTNAME), true);
    }

    /**
     * Returns the profile value, or null when it is missing or empty.
     */
    protected static String getSetting(String key) {
        String value = OnlineProfile.getInstance().getProfileSetting(key);
        // For example "  " gives null and " proxy " gives "proxy".
        return (value == null || value.trim().length() == 0) ? null : value.trim();
    }

    /**
     * A blank or missing key reaches Utils.getIntValue as null, together with the caller's
     * default.
     */
    protected static int getIntSetting(String key, int defaultValue) {
        return Utils.getIntValue(getSetting(key), defaultValue);
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public boolean getVerifyHostname() {
        return verifyHostname;
    }
}
