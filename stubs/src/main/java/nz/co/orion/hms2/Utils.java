/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.Utils: text to value conversions with a
 * default for missing or unparseable text.
 */
package nz.co.orion.hms2;

public class Utils {

    public static boolean getBooleanValue(String value, boolean defaultValue) {
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value.trim());
    }

    public static int getIntValue(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static long getLongValue(String value, long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
