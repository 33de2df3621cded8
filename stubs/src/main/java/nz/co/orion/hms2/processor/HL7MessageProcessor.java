/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.processor.HL7MessageProcessor: parses ER7
 * HL7 messages (segments on CR or LF, fields on |).
 */
package nz.co.orion.hms2.processor;

import com.orion.symphonia3.MessageElement;

import nz.co.orion.hms2.exception.ProcessingException;
import nz.co.orion.hms2.messaging.MessageSpec;

public class HL7MessageProcessor {

    private final MessageSpec messageSpec;
    private String pcf = "";

    public HL7MessageProcessor(MessageSpec messageSpec) {
        this.messageSpec = messageSpec;
    }

    /** Segment separators become CR; a trailing separator is dropped. */
    protected byte[] removeNewLines(byte[] content) {
        String text = new String(content).replace("\r\n", "\r").replace('\n', '\r');
        while (text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        return text.getBytes();
    }

    /** The parser control for a message: its HL7 version (MSH-12). */
    protected String determinePCF(byte[] content) throws ProcessingException {
        String text = new String(content);
        if (!text.startsWith("MSH|")) {
            throw new ProcessingException("Not an HL7 message: it does not start with MSH|");
        }
        String[] fields = text.split("[\r\n]")[0].split("\\|", -1);
        return fields.length > 11 ? fields[11] : "";
    }

    protected String getPCF() {
        return pcf;
    }

    protected void setPCF(String pcf) {
        this.pcf = pcf;
    }

    public MessageElement parseMessage(String message) throws ProcessingException {
        if (message == null || !message.startsWith("MSH|")) {
            throw new ProcessingException("Not an HL7 message: it does not start with MSH|");
        }
        MessageElement root = new MessageElement("");
        for (String line : message.split("[\r\n]+")) {
            String[] fields = line.split("\\|", -1);
            MessageElement segment = new MessageElement(fields[0]);
            for (String field : fields) {
                segment.add(new MessageElement(field));
            }
            root.add(segment);
        }
        return root;
    }
}
