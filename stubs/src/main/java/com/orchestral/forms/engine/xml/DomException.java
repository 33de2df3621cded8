/*
 * Stand-in for the forms engine's com.orchestral.forms.engine.xml.DomException.
 */
package com.orchestral.forms.engine.xml;

public class DomException extends Exception {

    private static final long serialVersionUID = 1L;

    public DomException(String message) {
        super(message);
    }

    public DomException(String message, Throwable cause) {
        super(message, cause);
    }
}
