/*
 * Stand-in for HMS6: an embedded ActiveMQ broker on a loopback tcp:// port with a responder that
 * answers each HL7 message on the request queue with an acknowledgement built from its MSH
 * (sender and receiver swapped, MSA|AA|<control id>), sent to the message's reply destination.
 * Usage: Hms6Server <port> [queue]
 */
package standin;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

public class Hms6Server {

    public static BrokerService start(int port, String queue) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("hms6-standin");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://localhost:" + port);
        broker.start();

        Connection connection = new ActiveMQConnectionFactory("vm://hms6-standin?create=false").createConnection();
        connection.start();
        final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        final MessageProducer replies = session.createProducer(null);
        session.createConsumer(session.createQueue(queue)).setMessageListener(message -> {
            try {
                String hl7 = ((TextMessage) message).getText();
                System.out.println("HMS6 stand-in received:\n" + hl7.replace('\r', '\n'));
                TextMessage ack = session.createTextMessage(HealthPacServer.acknowledge(hl7));
                ack.setJMSCorrelationID(message.getJMSCorrelationID());
                replies.send(message.getJMSReplyTo(), ack);
            } catch (Exception e) {
                System.out.println("HMS6 stand-in could not answer: " + e);
            }
        });
        return broker;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "HMS6.REQUEST");
        System.out.println("HMS6 stand-in broker listening on tcp://localhost:" + args[0]);
    }
}
