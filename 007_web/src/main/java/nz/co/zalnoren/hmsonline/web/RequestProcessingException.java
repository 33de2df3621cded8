/*
 * Checked exception that DeliveryAgent.send declares for a request it cannot process, with an
 * optional cause.
 */
package nz.co.zalnoren.hmsonline.web;

public class RequestProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public RequestProcessingException(String message) {
        super(message);
    }

    public RequestProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
