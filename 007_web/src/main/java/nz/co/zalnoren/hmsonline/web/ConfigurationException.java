/*
 * Checked exception for configuration problems, optionally wrapping a cause;
 * DeliveryAgent.openConnection declares it.
 */
package nz.co.zalnoren.hmsonline.web;

public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
