/*
 * Checks a form's XML text against an XSD chosen by its DataContainer's application, version and
 * event, and reports every problem as a RequestProcessingException.
 */
package nz.co.zalnoren.hmsonline.web.sg.validator;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import nz.co.zalnoren.hmsonline.config.FormsCarrierSettings;
import nz.co.zalnoren.hmsonline.config.QuantumConfig;
import nz.co.zalnoren.hmsonline.startup.Environment;
import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.sg.bean.DataContainer;
import nz.co.zalnoren.hmsonline.web.sg.bean.GenericSendBean;
import nz.co.zalnoren.hmsonline.web.sg.bean.Send;
import nz.co.zalnoren.hmsonline.web.sg.hiso.bean.HISOSendBean;
import nz.co.orion.hms2.FileUtils;

/**
 * Validates a form against the schema that the forms settings name for its application, version
 * and event (forms.schema.*, a file under forms).
 */
public class MessageValidator
{
    public void validate(Send send, String messageString) throws RequestProcessingException
    {
        // A HISOSendBean supplies its container directly; any other Send must be a
        // GenericSendBean, or this cast throws ClassCastException.
        DataContainer container = (send instanceof HISOSendBean) ? ((HISOSendBean) send).getContainer()
            : ((GenericSendBean) send).getGenericDataContainer();
        // The settings are looked up on each call rather than kept in a field.
        FormsCarrierSettings settings = QuantumConfig.getInstance().getFormsSettings();
        String schema = settings.getFormsSchema(container.getApplication(), container.getVersion(), container.getEvent());
        if (schema == null)
        {
            throw new RequestProcessingException("No schema is configured for form " + container.getApplication() + " "
                + container.getVersion() + " " + container.getEvent());
        }
        try
        {
            // The schema file is resolved under forms and compiled on every call; any failure
            // here, whether a missing or unreadable schema file or an invalid form, is reported
            // with the same does-not-match message.
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(FileUtils.getFixedPath(Environment.resolvePath("forms", schema)))
                .newValidator().validate(new StreamSource(new StringReader(messageString)));
        }
        catch (Exception e)
        {
            throw new RequestProcessingException("The form does not match its schema: " + e.getMessage(), e);
        }
    }
}
