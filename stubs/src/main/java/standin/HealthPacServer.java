/*
 * Stand-in for HealthPac's Special Authority web service: takes the SA SOAP request, prints it,
 * and answers with an HL7 acknowledgement built from the request's MSH (sender and receiver
 * swapped, MSA|AA|<request control id>).
 * Usage: HealthPacServer <port> [<key store> <password>]: with a key store (JKS or PKCS12) it serves
 * https with that store's key.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HealthPacServer {

    static final String SA_NS = "http://hpac.govt.nz/WebServices/sa/appl/200311/xsd";

    /** Every request received, as text. */
    public static final List<String> RECEIVED = new CopyOnWriteArrayList<String>();

    /**
     * An HL7 acknowledgement of the request: MSH with sender and receiver swapped, MSA|AA|id.
     */
    public static String acknowledge(String hl7) {
        String[] msh = hl7.split("[\r\n]")[0].split("\\|", -1);
        String event = msh.length > 8 ? msh[8] : "";
        String trigger = event.contains("^") ? event.substring(event.indexOf('^') + 1) : event;
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        return "MSH|^~\\&|" + field(msh, 4) + "|" + field(msh, 5) + "|" + field(msh, 2) + "|" + field(msh, 3) + "|"
                + now + "||ACK^" + trigger + "|ACK" + field(msh, 9) + "|P|" + field(msh, 11) + "\r"
                + "MSA|AA|" + field(msh, 9) + "\r";
    }

    private static String field(String[] fields, int i) {
        return i < fields.length ? fields[i] : "";
    }

    /**
     * A server on the loopback port: plain http without a key store, else https with its key.
     */
    static HttpServer create(int port, String keyStore, String password) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (keyStore == null) {
            return HttpServer.create(address, 0);
        }
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return server;
    }

    public static HttpServer start(int port) throws Exception {
        return start(port, null, null);
    }

    public static HttpServer start(int port, String keyStore, String password) throws Exception {
        HttpServer server = create(port, keyStore, password);
        server.createContext("/", exchange -> {
            try {
                ByteArrayOutputStream in = new ByteArrayOutputStream();
                try (InputStream body = exchange.getRequestBody()) {
                    body.transferTo(in);
                }
                String request = in.toString("UTF-8");
                RECEIVED.add(request);
                System.out.println("HealthPac stand-in received on " + exchange.getRequestURI() + ":\n" + request);
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(in.toByteArray()));
                NodeList hl7 = doc.getElementsByTagNameNS(SA_NS, "HL7Message");
                String ack = acknowledge(hl7.item(0).getTextContent());
                String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                        + "<sa:SAResponse xmlns:sa=\"" + SA_NS + "\"><sa:HL7Message>" + ack.replace("&", "&amp;").replace("\r", "&#13;")
                        + "</sa:HL7Message></sa:SAResponse></soapenv:Body></soapenv:Envelope>";
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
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
        System.out.println("HealthPac stand-in listening on " + (server instanceof HttpsServer ? "https" : "http")
                + "://localhost:" + args[0] + "/");
    }
}
