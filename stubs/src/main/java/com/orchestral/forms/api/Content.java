/*
 * Stand-in for the forms engine's API: com.orchestral.forms.api.Content, a piece of content that
 * the engine passes between pipes, transformers and transports.
 */
package com.orchestral.forms.api;

import java.io.IOException;
import java.io.OutputStream;

public interface Content {

    /** The MIME type of what writeToStream writes. */
    String getContentType();

    void writeToStream(OutputStream out) throws IOException;
}
