/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.Environment: facts about the platform.
 */
package nz.co.orion.hms2;

public class Environment {

    public static boolean isMacOs() {
        return System.getProperty("os.name").toLowerCase().startsWith("mac");
    }
}
