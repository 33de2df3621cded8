package nz.co.zalnoren.hlinkForms.pipes;

import com.orchestral.forms.api.FormsException;
import com.orchestral.forms.api.XMLContent;
import com.orchestral.forms.api.XMLContentFactory;
import com.orchestral.forms.api.XMLNode;
import com.orchestral.forms.api.configuration.ConfigurationException;
import com.orchestral.forms.api.configuration.ParameterSet;
import com.orchestral.forms.api.configuration.RequiredParameter;
import com.orchestral.forms.api.retrieval.Form;
import com.orchestral.forms.api.retrieval.pipe.Pipe;
import com.orchestral.forms.api.retrieval.pipe.PipeCondition;
import com.orchestral.forms.api.retrieval.pipe.PipeException;
import com.orchestral.forms.api.retrieval.pipe.PipelineContext;
import com.orchestral.forms.engine.configuration.XMLFileLoader;
import com.orchestral.forms.engine.content.DefaultXMLContentFactory;
import com.orchestral.forms.engine.xml.DomException;
import com.orchestral.forms.engine.xml.DomUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.TransformerException;

import net.zalnoren.common.xml.DOMUtils;

import nz.co.zalnoren.hlinkForms.pms.PMSWebService;
import nz.co.zalnoren.hlinkForms.transports.HttpClientTransportBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The GetFormXMLPipe class is the pipe responsible for pre-populating forms from the submission source.
 * 
 * It replaces the form instance with the data returned by the PMS web service
 * and then passes the form on so that the subsequent pipelines
 * can process the form further.
 *
 */
public class GetFormXMLPipe implements Pipe {

	private static final long serialVersionUID = -4084508846067896308L;

	private static final Logger logger = LogManager.getLogger(GetFormXMLPipe.class);
	
	public static final String NOTIFICATION_XPATH = "default:models/xforms:model/xforms:instance[@id='notifications']/notifications/messages";
	public static final String NOTIFICATION_MESSAGE_ELEMENT = "message";
	public static final String PMS_PARAM_SESSION_KEY = "sessionKey";
	public static final String PMS_PARAM_CALLBACK_URL = "callback";

	/** Namespace of the incoming data. */
	public static final RequiredParameter FORM_DATA_NS = new RequiredParameter("form-data-ns");
	/** Schema of the incoming data. */
	public static final RequiredParameter FORM_DATA_SCHEMA = new RequiredParameter("form-data-schema");
	
	/** Next pipe. */
	private final Pipe next;
	/** Pipe condition. */
	private final PipeCondition condition;

	/** XML document factory. */
	private XMLContentFactory xmlDocumentFactory;

	public static boolean sharedFlag;



	public GetFormXMLPipe(ParameterSet parameters, PipeCondition condition, Pipe next) throws ConfigurationException {
		boolean localFlag = sharedFlag;
		if (next == null) {
			throw new NullPointerException("Next pipe cannot be null");
		}
		this.next = next;
		this.condition = condition;

		String namespace = parameters.getProperty(FORM_DATA_NS);
		String schemaPath = parameters.getProperty(FORM_DATA_SCHEMA);
		try {
			// The schema path is resolved through XMLFileLoader; a missing file becomes a
			// ConfigurationException and stops the pipe from being built.
			xmlDocumentFactory = new DefaultXMLContentFactory(namespace, XMLFileLoader.getFile(schemaPath).toURI().toString());
		} catch (FileNotFoundException e) {
			throw new ConfigurationException("The form instance data schema could not be located.", e);
		}

		// The static flag is read once at the start of construction; when it is true,
		// HttpClientTransportBase.counter is incremented by one, so the counter depends on construction
		// order.
		if (localFlag) {
			HttpClientTransportBase.counter++;
		}
	}
	
	@Override
    public Form execute(PipelineContext context, Form form) throws InterruptedException, PipeException {
		try {
			// A pipe whose condition fails skips the web service call entirely and forwards the
			// form unchanged.
			if(!condition.holds(context)) {
				// CALL THE NEXT PIPE:
				return next.execute(context, form);
			}
		} catch (FormsException e) {
			throw e;
		}
		
		try {
			// Session key and callback come from context properties set by earlier pipes; either
			// may be null and is passed through as is.
			String sessionKey = context.getContextProperty(PMS_PARAM_SESSION_KEY);
			String callbackUrl = context.getContextProperty(PMS_PARAM_CALLBACK_URL);
			Node instance = getFormInstanceNode(form);
			String xml = getFormInstanceString(instance);
			PMSWebService wsClient = PMSWebService.getInstance();
			// The cast to Element assumes the web service returns an element node; any other node
			// type throws ClassCastException, which the catch below does not handle.
			Element result = (Element) wsClient.callGetFormXML(sessionKey,callbackUrl, xml, xmlDocumentFactory);
			// The existing instance child is replaced in place, so later pipes see the service
			// data instead of the original instance.
			updateFormInstance(result, instance);
			
		} catch(FormsException e) {
			//TODO the default exception should be renderred to the form view - maybe get all the notifications from the instance model and render it in the view
			String msg = "Failed to pre-populate the form. Please fill in all required fields manually";
			// Failure to pre-populate is not fatal: the warning is logged, a message is added to
			// the notifications instance, and the form still continues down the pipeline.
			logger.warn(msg, e);
			populateNotifications(form, msg);
			
		}

		// CALL THE NEXT PIPE:
		return next.execute(context, form);
	}
	
	/**
	 * Adds one message element under the notifications messages node; errors here are only logged
	 * so that reporting a failure cannot itself stop the pipeline.
	 */
	private void populateNotifications(Form form, String msg) {
		try {
			/* default:models/xforms:model/xforms:instance[@id='notifications']/notifications/messages */
			XMLContent document = (XMLContent) form.getContent();
			XMLNode node = document.getNode(NOTIFICATION_XPATH);
			Element msgElement = document.getDocument().createElement(NOTIFICATION_MESSAGE_ELEMENT);
			msgElement.appendChild(document.getDocument().createTextNode(msg));
			node.getW3CNode().appendChild(msgElement);
				
		} catch (FormsException e) {
			logger.error("exception when populating the notifications of getFormXMLPipe resuslt.", e);
			//swallow the exception
		}
		
	}

	private void updateFormInstance(Node newInstance, Node existingInstance) {
		
		Node parent = existingInstance.getParentNode();
		Document ownerDocument = existingInstance.getOwnerDocument();
		// The new node comes from a different document, so it must be imported into the form's
		// document before it can replace the old one.
		Node node = ownerDocument.importNode(newInstance, true);
		parent.replaceChild(node, existingInstance);
	}
	
	private Node getFormInstanceNode(Form form) throws PipeException {
		XMLContent xmlContent;
		Element rootElement;
		Node model;
		Node instance;

		try {
			xmlContent = (XMLContent) form.getContent();
		} catch (ClassCastException e) {
			throw new PipeException("Form content must be xml.");
		}

		try {
			rootElement = xmlContent.getDocument().getDocumentElement();
		} catch (FormsException e) {
			throw new PipeException("Error executing pipe.", e);
		}

		try {
			// Only the first model is used, and within it the first element inside the first
			// instance; forms with several models or instances are not searched further.
			model = DomUtil.selectUniqueNode(rootElement, "default:models/xforms:model[1]");
		} catch (DomException e) {
			throw new PipeException("Error selecting model node.", e);
		}

		try {
			instance = DomUtil.selectUniqueNode(model, "xforms:instance[1]/*");
		} catch (DomException e) {
			throw new PipeException("Error selecting instance node.", e);
		}
		
		return instance;

	}

	private String getFormInstanceString(Node instance) throws PipeException {
		Element clone = null;
		ByteArrayOutputStream out;
		String dataXml;
		
		try {
			// A deep clone is serialised so that adding the xsi namespace declaration does not
			// alter the live form document.
			clone = (Element) instance.cloneNode(true);
			
			//declare the XML Schema instance namespace on the copy
			clone.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
			
			out = new ByteArrayOutputStream();

			DOMUtils.prettyPrintDOM(clone, out, false);
			
			// The serialiser writes UTF-8, so the bytes are decoded as UTF-8.
			dataXml = new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (TransformerException e) {
			throw new PipeException("Error serializing XML document.", e);
		}
		
		return dataXml;

	}

	/**
	 * Obtain the pipe condition.
	 * 
	 * @return the pipe condition.
	 */
	public PipeCondition getCondition() {
		return condition;
	}
	
	

}
