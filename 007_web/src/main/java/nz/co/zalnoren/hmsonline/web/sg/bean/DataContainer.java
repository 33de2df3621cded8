/*
 * Holds the three values that identify the carried form, filled from the container's application,
 * version and event elements; each stays null when its element is absent.
 */
package nz.co.zalnoren.hmsonline.web.sg.bean;

/**
 * The data container of a submission: which form (application, version, event) it carries.
 */
public class DataContainer
{
    private String application;
    private String version;
    private String event;

    public String getApplication()
    {
        return application;
    }

    public void setApplication(String application)
    {
        this.application = application;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getEvent()
    {
        return event;
    }

    public void setEvent(String event)
    {
        this.event = event;
    }
}
