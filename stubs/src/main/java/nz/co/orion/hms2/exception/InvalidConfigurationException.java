/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.exception.InvalidConfigurationException.
 */
package nz.co.orion.hms2.exception;

public class InvalidConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
