/*
 * Stand-in for the forms engine's API: com.orchestral.forms.api.transformer.TransformException.
 */
package com.orchestral.forms.api.transformer;

import com.orchestral.forms.api.FormsException;

public class TransformException extends FormsException {

    private static final long serialVersionUID = 1L;

    public TransformException(String message) {
        super(message);
    }

    public TransformException(String message, Throwable cause) {
        super(message, cause);
    }
}
