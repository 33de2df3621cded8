/*
 * Checked exception that DeliveryAgent.send declares for a response it cannot process, with an
 * optional cause.
 */
package nz.co.zalnoren.hmsonline.web;

public class ResponseProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResponseProcessingException(String message) {
        super(message);
    }

    public ResponseProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
