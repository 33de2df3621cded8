/*
 * Delivers messages over JMS through ActiveMQ in request-reply fashion. openConnection reads the
 * broker URL, request queue and reply timeout. It then opens one non-transacted, auto-acknowledge
 * session with a producer on the request queue and a consumer on a temporary reply queue, and send
 * must follow it. send puts the decoded body on the queue as a text message correlated by message
 * id, waits for the matching reply and wraps that reply base64 in a new message. destroy closes
 * the connection.
 */
package nz.co.zalnoren.hmsonline.web.jms;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.web.ConfigurationException;
import nz.co.zalnoren.hmsonline.web.DeliveryAgent;
import nz.co.zalnoren.hmsonline.web.DeliveryException;
import nz.co.zalnoren.hmsonline.web.ResponseProcessingException;
import nz.co.zalnoren.hmsonline.web.ZalnorenOnlineMessage;
import nz.co.zalnoren.hmsonline.web.bean.Response;
import nz.co.zalnoren.hmsonline.web.bean.Sender;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.orion.hms2.UserProfile;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends messages for recipients other than HealthPac to HMS6 over JMS: each HL7 message goes on
 * the request queue (hms6.requestQueue at hms6.brokerURL) with this agent's reply queue, and the
 * reply is awaited for hms6.replyTimeout milliseconds.
 */
public class Hms6Agent implements DeliveryAgent {

    private static final Log LOG = LogFactory.getLog(Hms6Agent.class);

    public static final String SESSION_KEY = "Hms6Agent";

    private Connection connection;
    private Session session;
    private MessageProducer producer;
    private Queue replyQueue;
    private MessageConsumer consumer;
    private long replyTimeout;

    public void openConnection(UserProfile userProfile, String sessionId) throws ConfigurationException, DeliveryException {
        OnlineProfile profile = OnlineProfile.getInstance();
        String brokerURL = profile.getProfileSetting("hms6.brokerURL");
        String queue = profile.getProfileSetting("hms6.requestQueue");
        if (brokerURL == null || queue == null) {
            throw new ConfigurationException("hms6.brokerURL and hms6.requestQueue must be configured.");
        }
        try {
            // A missing setting fails at trim and a non-number fails at parseLong. Both are
            // runtime exceptions, and both become a ConfigurationException.
            replyTimeout = Long.parseLong(profile.getProfileSetting("hms6.replyTimeout").trim());
        } catch (RuntimeException e) {
            throw new ConfigurationException("hms6.replyTimeout must be a number of milliseconds.", e);
        }
        try {
            connection = new ActiveMQConnectionFactory(brokerURL).createConnection();
            // The connection must be started for the consumer to receive anything.
            connection.start();
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            producer = session.createProducer(session.createQueue(queue));
            // A temporary queue lives only as long as its connection, so replies reach this agent
            // alone and disappear on destroy.
            replyQueue = session.createTemporaryQueue();
            consumer = session.createConsumer(replyQueue);
        } catch (JMSException e) {
            // Closes whatever part of the connection was built before the failure is reported.
            destroy(userProfile);
            throw new DeliveryException("Cannot connect to HMS6 at " + brokerURL, e);
        }
    }

    public String getSessionKey() {
        return SESSION_KEY;
    }

    /**
     * Synchronized because one session, producer and consumer are shared and a JMS session is
     * single-threaded. It also stops a concurrent send from consuming another request's reply.
     */
    public synchronized ZalnorenOnlineMessage send(ZalnorenOnlineMessage request, UserProfile userProfile)
            throws DeliveryException, ResponseProcessingException {
        ZalnorenMessage message = request.getZalnorenMessage();
        String hl7;
        try {
            TextMessage jms = session.createTextMessage(new String(message.getDecodedMessageBody(), StandardCharsets.UTF_8));
            jms.setJMSReplyTo(replyQueue);
            // The message id is the correlation id that awaitReply matches on.
            jms.setJMSCorrelationID(message.getMessageID());
            jms.setStringProperty("sender", (String) request.getAttributes().get("sender"));
            jms.setStringProperty("recipient", message.getRecipient());
            producer.send(jms);
            hl7 = awaitReply(message.getMessageID());
        } catch (JMSException e) {
            throw new DeliveryException("Error occurred when sending to HMS6.", e);
        }
        ZalnorenOnlineMessage response = new ZalnorenOnlineMessage();
        ZalnorenMessage reply = new ZalnorenMessage();
        Sender sender = new Sender();
        // The reply's sender is the original recipient, and it goes back to the requester's
        // reply-to address.
        sender.setEDIAccount(message.getRecipient());
        reply.setSender(sender);
        reply.setRecipient(message.getSender().getReplyTo());
        reply.setMessageBody(Base64.getEncoder().encodeToString(hl7.getBytes(StandardCharsets.UTF_8)));
        Response r = new Response();
        r.setMessageID(message.getMessageID());
        r.setResponseCode("200");
        reply.setResponse(r);
        response.setZalnorenMessage(reply);
        return response;
    }

    /** Waits for the reply with this correlation id; replies to earlier requests are dropped. */
    private String awaitReply(String correlationID) throws JMSException, DeliveryException, ResponseProcessingException {
        // The deadline is fixed at the start, so time spent on dropped replies counts against it.
        // Example: with a 5000 ms timeout and a stale reply at 1200 ms, the next receive waits
        // about 3800 ms.
        long end = System.currentTimeMillis() + replyTimeout;
        // The left > 0 guard matters because receive(0) would block without limit. A timeout of
        // zero or less skips waiting and fails at once.
        for (long left = replyTimeout; left > 0; left = end - System.currentTimeMillis()) {
            Message reply = consumer.receive(left);
            // A null from receive means the wait ran out.
            if (reply == null) {
                break;
            }
            if (correlationID.equals(reply.getJMSCorrelationID())) {
                if (!(reply instanceof TextMessage)) {
                    throw new ResponseProcessingException("The HMS6 reply is not a text message.");
                }
                return ((TextMessage) reply).getText();
            }
            // Replies with another correlation id are still consumed and acknowledged, so they are
            // gone from the queue.
            LOG.info("Dropped a late HMS6 reply to " + reply.getJMSCorrelationID());
        }
        throw new DeliveryException("No reply from HMS6 within " + replyTimeout + " ms.");
    }

    /** Closes the JMS connection when the session ends. */
    public void destroy(UserProfile userProfile) {
        if (connection != null) {
            try {
                // Closing the connection also closes its session, producer, consumer and temporary
                // queue.
                connection.close();
            } catch (JMSException e) {
                LOG.warn("The HMS6 connection did not close cleanly.", e);
            }
            // Cleared so that a second destroy does nothing.
            connection = null;
        }
    }
}
