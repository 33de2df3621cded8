package nz.co.zalnoren.hmsonline.web.sg.bean;

/**
 * A submission in the generic object model (namespace urn:submissionGateway).
 */
public class GenericSendBean extends Send
{
    public static final String NAMESPACE = "urn:submissionGateway";

    /**
     * Created together with the bean, so the getter never returns null.
     */
    private final DataContainer genericDataContainer = new DataContainer();

    public DataContainer getGenericDataContainer()
    {
        return genericDataContainer;
    }
}
