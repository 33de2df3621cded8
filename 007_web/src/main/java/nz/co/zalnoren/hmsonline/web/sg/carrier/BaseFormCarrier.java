/*
 * Sends one form submission through a fixed pipeline: a subclass-defined check of the raw form
 * data, a chain of request transformers, one transport call to a path the subclass chooses, and a
 * chain of response transformers on the reply. A failure in each stage is rethrown as its own
 * exception type, so callers can tell a bad request, a failed delivery and a bad reply apart. The
 * same properties map, holding the sender under "user", is passed to every transformer in both
 * chains.
 */
package nz.co.zalnoren.hmsonline.web.sg.carrier;

import com.orchestral.forms.api.Content;
import com.orchestral.forms.api.FormsException;
import com.orchestral.forms.api.transformer.TransformException;
import com.orchestral.forms.api.transformer.Transformer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nz.co.zalnoren.hlinkForms.transports.DynamicTransport;
import nz.co.zalnoren.hmsonline.config.FormsCarrierSettings;
import nz.co.zalnoren.hmsonline.config.QuantumConfig;
import nz.co.zalnoren.hmsonline.web.ConfigurationException;
import nz.co.zalnoren.hmsonline.web.DeliveryException;
import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.ResponseProcessingException;
import nz.co.zalnoren.hmsonline.web.sg.bean.Send;
import nz.co.zalnoren.hmsonline.web.sg.validator.MessageValidator;

/**
 * Carries one form to the Submission Gateway: validates it, runs the request transformers, sends
 * it through the transport to the form's request path and runs the response transformers on the
 * reply.
 */
public abstract class BaseFormCarrier
{
    protected final MessageValidator validator;
    protected final FormsCarrierSettings formsSettings;
    private final Transformer[] requestTransformers;
    private final DynamicTransport transport;
    private final Transformer[] responseTransformers;

    protected BaseFormCarrier(MessageValidator validator, Transformer[] requestTransformers, DynamicTransport transport,
        Transformer[] responseTransformers) throws ConfigurationException
    {
        // Rejecting a null transport here is what lets carry call transport.send without a check
        // of its own.
        if (transport == null)
        {
            throw new ConfigurationException("A forms carrier needs a transport.");
        }
        this.validator = validator;
        // The forms settings are fetched once, when the carrier is built, from the QuantumConfig
        // singleton.
        this.formsSettings = QuantumConfig.getInstance().getFormsSettings();
        this.requestTransformers = requestTransformers;
        this.transport = transport;
        this.responseTransformers = responseTransformers;
    }

    public abstract String getType();

    protected abstract String getRequestPath(Send send) throws RequestProcessingException;

    protected abstract void validateMessage(Send send, String messageString) throws RequestProcessingException;

    /**
     * Carries the request content of this submission and returns the gateway's reply.
     */
    public Content carry(Send send, Content request)
        throws RequestProcessingException, DeliveryException, ResponseProcessingException
    {
        // Validation sees the form data string held by the Send, not the request Content, and runs
        // before any transformer, so a form that fails it is never transformed or sent.
        validateMessage(send, send.getFormData());
        Map properties = new HashMap();
        properties.put("user", send.getSender());
        Content content = request;
        try
        {
            for (Transformer t : requestTransformers)
            {
                // Each transformer receives the previous one's output, so array order is the order
                // of application; with an empty array the request goes out unchanged.
                content = t.transform(content, properties);
            }
        }
        catch (TransformException e)
        {
            throw new RequestProcessingException("Error occurred when transforming the request.", e);
        }
        String requestPath = getRequestPath(send);
        // A null path stops the carry before anything reaches the transport.
        if (requestPath == null)
        {
            throw new RequestProcessingException("No request path is configured for this form.");
        }
        Content reply;
        try
        {
            reply = transport.send(content, requestPath);
        }
        catch (FormsException | IOException e)
        {
            throw new DeliveryException("Error occurred when sending the form to the Submission Gateway.", e);
        }
        try
        {
            for (Transformer t : responseTransformers)
            {
                reply = t.transform(reply, properties);
            }
        }
        catch (TransformException e)
        {
            throw new ResponseProcessingException("Error occurred when transforming the reply.", e);
        }
        return reply;
    }
}
