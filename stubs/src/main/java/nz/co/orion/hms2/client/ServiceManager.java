/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.client.ServiceManager, the Windows service
 * control: a plain stand-in that keeps each service's installed and started state, and controls
 * no operating system service.
 */
package nz.co.orion.hms2.client;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ServiceManager {

    public static final File JAVA_EXE = new File(System.getProperty("java.home"), "bin" + File.separator + "java");

    /** Installed services: name to started. */
    private static final Map<String, Boolean> SERVICES = new HashMap<String, Boolean>();

    public static synchronized void installService(String installer, String configurationFile, String javaExe,
            String serviceName, String description, String currentDir, String outLogFile, String username,
            String password) throws Exception {
        if (SERVICES.containsKey(serviceName)) {
            throw new Exception("The service " + serviceName + " is already installed.");
        }
        SERVICES.put(serviceName, Boolean.FALSE);
    }

    public static synchronized void uninstallServiceWithDll(String serviceName) throws Exception {
        if (SERVICES.remove(serviceName) == null) {
            throw new Exception("The service " + serviceName + " is not installed.");
        }
    }

    public static synchronized void startService(String serviceName) throws Exception {
        if (!SERVICES.containsKey(serviceName)) {
            throw new Exception("The service " + serviceName + " is not installed.");
        }
        SERVICES.put(serviceName, Boolean.TRUE);
    }

    public static synchronized void stopService(String serviceName) throws Exception {
        if (!SERVICES.containsKey(serviceName)) {
            throw new Exception("The service " + serviceName + " is not installed.");
        }
        SERVICES.put(serviceName, Boolean.FALSE);
    }

    public static synchronized boolean isServiceInstalled(String serviceName) {
        return SERVICES.containsKey(serviceName);
    }

    public static synchronized boolean isServiceStarted(String serviceName) {
        return Boolean.TRUE.equals(SERVICES.get(serviceName));
    }

    /** Any non-empty user name and password may log on as a service here. */
    public static boolean hasServiceLogonRights(String username, String password) throws Exception {
        return username != null && username.length() > 0 && password != null && password.length() > 0;
    }
}
