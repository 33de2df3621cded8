package nz.co.zalnoren.hmsonline.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import java.util.Base64;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.server.ServerController;
import nz.co.zalnoren.hmsonline.session.SessionManager;
import nz.co.zalnoren.hmsonline.startup.Environment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.HealthPacServer;

/**
 * The online message service as the server's embedded Tomcat serves it, with the HealthPac
 * stand-in behind it.
 */
public class OnlineServiceTest {

    static ServerController server;
    static HttpServer healthPac;
    static int port;

    /** One HTTP exchange. */
    static class Reply {
        int status;
        String body;
        String cookie;
        String connection;

        String messageBody() {
            int start = body.indexOf("<messageBody>");
            return start < 0 ? null : body.substring(start + 13, body.indexOf("</messageBody>"));
        }

        String faultString() {
            int start = body.indexOf("<faultstring>");
            return start < 0 ? null : body.substring(start + 13, body.indexOf("</faultstring>"));
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        healthPac = HealthPacServer.start(0);
        port = freePort();
        OnlineProfile profile = OnlineProfile.getInstance();
        profile.setProfileSetting("server.port", "" + port);
        profile.setProfileSetting("system.admin.port", "" + freePort());
        profile.setProfileSetting("client.hpac.sa.port", "" + healthPac.getAddress().getPort());
        server = new ServerController();
        server.start(new String[0]);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
        healthPac.stop(0);
    }

    static String testMessage(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Environment.getHmsonlineBase(), "test/" + name).toPath()), "UTF-8");
    }

    static String hl7Body(String hl7) {
        return Base64.getEncoder().encodeToString(hl7.getBytes());
    }

    static Reply post(String body, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/OnlineMessageServiceRPC").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        if (cookie != null) {
            c.setRequestProperty("Cookie", "JSESSIONID=" + cookie);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        Reply reply = new Reply();
        reply.status = c.getResponseCode();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = reply.status < 400 ? c.getInputStream() : c.getErrorStream()) {
            in.transferTo(buffer);
        }
        reply.body = buffer.toString("UTF-8");
        reply.cookie = c.getHeaderField("Set-Cookie");
        reply.connection = c.getHeaderField("Connection");
        assertTrue(c.getContentType().startsWith("text/xml"));
        return reply;
    }

    static String open(String account, String password) throws Exception {
        Reply reply = post(testMessage("openConnection.xml").replace("demo01pass", password)
                .replace("<EDIAccountName>demo01", "<EDIAccountName>" + account), null);
        assertEquals(reply.body, "connection opened", reply.messageBody());
        return reply.cookie.substring("JSESSIONID=".length(), reply.cookie.indexOf(';'));
    }

    static String enquiry(String hl7, String messageID, String event) throws Exception {
        return testMessage("demoSASoap.xml").replaceAll("<messageBody>[^<]*", "<messageBody>" + hl7Body(hl7))
                .replace("<messageID>MSG00001", "<messageID>" + messageID).replace("SAE^Z02", event);
    }

    @Test
    public void openSendAndClose() throws Exception {
        String session = open("demo01", "demo01pass");

        Reply sent = post(testMessage("demoSASoap.xml"), session);
        assertEquals(200, sent.status);
        String ack = new String(Base64.getDecoder().decode(sent.messageBody()));
        assertTrue(ack, ack.startsWith("MSH|^~\\&|HPAC|HEALTHPAC|PMS|demo01|"));
        assertTrue(ack, ack.contains("\rMSA|AA|MSG00001"));
        assertTrue(sent.body.contains("<response><messageID>MSG00001</messageID><responseCode>200</responseCode>"));
        String received = HealthPacServer.RECEIVED.get(HealthPacServer.RECEIVED.size() - 1);
        assertTrue(received.contains("<sa:SAEnquiryHistory>"));

        Reply closed = post(testMessage("closeconnection.xml"), session);
        assertEquals("Connection Closed", closed.messageBody());
        assertTrue(closed.cookie, closed.cookie.contains("Max-Age=0"));
        assertEquals("close", closed.connection);

        Reply expired = post(testMessage("demoSASoap.xml"), session);
        assertEquals(500, expired.status);
        assertTrue(expired.faultString().contains("your session is expired"));
    }

    @Test
    public void requestTypePicksTheTemplate() throws Exception {
        String session = open("demo01", "demo01pass");
        String reminder = "MSH|^~\\&|PMS|demo01|HPAC|HEALTHPAC|20261212||SAE^Z02|R1|P|2.4\rZEQ|R|ZZZ0016\r";
        assertNotNull(post(enquiry(reminder, "R1", "SAE^Z02"), session).messageBody());
        assertTrue(HealthPacServer.RECEIVED.get(HealthPacServer.RECEIVED.size() - 1).contains("<sa:SAEnquiryReminder>"));
        String application = "MSH|^~\\&|PMS|demo01|HPAC|HEALTHPAC|20261212||SAR^Z01|A1|P|2.4\rZSA|1\r";
        assertNotNull(post(enquiry(application, "A1", "SAR^Z01"), session).messageBody());
        assertTrue(HealthPacServer.RECEIVED.get(HealthPacServer.RECEIVED.size() - 1).contains("<sa:SAApplication>"));
    }

    @Test
    public void sendWithUserOpensASession() throws Exception {
        String user = "<ZalnorenUser><userName/><EDIAccountName>demo02</EDIAccountName><password>demo02pass</password></ZalnorenUser>";
        Reply sent = post(testMessage("demoSASoap.xml").replace("<ZalnorenMessage>", user + "<ZalnorenMessage>"), null);
        assertTrue(new String(Base64.getDecoder().decode(sent.messageBody())).contains("MSA|AA|MSG00001"));
    }

    @Test
    public void faults() throws Exception {
        Reply wrong = post(testMessage("openConnection.xml").replace("demo01pass", "nope"), null);
        assertEquals(500, wrong.status);
        assertEquals("Authenticate user failed. reason: incorrect passphrase.", wrong.faultString());
        assertTrue(wrong.body.contains("<faultcode>SOAP-ENV:Client</faultcode>"));
        assertNull(wrong.cookie);
        assertEquals("authenticate user failed. reason: unknown username.",
                post(testMessage("openConnection.xml").replace(">demo01<", ">nobody<"), null).faultString());
        assertEquals("The request is not a SOAP message.", post("hello", null).faultString());

        String session = open("demo01", "demo01pass");
        Reply mismatch = post(testMessage("demoSASoap.xml").replace("<messageID>MSG00001", "<messageID>OTHER"), session);
        assertTrue(mismatch.body, mismatch.body.contains("MessageID in the SOAP does not match that in HL7 message"));
        assertTrue(mismatch.body.contains("<faultcode>SOAP-ENV:Client</faultcode>"));
    }

    @Test
    public void trackingHeaderCommentOrNone() throws Exception {
        String[] expected = {"<soapenv:Header><RequestTrackingHeader", "<!-- HMS-XML 1.0", "<soapenv:Header/>"};
        String[] types = {"HEADER", "COMMENT", "NONE"};
        try {
            for (int i = 0; i < types.length; i++) {
                OnlineProfile.getInstance().setProfileSetting("hpac.sa.tracking", types[i]);
                post(testMessage("demoSASoap.xml"), open("demo01", "demo01pass"));
                String received = HealthPacServer.RECEIVED.get(HealthPacServer.RECEIVED.size() - 1);
                assertTrue(types[i] + ": " + received, received.contains(expected[i]));
                assertEquals(i != 2, received.contains("<MessageID>MSG00001</MessageID>"));
            }
        } finally {
            OnlineProfile.getInstance().setProfileSetting("hpac.sa.tracking", "HEADER");
        }
    }

    @Test
    public void oneSessionPerUser() throws Exception {
        OnlineProfile.getInstance().setProfileSetting("limitOneSessionPerUser", "true");
        try {
            String first = open("demo02", "demo02pass");
            String second = open("demo02", "demo02pass");
            assertTrue(post(testMessage("demoSASoap.xml"), first).faultString().contains("your session is expired"));
            assertNotNull(post(testMessage("demoSASoap.xml"), second).messageBody());
        } finally {
            OnlineProfile.getInstance().setProfileSetting("limitOneSessionPerUser", "false");
        }
    }

    @Test
    public void healthPacDown() throws Exception {
        String session = open("demo01", "demo01pass");
        String saved = OnlineProfile.getInstance().getProfileSetting("client.hpac.sa.port");
        try {
            healthPac.stop(0);
            Reply down = post(testMessage("demoSASoap.xml"), session);
            assertEquals("Error occurrred when sending request to HealthPac.", down.faultString());
            assertTrue(down.body.contains("<faultcode>SOAP-ENV:Server</faultcode>"));
        } finally {
            healthPac = HealthPacServer.start(Integer.parseInt(saved));
        }
    }

    @Test
    public void tooManySessions() throws Exception {
        SessionManager.getInstance().getSettings().setMaxSessionAllowed(SessionManager.getInstance().getSessionCount());
        try {
            Reply busy = post(testMessage("openConnection.xml"), null);
            assertEquals("ZalnoRen Quantum is too busy now.", busy.faultString());
        } finally {
            SessionManager.getInstance().getSettings().setMaxSessionAllowed(20);
        }
    }
}
