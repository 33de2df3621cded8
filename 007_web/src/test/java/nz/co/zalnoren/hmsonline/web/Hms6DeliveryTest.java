/*
 * Tests realtime delivery to HMS6 over the ActiveMQ broker that TestServer starts: a LABS
 * session's lab result is acknowledged, a missing reply times out, and an unreachable broker fails
 * the open. The broker's client count checks that one session holds one connection across several
 * sends and drops it on close. Tests that change profile settings put back TestServer's values in
 * finally blocks, since the server and profile are shared.
 */
package nz.co.zalnoren.hmsonline.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Realtime sends to a recipient other than HEALTHPAC go to HMS6 over JMS.
 */
public class Hms6DeliveryTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /** The client connections that the broker holds, once it has settled. */
    private static long connections() throws Exception {
        // Polls every 100 ms until two reads agree, for at most 20 reads (about two seconds);
        // starting at -1 means the first read never counts as settled, and if the count never
        // settles the last read is returned.
        long count = -1;
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            long now = TestServer.hms6.getBroker().getClients().length;
            if (now == count) {
                break;
            }
            count = now;
        }
        return count;
    }

    @Test
    public void labResultIsAcknowledgedByHms6() throws Exception {
        // The baseline is measured rather than assumed, because other tests may have left
        // connections open.
        long before = connections();
        String session = TestServer.open("demo01", "demo01pass", "LABS");
        assertEquals(before + 1, connections());
        for (int i = 0; i < 2; i++) {
            TestServer.Reply reply = TestServer.post(TestServer.testMessage("demoLabResult.xml"), session);
            String ack = new String(Base64.getDecoder().decode(reply.messageBody()));
            assertTrue(ack, ack.startsWith("MSH|^~\\&|LIS|LABS|PMS|demo01|"));
            assertTrue(ack, ack.contains("\rMSA|AA|LAB00001\r"));
            assertTrue(reply.body.contains("<response><messageID>LAB00001</messageID>"));
        }
        assertEquals(before + 1, connections());
        TestServer.post(TestServer.testMessage("closeconnection.xml"), session);
        assertEquals(before, connections());
    }

    @Test
    public void noReplyWithinTheTimeout() throws Exception {
        OnlineProfile profile = OnlineProfile.getInstance();
        // No consumer listens on this queue, so the send can only end by the 500 ms timeout; the
        // five-second bound checks that it did.
        profile.setProfileSetting("hms6.requestQueue", "NOBODY");
        profile.setProfileSetting("hms6.replyTimeout", "500");
        try {
            String session = TestServer.open("demo01", "demo01pass", "LABS");
            long start = System.currentTimeMillis();
            TestServer.Reply reply = TestServer.post(TestServer.testMessage("demoLabResult.xml"), session);
            assertTrue(System.currentTimeMillis() - start < 5000);
            assertEquals("Error occurrred when sending request to HealthPac.", reply.faultString());
            assertTrue(reply.body.contains("No reply from HMS6 within 500 ms."));
        } finally {
            profile.setProfileSetting("hms6.requestQueue", "HMS6.REQUEST");
            profile.setProfileSetting("hms6.replyTimeout", "3000");
        }
    }

    @Test
    public void brokerDownAtOpenConnection() throws Exception {
        OnlineProfile profile = OnlineProfile.getInstance();
        // A freshly freed port with nothing listening makes the broker unreachable.
        profile.setProfileSetting("hms6.brokerURL", "tcp://localhost:" + TestServer.freePort());
        try {
            TestServer.Reply reply = TestServer.post(TestServer.testMessage("openConnection.xml")
                    .replace("<recipient>HEALTHPAC", "<recipient>LABS"), null);
            assertEquals("open connection command failed.", reply.faultString());
            assertTrue(reply.body.contains("Cannot connect to HMS6"));
        } finally {
            profile.setProfileSetting("hms6.brokerURL", "tcp://localhost:" + TestServer.hms6Port);
        }
    }
}
