/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.exception.SecurityException.
 */
package nz.co.orion.hms2.exception;

public class SecurityException extends Exception {

    private static final long serialVersionUID = 1L;

    public SecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
