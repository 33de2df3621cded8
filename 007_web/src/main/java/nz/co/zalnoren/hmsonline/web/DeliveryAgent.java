package nz.co.zalnoren.hmsonline.web;

import nz.co.zalnoren.hmsonline.session.Destroyable;
import nz.co.orion.hms2.UserProfile;

/**
 * Carries a user's messages to one back end. An agent lives in the user's session under its
 * session key and is destroyed with the session.
 */
public interface DeliveryAgent extends Destroyable {

    /**
     * Connects the agent for the given user and session. Configuration problems and delivery
     * failures are reported by separate exceptions.
     */
    void openConnection(UserProfile userProfile, String sessionId) throws ConfigurationException, DeliveryException;

    /** The session key, the agent type that Command.findAgentType names. */
    String getSessionKey();

    /**
     * Sends one request and returns the reply. Request handling, delivery and response handling
     * each fail with their own exception.
     */
    ZalnorenOnlineMessage send(ZalnorenOnlineMessage request, UserProfile userProfile)
            throws RequestProcessingException, DeliveryException, ResponseProcessingException;
}
