/*
 * Eagerly created single instance that drives EmbeddedCatalina through reflection: initialise
 * points "catalina.home" at the environment's directory, constructs EmbeddedCatalina by name and
 * calls its initialise; start and shutdown then call the matching no-argument methods on that
 * object. Calls must follow that order, since start and shutdown use the object initialise
 * created, and started records whether the service is running.
 */
package nz.co.zalnoren.hmsonline.catalina;

import java.lang.reflect.Method;

import nz.co.zalnoren.hmsonline.startup.Environment;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class EmbeddedManager {

    private static EmbeddedManager instance = new EmbeddedManager();

    private Log log = LogFactory.getLog(EmbeddedManager.class);

    private Object catalina = null;
    private boolean started = false;
    
    public static boolean stopRequested = false;

    private EmbeddedManager() {
    }

    public static EmbeddedManager getInstance() {
        return instance;
    }

    public boolean initialise() {
        try {
            String catalinaHome = Environment.getCatalinaDir();
            log.info("Setting embedded catalina home to: " + catalinaHome);
            System.setProperty("catalina.home", catalinaHome);


            // Class and method names are plain strings, so renaming EmbeddedCatalina or its
            // initialise, start or shutdown breaks this only at run time; newInstance needs its
            // public no-argument constructor.
            Class clazz = getClass().getClassLoader().loadClass("nz.co.zalnoren.hmsonline.catalina.EmbeddedCatalina");
            catalina = clazz.newInstance();
            Method initialiseMethod = clazz.getMethod("initialise");
            return (Boolean)initialiseMethod.invoke(catalina);
        } catch (Throwable e) {
            log.error("Error initialising embedded services.", e);
            return false;
        }
    }

    public boolean start() {
        try {
            Method startMethod = catalina.getClass().getMethod("start");
            // Before initialise, catalina is null, so the call throws, is logged and false is
            // returned.
            started = (Boolean)startMethod.invoke(catalina);
            return started;
        } catch (Throwable e) {
            log.error("Error starting embedded services.", e);
            return false;
        }
    }

    public boolean shutdown() {
        try {
            if (!started) {
                return true;
            }
            Method shutdownMethod = catalina.getClass().getMethod("shutdown", new Class[]{});
            boolean notFailed = (Boolean)shutdownMethod.invoke(catalina, new Object[]{});

            // A failed stop keeps started true, so a later shutdown tries again.
            started = !notFailed;
            return !started;
        } catch (Throwable e) {
            log.error("Error shutting down embedded services.", e);
            return false;
        }
    }

    public boolean isStarted() {
        return started;
    }
    
    public static void main(String[] args)
	{
		boolean stop = EmbeddedManager.stopRequested;
		EmbeddedManager manager = null;
		System.out.println("embeded manager starting.");
		try
		{
			manager = EmbeddedManager.getInstance();
			if (manager.initialise())
			{
				manager.start();
				do
				{
					// Keeps the main thread alive in 30-second sleeps while the embedded server
					// runs.
					Thread.sleep(30000);
				}
				while (!stop);
			}
			System.out.println("manager initialization failed.");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
