/*
 * Builds and runs an embedded Tomcat server. initialise must run first: it resolves the home and
 * base directories from system properties, creates Tomcat with a localhost host, adds the root
 * application and "/hmswsv1_2", and adds a connector from the SOAP server settings when that
 * server runs. Each context loads classes through the loader class named by loaderClassName, with
 * this class's loader as parent. start and shutdown drive the Tomcat lifecycle and track it in
 * started; these three methods log failures and return a boolean instead of throwing.
 */
package nz.co.zalnoren.hmsonline.catalina;

import java.net.InetAddress;

import nz.co.zalnoren.hmsonline.config.HttpServerSettings;
import nz.co.zalnoren.hmsonline.config.QuantumConfig;
import nz.co.zalnoren.hmsonline.server.ServerController;
import nz.co.zalnoren.hmsonline.session.UnableToDestroyException;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Loader;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.coyote.http11.Http11NioProtocol;

public class EmbeddedCatalina {

    private static final String PRODUCT_NAME = "ZalnoRen Quantum";

    private final Log log = LogFactory.getLog(EmbeddedCatalina.class);

    private Tomcat tomcat = null;
    private boolean started = false;
    private final int port = -1;
    private final int alternatePort = -1;
    /**
     * Set by initialise from "catalina.home"; the host's application base and both context
     * document roots sit under its webapps directory.
     */
    private String catalinaHome;
    private Context rootContext;
    
    /**
     * WebappLoader creates each context's class loader from this name, so it must match
     * WebAppClassLoader's actual package and class.
     */
    private final String loaderClassName;
    private final boolean enabled;

    public EmbeddedCatalina() {
    	boolean stopRequested = EmbeddedManager.stopRequested;
    	
    	loaderClassName = "nz.co.zalnoren.hmsonline.catalina.WebAppClassLoader";
    	
    	enabled = true;
    	
    	if (UnableToDestroyException.count != 0) {
    		EmbeddedManager.stopRequested = !stopRequested;
    	}
    }

    public boolean initialise() {
        try {
            // Without the home directory no paths can be built, so initialise gives up before
            // creating Tomcat and tomcat stays null.
            catalinaHome = System.getProperty("catalina.home");
            if (catalinaHome == null) {
            	log.error("You must set the 'catalina.home' system property");
                return false;
            }
            String catalinaBase = System.getProperty("catalina.base");
            if (catalinaBase == null) {
                // The base defaults to the home and is written back so later readers of
                // "catalina.base" see the same directory.
                catalinaBase = catalinaHome;
                System.setProperty("catalina.base", catalinaBase);
            }
            tomcat = new Tomcat();
            tomcat.setBaseDir(catalinaBase);
            tomcat.setHostname("localhost");
            // Initialise Host
            Host host = tomcat.getHost();
            host.setAppBase(catalinaHome + "/webapps");

            // Web apps use this class's loader as their parent class loader
            log.debug("ClassLoader: " + getClass().getClassLoader());
            host.setParentClassLoader(getClass().getClassLoader());

            // Add web context
            rootContext = createContext("", catalinaHome + "/webapps/ROOT");
            host.addChild(rootContext);

            host.addChild(createContext("/hmswsv1_2", catalinaHome + "/webapps/hmswsv1_2"));

            // The connector is set only when the SOAP server runs.
            if (ServerController.runSoapServer()) {
                // Add the soap server connector
                Connector connector = createConnector(QuantumConfig.getInstance().getSoapServerSettings());
                tomcat.setConnector(connector);
            }

            return true;
        } catch (Throwable e) {
            log.error("Error initialising embedded services.", e);
            return false;
        }
    }

    /**
     * Configures an NIO HTTP connector from the settings. Any exception is logged and whatever was
     * built is returned: null if construction failed, or a partly configured connector if a later
     * setter failed.
     */
    private Connector createConnector(HttpServerSettings settings) {
        Connector connector = null;
        try {
            connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
            connector.setScheme(settings.getScheme());
            connector.setPort(settings.getPort());
            Http11NioProtocol protocolHandler = (Http11NioProtocol) connector.getProtocolHandler();
            try {
                protocolHandler.setConnectionTimeout(settings.getConnectionTimeout());
                protocolHandler.setAcceptCount(settings.getAcceptCount());
                protocolHandler.setMaxThreads(settings.getMaxProcessors());
                protocolHandler.setServer(PRODUCT_NAME);
                connector.setEnableLookups(settings.getEnableLookups());
                // An empty address leaves the bind address unset; otherwise InetAddress.getByName
                // resolves it and throws for an unknown host, which lands in the outer catch.
                if (settings.getAddress().length() > 0) {
                    protocolHandler.setAddress(InetAddress.getByName(settings.getAddress()));
                }
                if (settings.getProxyName().length() > 0) {
                    connector.setProxyName(settings.getProxyName());
                }
                // A zero or negative proxy port leaves the proxy port unset.
                if (settings.getProxyPort() > 0) {
                    connector.setProxyPort(settings.getProxyPort());
                }
                // Secure settings force the scheme to "https", overriding the scheme set above, and
                // serve TLS with the server certificate that KeyToolUtil generates.
                if (settings.isSecure()) {
                    connector.setSecure(true);
                    connector.setScheme("https");
                    protocolHandler.setSSLEnabled(true);
                    protocolHandler.setKeystoreFile(HttpServerSettings.getKeyStoreFilePath());
                    protocolHandler.setKeystorePass(settings.getKeyStorePass());
                    protocolHandler.setKeystoreType(settings.getKeyStoreType());
                    // The keystore must hold an entry under this alias.
                    protocolHandler.setKeyAlias("hmsonline-sv");
                }
            } catch (Exception e) {
                throw e;
            }
        } catch (Exception e) {
            log.error("Couldn't create connector on port " + settings.getPort());
        }
        return connector;
    }

    /**
     * Creates a context for a URL path ("" for the root application) and document root, with a
     * ContextConfig listener that reads the application's configuration when the context starts.
     */
    private Context createContext(String path, String docBase) {
        log.debug("Creating context '" + path + "' with docBase '" + docBase + "'");
        Context context = new StandardContext();
        context.setDocBase(docBase);
        context.setPath(path);
        
        Loader loader = context.getLoader();
        
        // A fresh StandardContext normally has no loader yet, so one is created here; the cast
        // below assumes any existing loader is a WebappLoader.
        if (loader == null) 
        {
	        loader = new WebappLoader(getClass().getClassLoader());
	        context.setLoader(loader);
        }
        
        ((WebappLoader)loader).setLoaderClass(loaderClassName);
        
        ((Lifecycle) context).addLifecycleListener(new ContextConfig());
        
        return context;
    }

    /**
     * Needs a successful initialise; with tomcat still null, the NullPointerException is caught
     * and false is returned.
     */
    public boolean start() {
        try {
            tomcat.start();
            started = true;
            return true;
        }  catch(LifecycleException e) {
            // A lifecycle failure, such as a port already in use, is logged as a warning and still
            // reported as success, with started left false.
            log.warn("Cannot start embedded catalina service, perhaps something is already using one of it's ports (" + port + " and/or " + alternatePort + ").\nStarting Quantum without embedded catalina.");
            return true;
        } catch (Throwable e) {
            log.error("Error starting embedded services.", e);
            return false;
        }

    }

    public boolean shutdown() {
        try {
            // Nothing to stop when start never completed, including the lifecycle-failure case in
            // start.
            if (!started) {
                return true;
            }
            tomcat.stop();
            started = false;
            return true;
        } catch (Throwable e) {
            log.error("Error shutting down embedded services.", e);
            return false;
        }
    }
}
