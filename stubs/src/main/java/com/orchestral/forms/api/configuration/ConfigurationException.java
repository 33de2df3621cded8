/*
 * Stand-in for the forms engine's API: com.orchestral.forms.api.configuration.ConfigurationException.
 */
package com.orchestral.forms.api.configuration;

import com.orchestral.forms.api.FormsException;

public class ConfigurationException extends FormsException {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
