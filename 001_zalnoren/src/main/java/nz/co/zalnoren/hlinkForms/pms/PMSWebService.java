package nz.co.zalnoren.hlinkForms.pms;

import com.orchestral.forms.api.FormsException;
import com.orchestral.forms.api.XMLContentFactory;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client of the PMS web service that pre-populates a form: GetFormXML sends the session key and
 * the form instance to the PMS at the callback URL and gets the filled instance back.
 */
public class PMSWebService {

	public static final String NAMESPACE = "urn:zalnoren:pms";

	private static final PMSWebService INSTANCE = new PMSWebService();

	public static PMSWebService getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the document element of the instance that the PMS returned, parsed and checked by
	 * the factory.
	 */
	public Node callGetFormXML(String sessionKey, String callbackUrl, String xml, XMLContentFactory factory)
			throws FormsException {
		// A missing callback URL fails before any message is built. The error names the session so
		// the failing form can be traced.
		if (callbackUrl == null) {
			throw new FormsException("No PMS callback URL for session " + sessionKey);
		}
		SOAPMessage reply;
		try {
			SOAPMessage request = MessageFactory.newInstance().createMessage();
			SOAPElement call = request.getSOAPBody().addChildElement("GetFormXML", "pms", NAMESPACE);
			// A null session key is sent as an empty sessionKey element rather than failing.
			call.addChildElement("sessionKey", "pms").addTextNode(sessionKey == null ? "" : sessionKey);
			// The instance goes in as text, so its markup is escaped inside the body. The reply's
			// formXML text is parsed again below.
			call.addChildElement("formXML", "pms").addTextNode(xml);
			// A new connection is made for each call, and the finally block closes it even when
			// the call throws.
			SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
			try {
				reply = connection.call(request, new URL(callbackUrl));
			} finally {
				connection.close();
			}
		} catch (Exception e) {
			throw new FormsException("GetFormXML call to " + callbackUrl + " failed", e);
		}
		String filled;
		try {
			SOAPBody body = reply.getSOAPBody();
			// A SOAP fault ends the call. The FormsException is not a SOAPException, so it passes
			// the catch below unwrapped.
			if (body.hasFault()) {
				throw new FormsException("PMS fault: " + body.getFault().getFaultString());
			}
			// Only the first formXML in the PMS namespace is used; any others are ignored.
			NodeList result = body.getElementsByTagNameNS(NAMESPACE, "formXML");
			if (result.getLength() == 0) {
				throw new FormsException("No formXML in the PMS reply");
			}
			filled = result.item(0).getTextContent();
		} catch (javax.xml.soap.SOAPException e) {
			throw new FormsException("Cannot read the PMS reply", e);
		}
		// The text is encoded as UTF-8 for the factory, which parses and checks it.
		return factory.createXMLContent(new ByteArrayInputStream(filled.getBytes(StandardCharsets.UTF_8)))
				.getDocument().getDocumentElement();
	}
}
