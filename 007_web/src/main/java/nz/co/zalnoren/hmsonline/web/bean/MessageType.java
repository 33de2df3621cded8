package nz.co.zalnoren.hmsonline.web.bean;

/**
 * The messageType element: the HL7 event, e.g. SAE^Z02.
 */
public class MessageType {

    /**
     * Taken from the event child of messageType, and null when either element is missing.
     */
    private String event;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }
}
