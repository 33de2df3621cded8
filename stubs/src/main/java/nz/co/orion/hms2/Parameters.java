/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.Parameters: argument checks.
 */
package nz.co.orion.hms2;

public class Parameters {

    public static void checkNullPointer(Object value, Class<?> type, String name) {
        if (value == null) {
            throw new NullPointerException(name + " (" + type.getName() + ") must not be null");
        }
    }
}
