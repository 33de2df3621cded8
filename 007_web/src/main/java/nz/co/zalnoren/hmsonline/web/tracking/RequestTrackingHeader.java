package nz.co.zalnoren.hmsonline.web.tracking;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RequestTrackingHeader {

	
	/**
	 * The whole header is wrapped in an XML comment, so a receiver that ignores comments ignores
	 * the tracking block.
	 */
	private static final String TRACKING_MESSAGE_START = "<!-- HMS-XML 1.0";
	private static final String TRACKING_MESSAGE_END = "-->";
	
	private MessageTracking messageTracking;
	
	/**
	 * Constructs a request tracking header wrapping the given message tracking information.
	 */
	public RequestTrackingHeader(MessageTracking messageTracking)
	{
		this.messageTracking = messageTracking;
	}
		
	
	/**
	 * @return Returns the messageTracking.
	 */
	public MessageTracking getMessageTracking() {
		return messageTracking;
	}
	/**
	 * @param messageTracking The messageTracking to set.
	 */
	public void setMessageTracking(MessageTracking messageTracking) {
		this.messageTracking = messageTracking;
	}
	
	/**
	 * Returns the XML string.
	 */
	public String toXMLString() {
				
		StringBuffer sb = new StringBuffer();
		sb.append(TRACKING_MESSAGE_START);
		sb.append("\n");
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		sb.append("\n");
		sb.append("<RequestTrackingHeader>");
		sb.append("\n");
		// The nested block ends with a newline, so the closing tag starts on its own line.
		sb.append(messageTracking.toXMLString());
		sb.append("</RequestTrackingHeader>");
		sb.append("\n");
		sb.append(TRACKING_MESSAGE_END);
		
		return sb.toString();
		
	}
	
	/**
	 * Creates a DOM Element object representing a RequestTrackingHeader.
	 * @param factory A document the DOM element is to be added to.
	 * @return A new RequestTrackingHeader element, with the data from this message.
	 */
	public Element createDOMElement( Document factory ) {
		
		String ns = "http://hpac.govt.nz/WebServices/sa/appl/200311/xsd";
		
		Element header = factory.createElementNS( ns, "RequestTrackingHeader" );
		// Declares the namespace as the default on the header so child elements need no prefix.
		header.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns", ns );
		
		// Requires the factory document to already have a document element; mustUnderstand="0" is
		// added only when that root has a non-empty prefix, reusing it for the SOAP envelope
		// attribute.
		String prefix = factory.getDocumentElement().getPrefix();
		if ( ( prefix != null ) && ( prefix.length() > 0 ) )
			header.setAttributeNS( "http://schemas.xmlsoap.org/soap/envelope/", prefix + ":mustUnderstand", "0" );
		
		header.appendChild( messageTracking.createDOMElement( factory ) );
		
		return (header);
		
	}
	

}
