/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.exception.ProcessingException.
 */
package nz.co.orion.hms2.exception;

public class ProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessingException(String message) {
        super(message);
    }
}
