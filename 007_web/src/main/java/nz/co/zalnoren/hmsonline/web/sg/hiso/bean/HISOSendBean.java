/*
 * Send subtype for HISO submissions that owns one DataContainer, created with the bean and never
 * replaced; MessageValidator reads it through getContainer.
 */
package nz.co.zalnoren.hmsonline.web.sg.hiso.bean;

import nz.co.zalnoren.hmsonline.web.sg.bean.DataContainer;
import nz.co.zalnoren.hmsonline.web.sg.bean.Send;

/**
 * A submission in the HISO 10014.2 object model.
 */
public class HISOSendBean extends Send
{
    public static final String NAMESPACE = "http://www.hiso.govt.nz/10014.2/1.0/submissionGateway";

    private final DataContainer container = new DataContainer();

    public DataContainer getContainer()
    {
        return container;
    }
}
