/*
 * Base for commands that turn a ZalnorenOnlineMessage request into a response. Subclasses
 * implement execute and draw on shared helpers: authenticate checks credentials,
 * createDeliveryAgent picks and connects a backend agent by the message recipient, and
 * createSoapNSErrorResponse wraps a failure as a SOAP fault. A recipient of "HEALTHPAC" in any
 * case selects the HealthPac agent; every other recipient, null included, goes to the Hms6 agent.
 */
package nz.co.zalnoren.hmsonline.web;

import java.io.IOException;
import java.security.GeneralSecurityException;

import nz.co.zalnoren.hmsonline.misc.NameValuePair;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.hpac.HealthPacAgent;
import nz.co.zalnoren.hmsonline.web.jms.Hms6Agent;
import nz.co.orion.hms2.UserProfile;
import nz.co.orion.hms2.exception.InvalidPassphraseException;
import nz.co.orion.hms2.exception.UnknownUsernameException;
import nz.co.orion.hms2.security.UserAuthenticator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class Command {

    private static Log LOG = LogFactory.getLog(Command.class);

    protected abstract ZalnorenOnlineMessage execute(ZalnorenOnlineMessage request);

    public UserProfile authenticate(String ediAccountName, String username, String passphrase)
            throws UnknownUsernameException, InvalidPassphraseException {
        // A new authenticator per call; an unknown user and a wrong passphrase surface as the two
        // checked exceptions for the caller to turn into faults.
        UserAuthenticator authenticator = new UserAuthenticator();
        return authenticator.authenticate(ediAccountName, username, passphrase);
    }

    protected DeliveryAgent createDeliveryAgent(ZalnorenOnlineMessage request, UserProfile userProfile,
            String sessionId) throws ConfigurationException, DeliveryException {
        String recipient = request.getZalnorenMessage().getRecipient();

        DeliveryAgent agent;
        // Calling equalsIgnoreCase on the constant keeps a null recipient from throwing; it falls
        // through to Hms6Agent.
        if ("HEALTHPAC".equalsIgnoreCase(recipient)) {
            try {
                agent = new HealthPacAgent();
            } catch (GeneralSecurityException ex) {
                // Setup errors of the HealthPac agent are reported as configuration problems, with
                // the original exception kept as cause.
                throw new ConfigurationException("GeneralSecurityException when initializing HealthPacAgent.", ex);
            } catch (IOException ex) {
                throw new ConfigurationException("IOException when initializing HealthPacAgent.", ex);
            }
        } else {
            agent = new Hms6Agent();
        }

        // The agent is returned already connected for this user and session ID; connection
        // failures propagate to the caller.
        agent.openConnection(userProfile, sessionId);

        return agent;
    }

    /**
     * Uses the same recipient rule as createDeliveryAgent but only names the agent type, without
     * creating or connecting an agent.
     */
    protected String findAgentType(ZalnorenOnlineMessage onlineMessage) throws ConfigurationException {
        ZalnorenMessage message = onlineMessage.getZalnorenMessage();
        String recipient = message.getRecipient();

        String agentType;
        if ("HEALTHPAC".equalsIgnoreCase(recipient)) {
            agentType = "HealthPacAgent";
        } else {
            agentType = "Hms6Agent";
        }

        return agentType;
    }

    /**
     * causedByServer chooses a server or a client fault code; a given exception is added as one
     * detail keyed by its class name, whose value lists its cause chain.
     */
    protected ZalnorenOnlineMessage createSoapNSErrorResponse(boolean causedByServer, String faultString,
            Exception ex) {
        LOG.debug(faultString, ex);
        ZalnorenOnlineMessage errorResponse = new ZalnorenOnlineMessage();
        SoapFaultMessage faultmessage = new SoapFaultMessage();
        if (causedByServer) {
            faultmessage.setServerFaultCode();
        } else {
            faultmessage.setClientFaultCode();
        }
        faultmessage.setFaultString(faultString);

        if (ex != null) {
            faultmessage.getDetails().add(new NameValuePair(ex.getClass().getName(), getWrappedExceptionMessage(ex)));
        }

        errorResponse.setFaultFromLocal(faultmessage);
        return errorResponse;
    }

    /**
     * Numbers each message down the cause chain: a wrapper "A" caused by "B" with no further cause
     * gives "[0] A\r\n[1] B\r\n". An exception without a cause returns its bare message, with no
     * index or line break.
     */
    private String getWrappedExceptionMessage(Throwable exception) {
        if (exception == null) {
            return "";
        }

        if (exception.getCause() == null) {
            return exception.getMessage();
        }

        StringBuffer message = new StringBuffer();
        int i = 0;
        for (i = 0; exception.getCause() != null; i++) {
            message.append("[" + i + "] " + exception.getMessage());
            message.append("\r\n");
            exception = exception.getCause();
        }
        // The loop stops on the innermost cause, so its message is appended here with the final
        // index.
        message.append("[" + i + "] " + exception.getMessage());
        message.append("\r\n");
        return message.toString();
    }
}
