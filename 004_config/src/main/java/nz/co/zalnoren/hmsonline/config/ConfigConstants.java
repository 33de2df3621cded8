package nz.co.zalnoren.hmsonline.config;

/**
 * Default keystore file names; the client keystore and client truststore default to the same file
 * name, so both resolve to one store unless configured apart.
 */
public interface ConfigConstants
{
    /*
     * Following are default names for keystores
     */
    /** HTTP Server keystore */
    public static final String DEFAULT_HTTP_SERVER_KEYSTORE = "httpserver.keystore";

    /** HTTP Client keystore */
    public static final String DEFAULT_HTTP_CLIENT_KEYSTORE = "httpclient.keystore";

    /** HTTP Client truststore */
    public static final String DEFAULT_HTTP_CLIENT_TRUST_STORE = "httpclient.keystore";

    /** WS-Security keystore */
    public static final String DEFAULT_WS_SECURITY_KEY_STORE = "wssecurity.keystore";
}
