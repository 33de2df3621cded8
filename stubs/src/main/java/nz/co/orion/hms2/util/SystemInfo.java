/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.util.SystemInfo: facts about the platform.
 */
package nz.co.orion.hms2.util;

public class SystemInfo {

    public static boolean isWindowsNT() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /** True on Java 1.4 and every later Java. */
    public static boolean isJDK14() {
        return true;
    }
}
