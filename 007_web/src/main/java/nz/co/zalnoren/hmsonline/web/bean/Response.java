package nz.co.zalnoren.hmsonline.web.bean;

/**
 * The response element of a reply: the request's message id and the response code.
 */
public class Response {

    /**
     * Written as the response element of a reply only. fromSOAP never fills it.
     */
    private String messageID;
    private String responseCode;

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }
}
