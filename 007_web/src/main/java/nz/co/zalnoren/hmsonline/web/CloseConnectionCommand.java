/*
 * Ends a client's connection. If the request carries a session ID, the server session is expired
 * and the response deletes the matching cookie. Every successful reply is a fixed "Connection
 * Closed" message with a Connection: close header. A session that cannot be destroyed turns the
 * call into a server-side SOAP fault instead. The static destroySession helper is shared with
 * OpenConnectionCommand and MessagingCommand, which use it to drop earlier or surplus sessions.
 */
package nz.co.zalnoren.hmsonline.web;

import javax.servlet.http.Cookie;

import nz.co.zalnoren.hmsonline.session.Session;
import nz.co.zalnoren.hmsonline.session.SessionManager;
import nz.co.zalnoren.hmsonline.session.UnableToDestroyException;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.bean.Response;
import nz.co.zalnoren.hmsonline.web.bean.Sender;
import nz.co.orion.hms2.Parameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloseConnectionCommand extends Command {

    private static final Log LOG = LogFactory.getLog(CloseConnectionCommand.class);

    @Override
    public ZalnorenOnlineMessage execute(ZalnorenOnlineMessage request) {
        Parameters.checkNullPointer(request, ZalnorenOnlineMessage.class, "request");

        // The reply is built before the session is touched, since it only reads the sender's
        // reply-to address and message ID from the request.
        ZalnorenOnlineMessage response = createResponse(request);
        String sessionId = request.getHttpParameters().getSessionId();
        if (sessionId != null) {
            try {
                destroySession(sessionId);
            } catch (UnableToDestroyException ex) {
                // Returning here leaves the session alive and sends neither the cookie nor the
                // close header.
                return createSoapNSErrorResponse(true,
                        "Your can not close the connection while it's still processing your request.", null);
            }

            // A same-named cookie with max age 0 tells the browser to delete its JSESSIONID; path
            // "/" matches the one OpenConnectionCommand sets, so the browser replaces that cookie
            // instead of keeping it.
            Cookie cookie = new Cookie("JSESSIONID", sessionId);
            cookie.setMaxAge(0);
            cookie.setPath("/");
            cookie.setSecure(false);
            cookie.setHttpOnly(true);

            response.getHttpParameters().addCookie(cookie);

        }

        // Added even when no session ID came in, so the connection is closed in either case.
        response.getHttpParameters().addHeader("Connection", "close");

        return response;
    }

    /**
     * An unknown or already removed ID is ignored; only expire() can raise
     * UnableToDestroyException, which each caller maps to its own fault or log entry.
     */
    static void destroySession(String sessionId) throws UnableToDestroyException {
        SessionManager sessionManager = SessionManager.getInstance();
        Session session = sessionManager.getSession(sessionId);
        if (session != null) {
            session.expire();
        }
    }

    /**
     * The request must carry a message element with a sender; the reply echoes the request's
     * message ID with response code "200".
     */
    private ZalnorenOnlineMessage createResponse(ZalnorenOnlineMessage request) {
        ZalnorenOnlineMessage response = new ZalnorenOnlineMessage();
        ZalnorenMessage messageElem = new ZalnorenMessage();
        response.setZalnorenMessage(messageElem);

        Sender sender = new Sender();
        sender.setEDIAccount("HMSONLINE");
        messageElem.setSender(sender);
        // TODO: set the recipient of real sendings
        messageElem.setRecipient(request.getZalnorenMessage().getSender().getReplyTo());

        Response responseElement = new Response();
        responseElement.setMessageID(request.getZalnorenMessage().getMessageID());
        responseElement.setResponseCode("200");
        messageElem.setResponse(responseElement);

        messageElem.setMessageBody("Connection Closed");

        return response;
    }

}
