/*
 * Static helpers that install, uninstall, start, stop and query a Windows service, each forwarding
 * its call to ServiceManager. Only installService adds anything of its own: it combines the fixed
 * installer and configuration file names, the Java executable path and a fixed description with
 * values from ServiceInstallParameters and the logon credentials.
 */
package nz.co.zalnoren.hmsonline.admin;

import nz.co.orion.hms2.client.ServiceManager;

/**
 * Sets / Checks the status of the ZalnoRenQuantum NT Service
 * 
 */
public final class NTServiceAdmin {
    
    public static final String INSTALLER_NAME = "ZalnoRenService.exe";
    public static final String SERVICE_CONFIGURATION_FILE_NAME = "QuantumService.conf";
    
    private static final String QUANTUM_NT_SERVICE_DESCRIPTION = "ZalnoRen Quantum NT Service";
    
    /**
     * Private constructor, so the class is never instantiated and only its static members are
     * used.
     */
    private NTServiceAdmin() {
    }
    
    public static void installService(ServiceInstallParameters installParameters, String username, String password) throws Exception {
        // Only the service name, working directory and output log file are read from
        // installParameters. The installer name comes from INSTALLER_NAME, and the JVM options,
        // start and stop settings and error log held by installParameters are not passed on.
        ServiceManager.installService(INSTALLER_NAME, SERVICE_CONFIGURATION_FILE_NAME, 
                                      ServiceManager.JAVA_EXE.getAbsolutePath(),
                                      installParameters.getServiceName(), 
                                      QUANTUM_NT_SERVICE_DESCRIPTION, 
                                      installParameters.getCurrentDir(),
                                      installParameters.getOutLogFile(),
                                      username,
                                      password);
    }
    
    public static void uninstallService(String serviceName) throws Exception {
        ServiceManager.uninstallServiceWithDll(serviceName);
    }
    
    public static void startService(String serviceName) throws Exception {
        ServiceManager.startService(serviceName);
    }
    
    public static void stopService(String serviceName) throws Exception {
        ServiceManager.stopService(serviceName);
    }
    
    public static boolean isServiceInstalled(String serviceName) {
        return ServiceManager.isServiceInstalled(serviceName);
    }

    
    public static boolean hasServiceLogonRights(String username, String password) throws Exception {
        return ServiceManager.hasServiceLogonRights(username, password);
    }
    
    public static boolean isServiceStarted(String serviceName) {
        return ServiceManager.isServiceStarted(serviceName);
    }
}
