/*
 * Checks an incoming online message against the HL7 content it carries, and copies header values
 * into the message attributes. validate decodes the body, strips newlines, switches the parser's
 * PCF when the content calls for another, and parses the text. It reads MSH fields 3, 5, 6, 8 and
 * 9 as sender, recipient, timestamp, event and message ID. The SOAP message ID must equal the
 * embedded one. For HEALTHPAC recipients, an enquiry type is also mapped into REQUEST_TYPE.
 */
package nz.co.zalnoren.hmsonline.web;

import com.orion.symphonia3.MessageElement;

import java.util.Map;

import nz.co.orion.hms2.exception.ProcessingException;
import nz.co.orion.hms2.messaging.MessageSpec;
import nz.co.orion.hms2.processor.HL7MessageProcessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OnlineMessageProcessor extends HL7MessageProcessor {

    private static final Log LOG = LogFactory.getLog(OnlineMessageProcessor.class);

    public OnlineMessageProcessor(MessageSpec messageSpec) {
        super(messageSpec);
    }

    @SuppressWarnings("unchecked")
    public void validate(ZalnorenOnlineMessage onlineMessage) throws ProcessingException {
        byte[] decodedContent = onlineMessage.getZalnorenMessage().getDecodedMessageBody();
        // PCF detection, parsing and the messageSize attribute all work on the content with
        // newlines removed.
        decodedContent = removeNewLines(decodedContent);

        String pcf = determinePCF(decodedContent);
        // setPCF runs only when the detected value differs from the current one.
        if (!pcf.equals(getPCF())) {
            setPCF(pcf);
        }

        // new String(byte[]) decodes with the platform's default charset.
        MessageElement root = parseMessage(new String(decodedContent));

        MessageElement msh = root.getElementAt("MSH");
        try {
            root.getElementAt("MSA");
        } catch (Exception ignored) {
            // how to find a MSA segment exists or not?
        }

        String embeddedSender = msh.getElementAt(3).getValue();
        String embeddedRecipient = msh.getElementAt(5).getValue();
        String embeddedTimeStamp = msh.getElementAt(6).getValue();
        String embeddedMessageID = msh.getElementAt(9).getValue();
        String embeddedEvent = msh.getElementAt(8).getValue();

        String recipient = onlineMessage.getZalnorenMessage().getRecipient();
        // A recipient already given in the SOAP message is kept; only an empty one is filled from
        // HL7, and Command later picks the agent by it.
        if ((recipient == null) || (recipient.length() == 0)) {
            onlineMessage.getZalnorenMessage().setRecipient(embeddedRecipient);
            // TODO: should I set this back to the SOAP Element?
        }

        // The comparison is exact and case-sensitive, and a null SOAP message ID also fails it.
        if (!embeddedMessageID.equals(onlineMessage.getZalnorenMessage().getMessageID())) {
            throw new ProcessingException("MessageID in the SOAP does not match that in HL7 message");
        }

        // Decided by the recipient in the HL7 header, not the SOAP one.
        if (embeddedRecipient.equalsIgnoreCase("HEALTHPAC")) {
            checkEnquiryParameters(onlineMessage, root);
        }

        Map attrs = onlineMessage.getAttributes();

        String sender = (String) attrs.get("sender");
        // A sender already set from the user's mailbox by MessagingCommand is kept; the attributes
        // below always take the embedded values.
        if ((sender == null) || (sender.length() == 0)) {
            attrs.put("sender", embeddedSender);
        }
        attrs.put("recipient", embeddedRecipient);
        attrs.put("messageID", embeddedMessageID);
        attrs.put("timeStamp", embeddedTimeStamp);
        attrs.put("messageType", embeddedEvent);
        attrs.put("messageSize", Integer.valueOf(decodedContent.length));
    }

    /**
     * Maps the SOAP message event to REQUEST_TYPE. For "SAE^Z02", ZEQ field 1 gives "H" for
     * history and "R" for reminder, and anything else defaults to history. "SAR^Z01" maps to
     * "application", and other events leave REQUEST_TYPE unset. A null event makes
     * equalsIgnoreCase throw a NullPointerException.
     */
    private void checkEnquiryParameters(ZalnorenOnlineMessage onlineMessage, MessageElement root) {
        String event = onlineMessage.getZalnorenMessage().getMessageType().getEvent();
        Map attrs = onlineMessage.getAttributes();

        if (event.equalsIgnoreCase("SAE^Z02")) {
            try {
                MessageElement zeq = root.getElementAt("ZEQ");
                LOG.debug("ZEQ segment is: " + zeq);
                String enquiryType = zeq.getElementAt(1).getValue();
                if (enquiryType.equalsIgnoreCase("H")) {
                    attrs.put("REQUEST_TYPE", "enquiryHistory");
                } else if (enquiryType.equalsIgnoreCase("R")) {
                    attrs.put("REQUEST_TYPE", "enquiryReminder");
                } else {
                    attrs.put("REQUEST_TYPE", "enquiryHistory");
                    LOG.error("Symphonia could not find the enquiry type, using default: H");
                }
            } catch (Exception ex) {
                // A missing or unreadable ZEQ segment takes the default too.
                attrs.put("REQUEST_TYPE", "enquiryHistory");
                LOG.error("Symphonia could not read the enquiry type, using default: H", ex);
            }
        } else if (event.equalsIgnoreCase("SAR^Z01")) {
            attrs.put("REQUEST_TYPE", "application");
        }
    }

    @Override
    public MessageElement parseMessage(String message) throws ProcessingException {
        // Delegates unchanged to the inherited parser.
        return super.parseMessage(message);
    }

}
