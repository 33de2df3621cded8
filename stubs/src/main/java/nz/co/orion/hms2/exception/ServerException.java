/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.exception.ServerException.
 */
package nz.co.orion.hms2.exception;

public class ServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerException(String message) {
        super(message);
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
