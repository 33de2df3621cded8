package nz.co.zalnoren.hmsonline.web.bean;

/**
 * The sender element: the sender's EDI account and where replies go.
 */
public class Sender {

    /**
     * fromSOAP requires the sender element but not its children, so both fields may be null.
     */
    private String EDIAccount;
    private String replyTo;

    public String getEDIAccount() {
        return EDIAccount;
    }

    public void setEDIAccount(String EDIAccount) {
        this.EDIAccount = EDIAccount;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }
}
