/*
 * Unit tests, without the server, for OnlineMessageProcessor.validate and SOAPFaultFactory.
 * Validation is expected to copy sender, recipient, timestamp, type and size from the HL7 into the
 * message attributes, to pick REQUEST_TYPE from the event and the ZEQ or ZSA segment, and to
 * reject a SOAP message ID that differs from the HL7 one or a body that isn't HL7. The fault tests
 * check the client and server fault codes and the cause chain written into the detail.
 */
package nz.co.zalnoren.hmsonline.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Base64;

import javax.xml.soap.SOAPFault;

import nz.co.zalnoren.hmsonline.web.bean.MessageType;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.orion.hms2.exception.ProcessingException;
import nz.co.orion.hms2.messaging.MessageSpec;

import org.junit.Test;

public class WebRulesTest {

    /**
     * Builds a bare message with the given ID and event and the HL7, Base64-encoded, as its body.
     */
    private static ZalnorenOnlineMessage message(String hl7, String messageID, String event) {
        ZalnorenOnlineMessage online = new ZalnorenOnlineMessage();
        ZalnorenMessage message = new ZalnorenMessage();
        message.setMessageID(messageID);
        MessageType type = new MessageType();
        type.setEvent(event);
        message.setMessageType(type);
        message.setMessageBody(Base64.getEncoder().encodeToString(hl7.getBytes()));
        online.setZalnorenMessage(message);
        return online;
    }

    private static Object requestType(String zeq, String event) throws Exception {
        // Segments here are joined with a newline, while the first test uses CRLF, so both
        // separators are exercised.
        ZalnorenOnlineMessage online = message("MSH|^~\\&|PMS|demo01|HPAC|HEALTHPAC|20261212||" + event + "|M1|P|2.4\n" + zeq,
                "M1", event);
        new OnlineMessageProcessor(new MessageSpec()).validate(online);
        return online.getAttributes().get("REQUEST_TYPE");
    }

    @Test
    public void processorAttributesAndEnquiryTypes() throws Exception {
        ZalnorenOnlineMessage online = message("MSH|^~\\&|PMS|demo01|HPAC|HEALTHPAC|20261212101500||SAE^Z02|M1|P|2.4\r\nZEQ|H\r\n",
                "M1", "SAE^Z02");
        new OnlineMessageProcessor(new MessageSpec()).validate(online);
        assertEquals("demo01", online.getAttributes().get("sender"));
        assertEquals("HEALTHPAC", online.getAttributes().get("recipient"));
        assertEquals("HEALTHPAC", online.getZalnorenMessage().getRecipient());
        assertEquals("20261212101500", online.getAttributes().get("timeStamp"));
        assertEquals("SAE^Z02", online.getAttributes().get("messageType"));
        assertEquals(Integer.valueOf(73), online.getAttributes().get("messageSize"));

        // Expected: H gives history, lowercase r still gives reminder, an unknown code or no ZEQ
        // segment falls back to history, and ZSA with SAR^Z01 gives application.
        assertEquals("enquiryHistory", requestType("ZEQ|H", "SAE^Z02"));
        assertEquals("enquiryReminder", requestType("ZEQ|r", "SAE^Z02"));
        assertEquals("enquiryHistory", requestType("ZEQ|X", "SAE^Z02"));
        assertEquals("enquiryHistory", requestType("ZXX|H", "SAE^Z02"));
        assertEquals("application", requestType("ZSA|1", "SAR^Z01"));
    }

    @Test
    public void processorRefusesMismatchAndNonHl7() throws Exception {
        try {
            // The SOAP ID M2 differs from M1, the ID in MSH-10 of the HL7.
            new OnlineMessageProcessor(new MessageSpec()).validate(message("MSH|^~\\&|a|b|c|d|e||ORU^R01|M1|P|2.4", "M2", "ORU^R01"));
            fail("expected ProcessingException");
        } catch (ProcessingException e) {
            assertEquals("MessageID in the SOAP does not match that in HL7 message", e.getMessage());
        }
        try {
            new OnlineMessageProcessor(new MessageSpec()).validate(message("hello", "M1", "ORU^R01"));
            fail("expected ProcessingException");
        } catch (ProcessingException expected) {
            // not HL7
        }
    }

    @Test
    public void faultFactoryCodesAndDetail() throws Exception {
        Exception chain = new Exception("outer", new IllegalStateException("inner"));
        SOAPFault server = SOAPFaultFactory.createSOAPFault(SOAPFaultFactory.EXCEPTION_THROWN, "failed", chain)
                .getSOAPBody().getFault();
        assertEquals("SOAP-ENV:Server", server.getFaultCode());
        assertEquals("http://www.provider.example/hmsonline", server.getFaultActor());
        // The detail lists the chain from the outermost exception, numbered from [0], down to the
        // innermost, marked [inner most].
        assertTrue(server.getDetail().getTextContent().contains("[0] outer"));
        assertTrue(server.getDetail().getTextContent().contains("[inner most] inner"));

        SOAPFault client = SOAPFaultFactory.createSOAPFault(SOAPFaultFactory.AUTHENTICATION_INVALID_USER, "who", null)
                .getSOAPBody().getFault();
        assertEquals("SOAP-ENV:Client", client.getFaultCode());
        // An authentication fault is a client fault and, with no cause given, carries no detail
        // element.
        assertNull(client.getDetail());
    }
}
