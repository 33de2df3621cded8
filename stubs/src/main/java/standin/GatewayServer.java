/*
 * Stand-in for the remote Submission Gateway: takes each form (SOAP with attachments), prints it,
 * and answers responseCode 200 in urn:submissionGateway with the form's message id and the count
 * of attachments it received.
 * Usage: GatewayServer <port> [<key store> <password>]: with a key store it serves https, as
 * HealthPacServer does.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import net.zalnoren.common.xml.DOMUtils;

import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

public class GatewayServer {

    static final String NS = "urn:submissionGateway";

    /** Every form received: the request path, the SOAP part and the attachment count. */
    public static final List<String> RECEIVED = new CopyOnWriteArrayList<String>();

    public static HttpServer start(int port) throws Exception {
        return start(port, null, null);
    }

    public static HttpServer start(int port, String keyStore, String password) throws Exception {
        HttpServer server = HealthPacServer.create(port, keyStore, password);
        server.createContext("/", exchange -> {
            try {
                SOAPMessage form = PmsServer.readSoap(exchange);
                NodeList ids = form.getSOAPBody().getElementsByTagNameNS("*", "messageID");
                String messageID = ids.getLength() == 0 ? "" : ids.item(0).getTextContent();
                ByteArrayOutputStream soap = new ByteArrayOutputStream();
                DOMUtils.prettyPrintDOM(form.getSOAPPart().getDocumentElement(), soap, false);
                String received = exchange.getRequestURI().getPath() + "\n" + soap.toString("UTF-8")
                        + "\nattachments: " + form.countAttachments();
                RECEIVED.add(received);
                System.out.println("Submission Gateway stand-in received on " + received);
                SOAPMessage reply = MessageFactory.newInstance().createMessage();
                SOAPElement answer = reply.getSOAPBody().addChildElement("submitResponse", "sg", NS);
                answer.addChildElement("responseCode", "sg").addTextNode("200");
                answer.addChildElement("messageID", "sg").addTextNode(messageID);
                answer.addChildElement("attachments", "sg").addTextNode("" + form.countAttachments());
                PmsServer.writeSoap(exchange, reply, 200);
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("Submission Gateway stand-in listening on " + (server instanceof HttpsServer ? "https" : "http")
                + "://localhost:" + args[0] + "/");
    }
}
