/*
 * Logs a user in and opens a server session tied to a connected backend agent. execute
 * authenticates the ZalnorenUser credentials and destroys any session the request already carries.
 * When the limitOneSessionPerUser setting is true, it also destroys the session last recorded for
 * the user. It then creates a session, connects the delivery agent into it, and stores the agent
 * and profile on both the session and the request. The reply is a "connection opened" message with
 * a JSESSIONID cookie and the new session ID in its HTTP parameters, both of which
 * MessagingCommand relies on.
 */
package nz.co.zalnoren.hmsonline.web;

import javax.servlet.http.Cookie;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.session.Session;
import nz.co.zalnoren.hmsonline.session.SessionManager;
import nz.co.zalnoren.hmsonline.session.UnableToDestroyException;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenUser;
import nz.co.zalnoren.hmsonline.web.bean.Response;
import nz.co.zalnoren.hmsonline.web.bean.Sender;
import nz.co.orion.hms2.Parameters;
import nz.co.orion.hms2.UserProfile;
import nz.co.orion.hms2.exception.InvalidConfigurationException;
import nz.co.orion.hms2.exception.InvalidPassphraseException;
import nz.co.orion.hms2.exception.ServerException;
import nz.co.orion.hms2.exception.UnknownUsernameException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OpenConnectionCommand extends Command {

    private static final Log LOG = LogFactory.getLog(OpenConnectionCommand.class);

    @Override
    public ZalnorenOnlineMessage execute(final ZalnorenOnlineMessage request) {
        Parameters.checkNullPointer(request, ZalnorenOnlineMessage.class, "request");

        UserProfile userProfile = null;

        ZalnorenUser userElem = request.getZalnorenUser();
        if (userElem == null) {
            // Missing credentials are a client fault, returned before any authentication.
            return createSoapNSErrorResponse(false, "ZalnorenUser is absent.", null);
        }

        String username = request.getZalnorenUser().getUserName();
        String ediAccountName = request.getZalnorenUser().getEDIAccountName();
        String passphrase = request.getZalnorenUser().getPassword();
        try {

            // Each authentication failure below becomes a client fault whose detail carries the
            // exception's cause chain.
            userProfile = authenticate(ediAccountName, username, passphrase);
        } catch (UnknownUsernameException exception) {
            LOG.info("[OpenConnectionCommand] Failed to execute (Request URI: ; Reason: unknown username)");
            return createSoapNSErrorResponse(false, "authenticate user failed. reason: unknown username.", exception);
        } catch (InvalidPassphraseException exception) {
            LOG.info("[OpenConnectionCommand] Failed to execute (Request URI: ; Reason: incorrect passphrase)");
            return createSoapNSErrorResponse(false, "Authenticate user failed. reason: incorrect passphrase.",
                    exception);
        } catch (InvalidConfigurationException exception) {
            LOG.info("[OpenConnectionCommand] Failed to execute (Request URI: ; Reason: user improperly configured)");
            return createSoapNSErrorResponse(false, "Authentication user failed. reason: user improperly configured.",
                    exception);
        }

        // close any session the request already carries before opening a new one
        String sessionId = request.getHttpParameters().getSessionId();
        if (sessionId != null) {
            try {
                // A busy old session stops the login with a server fault before any new session
                // exists.
                CloseConnectionCommand.destroySession(sessionId);
            } catch (UnableToDestroyException ex) {
                return createSoapNSErrorResponse(true,
                        "Your other session is busy. Please use only one session for one user.", null);
            }
            // Logged only after the old session was destroyed or was not found.
            LOG.info("open connection command already has sessionId " + sessionId);
        }

        String slimitOneSessionPerUser = OnlineProfile.getInstance().getProfileSetting("limitOneSessionPerUser");
        boolean limitOneSessionPerUser = false;
        // An absent setting means false, and Boolean.parseBoolean treats anything but "true" in
        // any case as false.
        if (slimitOneSessionPerUser != null) {
            limitOneSessionPerUser = Boolean.parseBoolean(slimitOneSessionPerUser);
        }
        LOG.debug("limitOneSessionPerUser:>>" + limitOneSessionPerUser);
        if (limitOneSessionPerUser) {
            // The user's recorded session ID, written below after a successful open when the limit
            // is on.
            String userSessionId = userProfile.getProfileSetting("onlineSessionId");
            if (userSessionId != null) {
                try {
                    CloseConnectionCommand.destroySession(userSessionId);
                } catch (UnableToDestroyException ex) {
                    return createSoapNSErrorResponse(true,
                            "Your other session is busy. Please use only one session for one user.", null);
                }
            }
        }

        Session session = null;

        try {
            session = openUserSession(request, userProfile);
        } catch (ServerException ex) {
            LOG.info("open connection command failed. probably "
                    + "HmsonlineConstants.HMSONLINE_SERVER_NAME "
                    + " is too busy now. ", ex);
            // ServerException is mapped to a "too busy" server fault, and the other two failures
            // to a generic server fault.
            return createSoapNSErrorResponse(true, "ZalnoRen Quantum is too busy now.", ex);
        } catch (ConfigurationException ex) {
            LOG.info("open connection command failed.", ex);
            return createSoapNSErrorResponse(true, "open connection command failed.", ex);
        } catch (DeliveryException ex) {
            LOG.info("open connection command failed.", ex);
            return createSoapNSErrorResponse(true, "open connection command failed.", ex);
        }

        if (limitOneSessionPerUser) {
            // Recorded only with the limit on, so this user's next login can find and destroy this
            // session.
            userProfile.setProfileSetting("onlineSessionId", session.getId());
        }
        // session -cookie
        Cookie cookie = new Cookie("JSESSIONID", session.getId());
        // Max age -1 keeps the cookie only for the browser session, and Secure follows whether the
        // incoming request was secure.
        cookie.setMaxAge(-1);
        cookie.setPath("/");
        cookie.setSecure(request.getHttpParameters().isSecure());
        cookie.setHttpOnly(true);

        ZalnorenOnlineMessage response = buildConnectionOpenedMessage(request);

        response.getHttpParameters().addCookie(cookie);
        // MessagingCommand reads the new session ID from here, not from the cookie.
        response.getHttpParameters().setSessionId(session.getId());

        return response;
    }

    private Session openUserSession(ZalnorenOnlineMessage request, UserProfile userProfile) throws ServerException,
            ConfigurationException, DeliveryException {
        // The session is created first because the agent is opened with its ID; ServerException is
        // not caught here and reaches execute directly.
        Session session = SessionManager.getInstance().createSession();

        DeliveryAgent agent;
        try {
            agent = openBackendConnection(request, session, userProfile);
        } catch (ConfigurationException | DeliveryException ex) {
            // The session holds nothing yet, so it is only dropped.
            SessionManager.getInstance().remove(session);
            throw ex;
        }
        // The agent goes under its own session key, and the profile under "userProfile", the key
        // that MessagingCommand reads back.
        session.set(agent.getSessionKey(), agent);
        session.set("userProfile", userProfile);

        // Putting these on the request lets the current call use them without a session lookup;
        // MessagingCommand clears them when it finishes.
        request.setUserProfile(userProfile);
        request.setAgent(agent);

        LOG.debug("User agent and profile is set on object ZalnorenOnlineMessage.");

        return session;
    }

    private DeliveryAgent openBackendConnection(ZalnorenOnlineMessage request, Session session, UserProfile userProfile)
            throws ConfigurationException, DeliveryException {
        return createDeliveryAgent(request, userProfile, session.getId());
    }

    private ZalnorenOnlineMessage buildConnectionOpenedMessage(ZalnorenOnlineMessage request) {
        ZalnorenOnlineMessage response = new ZalnorenOnlineMessage();
        ZalnorenMessage messageElem = new ZalnorenMessage();
        response.setZalnorenMessage(messageElem);

        Sender sender = new Sender();
        sender.setEDIAccount("HMSONLINE");
        messageElem.setSender(sender);
        // TODO: set the recipient of real sendings
        messageElem.setRecipient(request.getZalnorenMessage().getSender().getReplyTo());

        // The ID is built from the current time in milliseconds, so two opens in the same
        // millisecond get the same message ID.
        messageElem.setMessageID("connectionOpen" + System.currentTimeMillis());
        Response responseElement = new Response();
        responseElement.setMessageID(request.getZalnorenMessage().getMessageID());
        responseElement.setResponseCode("200");
        messageElem.setResponse(responseElement);

        // MessagingCommand compares against this exact text to decide that the login succeeded.
        messageElem.setMessageBody("connection opened");

        return response;
    }

}
