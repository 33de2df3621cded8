package nz.co.zalnoren.hmsonline.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.orchestral.forms.api.configuration.ParameterSet;
import com.orchestral.forms.engine.content.DefaultSOAPContent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;

import nz.co.zalnoren.hlinkForms.transports.SOAPClientTransport;
import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.startup.Environment;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.GatewayServer;

/**
 * Forms posted to /SubmissionGateway as the administrator's forms test posts them.
 */
public class SubmissionGatewayTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /**
     * Reads a test file, applies one text replacement (two empty strings leave it unchanged), and
     * sends it through SOAPClientTransport at the server's port; faults come back in the returned
     * body, so callers check hasFault or getFault.
     */
    private static SOAPBody send(String file, String replace, String with, boolean attach) throws Exception {
        MimeHeaders headers = new MimeHeaders();
        headers.addHeader("Content-Type", "text/xml");
        SOAPMessage message = MessageFactory.newInstance().createMessage(headers,
                new ByteArrayInputStream(TestServer.testMessage(file).replace(replace, with).getBytes("UTF-8")));
        if (attach) {
            File jpg = new File(Environment.getHmsonlineBase(), "test/demoAttachment1.jpg");
            message.addAttachmentPart(message.createAttachmentPart(new DataHandler(new FileDataSource(jpg))));
        }
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("baseURL", "http://localhost:" + TestServer.port);
        SOAPClientTransport transport = new SOAPClientTransport(new ParameterSet(parameters));
        return ((DefaultSOAPContent) transport.send(new DefaultSOAPContent(message), "/SubmissionGateway"))
                .getSOAPMessage().getSOAPBody();
    }

    private static String lastReceived() {
        return GatewayServer.RECEIVED.get(GatewayServer.RECEIVED.size() - 1);
    }

    @Test
    public void accFormReachesTheGateway() throws Exception {
        File tracking = new File(Environment.getHmsonlineBase(), "tracking");
        // Counts the tracking directory's files before the send, with a missing directory counting
        // as zero; the send should add exactly one file.
        int tracked = tracking.exists() ? tracking.list().length : 0;
        SOAPBody reply = send("demoACCForm.xml", "", "", true);
        assertFalse(reply.hasFault());
        assertEquals("200", reply.getElementsByTagNameNS("urn:submissionGateway", "responseCode").item(0).getTextContent());
        assertEquals("ACC00001", reply.getElementsByTagNameNS("urn:submissionGateway", "messageID").item(0).getTextContent());
        String received = lastReceived();
        assertTrue(received, received.startsWith("/sg/acc\n"));
        assertTrue(received.contains("<claimNumber>AB12345</claimNumber>"));
        // The forwarded form must not contain the password that authenticated it.
        assertFalse(received.contains("password"));
        // The count is 1 because the send attached the one JPEG.
        assertTrue(received.endsWith("attachments: 1"));
        assertEquals(tracked + 1, tracking.list().length);
    }

    @Test
    public void hisoFormGoesThroughTheHisoCarrier() throws Exception {
        SOAPBody reply = send("demoHISOForm.xml", "", "", false);
        assertFalse(reply.hasFault());
        String received = lastReceived();
        assertTrue(received.contains("<senderId>demo01</senderId>"));
        assertFalse(received.contains("senderPassword"));
        assertTrue(received.endsWith("attachments: 0"));
    }

    @Test
    public void submissionPathOverridesTheSettings() throws Exception {
        // A submissionPath in the form overrides the configured path, while an empty
        // submissionPath falls back to /sg/huttvalley.
        assertFalse(send("demoHuttValleyForm.xml", "<dataContainer>", "<submissionPath>/sg/other</submissionPath><dataContainer>", false).hasFault());
        assertTrue(lastReceived().startsWith("/sg/other\n"));
        assertTrue(send("demoHuttValleyForm.xml", "<dataContainer>", "<submissionPath/><dataContainer>", false).hasFault() == false);
        assertTrue(lastReceived().startsWith("/sg/huttvalley\n"));
    }

    @Test
    public void faults() throws Exception {
        SOAPBody wrong = send("demoACCForm.xml", "demo01pass", "nope", false);
        assertTrue(wrong.getFault().getFaultString().startsWith("Authenticate user failed."));

        // A full URL is refused as a submission path.
        SOAPBody path = send("demoACCForm.xml", "<dataContainer>", "<submissionPath>http://elsewhere/sg</submissionPath><dataContainer>", false);
        assertEquals("Invalid submissionPath: 'http://elsewhere/sg'", path.getFault().getFaultString());

        OnlineProfile profile = OnlineProfile.getInstance();
        // Naming ACC.1.0.ACC45 in forms.validation turns schema validation on for that form, so
        // replacing its date with text becomes a fault; with the setting cleared the same change
        // passes.
        profile.setProfileSetting("forms.validation", "ACC.1.0.ACC45");
        try {
            SOAPBody invalid = send("demoACCForm.xml", "2026-12-01", "yesterday", false);
            assertTrue(invalid.getFault().getFaultString().startsWith("The form does not match its schema"));
            assertFalse(send("demoACCForm.xml", "", "", false).hasFault());
        } finally {
            profile.setProfileSetting("forms.validation", "");
        }
        assertFalse(send("demoACCForm.xml", "2026-12-01", "yesterday", false).hasFault());

        TestServer.gateway.stop(0);
        // The port is read after the stop so the gateway can be restarted on it.
        int port = TestServer.gateway.getAddress().getPort();
        try {
            SOAPBody down = send("demoACCForm.xml", "", "", false);
            assertEquals("Error occurred when sending the form to the Submission Gateway.", down.getFault().getFaultString());
        } finally {
            TestServer.gateway = GatewayServer.start(port);
        }
    }
}
