/*
 * Drives the online message service end to end over HTTP against the shared TestServer: opening a
 * session, sending SOAP-wrapped HL7 enquiries, closing, and the faults for bad credentials,
 * non-SOAP input, mismatched IDs, an unreachable HealthPac and too many sessions. What HealthPac
 * received is read from the last entry of HealthPacServer.RECEIVED, so each test inspects its own
 * send right after making it. Tests that change profile or session settings restore them in
 * finally blocks, because the server and its settings are shared by all test classes.
 */
package nz.co.zalnoren.hmsonline.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.session.SessionManager;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.HealthPacServer;

/**
 * The online message service as the server's embedded Tomcat serves it, with the HealthPac
 * stand-in behind it.
 */
public class OnlineServiceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    static String testMessage(String name) throws Exception {
        return TestServer.testMessage(name);
    }

    static TestServer.Reply post(String body, String cookie) throws Exception {
        return TestServer.post(body, cookie);
    }

    static String open(String account, String password) throws Exception {
        return TestServer.open(account, password, "HEALTHPAC");
    }

    static String hl7Body(String hl7) {
        return Base64.getEncoder().encodeToString(hl7.getBytes());
    }

    /**
     * Builds an enquiry from demoSASoap.xml: the regex swaps whatever text follows <messageBody>
     * up to the next tag for the Base64 HL7, and the message ID and event are replaced to match
     * the HL7.
     */
    static String enquiry(String hl7, String messageID, String event) throws Exception {
        return testMessage("demoSASoap.xml").replaceAll("<messageBody>[^<]*", "<messageBody>" + hl7Body(hl7))
                .replace("<messageID>MSG00001", "<messageID>" + messageID).replace("SAE^Z02", event);
    }

    @Test
    public void openSendAndClose() throws Exception {
        String session = open("demo01", "demo01pass");

        TestServer.Reply sent = post(testMessage("demoSASoap.xml"), session);
        assertEquals(200, sent.status);
        // The message body carries the Base64 HL7 acknowledgement, whose MSA segment must echo the
        // message ID.
        String ack = new String(Base64.getDecoder().decode(sent.messageBody()));
        assertTrue(ack, ack.startsWith("MSH|^~\\&|HPAC|HEALTHPAC|PMS|demo01|"));
        assertTrue(ack, ack.contains("\rMSA|AA|MSG00001"));
        assertTrue(sent.body.contains("<response><messageID>MSG00001</messageID><responseCode>200</responseCode>"));
        String received = HealthPacServer.RECEIVED.get(HealthPacServer.RECEIVED.size() - 1);
        assertTrue(received.contains("<sa:SAEnquiryHistory>"));

        TestServer.Reply closed = post(testMessage("closeconnection.xml"), session);
        assertEquals("Connection Closed", closed.messageBody());
        // Closing expires the session cookie with Max-Age=0 and asks for the connection to be
        // closed.
        assertTrue(closed.cookie, closed.cookie.contains("Max-Age=0"));
        assertEquals("close", closed.connection);

        // The old session id is refused after close with a 500 fault.
        TestServer.Reply expired = post(testMessage("demoSASoap.xml"), session);
        assertEquals(500, expired.status);
        assertTrue(expired.faultString().contains("your session is expired"));
    }

    @Test
    public void requestTypePicksTheTemplate() throws Exception {
        String session = open("demo01", "demo01pass");
        // HL7 segments are separated by carriage returns; ZEQ|R selects the reminder template
        // here, and a SAR^Z01 event with a ZSA segment selects the application template.
        String reminder = "MSH|^~\\&|PMS|demo01|HPAC|HEALTHPAC|20261212||SAE^Z02|R1|P|2.4\rZEQ|R|ZZZ0016\r";
        assertNotNull(post(enquiry(reminder, "R1", "SAE^Z02"), session).messageBody());
        assertTrue(HealthPacServer.RECEIVED.get(HealthPacServer.RECEIVED.size() - 1).contains("<sa:SAEnquiryReminder>"));
        String application = "MSH|^~\\&|PMS|demo01|HPAC|HEALTHPAC|20261212||SAR^Z01|A1|P|2.4\rZSA|1\r";
        assertNotNull(post(enquiry(application, "A1", "SAR^Z01"), session).messageBody());
        assertTrue(HealthPacServer.RECEIVED.get(HealthPacServer.RECEIVED.size() - 1).contains("<sa:SAApplication>"));
    }

    @Test
    public void sendWithUserOpensASession() throws Exception {
        // Putting a ZalnorenUser element with credentials before the message lets a post with no
        // session cookie authenticate inline.
        String user = "<ZalnorenUser><userName/><EDIAccountName>demo02</EDIAccountName><password>demo02pass</password></ZalnorenUser>";
        TestServer.Reply sent = post(testMessage("demoSASoap.xml").replace("<ZalnorenMessage>", user + "<ZalnorenMessage>"), null);
        assertTrue(new String(Base64.getDecoder().decode(sent.messageBody())).contains("MSA|AA|MSG00001"));
    }

    @Test
    public void faults() throws Exception {
        TestServer.Reply wrong = post(testMessage("openConnection.xml").replace("demo01pass", "nope"), null);
        assertEquals(500, wrong.status);
        assertEquals("Authenticate user failed. reason: incorrect passphrase.", wrong.faultString());
        assertTrue(wrong.body.contains("<faultcode>SOAP-ENV:Client</faultcode>"));
        // A failed login sets no session cookie.
        assertNull(wrong.cookie);
        assertEquals("authenticate user failed. reason: unknown username.",
                post(testMessage("openConnection.xml").replace(">demo01<", ">nobody<"), null).faultString());
        assertEquals("The request is not a SOAP message.", post("hello", null).faultString());

        String session = open("demo01", "demo01pass");
        TestServer.Reply mismatch = post(testMessage("demoSASoap.xml").replace("<messageID>MSG00001", "<messageID>OTHER"), session);
        assertTrue(mismatch.body, mismatch.body.contains("MessageID in the SOAP does not match that in HL7 message"));
        assertTrue(mismatch.body.contains("<faultcode>SOAP-ENV:Client</faultcode>"));
    }

    @Test
    public void trackingHeaderCommentOrNone() throws Exception {
        // The expected fragments line up by index with the tracking types; only NONE, at index 2,
        // leaves the MessageID element out of what HealthPac receives.
        String[] expected = {"<soapenv:Header><RequestTrackingHeader", "<!-- HMS-XML 1.0", "<soapenv:Header/>"};
        String[] types = {"HEADER", "COMMENT", "NONE"};
        try {
            for (int i = 0; i < types.length; i++) {
                OnlineProfile.getInstance().setProfileSetting("hpac.sa.tracking", types[i]);
                // Each iteration opens a new session for its post.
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
            // With one session per user, the second open for demo02 expires the first.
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
            TestServer.healthPac.stop(0);
            TestServer.Reply down = post(testMessage("demoSASoap.xml"), session);
            assertEquals("Error occurrred when sending request to HealthPac.", down.faultString());
            // An unreachable HealthPac gives a server fault, unlike the client faults for bad
            // input.
            assertTrue(down.body.contains("<faultcode>SOAP-ENV:Server</faultcode>"));
        } finally {
            TestServer.healthPac = HealthPacServer.start(Integer.parseInt(saved), TestServer.KEY_STORE, "changeit");
        }
    }

    @Test
    public void tooManySessions() throws Exception {
        // Capping sessions at the current count makes the next open exceed the limit; 20 is
        // restored afterwards.
        SessionManager.getInstance().getSettings().setMaxSessionAllowed(SessionManager.getInstance().getSessionCount());
        try {
            TestServer.Reply busy = post(testMessage("openConnection.xml"), null);
            assertEquals("ZalnoRen Quantum is too busy now.", busy.faultString());
        } finally {
            SessionManager.getInstance().getSettings().setMaxSessionAllowed(20);
        }
    }
}
