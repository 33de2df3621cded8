/*
 * Common flow for commands that send a message through a user's backend agent. A session is found
 * from the HTTP session ID or from a session registered for the account named in ZalnorenUser;
 * when credentials are present, a fresh login runs through OpenConnectionCommand instead. Next the
 * user profile is resolved, sessionID and sender attributes are put on the request, and the
 * subclass's doByAgent does the delivery. A session opened here for an account whose registration
 * reports it was not the first is destroyed after delivery.
 */
package nz.co.zalnoren.hmsonline.web;

import nz.co.zalnoren.hmsonline.session.Session;
import nz.co.zalnoren.hmsonline.session.SessionManager;
import nz.co.zalnoren.hmsonline.session.UnableToDestroyException;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenUser;
import nz.co.zalnoren.hmsonline.server.HttpParameters;
import nz.co.orion.hms2.DotNetNaming;
import nz.co.orion.hms2.Parameters;
import nz.co.orion.hms2.SystemProfile;
import nz.co.orion.hms2.UserProfile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class MessagingCommand extends Command {

    private static final Log LOG = LogFactory.getLog(RealtimeSendCommand.class);

    @Override
    public ZalnorenOnlineMessage execute(ZalnorenOnlineMessage request) {
        // The finally block clears the profile and agent that OpenConnectionCommand may have put
        // on the request, even when an exception escapes, so they do not outlive this call.
        try {
            return internalExecute(request);
        } finally {
            request.setUserProfile(null);
            request.setAgent(null);
        }
    }

    private ZalnorenOnlineMessage internalExecute(ZalnorenOnlineMessage request) {
        Parameters.checkNullPointer(request, ZalnorenOnlineMessage.class, "request");

        // Stays true unless a login below registers a session for an account where
        // putUserSessionID reports otherwise.
        boolean isFirstUserSession = true;

        String sessionId = request.getHttpParameters().getSessionId();

        // Without an HTTP session, fall back to a session registered for the account in
        // ZalnorenUser.
        if (sessionId == null) {
            sessionId = getSessionIdForSessionLessUser(request);
        }

        ZalnorenUser userElem = request.getZalnorenUser();
        // Credentials present: a new login always runs, and its session ID replaces whatever was
        // found above; OpenConnectionCommand first destroys any session the HTTP parameters carry.
        if (userElem != null) {
            OpenConnectionCommand openCmd = new OpenConnectionCommand();
            ZalnorenOnlineMessage openResponse = openCmd.execute(request);
            if (openResponse.hasError()) {
                return openResponse;
            }

            ZalnorenMessage zalnorenMessage = openResponse.getZalnorenMessage();
            if (zalnorenMessage != null) {
                String messageBody = zalnorenMessage.getMessageBody();
                if (messageBody != null) {
                    // Any body other than the exact text "connection opened" counts as not logged
                    // in, and the open reply is passed back unchanged.
                    if (!messageBody.equals("connection opened")) {
                        return openResponse;
                    }
                }
            }

            HttpParameters openParameters = openResponse.getHttpParameters();
            sessionId = openParameters.getSessionId();

            Session session = SessionManager.getInstance().getSession(sessionId);
            UserProfile userProfile = (UserProfile) session.get("userProfile");
            String ediAccountName = DotNetNaming.fromDotNetName(userProfile.getMessaging().getMailbox());
            // The boolean result becomes isFirstUserSession; false makes the end of this method
            // destroy the session just opened, after delivery.
            isFirstUserSession = SessionManager.getInstance().putUserSessionID(ediAccountName, sessionId);
        } else {
            LOG.debug("ZalnorenUser element(from request) is missing.");
        }

        // Reached only when there was no HTTP session, no registered account session and no
        // credentials.
        if (sessionId == null) {
            LOG.debug("Session ID not found.");
            return createSoapNSErrorResponse(false, "Failed to process the message. reason: No user session found.",
                    null);
        }

        // session sessionId is either set by caller when the user HTTP
        // connections are already
        // open or set by previous block when ZalnorenUser was set (OPEN my
        // connection on user
        // behalf)

        Session session = SessionManager.getInstance().getSession(sessionId);
        // An ID from a cookie or the account registry may name a session that has already expired
        // or been removed.
        if (session == null) {
            LOG.debug("Session object not found with sessionID:" + sessionId);
            return createSoapNSErrorResponse(false,
                    "Failed to process the message. reason: your session is expired. please issue openConnection command first.",
                    null);
        }

        // The profile stored in the session wins; the one on the request is only a fallback.
        UserProfile userProfile = getUserProfile(request, session);
        if (userProfile == null) {
            LOG.debug("User profile is null from ZalnorenOnlineMessage and Session.");
            return createSoapNSErrorResponse(false, "Failed to process the message. reason: No user profile found.",
                    null);
        }

        // With an empty or missing mailbox, "sender" stays unset, and
        // OnlineMessageProcessor.validate then fills it from the HL7 header.
        request.getAttributes().put("sessionID", sessionId);
        String mailbox = userProfile.getMessaging().getMailbox();
        if ((mailbox != null) && (mailbox.length() > 0)) {
            mailbox = DotNetNaming.fromDotNetName(mailbox);
            request.getAttributes().put("sender", mailbox);
        }

        ZalnorenOnlineMessage response = doByAgent(request, userProfile, sessionId);

        // Cleanup follows delivery so the agent stays usable during doByAgent; a failed destroy is
        // only logged and the response still goes back.
        if ((!isFirstUserSession) && (sessionId != null)) {
            try {
                CloseConnectionCommand.destroySession(sessionId);
            } catch (UnableToDestroyException ex) {
                // only log this exceptional case, not interfere with message process which is ok.
                LOG.error("Session can not be destroyed: " + sessionId, ex);
            }
        }

        return response;
    }

    private UserProfile getUserProfile(ZalnorenOnlineMessage request, Session session) {
        UserProfile userProfile = (UserProfile) session.get("userProfile");
        if (userProfile == null) {
            userProfile = request.getUserProfile();
        }

        return userProfile;
    }

    /**
     * A non-empty EDI account name takes precedence; otherwise the username is resolved to a
     * profile whose mailbox becomes the account key. The result is null when neither leads to a
     * registered session ID.
     */
    private String getSessionIdForSessionLessUser(ZalnorenOnlineMessage request) {
        ZalnorenUser userElem = request.getZalnorenUser();
        if (userElem == null) {
            return null;
        }

        String ediAccountName = userElem.getEDIAccountName();
        if ((ediAccountName != null) && (ediAccountName.length() > 0)) {
            ediAccountName = DotNetNaming.fromDotNetName(ediAccountName);
            return getUserSessionID(ediAccountName);
        }

        String username = userElem.getUserName();
        if ((username != null) && (username.length() > 0)) {
            UserProfile userProfile = SystemProfile.getUserProfileByName(username);
            if (userProfile != null) {
                ediAccountName = userProfile.getMessaging().getMailbox();
                return getUserSessionID(ediAccountName);
            }
        }

        return null;
    }

    private String getUserSessionID(String ediAccountName) {
        return SessionManager.getInstance().getUserSessionID(ediAccountName);
    }

    /**
     * Called only with a non-null profile and the ID of a live session.
     */
    protected abstract ZalnorenOnlineMessage doByAgent(ZalnorenOnlineMessage request, UserProfile userProfile,
            String sessionId);
}
