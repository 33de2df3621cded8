/*
 * Stand-in for the forms engine's API: com.orchestral.forms.api.FormsException, the base of its
 * checked exceptions.
 */
package com.orchestral.forms.api;

public class FormsException extends Exception {

    private static final long serialVersionUID = 1L;

    public FormsException(String message) {
        super(message);
    }

    public FormsException(String message, Throwable cause) {
        super(message, cause);
    }
}
