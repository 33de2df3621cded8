/*
 * Exercises SOAPClientTransport against JDK HttpServer instances. It checks that the reply comes
 * back with the request path and attachment count, that a connection failure names the URL, and
 * that bad integers or a missing baseURL give exact configuration messages. It also checks the
 * transport parameters that SubmissionGatewayTransportConfig builds from the online profile, and a
 * TLS post that uses HMS stores written into system.profile.
 */
package nz.co.zalnoren.hlinkForms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.orchestral.forms.api.Content;
import com.orchestral.forms.api.configuration.ConfigurationException;
import com.orchestral.forms.api.configuration.ParameterSet;
import com.orchestral.forms.engine.content.DefaultSOAPContent;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import nz.co.zalnoren.hlinkForms.transports.HttpClientTransportBase;
import nz.co.zalnoren.hlinkForms.transports.SOAPClientTransport;
import nz.co.zalnoren.hlinkForms.transports.SubmissionGatewayTransportConfig;
import nz.co.zalnoren.hmsonline.config.OnlineProfile;

import org.junit.Test;

import standin.GatewayServer;
import standin.PmsServer;

public class SOAPClientTransportTest {

    /**
     * The first test succeeds with only baseURL, so the integer parameters that the constructor
     * parses must get values without being listed here.
     */
    private static Map<String, String> parameters(String baseURL) {
        Map<String, String> p = new HashMap<String, String>();
        p.put("baseURL", baseURL);
        return p;
    }

    @Test
    public void postsSoapWithAttachmentAndReturnsTheReply() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The handler returns the request path and the attachment count in one responseCode
        // element, so a single assertion checks both.
        server.createContext("/sg/", exchange -> {
            try {
                SOAPMessage request = PmsServer.readSoap(exchange);
                SOAPMessage reply = MessageFactory.newInstance().createMessage();
                reply.getSOAPBody().addChildElement("responseCode", "sg", "urn:submissionGateway")
                        .addTextNode(exchange.getRequestURI().getPath() + " " + request.countAttachments());
                PmsServer.writeSoap(exchange, reply, 200);
            } catch (Exception e) {
                // A failure to read the request gives status 500 with no body, which the transport
                // reports as a FormsException, not a reply.
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            SOAPMessage message = MessageFactory.newInstance().createMessage();
            message.getSOAPBody().addChildElement("form", "sg", "urn:submissionGateway");
            // One attachment makes the request a multipart MIME message, which is why the expected
            // count is 1.
            AttachmentPart part = message.createAttachmentPart("scan", "text/plain");
            message.addAttachmentPart(part);
            SOAPClientTransport transport = new SOAPClientTransport(
                    new ParameterSet(parameters("http://localhost:" + server.getAddress().getPort())));

            // The base URL is plain http, so the transport posts the absolute URL ending in
            // "/sg/acc".
            Content reply = transport.send(new DefaultSOAPContent(message), "/sg/acc");

            // The body's text content is the responseCode text, so "/sg/acc 1" is the path
            // followed by the attachment count.
            assertEquals("/sg/acc 1", ((DefaultSOAPContent) reply).getSOAPMessage().getSOAPBody().getTextContent());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreachableUrlIsNamed() throws Exception {
        SOAPClientTransport transport = new SOAPClientTransport(new ParameterSet(parameters("http://localhost:1")));
        try {
            transport.send(new DefaultSOAPContent(MessageFactory.newInstance().createMessage()), "/sg");
            fail("expected IOException");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("http://localhost:1/sg"));
        }
    }

    @Test
    public void configurationErrors() {
        Map<String, String> p = parameters("http://localhost");
        // connectionTimeout is absent, so the constructor gets past it and fails on the soTimeout
        // value "3m".
        p.put("soTimeout", "3m");
        assertConfigurationError(p, "soTimeout configuration is invalid: 3m");
        // soTimeout is left empty here. The next expected error names connectionTimeout, which the
        // constructor parses before soTimeout.
        p.put("soTimeout", "");
        p.put("connectionTimeout", "1.5");
        assertConfigurationError(p, "connectionTimeout configuration is invalid: 1.5");
        p.remove("connectionTimeout");
        // With connectionTimeout removed and soTimeout still empty, the expected error names
        // maxConnectionPerHost, so an empty soTimeout must be accepted before that check.
        p.put("maxConnectionPerHost", "many");
        assertConfigurationError(p, "maxConnectionPerHost configuration is invalid: many");
        // An empty map checks the message for the one required parameter.
        assertConfigurationError(new HashMap<String, String>(), "Missing required parameter: baseURL");
    }

    private static void assertConfigurationError(Map<String, String> p, String message) {
        try {
            new SOAPClientTransport(new ParameterSet(p));
            fail("expected ConfigurationException");
        } catch (ConfigurationException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void gatewayTransportParametersComeFromTheSettings() throws Exception {
        // The map is raw, and the loop below checks that every value is a String, as the transport
        // reads each one as text.
        Map params = new SubmissionGatewayTransportConfig().getTransportParameters();
        OnlineProfile profile = OnlineProfile.getInstance();
        assertEquals(profile.getProfileSetting("client.quantumServerBaseURL"), params.get(HttpClientTransportBase.BASE_URL.getName()));
        assertEquals(profile.getProfileSetting("client.soTimeout"), params.get("soTimeout"));
        assertEquals(profile.getProfileSetting("client.maxConnectionPerHost"), params.get("maxConnectionPerHost"));
        assertEquals(null, params.get("proxyHost"));
        for (Object e : params.entrySet()) {
            assertTrue(((Entry) e).getValue() instanceof String);
        }
        // Constructing the transport proves that the generated parameters parse without a
        // ConfigurationException.
        new SOAPClientTransport(new ParameterSet(params));
    }

    @Test
    public void gatewayOverTlsWithTheHmsStores() throws Exception {
        String keyStore = new File(getClass().getResource("/localhost.keystore").toURI()).getPath();
        Properties hms = new Properties();
        // The same keystore file is written as both the HMS key store and the HMS trust store, so
        // the client trusts the certificate the gateway presents from that file.
        for (String store : new String[] {"https.keyStore", "https.trustStore"}) {
            hms.setProperty(store + "File", keyStore);
            hms.setProperty(store + "Pass", "changeit");
        }
        // system.profile is written under the hms.home directory before the transport is built.
        try (OutputStream out = new FileOutputStream(new File(System.getProperty("hms.home"), "system.profile"))) {
            hms.store(out, null);
        }
        HttpServer gateway = GatewayServer.start(0, keyStore, "changeit");
        try {
            Map params = new SubmissionGatewayTransportConfig().getTransportParameters();
            // The https base URL sends the constructor down the host-configuration branch with an
            // HttpsSocketFactory.
            params.put("baseURL", "https://localhost:" + gateway.getAddress().getPort());
            SOAPMessage message = MessageFactory.newInstance().createMessage();
            message.getSOAPBody().addChildElement("form", "sg", "urn:submissionGateway");

            new SOAPClientTransport(new ParameterSet(params)).send(new DefaultSOAPContent(message), "/sg/acc");

            // The gateway records each request it receives; the last one must begin with the
            // request path followed by a newline.
            assertTrue(GatewayServer.RECEIVED.get(GatewayServer.RECEIVED.size() - 1).startsWith("/sg/acc\n"));
        } finally {
            gateway.stop(0);
        }
    }
}
