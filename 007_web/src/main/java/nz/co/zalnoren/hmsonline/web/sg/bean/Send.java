package nz.co.zalnoren.hmsonline.web.sg.bean;

/**
 * One form submission as read from the request: the sender's account and password, the message
 * id, an optional submission path and the form data.
 */
public abstract class Send
{
    private String sender;
    private String password;
    private String messageID;
    /**
     * Null when the request has no submissionPath element.
     */
    private String submissionPath;
    /**
     * Null when the formData element holds no child element. Otherwise it holds that element as
     * UTF-8 XML text.
     */
    private String formData;

    public String getSender()
    {
        return sender;
    }

    public void setSender(String sender)
    {
        this.sender = sender;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getMessageID()
    {
        return messageID;
    }

    public void setMessageID(String messageID)
    {
        this.messageID = messageID;
    }

    public String getSubmissionPath()
    {
        return submissionPath;
    }

    public void setSubmissionPath(String submissionPath)
    {
        this.submissionPath = submissionPath;
    }

    /** The form data element as XML text. */
    public String getFormData()
    {
        return formData;
    }

    public void setFormData(String formData)
    {
        this.formData = formData;
    }
}
