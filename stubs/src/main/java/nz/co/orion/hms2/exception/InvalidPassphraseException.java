/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.exception.InvalidPassphraseException.
 */
package nz.co.orion.hms2.exception;

public class InvalidPassphraseException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidPassphraseException(String message) {
        super(message);
    }
}
