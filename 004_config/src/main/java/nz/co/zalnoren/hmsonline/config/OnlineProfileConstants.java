/*
 * Lists the property keys under which the online profile stores its settings. Each constant is
 * only a key name. Values are read with OnlineProfile.getProfileSetting and written with
 * setProfileSetting, as QuantumConfig and RequestComposerSettings do, and the code that reads a
 * key decides its type, default and parsing. Most keys are dotted and grouped by their first
 * segment (system, formsdirector, server, fileServer, client, forms, session, hms.ws, hpac.sa,
 * cache). Changing a string changes which stored entry a lookup asks for, while renaming a
 * constant only affects callers at compile time.
 */
package nz.co.zalnoren.hmsonline.config;

/**
 * Declared as an interface, so every field is implicitly public static final and the repeated
 * modifiers add nothing. The shown callers refer to the keys qualified, as
 * OnlineProfileConstants.NAME, rather than by implementing the interface.
 */
public interface OnlineProfileConstants {
	// System configurations
	public static final String SYSTEM_MAX_MEMORY = "system.maxMemory";
	public static final String SYSTEM_ADMIN_PORT = "system.admin.port";
	public static final String SYSTEM_FILE_TRANSFER_SERVER_RUN = "system.fileTransferServer.run";
	public static final String SYSTEM_VERSION = "system.version";
	public static final String SYSTEM_ACTIVATION_CODE = "system.activationCode";
	public static final String SYSTEM_SOAP_SERVER_RUN = "system.soapServer.run";
	public static final String SYSTEM_SG_PRODUCT_NAME = "system.sg.product.name";
	public static final String SYSTEM_SG_PRODUCT_VERSION = "system.sg.product.version";

	// Forms Director configuration settings
	public static final String FORMS_DIRECTOR_RESTRICT_CIPHER_SET= "formsdirector.restrictCipherSet";
	/**
	 * Differs from the key above only by the trailing "Set", so the two are separate profile
	 * entries and a lookup must use the exact string.
	 */
	public static final String FORMS_DIRECTOR_RESTRICT_CIPHER = "formsdirector.restrictCipher";
	/**
	 * QuantumConfig.isFormsDirectorEnabled looks this key up on every call instead of holding it
	 * in a field.
	 */
	public static final String FORMS_DIRECTOR_ENABLED = "formsdirector.enabled";
	public static final String FORMS_DIRECTOR_PORT = "formsdirector.port";
	public static final String FORMS_DIRECTOR_MIN_THREADS = "formsdirector.minThreads";
	public static final String FORMS_DIRECTOR_MAX_THREADS = "formsdirector.maxThreads";
	public static final String FORMS_DIRECTOR_RESOLVE_NAMES = "formsdirector.resolveNames";
	public static final String FORMS_DIRECTOR_MAX_IDLE_TIME_OUT = "formsdirector.maxIdleTimeout";
	public static final String FORMS_DIRECTOR_SCAVENGE_PERIOD = "formsdirector.scavengePeriod";
	public static final String FORMS_DIRECTOR_LOCAL_URL_MAPPING_ENABLED = "formsdirector.localUrlMappingEnabled";
	public static final String FORMS_DIRECTOR_DUMMY_LOGGING_ENABLED = "formsdirector.dummyLoggingEnabled";
	public static final String FORMS_DIRECTOR_MAX_FILE_UPLOAD_SIZE = "formsdirector.maxFileUploadSize";
	public static final String FORMS_DIRECTOR_MAX_FORM_CONTENT_SIZE = "formsdirector.maxFormContentSize";
	public static final String FORMS_DIRECTOR_MAX_TOTAL_CACHE_SIZE = "formsdirector.maxTotalCacheSize";
	public static final String FORMS_DIRECTOR_SET_SECURE_COOKIE_TAG = "formsdirector.secureCookie";
   public static final String FORMS_DIRECTOR_CALLBACK_WHITE_LISTING_ENABLED="formsdirector.callback.whitelisting.enabled";
   public static final String FORMS_DIRECTOR_CALLBACK_WHITE_LIST="formsdirector.callback.whitelist";
	
	//Server Profile configuration settings
	public static final String SERVER_SCHEME = "server.scheme";
	/**
	 * Every key in this server group except server.ntservice.properties.file has a twin under the
	 * fileServer prefix further down, with the same suffix.
	 */
	public static final String SERVER_ADDRESS = "server.address";
	public static final String SERVER_PORT = "server.port";
	public static final String SERVER_CONNECTION_TIMEOUT = "server.connectionTimeout";
	public static final String SERVER_MIN_PROCESSORS = "server.minProcessors";
	public static final String SERVER_MAX_PROCESSORS = "server.maxProcessors";
	public static final String SERVER_ENABLE_LOOKUPS = "server.enableLookups";
	public static final String SERVER_ACCEPT_COUNT = "server.acceptCount";
	public static final String SERVER_USE_URI_VALIDATION_HACK = "server.useURIValidationHack";
	public static final String SERVER_DISABLE_UPLOAD_TIMEOUT = "server.disableUploadTimeout";
	public static final String SERVER_PROXY_NAME = "server.proxyName";
	public static final String SERVER_PROXY_PORT = "server.proxyPort";
	public static final String SERVER_TCP_NO_DELAY = "server.tcpNoDelay";
	public static final String SERVER_BUFFER_SIZE = "server.bufferSize";
	public static final String SERVER_SECURE_SOCKET_FACTORY = "server.secure.socketFactory";
	public static final String SERVER_SECURE_CLIENT_AUTH = "server.secure.clientAuth";
	public static final String SERVER_SECURE_PROTOCOL = "server.secure.protocol";
	public static final String SERVER_SECURE_KEYSTORE_FILE = "server.secure.keyStoreFile";
	public static final String SERVER_SECURE_KEYSTORE_PASS = "server.secure.keyStorePass";
	public static final String SERVER_SECURE_KEYSTORE_TYPE = "server.secure.keyStoreType";
	public static final String SERVER_SECURE_CERT_VALIDITY = "server.secure.cert.validity";
	public static final String SERVER_NTSERVICE_PROPERTIES_FILE = "server.ntservice.properties.file";

	// File Server Profile configuration settings
    public static final String FILE_SERVER_SCHEME = "fileServer.scheme";
    /**
     * Besides the twins of the server keys, this group adds an external address, an external port,
     * a keystore user and an upload path, none of which the server group has.
     */
    public static final String FILE_SERVER_ADDRESS = "fileServer.address";
    public static final String FILE_SERVER_EXTERNAL_ADDRESS = "fileServer.externalAddress";
    public static final String FILE_SERVER_EXTERNAL_PORT = "fileServer.externalPort";
    public static final String FILE_SERVER_PORT = "fileServer.port";
    public static final String FILE_SERVER_CONNECTION_TIMEOUT = "fileServer.connectionTimeout";
    public static final String FILE_SERVER_MIN_PROCESSORS = "fileServer.minProcessors";
    public static final String FILE_SERVER_MAX_PROCESSORS = "fileServer.maxProcessors";
    public static final String FILE_SERVER_ENABLE_LOOKUPS = "fileServer.enableLookups";
    public static final String FILE_SERVER_ACCEPT_COUNT = "fileServer.acceptCount";
    public static final String FILE_SERVER_USE_URI_VALIDATION_HACK = "fileServer.useURIValidationHack";
    public static final String FILE_SERVER_DISABLE_UPLOAD_TIMEOUT = "fileServer.disableUploadTimeout";
    public static final String FILE_SERVER_PROXY_NAME = "fileServer.proxyName";
    public static final String FILE_SERVER_PROXY_PORT = "fileServer.proxyPort";
    public static final String FILE_SERVER_TCP_NO_DELAY = "fileServer.tcpNoDelay";
    public static final String FILE_SERVER_BUFFER_SIZE = "fileServer.bufferSize";
    public static final String FILE_SERVER_SECURE_SOCKET_FACTORY = "fileServer.secure.socketFactory";
    public static final String FILE_SERVER_SECURE_CLIENT_AUTH = "fileServer.secure.clientAuth";
    public static final String FILE_SERVER_SECURE_PROTOCOL = "fileServer.secure.protocol";
	public static final String FILE_SERVER_SECURE_KEYSTORE_FILE = "fileServer.secure.keyStoreFile";
    public static final String FILE_SERVER_SECURE_KEYSTORE_USER = "fileServer.secure.keyStoreUser";
    public static final String FILE_SERVER_SECURE_KEYSTORE_PASS = "fileServer.secure.keyStorePass";
    public static final String FILE_SERVER_SECURE_KEYSTORE_TYPE = "fileServer.secure.keyStoreType";
    public static final String FILE_SERVER_SECURE_CERT_VALIDITY = "fileServer.secure.cert.validity";
    public static final String FILE_SERVER_UPLOAD_PATH = "fileServer.upload.path";
    
    // Download context paths
    public static final String FILE_SERVER_DOWNLOAD_COMMIT_PATH = "fileServer.download.commit.path"; 
    public static final String FILE_SERVER_DOWNLOAD_CONTEXT_PATH = "fileServer.download.context.path";
    
    // URL mapping for download and upload
    public static final String FILE_SERVER_EXTERNAL_URL = "fileServer.externalURL";

    // File Upload configuration setting
    public static final String FILE_UPLOAD_MAX_SIZE = "fileServer.max.size";
    /**
     * Although the constants are named FILE_UPLOAD, both size keys sit under the fileServer
     * prefix, so they are stored with the file server entries rather than in a group of their own.
     */
    public static final String FILE_UPLOAD_MEMORY_SIZE = "fileServer.memory.size";
    
    // Client Profile configurtion settings
	public static final String CLIENT_HPAC_SA_SCHEME = "client.hpac.sa.scheme";
	/**
	 * The HPAC SA client endpoint is split across separate keys for scheme, host, port and two
	 * request paths, so each part can be set on its own.
	 */
	public static final String CLIENT_HPAC_SA_HOST = "client.hpac.sa.host";
	public static final String CLIENT_HPAC_SA_PORT = "client.hpac.sa.port";
	public static final String CLIENT_HPAC_SA_APPLICATION_REQUEST_PATH = "client.hpac.sa.applicationWS.requestPath";
	public static final String CLIENT_HPAC_SA_ENQUIRY_REQUEST_PATH = "client.hpac.sa.enquiryWS.requestPath";
	public static final String CLIENT_QUANTUM_SERVER_BASE_URL = "client.quantumServerBaseURL";
	public static final String CLIENT_PROXY_HOST = "client.proxyHost";
	public static final String CLIENT_PROXY_PORT = "client.proxyPort";
	public static final String CLIENT_PROXY_USERNAME = "client.proxyUserName";
	public static final String CLIENT_PROXY_PASSWORD = "client.proxyPassword";
	public static final String CLIENT_SO_TIMEOUT = "client.soTimeout";
	public static final String CLIENT_CONNECTION_TIMEOUT = "client.connectionTimeout";
	
	// Client Security Configuration settings
	public static final String CLIENT_KEYSTORE_FILE = "client.keyStoreFile";
	public static final String CLIENT_KEYSTORE_PASS = "client.keyStorePass";
	public static final String CLIENT_TRUST_STORE_FILE = "client.trustStoreFile";
	public static final String CLIENT_TRUST_STORE_PASS = "client.trustStorePass";
    public static final String CLIENT_VERIFY_HOSTNAME = "client.verifyHostname";

    //Client HTTP Transport settings
    public static final String CLIENT_CONNECTION_POOL_TIMEOUT = "client.connectionPoolTimeOut";
    public static final String CLIENT_MAX_CONNECTION_PER_HOST = "client.maxConnectionPerHost";
    /**
     * Listed with the client transport keys, but its value starts with "forms.", not "client.", so
     * it belongs to the forms entries in the profile.
     */
    public static final String FORMS_HTTPS_USE_HMS_USER_KEYSTORE="forms.https.useHMSUserKeyStore";
	
	// ZalnoRen Quantum Forms Server configurations
	public static final String FORMS_DISPLAY_RESOLUTION = "forms.display.resolution";
	/**
	 * The constant name says REQUIRE_VALIDATION, but the stored key is just forms.validation, and
	 * lookups use that string.
	 */
	public static final String FORMS_REQUIRE_VALIDATION = "forms.validation";
	public static final String FORMS_MAX_MESSAGE_SIZE = "forms.max.message.size";
	/**
	 * This key and the two after it end in a dot, so they are prefixes rather than complete keys;
	 * a full key is the prefix followed by a further name, for example "forms.schema." plus a
	 * suffix.
	 */
	public static final String FORMS_REQUEST_PATH_PREFIX = "forms.requestPath.";
	public static final String FORMS_SCHEMA_PREFIX = "forms.schema.";
	public static final String FORMS_NAMESPACE_PREFIX = "forms.namespace.";

	// Session Configurations
	public static final String SESSION_TIMEOUT = "session.timeoutInSeconds";
	/**
	 * The timeout and the check interval are expressed in seconds, as both key names state.
	 */
	public static final String SESSION_CHECK_INTERVAL = "session.checkIntervalInSeconds";
	public static final String SESSION_MAX_SESSION_ALLOWED = "session.maxSessionAllowed";
	public static final String SESSION_LIMIT_ONE_SESSION_PER_USER = "limitOneSessionPerUser";

	// Web Services customisation
	public static final String WSDL_DIRNAME = "wsdl.dirname";
	public static final String HMS_WS_ENDPOINT_PROFILE = "hms.ws.endpoint.profile";
	public static final String HMS_WS_DISABLECAPTURESTACKTRACE = "hms.ws.disablecapturestacktrace";
	/**
	 * Error and debug logging each have a matching set of keys for log, backup size, backup count
	 * and log direction, and only debug has an extra enabled switch.
	 */
	public static final String HMS_WS_ERROR_LOG = "hms.ws.error.log";
	public static final String HMS_WS_DEBUG_LOG = "hms.ws.debug.log";
	public static final String HMS_WS_DEBUG_LOG_ENABLED = "hms.ws.debug.log.enabled";
	public static final String HMS_WS_ERROR_BACKUPSIZE = "hms.ws.error.backupsize";
	public static final String HMS_WS_DEBUG_BACKUPSIZE = "hms.ws.debug.backupsize";
	public static final String HMS_WS_ERROR_BACKUPCOUNT = "hms.ws.error.backupcount";
	public static final String HMS_WS_DEBUG_BACKUPCOUNT = "hms.ws.debug.backupcount";
	public static final String HMS_WS_ERROR_LOGDIRECTION = "hms.ws.error.logdirection";
	public static final String HMS_WS_DEBUG_LOGDIRECTION = "hms.ws.debug.logdirection";
	public static final String HMS_WS_HTTP_AUTHENTICATION_ENABLED = "hms.ws.httpauthentication.enabled";
	
	// Request Composer Configurations
	public static final String HPAC_SA_TEMPLATE = "hpac.sa.template";
	public static final String HPAC_SA_TEMPLATE_APPLICATION = "hpac.sa.template.application";
	public static final String HPAC_SA_TEMPLATE_ENQUIRY_HISTORY = "hpac.sa.template.enquiryHistory";
	public static final String HPAC_SA_TEMPLATE_ENQUIRY_REMINDER = "hpac.sa.template.enquiryReminder";
	/**
	 * RequestComposerSettings parses this key and the encrypt key with Boolean.valueOf, so only
	 * the text "true", in any case, turns them on. A missing entry or any other text means off.
	 */
	public static final String HPAC_SA_SIGN = "hpac.sa.ws-security.sign";
	public static final String HPAC_SA_ENCRYPT = "hpac.sa.ws-security.encrypt";
	public static final String HPAC_SA_SIGNER = "hpac.sa.ws-security.signer";
	public static final String HPAC_SA_KEYSTORE_FILE = "hpac.sa.ws-security.keystoreFile";
	public static final String HPAC_SA_KEYSTORE_PASS = "hpac.sa.ws-security.keystorePass";
	/**
	 * Needed when encryption is on. RequestComposerSettings logs an error at construction if
	 * encrypt is true and this value is missing or empty.
	 */
	public static final String HPAC_SA_CERT_ALIAS = "hpac.sa.certAlias";
	/**
	 * Read as text: COMMENT and NONE, compared ignoring case, select those modes, and any other
	 * value, including a missing entry, selects HEADER.
	 */
	public static final String HPAC_SA_TRACKING = "hpac.sa.tracking";
	public static final String REQUEST_COMPOSERS = "requestComposers";
	public static final String REQUEST_COMPOSER_IBM_IMPL_TEMPLATE = "requestComposerIBM.template";

	// Admin Console
	public static final String ADMIN_PROPERTIES_FILE = "admin.properties.file";
	
	// Forms Carrier
	public static final String FORMSCARRIER_PARAMETERS = "FormsCarrier.parameters";
	
	/**
	 * Unlike the other constants, this is a separator string, not a profile key. A semicolon is
	 * not a regular-expression metacharacter, so it can be passed to String.split without
	 * escaping.
	 */
	public static final String PROPERTY_DELIMITER = ";";
	
	/**
	 * The cache keys below carry their time unit in the name, for example timeToIdleSeconds and
	 * timeToLiveSeconds, so their values are read as seconds.
	 */
	public static final String CACHE_FORM_NAME = "cache.form.name"; 
	public static final String CACHE_FORM_MAX_ELEMENTS_IN_MEMORY = "cache.form.maxElementsInMemory";
	public static final String CACHE_FORM_ETERNAL = "cache.formx.eternal";
	public static final String CACHE_FORM_OVERFLOW_TO_DISK  ="cache.form.overflowToDisk";
	public static final String CACHE_FORM_TIME_TO_IDLE = "cache.form.timeToIdleSeconds";
	public static final String CACHE_FORM_TIME_TO_LIVE = "cache.form.timeToLiveSeconds";
	public static final String CACHE_FORM_DISK_PERSISTENT = "cache.form.diskPersistent";
	public static final String CACHE_FORM_DISK_EXPIRY_THREAD_INTERVAL = "cache.form.diskExpiryThreadIntervalSeconds";
	public static final String CACHE_FORM_MEMORYSTORE_EVICTIONPOLICY = "cache.form.memoryStoreEvictionPolicy";	
}
