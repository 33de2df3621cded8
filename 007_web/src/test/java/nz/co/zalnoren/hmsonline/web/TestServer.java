package nz.co.zalnoren.hmsonline.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.server.ServerController;
import nz.co.zalnoren.hmsonline.startup.Environment;

import org.apache.activemq.broker.BrokerService;

import standin.GatewayServer;
import standin.HealthPacServer;
import standin.Hms6Server;

/**
 * The server as BootStrap starts it, once for all web tests (its shutdown hook stops it), with the
 * HealthPac (over https) and HMS6 stand-ins behind it.
 */
final class TestServer {

    /**
     * Zero until start finishes; start uses it as its done flag and sets it only after the server
     * has started, so a start that throws is tried again on the next call.
     */
    static int port;
    /** The stand-ins' key, also the client's key and trust store: CN=localhost, password changeit. */
    static final String KEY_STORE = new File(System.getProperty("quantum.root"),
            "001_zalnoren/src/test/resources/localhost.keystore").getPath();
    static HttpServer healthPac;
    static HttpServer gateway;
    static BrokerService hms6;
    static int hms6Port;

    /** One HTTP exchange. */
    static class Reply {
        int status;
        String body;
        String cookie;
        String connection;

        String messageBody() {
            // 13 is the length of <messageBody>; the text between the first opening and first
            // closing tag is returned, or null when there is no opening tag.
            int start = body.indexOf("<messageBody>");
            return start < 0 ? null : body.substring(start + 13, body.indexOf("</messageBody>"));
        }

        String faultString() {
            int start = body.indexOf("<faultstring>");
            return start < 0 ? null : body.substring(start + 13, body.indexOf("</faultstring>"));
        }
    }

    static int freePort() throws Exception {
        // Binds an OS-chosen port and releases it at once, so the number is free when returned but
        // not held.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static synchronized void start() throws Exception {
        if (port != 0) {
            return;
        }
        healthPac = HealthPacServer.start(0, KEY_STORE, "changeit");
        gateway = GatewayServer.start(0);
        hms6Port = freePort();
        hms6 = Hms6Server.start(hms6Port, "HMS6.REQUEST");
        OnlineProfile profile = OnlineProfile.getInstance();
        profile.setProfileSetting("client.hpac.sa.port", "" + healthPac.getAddress().getPort());
        profile.setProfileSetting("client.hpac.sa.scheme", "https");
        for (String store : new String[] {"client.keyStore", "client.trustStore"}) {
            profile.setProfileSetting(store + "File", KEY_STORE);
            profile.setProfileSetting(store + "Pass", "changeit");
        }
        profile.setProfileSetting("client.quantumServerBaseURL", "http://localhost:" + gateway.getAddress().getPort());
        profile.setProfileSetting("hms6.brokerURL", "tcp://localhost:" + hms6Port);
        profile.setProfileSetting("hms6.replyTimeout", "3000");
        profile.setProfileSetting("system.admin.port", "" + freePort());
        int serverPort = freePort();
        profile.setProfileSetting("server.port", "" + serverPort);
        // All settings above must be in place before this call, which starts the server on
        // server.port.
        new ServerController().start(new String[0]);
        port = serverPort;
    }

    static String testMessage(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Environment.getHmsonlineBase(), "test/" + name).toPath()), "UTF-8");
    }

    static Reply post(String path, String contentType, byte[] body, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        if (cookie != null) {
            c.setRequestProperty("Cookie", "JSESSIONID=" + cookie);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        Reply reply = new Reply();
        reply.status = c.getResponseCode();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Responses of 400 and above are read from the error stream, so fault bodies come back
        // too; every reply, faults included, must be text/xml.
        try (InputStream in = reply.status < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(buffer);
        }
        reply.body = buffer.toString("UTF-8");
        reply.cookie = c.getHeaderField("Set-Cookie");
        reply.connection = c.getHeaderField("Connection");
        assertTrue(c.getContentType().startsWith("text/xml"));
        return reply;
    }

    static Reply post(String body, String cookie) throws Exception {
        return post("/OnlineMessageServiceRPC", "text/xml; charset=utf-8", body.getBytes("UTF-8"), cookie);
    }

    /** Opens a connection with openConnection.xml for this account and recipient; returns the session id. */
    static String open(String account, String password, String recipient) throws Exception {
        Reply reply = post(testMessage("openConnection.xml").replace("demo01pass", password)
                .replace("<EDIAccountName>demo01", "<EDIAccountName>" + account)
                .replace("<recipient>HEALTHPAC", "<recipient>" + recipient), null);
        assertEquals(reply.body, "connection opened", reply.messageBody());
        // Takes the cookie value between JSESSIONID= and the first semicolon, for example ABC from
        // JSESSIONID=ABC; Path=/.
        return reply.cookie.substring("JSESSIONID=".length(), reply.cookie.indexOf(';'));
    }

    private TestServer() {
    }
}
