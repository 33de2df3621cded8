package nz.co.zalnoren.hmsonline.web.bean;

import java.util.Base64;

/**
 * The ZalnorenMessage element: sender, recipient, message id and type, the base64 message body
 * and, in a reply, the response.
 */
public class ZalnorenMessage {

    private Sender sender;
    private String recipient;
    private String messageID;
    private MessageType messageType;
    /**
     * Holds the trimmed base64 text of the request, which is decoded only when
     * getDecodedMessageBody is called.
     */
    private String messageBody;
    private Response response;

    public Sender getSender() {
        return sender;
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    /** The message body base64 decoded; an empty array when there is none. */
    public byte[] getDecodedMessageBody() {
        // The MIME decoder skips line breaks and any other characters outside the base64 alphabet,
        // so wrapped bodies still decode. Malformed padding throws IllegalArgumentException.
        return messageBody == null ? new byte[0] : Base64.getMimeDecoder().decode(messageBody);
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }
}
