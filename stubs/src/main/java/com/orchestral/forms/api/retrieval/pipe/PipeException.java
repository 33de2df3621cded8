/*
 * Stand-in for the forms engine's API: com.orchestral.forms.api.retrieval.pipe.PipeException.
 */
package com.orchestral.forms.api.retrieval.pipe;

import com.orchestral.forms.api.FormsException;

public class PipeException extends FormsException {

    private static final long serialVersionUID = 1L;

    public PipeException(String message) {
        super(message);
    }

    public PipeException(String message, Throwable cause) {
        super(message, cause);
    }
}
