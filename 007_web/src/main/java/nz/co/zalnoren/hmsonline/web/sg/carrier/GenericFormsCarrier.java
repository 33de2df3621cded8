/*
 * Sends forms built on the generic data container, filling in the type name, the request path and
 * the message check for the BaseFormCarrier it extends. The request path is the send bean's own
 * submission path when that is non-blank. Otherwise it comes from the forms settings, keyed by the
 * container's application, version and event. The same three values decide whether the inherited
 * validator runs on the message string.
 */
package nz.co.zalnoren.hmsonline.web.sg.carrier;

import com.orchestral.forms.api.transformer.Transformer;

import nz.co.zalnoren.hlinkForms.transports.DynamicTransport;
import nz.co.zalnoren.hmsonline.config.FormsCarrierSettings;
import nz.co.zalnoren.hmsonline.config.QuantumConfig;
import nz.co.zalnoren.hmsonline.web.ConfigurationException;
import nz.co.zalnoren.hmsonline.web.RequestProcessingException;
import nz.co.zalnoren.hmsonline.web.sg.bean.GenericSendBean;
import nz.co.zalnoren.hmsonline.web.sg.bean.Send;
import nz.co.zalnoren.hmsonline.web.sg.validator.MessageValidator;
import nz.co.zalnoren.hmsonline.web.sg.validator.SubmissionPathValidator;

import org.apache.commons.lang.StringUtils;

/**
 * The GenericFormsCarrier sends forms to a forms capable Sending Gateway.
 * This implementation uses a generic object model; while for example the
 * HISOFormCarrier uses the HISO specific object model.
 * 
 */
public class GenericFormsCarrier extends BaseFormCarrier
{
	/**
	 * Returned by getType as the identifier for this carrier.
	 */
	public static final String       TYPE_NAME = "GenericFormsCarrier";

	public GenericFormsCarrier(MessageValidator validator, Transformer[] requestTransformers,
			DynamicTransport transport, Transformer[] responseTransformers) throws ConfigurationException
	{
		super(validator, requestTransformers, transport, responseTransformers);
	}

	@Override
	public String getType()
	{
		return TYPE_NAME;
	}

	@Override
	protected String getRequestPath(Send send) throws RequestProcessingException
	{
		// The cast throws a ClassCastException for any Send that is not a GenericSendBean.
		GenericSendBean sendBean = (GenericSendBean) send;
        String submissionPath = sendBean.getSubmissionPath();
        if(StringUtils.isNotBlank(submissionPath))
        {
            new SubmissionPathValidator().validateSubmissionPath(submissionPath);//This will throw an exception if required
            return submissionPath;
        }
		// Settings come from the QuantumConfig singleton here, whereas validateMessage reads the
		// inherited formsSettings field.
		FormsCarrierSettings settings = QuantumConfig.getInstance().getFormsSettings();
		String application = sendBean.getGenericDataContainer().getApplication();
		String version = sendBean.getGenericDataContainer().getVersion();
		String event = sendBean.getGenericDataContainer().getEvent();
		return settings.getFormsRequestPath(application, version, event);
	}

	@Override
	protected void validateMessage(Send send, String messageString) throws RequestProcessingException
	{
		GenericSendBean sendBean = (GenericSendBean) send;

		String applicationType = sendBean.getGenericDataContainer().getApplication();
		String version = sendBean.getGenericDataContainer().getVersion();
		String event = sendBean.getGenericDataContainer().getEvent();

		// Validation is switched on per application, version and event; when the settings return
		// false, the message string is left unchecked.
		if (formsSettings.getRequireValidation(applicationType, version, event))
		{
			validator.validate(sendBean, messageString);
		}
	}

}
