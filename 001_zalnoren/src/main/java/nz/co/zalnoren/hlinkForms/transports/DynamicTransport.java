package nz.co.zalnoren.hlinkForms.transports;

import com.orchestral.forms.api.Content;
import com.orchestral.forms.api.FormsException;

import java.io.IOException;

/**
 * A transport whose request path is given with each send, so one configured transport serves
 * every form.
 */
public interface DynamicTransport
{
    /**
     * Sends the content to the transport's base URL plus the request path and returns the reply.
     */
    Content send(Content content, String requestPath) throws FormsException, IOException;
}
