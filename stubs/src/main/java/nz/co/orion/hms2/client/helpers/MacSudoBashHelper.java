/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.client.helpers.MacSudoBashHelper: keeps the
 * administrator password that macOS service commands would run with.
 */
package nz.co.orion.hms2.client.helpers;

public class MacSudoBashHelper {

    private static MacSudoBashHelper instance;

    private final String adminPassword;

    private MacSudoBashHelper(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public static synchronized void createInstance(String adminPassword) {
        instance = new MacSudoBashHelper(adminPassword);
    }
}
