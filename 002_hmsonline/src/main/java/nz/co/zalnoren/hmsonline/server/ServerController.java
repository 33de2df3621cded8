package nz.co.zalnoren.hmsonline.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Timer;

import nz.co.zalnoren.hmsonline.catalina.EmbeddedManager;
import nz.co.zalnoren.hmsonline.config.HttpServerSettings;
import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.config.OnlineProfileConstants;
import nz.co.zalnoren.hmsonline.session.SessionManager;
import nz.co.orion.hms2.exception.ServerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The server's initial class, loaded by BootStrap: starts the sessions, the embedded Tomcat, the
 * admin listener and the updater check, and stops them again.
 */
public class ServerController {

    public static final Log log = LogFactory.getLog(ServerController.class);

    /** How often the update download folder is checked, in milliseconds. */
    private static final long UPDATE_CHECK_PERIOD = 60000;

    AdminListener listener;

    private Timer timer;

    private boolean running = false;

    public ServerController() {
    }

    /**
     * True unless system.soapServer.run says false.
     */
    public static boolean runSoapServer() {
        // An unset value means the SOAP server runs.
        String run = OnlineProfile.getInstance().getProfileSetting(OnlineProfileConstants.SYSTEM_SOAP_SERVER_RUN);
        // parseBoolean is true only for "true" in any case. For example, "yes" or "1" turns the
        // SOAP server off.
        return run == null || Boolean.parseBoolean(run.trim());
    }

    /**
     * Throws when the SOAP server is to run and its port is already taken.
     */
    public static void checkServerStartRequirement() throws ServerException {
        if (!runSoapServer()) {
            return;
        }
        // Opening and closing a socket at once only probes the port. If the bind fails, that is
        // reported as the port being in use.
        int port = new HttpServerSettings(1).getPort();
        try {
            new ServerSocket(port).close();
        } catch (IOException e) {
            throw new ServerException("The SOAP server port " + port
                    + " is in use. ZalnoRen Quantum may already be running, or another program uses this port.", e);
        }
    }

    /**
     * Each part starts only after the one before it succeeded. running is set last, so a start
     * that throws leaves shutdown doing nothing.
     */
    public synchronized void start(String[] args) throws Exception {
        OnlineProfile.getInstance();
        checkServerStartRequirement();
        SessionManager.getInstance();
        Runtime.getRuntime().addShutdownHook(new ShutdownHook(this));

        EmbeddedManager manager = EmbeddedManager.getInstance();
        // start is not tried when initialise fails.
        if (!manager.initialise() || !manager.start()) {
            throw new ServerException("The embedded server could not be started.");
        }

        String adminPort = OnlineProfile.getInstance().getProfileSetting(OnlineProfileConstants.SYSTEM_ADMIN_PORT);
        // A missing or non-numeric admin port throws here. By then the embedded server is already
        // up.
        listener = new AdminListener(this, Integer.parseInt(adminPort.trim()));
        listener.start();

        // A daemon timer, so it does not keep the JVM alive on its own.
        timer = new Timer("UpdaterTask", true);
        // The first check runs one period after start, then every 60000 ms.
        timer.schedule(new UpdaterTask(this), UPDATE_CHECK_PERIOD, UPDATE_CHECK_PERIOD);
        running = true;
        log.info("ZalnoRen Quantum server started; admin port " + adminPort);
    }

    public void stop() throws ServerException {
        shutdown();
    }

    /**
     * Stops the listener, the updater check, the embedded server and the sessions; a second call
     * does nothing.
     */
    public synchronized void shutdown() throws ServerException {
        // Repeat calls, for example from stop, the shutdown hook or the admin port, return here.
        // synchronized makes concurrent callers take turns.
        if (!running) {
            return;
        }
        running = false;
        log.info("ZalnoRen Quantum server shutting down.");
        if (listener != null) {
            listener.stopListening();
        }
        // Never null here, because running is only true after start assigned the timer.
        timer.cancel();
        boolean stopped = EmbeddedManager.getInstance().shutdown();
        // Sessions are cleared even when the embedded server failed to stop. The exception comes
        // only after that.
        SessionManager.getInstance().clear();
        if (!stopped) {
            throw new ServerException("The embedded server did not shut down cleanly.");
        }
        log.info("ZalnoRen Quantum server shut down.");
    }
}
