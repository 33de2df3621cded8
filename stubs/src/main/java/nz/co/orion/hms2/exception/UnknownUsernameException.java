/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.exception.UnknownUsernameException.
 */
package nz.co.orion.hms2.exception;

public class UnknownUsernameException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnknownUsernameException(String message) {
        super(message);
    }
}
