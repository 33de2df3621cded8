/*
 * Stand-in for a PMS (practice management system) answering the GetFormXML callback that
 * PMSWebService makes: it fills the leaf elements of the form instance it receives from a data
 * file of sessionKey.elementName=value lines.
 * Usage: PmsServer <port> <data.properties>
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import com.orchestral.forms.engine.content.DefaultSOAPContent;

import net.zalnoren.common.xml.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PmsServer {

    static final String NS = "urn:zalnoren:pms";

    /** Reads a SOAP request from the exchange. */
    public static SOAPMessage readSoap(HttpExchange exchange) throws Exception {
        MimeHeaders headers = new MimeHeaders();
        headers.addHeader("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
        InputStream in = exchange.getRequestBody();
        return MessageFactory.newInstance().createMessage(headers, in);
    }

    /** Writes a SOAP reply to the exchange. */
    public static void writeSoap(HttpExchange exchange, SOAPMessage reply, int status) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DefaultSOAPContent content = new DefaultSOAPContent(reply);
        content.writeToStream(out);
        exchange.getResponseHeaders().set("Content-Type", content.getContentType());
        exchange.sendResponseHeaders(status, out.size());
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out.toByteArray());
        }
    }

    /** Fills every leaf element that the data names for this session. */
    static String fill(String xml, String sessionKey, Properties data) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            String value = data.getProperty(sessionKey + "." + e.getLocalName());
            if (value != null && e.getElementsByTagName("*").getLength() == 0) {
                e.setTextContent(value);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DOMUtils.prettyPrintDOM(doc.getDocumentElement(), out, false);
        return out.toString("UTF-8");
    }

    public static HttpServer start(int port, final Properties data) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                SOAPMessage request = readSoap(exchange);
                Element call = (Element) request.getSOAPBody().getElementsByTagNameNS(NS, "GetFormXML").item(0);
                String sessionKey = call.getElementsByTagNameNS(NS, "sessionKey").item(0).getTextContent();
                String xml = call.getElementsByTagNameNS(NS, "formXML").item(0).getTextContent();
                SOAPMessage reply = MessageFactory.newInstance().createMessage();
                SOAPElement response = reply.getSOAPBody().addChildElement("GetFormXMLResponse", "pms", NS);
                response.addChildElement("formXML", "pms").addTextNode(fill(xml, sessionKey, data));
                writeSoap(exchange, reply, 200);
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
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(new File(args[1]))) {
            data.load(in);
        }
        start(Integer.parseInt(args[0]), data);
        System.out.println("PMS stand-in listening on http://localhost:" + args[0] + "/");
    }
}
