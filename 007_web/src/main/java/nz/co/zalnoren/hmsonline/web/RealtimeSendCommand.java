package nz.co.zalnoren.hmsonline.web;

import nz.co.zalnoren.hmsonline.session.Session;
import nz.co.zalnoren.hmsonline.session.SessionManager;
import nz.co.orion.hms2.UserProfile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command to process a request that should be sent in real-time.
 * 
 */

class RealtimeSendCommand extends MessagingCommand {

	/** Logger for this class. */
	private static final Log LOG = LogFactory.getLog(RealtimeSendCommand.class);

	/**
	 * Constructor.
	 */
	public RealtimeSendCommand() {
	}

	/**
	 * @see nz.co.zalnoren.hmsonline.web.MessagingCommand#doByAgent(nz.co.zalnoren.hmsonline.web.ZalnorenOnlineMessage, nz.co.orion.hms2.UserProfile, java.lang.String)
	 */
	protected ZalnorenOnlineMessage doByAgent(ZalnorenOnlineMessage request, UserProfile userProfile,
			String sessionId) {
		// The agent stays null only on paths that return before it is used.
		DeliveryAgent agent = null;
		try {
			// Failures to find or create an agent come back as error responses rather than being
			// thrown to the caller.
			agent = findAgent(sessionId, request, userProfile);
		} 
		catch (ConfigurationException ex) {
			return createSoapNSErrorResponse(true, "failed to find the prototol to send the message.",ex);
		}
		catch(DeliveryException ex) {
			return createSoapNSErrorResponse(true, "Connection error occurred when sending request.", ex);
		}

			
		return sendByAgent(agent,request,userProfile);
		
	}

	/**
	 * Returns an agent.
	 * If no session id is present, returns the agent from the request.
	 * If there is a session id, will search for an agent in the session
	 * and create one if one does not exist.
	 * @param sessionId a session id or null
	 * @return an agent
	 * @throws DeliveryException 
	 * @throws ConfigurationException 
	 */
	private DeliveryAgent findAgent(String sessionId, ZalnorenOnlineMessage request,UserProfile userProfile) throws ConfigurationException, DeliveryException {
		DeliveryAgent agent = null;
		// The agent type is also the session key, so a session keeps at most one agent per type
		// and reuses it across requests.
		String sessionKey = findAgentType(request);
		if (sessionId != null) {
			Session session = SessionManager.getInstance().getSession(sessionId);
			if(session != null) {
			    agent = (DeliveryAgent)session.get(sessionKey);
			}
			else {
			    LOG.error("session is null with sessionId: " + sessionId);
			}
			// This covers both an unknown session id and a session with no agent of this type.
			// When the session is missing, a new agent is created on every call and never stored.
			if(agent == null) {
				agent = createDeliveryAgent(request, userProfile, sessionId);
				LOG.debug(agent.getClass().getName() + " object does not exist in session: " + sessionId );
				if(session != null) {
					session.set(sessionKey,agent);
				}
			}
		}
		else {
			// Without a session id, the agent carried by the request is used as is and nothing is
			// cached.
			agent = request.getAgent();
		}
		return agent;
	}

	/**
	 * Sends the request with the given agent and turns failures into SOAP error responses.
	 */
	private ZalnorenOnlineMessage sendByAgent(DeliveryAgent agent, ZalnorenOnlineMessage request,UserProfile userProfile) {
		try {
			// Each send failure becomes a SOAP error response. Only request processing failures
			// pass false as the first argument; the other failures pass true.
			return agent.send(request,userProfile);
		}
		catch(RequestProcessingException ex) {
			LOG.error(ex);
			return createSoapNSErrorResponse(false, "Error occurrred when processing request, most likely invalid HL7 message.", ex);
		}
		catch(DeliveryException ex) {
			LOG.error(ex);
			return createSoapNSErrorResponse(true, "Error occurrred when sending request to HealthPac.", ex);
		}
		catch(ResponseProcessingException ex) {
			LOG.error(ex);
			return createSoapNSErrorResponse(true, "Error occurrred when processing server response.", ex);
		}
	}
	
}
