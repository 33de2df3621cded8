/*
 * Checked exception for a failed delivery, declared by both openConnection and send of
 * DeliveryAgent.
 */
package nz.co.zalnoren.hmsonline.web;

public class DeliveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeliveryException(String message) {
        super(message);
    }

    public DeliveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
