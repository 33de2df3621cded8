/*
 * Servlet that turns a SOAP POST into a ZalnorenOnlineMessage, runs the command named by the first
 * body element and writes back a SOAP reply. doPost reads the call element and copies its user and
 * message with fromSOAP. It adds the request's secure flag and session cookie, then picks
 * OpenConnectionCommand, RealtimeSendCommand or CloseConnectionCommand by the element's local
 * name. A result that carries a fault becomes a SOAP fault with status 500; otherwise toSOAP
 * builds a response element named after the command. Cookies and headers left in the result's HTTP
 * parameters are copied to the response. Any exception on this path becomes a fault from
 * SOAPFaultFactory.
 */
package nz.co.zalnoren.hmsonline.web;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.Detail;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import nz.co.zalnoren.hmsonline.misc.NameValuePair;
import nz.co.zalnoren.hmsonline.server.HttpParameters;
import nz.co.zalnoren.hmsonline.session.SessionConstants;
import nz.co.zalnoren.hmsonline.web.bean.MessageType;
import nz.co.zalnoren.hmsonline.web.bean.Response;
import nz.co.zalnoren.hmsonline.web.bean.Sender;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenUser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The servlet of /OnlineMessageServiceRPC: reads the SOAP request, runs the command that the body
 * element names (openConnection, send or closeConnection) and answers with SOAP or a SOAP fault.
 */
public class WebServicesHandler extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Log LOG = LogFactory.getLog(WebServicesHandler.class);

    /** Namespace of the online message elements. */
    public static final String NAMESPACE = "urn:zalnoren:quantum:online";

    /**
     * The SOAP 1.1 envelope namespace, used by toFault to qualify the fault code.
     */
    private static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Creates a new empty message from the default MessageFactory; toSOAP and toFault build on it.
     */
    public static SOAPMessage createSOAPMessage() throws SOAPException {
        return MessageFactory.newInstance().createMessage();
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Every branch below assigns reply, so the single write at the end serves normal results,
        // fault results and exceptions alike.
        SOAPMessage reply;
        try {
            Element call = readCall(request);
            ZalnorenOnlineMessage online = fromSOAP(call);
            // Set before the command runs, so the command can see whether the request came over
            // HTTPS and which session cookie, if any, it carried.
            online.getHttpParameters().setSecure(request.isSecure());
            online.getHttpParameters().setSessionId(findSessionId(request));
            Command command = createCommand(call.getLocalName());
            ZalnorenOnlineMessage result = command.execute(online);
            // The result's fault decides the body. The call's local name is reused, so a send call
            // is answered with sendResponse.
            reply = result.hasError() ? toFault(result.getFault()) : toSOAP(call.getLocalName(), result);
            // Cookies, headers and status are all set before writeTo starts the body, because once
            // the body is being written the container may already have committed the response.
            writeHttpParameters(result.getHttpParameters(), response);
            response.setStatus(result.hasError() ? 500 : 200);
        } catch (InvalidRequestException e) {
            LOG.info("Invalid SOAP request: " + e.getMessage());
            reply = fault(SOAPFaultFactory.INVALID_SOAP_REQUEST, e.getMessage(), e.getCause());
            response.setStatus(500);
        } catch (Exception e) {
            LOG.error("Error processing the SOAP request", e);
            reply = fault(SOAPFaultFactory.EXCEPTION_THROWN, "Error occurred when processing the request.", e);
            response.setStatus(500);
        }
        // Placed after the try block so it applies to every reply, faults included.
        response.setContentType("text/xml; charset=utf-8");
        try {
            reply.writeTo(response.getOutputStream());
        } catch (SOAPException e) {
            // By this point the status is already set, so a write failure can only be passed to
            // the container as an IOException.
            throw new IOException("Cannot write the SOAP reply", e);
        }
    }

    /**
     * Passes the cause on only when it is an Exception; a null cause or an Error is passed as
     * null.
     */
    private static SOAPMessage fault(int type, String faultString, Throwable cause) throws IOException {
        try {
            return SOAPFaultFactory.createSOAPFault(type, faultString, cause instanceof Exception ? (Exception) cause : null);
        } catch (SOAPException e) {
            throw new IOException("Cannot create a SOAP fault", e);
        }
    }

    /** A request that is not SOAP, or not an online message. */
    private static class InvalidRequestException extends Exception {
        private static final long serialVersionUID = 1L;

        InvalidRequestException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Copies the first value of each request header into MIME headers so the SOAP parser sees the
     * content type. It then returns the first element child of the body, skipping text nodes such
     * as whitespace. Any parse failure is wrapped as not SOAP, including one that only surfaces
     * when the body is read. A body with no element child falls through to the empty-body error.
     */
    private static Element readCall(HttpServletRequest request) throws InvalidRequestException {
        try {
            MimeHeaders headers = new MimeHeaders();
            for (Enumeration names = request.getHeaderNames(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                headers.addHeader(name, request.getHeader(name));
            }
            SOAPMessage message = MessageFactory.newInstance().createMessage(headers, request.getInputStream());
            for (Iterator i = message.getSOAPBody().getChildElements(); i.hasNext();) {
                Object child = i.next();
                if (child instanceof SOAPElement) {
                    return (SOAPElement) child;
                }
            }
        } catch (Exception e) {
            throw new InvalidRequestException("The request is not a SOAP message.", e);
        }
        throw new InvalidRequestException("The SOAP body is empty.", null);
    }

    /**
     * Matches the element's local name exactly and case-sensitively, ignoring its namespace; any
     * other name is an invalid request.
     */
    private static Command createCommand(String name) throws InvalidRequestException {
        if ("openConnection".equals(name)) {
            return new OpenConnectionCommand();
        } else if ("send".equals(name)) {
            return new RealtimeSendCommand();
        } else if ("closeConnection".equals(name)) {
            return new CloseConnectionCommand();
        }
        throw new InvalidRequestException("Unknown command: " + name, null);
    }

    /**
     * Returns the value of the first cookie with the session cookie name, or null when there are
     * no cookies or none match.
     */
    private static String findSessionId(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (SessionConstants.SESSION_COOKIE_NAME.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Both lists may be null. Cookies are cast to servlet Cookie and headers to NameValuePair.
     * Header values are turned into text with String.valueOf, so a null value is sent as the word
     * null.
     */
    private static void writeHttpParameters(HttpParameters parameters, HttpServletResponse response) {
        if (parameters.getCookies() != null) {
            for (Object cookie : parameters.getCookies()) {
                response.addCookie((Cookie) cookie);
            }
        }
        if (parameters.getHeaders() != null) {
            for (Object header : parameters.getHeaders()) {
                NameValuePair pair = (NameValuePair) header;
                response.addHeader(pair.getName(), String.valueOf(pair.getValue()));
            }
        }
    }

    /**
     * Returns the first direct child element with this local name, whatever its namespace. A null
     * parent gives null, which lets lookups chain through missing elements.
     */
    private static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        // Trims away whitespace left by indentation. An element that is present but empty yields
        // an empty string, not null.
        return e == null ? null : e.getTextContent().trim();
    }

    /**
     * ZalnorenUser is optional. ZalnorenMessage must have a sender and a messageID, or the request
     * is invalid; a missing ZalnorenMessage fails the same check, because child then returns null
     * for the sender. Other fields stay null when their elements are absent. For example, a call
     * with a sender and messageID 42 but no recipient yields a message whose recipient is null.
     */
    static ZalnorenOnlineMessage fromSOAP(Element call) throws InvalidRequestException {
        ZalnorenOnlineMessage online = new ZalnorenOnlineMessage();
        Element user = child(call, "ZalnorenUser");
        if (user != null) {
            ZalnorenUser zalnorenUser = new ZalnorenUser();
            zalnorenUser.setUserName(text(user, "userName"));
            zalnorenUser.setEDIAccountName(text(user, "EDIAccountName"));
            zalnorenUser.setPassword(text(user, "password"));
            online.setZalnorenUser(zalnorenUser);
        }
        Element msg = child(call, "ZalnorenMessage");
        Element sender = child(msg, "sender");
        if (sender == null || text(msg, "messageID") == null) {
            throw new InvalidRequestException("The ZalnorenMessage needs a sender and a messageID.", null);
        }
        ZalnorenMessage message = new ZalnorenMessage();
        Sender s = new Sender();
        s.setEDIAccount(text(sender, "EDIAccount"));
        s.setReplyTo(text(sender, "replyTo"));
        message.setSender(s);
        message.setRecipient(text(msg, "recipient"));
        message.setMessageID(text(msg, "messageID"));
        MessageType type = new MessageType();
        // If messageType is missing, child returns null and text then returns null, so a
        // MessageType is set either way, possibly with a null event.
        type.setEvent(text(child(msg, "messageType"), "event"));
        message.setMessageType(type);
        message.setMessageBody(text(msg, "messageBody"));
        online.setZalnorenMessage(message);
        return online;
    }

    /**
     * Leaves out the element when the value is null, so the reply holds only what the result
     * holds.
     */
    private static void add(SOAPElement parent, String name, String value) throws SOAPException {
        if (value != null) {
            parent.addChildElement(name).addTextNode(value);
        }
    }

    /**
     * Builds an element named after the command plus Response in the online namespace with an
     * empty prefix, for example openConnectionResponse. A result without a message gets an empty
     * response element.
     */
    static SOAPMessage toSOAP(String command, ZalnorenOnlineMessage result) throws SOAPException {
        SOAPMessage reply = createSOAPMessage();
        SOAPElement root = reply.getSOAPBody().addChildElement(command + "Response", "", NAMESPACE);
        ZalnorenMessage message = result.getZalnorenMessage();
        if (message != null) {
            SOAPElement msg = root.addChildElement("ZalnorenMessage");
            if (message.getSender() != null) {
                SOAPElement sender = msg.addChildElement("sender");
                add(sender, "EDIAccount", message.getSender().getEDIAccount());
                add(sender, "replyTo", message.getSender().getReplyTo());
            }
            add(msg, "recipient", message.getRecipient());
            add(msg, "messageID", message.getMessageID());
            if (message.getMessageType() != null) {
                // The messageType element is added whenever a type exists, even if its event is
                // null, leaving the element empty.
                add(msg.addChildElement("messageType"), "event", message.getMessageType().getEvent());
            }
            add(msg, "messageBody", message.getMessageBody());
            Response response = message.getResponse();
            // Appears only when the command set a response, and carries the message id being
            // answered and the response code.
            if (response != null) {
                SOAPElement r = msg.addChildElement("response");
                add(r, "messageID", response.getMessageID());
                add(r, "responseCode", response.getResponseCode());
            }
        }
        return reply;
    }

    /**
     * Qualifies the fault code with the SOAP-ENV prefix in the envelope namespace, for example
     * SOAP-ENV:Client. Each detail pair becomes an Error entry whose text is the name, a colon and
     * the value, such as code: 12. No detail element is added when the list is empty.
     */
    static SOAPMessage toFault(SoapFaultMessage faultMessage) throws SOAPException {
        SOAPMessage reply = createSOAPMessage();
        SOAPEnvelope envelope = reply.getSOAPPart().getEnvelope();
        SOAPFault fault = reply.getSOAPBody().addFault();
        fault.setFaultCode(envelope.createName(faultMessage.getFaultCode(), SoapFaultMessage.FAULT_CODE_NS_PREFIX, SOAP_ENV_NS));
        fault.setFaultString(faultMessage.getFaultString());
        if (!faultMessage.getDetails().isEmpty()) {
            Detail detail = fault.addDetail();
            for (Object o : faultMessage.getDetails()) {
                NameValuePair pair = (NameValuePair) o;
                detail.addDetailEntry(envelope.createName("Error"))
                        .addTextNode(pair.getName() + ": " + pair.getValue());
            }
        }
        return reply;
    }
}
