/*
 * Servlet that receives a form as a SOAP message and reads the sender's credentials and the form
 * description from the first body element. It authenticates the sender and hands the form to a
 * carrier, which forwards it and returns the gateway's reply. The namespace of the body element
 * picks the HISO or generic model, and the element names, bean type and password-removing
 * transformer differ between the two. doPost turns every outcome into a SOAP message: the
 * carrier's reply, or a fault for refused input or other errors.
 */
package nz.co.zalnoren.hmsonline.web.sg;

import com.orchestral.forms.api.Content;
import com.orchestral.forms.api.configuration.ParameterSet;
import com.orchestral.forms.api.transformer.Transformer;
import com.orchestral.forms.engine.content.DefaultSOAPContent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import net.zalnoren.common.xml.DOMUtils;

import nz.co.zalnoren.hlinkForms.transformers.HISORemovePasswordTransformer;
import nz.co.zalnoren.hlinkForms.transformers.RemovePasswordTransformer;
import nz.co.zalnoren.hlinkForms.transformers.SGErrorResponseAuditTransformer;
import nz.co.zalnoren.hlinkForms.transformers.ZalnoRenRequestAuditTransformer;
import nz.co.zalnoren.hlinkForms.transports.SOAPClientTransport;
import nz.co.zalnoren.hlinkForms.transports.SubmissionGatewayTransportConfig;
import nz.co.zalnoren.hmsonline.config.QuantumConfig;
import nz.co.zalnoren.hmsonline.startup.Environment;
import nz.co.zalnoren.hmsonline.web.DeliveryException;
import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.SOAPFaultFactory;
import nz.co.zalnoren.hmsonline.web.sg.bean.DataContainer;
import nz.co.zalnoren.hmsonline.web.sg.bean.GenericSendBean;
import nz.co.zalnoren.hmsonline.web.sg.bean.Send;
import nz.co.zalnoren.hmsonline.web.sg.carrier.BaseFormCarrier;
import nz.co.zalnoren.hmsonline.web.sg.carrier.GenericFormsCarrier;
import nz.co.zalnoren.hmsonline.web.sg.carrier.HISOFormsCarrier;
import nz.co.zalnoren.hmsonline.web.sg.hiso.bean.HISOSendBean;
import nz.co.zalnoren.hmsonline.web.sg.validator.MessageValidator;
import nz.co.orion.hms2.security.UserAuthenticator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The servlet of /SubmissionGateway: authenticates the sender of a form (SOAP with attachments),
 * picks the carrier by the body's namespace and answers with the Submission Gateway's reply.
 */
public class SubmissionGatewayHandler extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    private static final Log LOG = LogFactory.getLog(SubmissionGatewayHandler.class);

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        SOAPMessage reply;
        try
        {
            reply = carry(request);
            // A carrier reply that holds a fault is sent with status 500; otherwise 200.
            response.setStatus(reply.getSOAPBody().hasFault() ? 500 : 200);
        }
        catch (RequestProcessingException e)
        {
            LOG.info("Form refused: " + e.getMessage());
            // Refused input gets an invalid-request fault carrying the reason.
            reply = fault(SOAPFaultFactory.INVALID_SOAP_REQUEST, e.getMessage(), e);
            response.setStatus(500);
        }
        catch (Exception e)
        {
            LOG.error("Error carrying a form", e);
            // Only a DeliveryException's message reaches the client; any other error gets generic
            // text.
            reply = fault(SOAPFaultFactory.EXCEPTION_THROWN, e instanceof DeliveryException ? e.getMessage()
                : "Error occurred when processing the form.", e);
            response.setStatus(500);
        }
        DefaultSOAPContent content = new DefaultSOAPContent(reply);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The reply is buffered first, so the content type, taken from the content, is set before
        // any body bytes are sent.
        content.writeToStream(out);
        response.setContentType(content.getContentType());
        out.writeTo(response.getOutputStream());
    }

    private static SOAPMessage fault(int type, String faultString, Exception e) throws IOException
    {
        try
        {
            return SOAPFaultFactory.createSOAPFault(type, faultString, e);
        }
        catch (SOAPException se)
        {
            // A failure to build the fault becomes an IOException, which leaves doPost to the
            // servlet container.
            throw new IOException("Cannot create a SOAP fault", se);
        }
    }

    private static SOAPMessage carry(HttpServletRequest request) throws Exception
    {
        SOAPMessage message;
        Element form;
        try
        {
            MimeHeaders headers = new MimeHeaders();
            // All request headers are copied so SAAJ sees Content-Type, which tells a plain
            // envelope apart from a multipart message with attachments.
            for (Enumeration names = request.getHeaderNames(); names.hasMoreElements();)
            {
                String name = (String) names.nextElement();
                headers.addHeader(name, request.getHeader(name));
            }
            message = MessageFactory.newInstance().createMessage(headers, request.getInputStream());
            form = firstElement(message.getSOAPBody());
        }
        catch (Exception e)
        {
            // Any parse failure becomes a refusal rather than an internal error.
            throw new RequestProcessingException("The request is not a SOAP message.", e);
        }
        if (form == null)
        {
            throw new RequestProcessingException("The SOAP body is empty.");
        }

        boolean hiso = HISOSendBean.NAMESPACE.equals(form.getNamespaceURI());
        if (!hiso && !GenericSendBean.NAMESPACE.equals(form.getNamespaceURI()))
        {
            throw new RequestProcessingException("Unknown form namespace: " + form.getNamespaceURI());
        }
        Send send = hiso ? new HISOSendBean() : new GenericSendBean();
        DataContainer container = hiso ? ((HISOSendBean) send).getContainer()
            : ((GenericSendBean) send).getGenericDataContainer();
        // HISO names the credentials senderId and senderPassword, while the generic model uses
        // EDIAccountName and password.
        send.setSender(text(form, hiso ? "senderId" : "EDIAccountName"));
        send.setPassword(text(form, hiso ? "senderPassword" : "password"));
        send.setMessageID(text(form, "messageID"));
        send.setSubmissionPath(text(form, "submissionPath"));
        // child and text accept a null parent, so a missing container leaves application, version
        // and event null instead of throwing.
        Element data = child(form, hiso ? "container" : "dataContainer");
        container.setApplication(text(data, "application"));
        container.setVersion(text(data, "version"));
        container.setEvent(text(data, "event"));
        // Only the first element under formData is kept, serialized as UTF-8 text. Without one,
        // the form data stays null.
        Element formData = firstElement(child(data, "formData"));
        if (formData != null)
        {
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            DOMUtils.prettyPrintDOM(formData, xml, false);
            send.setFormData(xml.toString("UTF-8"));
        }

        try
        {
            // Authentication runs after parsing and before any carrier is built, so a refused
            // sender never reaches the gateway. Any failure, runtime ones included, becomes a
            // refusal.
            new UserAuthenticator().authenticate(send.getSender(), null, send.getPassword());
        }
        catch (Exception e)
        {
            throw new RequestProcessingException("Authenticate user failed. reason: " + e.getMessage(), e);
        }

        Content reply = createCarrier(hiso).carry(send, new DefaultSOAPContent(message));
        // The carrier's reply must be a DefaultSOAPContent; any other type throws here and is
        // reported as an internal error.
        return ((DefaultSOAPContent) reply).getSOAPMessage();
    }

    /**
     * The carrier for the form's object model, sending with SOAPClientTransport, its transformers
     * configured from FormsCarrier.parameters.
     */
    static BaseFormCarrier createCarrier(boolean hiso) throws Exception
    {
        Map<String, String> parameters = QuantumConfig.getInstance().getFormsSettings().getCarrierParameters();
        String tracking = parameters.get(ZalnoRenRequestAuditTransformer.TRACKING_FOLDER_PROPERTY.getName());
        // A relative tracking folder is resolved under the hmsonline base directory and created.
        // Its path replaces the relative one in the map that goes to the audit transformers.
        if (tracking != null && !new File(tracking).isAbsolute())
        {
            File folder = new File(Environment.getHmsonlineBase(), tracking);
            folder.mkdirs();
            parameters.put(ZalnoRenRequestAuditTransformer.TRACKING_FOLDER_PROPERTY.getName(), folder.getPath());
        }
        ParameterSet parameterSet = new ParameterSet(parameters);
        Transformer[] requestTransformers = {
            hiso ? new HISORemovePasswordTransformer() : new RemovePasswordTransformer(),
            new ZalnoRenRequestAuditTransformer(parameterSet) };
        Transformer[] responseTransformers = { new SGErrorResponseAuditTransformer(parameterSet) };
        SOAPClientTransport transport = new SOAPClientTransport(
            new ParameterSet(new HashMap<String, String>(new SubmissionGatewayTransportConfig().getTransportParameters())));
        MessageValidator validator = new MessageValidator();
        return hiso ? new HISOFormsCarrier(validator, requestTransformers, transport, responseTransformers)
            : new GenericFormsCarrier(validator, requestTransformers, transport, responseTransformers);
    }

    private static Element firstElement(Node parent)
    {
        // Skips text, comment and other non-element nodes, such as whitespace between tags. A null
        // parent or no element child gives null.
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element child(Element parent, String name)
    {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            // Matches on local name only, whatever the namespace, and returns the first match.
            if (n instanceof Element && name.equals(n.getLocalName()))
            {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name)
    {
        Element e = child(parent, name);
        // The text is trimmed. An absent element gives null.
        return e == null ? null : e.getTextContent().trim();
    }
}
