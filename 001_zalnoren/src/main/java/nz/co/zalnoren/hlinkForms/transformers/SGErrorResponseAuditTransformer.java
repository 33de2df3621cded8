/*
 * Logs a gateway response at error level when it is not XML, when it contains a SOAP envelope
 * Fault element, or when its configured response code element holds a value other than the
 * configured positive one. The constructor reads the namespace, element name and positive value
 * once. transform sends non-XML content to logResponse and XML content to auditResponse, and
 * returns the content it was given in both cases.
 */
package nz.co.zalnoren.hlinkForms.transformers;

import com.orchestral.forms.api.Content;
import com.orchestral.forms.api.FormsException;
import com.orchestral.forms.api.XMLContent;
import com.orchestral.forms.api.configuration.ConfigurationException;
import com.orchestral.forms.api.configuration.Parameter;
import com.orchestral.forms.api.configuration.ParameterSet;
import com.orchestral.forms.api.transformer.TransformException;
import com.orchestral.forms.api.transformer.Transformer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import net.zalnoren.common.xml.DOMUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Logs the content when it is not XML, contains a SOAP fault, or its response code element
 * does not have the positive value.
 */
public class SGErrorResponseAuditTransformer implements Transformer {

	private static final Logger logger = LogManager.getLogger(SGErrorResponseAuditTransformer.class);
	
	public static final String FAULT_TAG = "Fault";

	public static final Parameter RESPONSE_CODE_ELEMENT_NS = new Parameter("responseCodeElementNS", "urn:submissionGateway");
	public static final Parameter RESPONSE_CODE_ELEMENT_NAME = new Parameter("responseCodeElementName", "responseCode");
	public static final Parameter RESPONSE_CODE_POSITIVE_VALUE = new Parameter("responseCodePositiveValue", "200");

	private final String elementNamespace;
	private final String elementName;
	private final String positiveValue;

	public SGErrorResponseAuditTransformer(ParameterSet parameters) throws ConfigurationException {
		elementNamespace = parameters.getProperty(RESPONSE_CODE_ELEMENT_NS);
		elementName = parameters.getProperty(RESPONSE_CODE_ELEMENT_NAME);
		positiveValue = parameters.getProperty(RESPONSE_CODE_POSITIVE_VALUE);
	}

	@Override
	public Content transform(final Content content, final Map properties) throws TransformException {
		
		// Non-XML content cannot be searched for a fault or a response code, so it is logged
		// whole.
		if (!(content instanceof XMLContent)) {
			logResponse(content);
			return content;
		}
		auditResponse((XMLContent)content, properties);
		
		return content;
	}

	private void logResponse(final Content content) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			// If writing fails, the error is logged and whatever bytes reached the buffer are
			// still logged below.
			content.writeToStream(baos);
			
		} catch (IOException e) {
			//swallow the exception
			logger.error("error when writing content to ByteArrayOutputSteam",e);
		}
		// The bytes are decoded with the platform default charset.
		logger.error("Error response from backend server:" + new String(baos.toByteArray()) );
	}

	private void auditResponse(final XMLContent content, final Map properties) throws TransformException {
		try {
			Document doc = content.getDocument();
			NodeList nl = doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", FAULT_TAG);
			// A Fault from the SOAP envelope namespace anywhere in the document causes logging and
			// skips the response code check, so such a response is logged once.
			if (null != nl && nl.getLength() > 0) {
				logResponse(content);
				return;
			} 
			
			Element replyCode = DOMUtils.getElementByTagNameNS(doc, elementNamespace, elementName);
			// A missing response code element causes no logging. With the positive value "200", a
			// code of "500" is logged, and the comparison ignores case.
			if (replyCode != null) {
				String replyCodeStr = DOMUtils.getStringValue(replyCode);
				if (!replyCodeStr.equalsIgnoreCase(positiveValue)) {
					//log
					logResponse(content);
					 	
				}
			}
		} catch (FormsException fe) {
			// Failing to read the document aborts the transform instead of being logged.
			throw new TransformException("Exception occurred when extracting httpResponse elements.", fe);
		}
	}

}
