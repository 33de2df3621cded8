/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.client.exceptions.ServiceException.
 */
package nz.co.orion.hms2.client.exceptions;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
