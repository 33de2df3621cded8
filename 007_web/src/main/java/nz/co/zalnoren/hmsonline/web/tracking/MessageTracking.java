package nz.co.zalnoren.hmsonline.web.tracking;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Tracking data for one message, written either as an XML string or as DOM elements in a
 * namespace.
 */
public class MessageTracking {

	private String sender;
	private String recipient;
	private String messageID;
	private String sendTimeStamp;
	private String applicationType;
	private String messageType;
	private int messageSize;
	private String sessionID;
	private String replyTo;
	private String otherData;
	/**
	 * @return Returns the sender.
	 */
	public String getSender() {
		return sender;
	}
	/**
	 * @param sender The sender to set.
	 */
	public void setSender(String sender) {
		this.sender = sender;
	}
	/**
	 * @return Returns the recipient.
	 */
	public String getRecipient() {
		return recipient;
	}
	/**
	 * @param recipient The recipient to set.
	 */
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}
	/**
	 * @return Returns the messageID.
	 */
	public String getMessageID() {
		return messageID;
	}
	/**
	 * @param messageID The messageID to set.
	 */
	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}
	/**
	 * @return Returns the sendTimeStamp.
	 */
	public String getSendTimeStamp() {
		return sendTimeStamp;
	}
	/**
	 * @param sendTimeStamp The sendTimeStamp to set.
	 */
	public void setSendTimeStamp(String sendTimeStamp) {
		this.sendTimeStamp = sendTimeStamp;
	}
	/**
	 * @return Returns the applicationType.
	 */
	public String getApplicationType() {
		return applicationType;
	}
	/**
	 * @param applicationType The applicationType to set.
	 */
	public void setApplicationType(String applicationType) {
		this.applicationType = applicationType;
	}
	/**
	 * @return Returns the messageType.
	 */
	public String getMessageType() {
		return messageType;
	}
	/**
	 * @param messageType The messageType to set.
	 */
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	/**
	 * @return Returns the messageSize.
	 */
	public int getMessageSize() {
		return messageSize;
	}
	/**
	 * @param messageSize The messageSize to set.
	 */
	public void setMessageSize(int messageSize) {
		this.messageSize = messageSize;
	}
	
	/**
	 * @return Returns the replyTo.
	 */
	public String getReplyTo() {
		return replyTo;
	}
	
	/**
	 * @param replyTo The replyTo to set.
	 */
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}
	
	/**
	 * @return Returns the otherData.
	 */
	public String getOtherData() {
		return otherData;
	}
	
	/**
	 * @param otherData The otherData to set.
	 */
	public void setOtherData(String otherData) {
		this.otherData = otherData;
	}
	
	/**
	 * @return Returns the sessionID.
	 */
	public String getSessionID() {
		return sessionID;
	}
	
	/**
	 * @param sessionID The sessionID to set.
	 */
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	
	
	
	/**
	 * Returns the XML string.
	 */
	public String toXMLString() {
		
		StringBuffer sb = new StringBuffer();
		sb.append("<MessageTracking>");
		sb.append("\n");
		// The first six elements are always written, even when their value is null.
		sb.append("<Sender>"+escapeXml(sender)+"</Sender>\n");
		sb.append("<Recipient>"+escapeXml(recipient)+"</Recipient>\n");
		sb.append("<MessageID>"+escapeXml(messageID)+"</MessageID>\n");
		sb.append("<SendTimeStamp>"+escapeXml(sendTimeStamp)+"</SendTimeStamp>\n");
		sb.append("<ApplicationType>"+escapeXml(applicationType)+"</ApplicationType>\n");
		sb.append("<MessageType>"+escapeXml(messageType)+"</MessageType>\n");
		// A size of zero or less is treated as unset and its element is left out.
		if (messageSize > 0) {
			sb.append("<MessageSize>"+messageSize+"</MessageSize>\n");
		}
		// Optional fields are written only when set, so a null never yields an empty element.
		if (sessionID != null) {
			sb.append("<SessionID>"+escapeXml(sessionID)+"</SessionID>\n");
		}
		if (replyTo != null) {
			sb.append("<ReplyTo>"+escapeXml(replyTo)+"</ReplyTo>\n");
		}
		if (otherData != null) {
			sb.append("<OtherData>"+escapeXml(otherData)+"</OtherData>\n");
		}
		sb.append("</MessageTracking>");
		sb.append("\n");
		
		return sb.toString();
		
	}
	
	/**
	 * Encodes the XML special characters of a text value.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			// Returning null makes the caller's concatenation emit the text "null" inside the
			// element.
			return null;
		}
		StringBuffer out = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				// All five XML special characters are replaced, e.g. a<b&c becomes a&lt;b&amp;c.
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Creates a DOM element for the message tracking block
	 * @param factory A document the DOM element is to be added to.
	 * @return A new MessageTracking element, with the data from this message.
	 */
	public Element createDOMElement( Document factory ) {
		
		String ns = "http://hpac.govt.nz/WebServices/sa/appl/200311/xsd";
		
		// Unlike toXMLString, values here are plain text nodes; the DOM serializer handles
		// escaping.
		Element messageTracking = factory.createElementNS( ns, "MessageTracking" );
		Element elem = factory.createElementNS( ns, "Sender" );
		elem.appendChild( factory.createTextNode( sender ) );
		messageTracking.appendChild( elem );
		
		elem = factory.createElementNS( ns, "Recipient" );
		elem.appendChild( factory.createTextNode( recipient ) );
		messageTracking.appendChild( elem );
		
		elem = factory.createElementNS( ns, "MessageID" );
		elem.appendChild( factory.createTextNode( messageID ) );
		messageTracking.appendChild( elem );
		
		elem = factory.createElementNS( ns, "SendTimeStamp" );
		elem.appendChild( factory.createTextNode( sendTimeStamp ) );
		messageTracking.appendChild( elem );
		
		elem = factory.createElementNS( ns, "ApplicationType" );
		elem.appendChild( factory.createTextNode( applicationType ) );
		messageTracking.appendChild( elem );
		
		elem = factory.createElementNS( ns, "MessageType" );
		elem.appendChild( factory.createTextNode( messageType ) );
		messageTracking.appendChild( elem );
		
		// Same rule as the string form: a size of zero or less is omitted.
		if (messageSize > 0) {
			elem = factory.createElementNS( ns, "MessageSize" );
			elem.appendChild( factory.createTextNode( String.valueOf( messageSize ) ) );
			messageTracking.appendChild( elem );
		}
		
		if (sessionID != null) {
			elem = factory.createElementNS( ns, "SessionID" );
			elem.appendChild( factory.createTextNode( sessionID ) );
			messageTracking.appendChild( elem );
		}
		
		if (replyTo != null) {
			elem = factory.createElementNS( ns, "ReplyTo" );
			elem.appendChild( factory.createTextNode( replyTo ) );
			messageTracking.appendChild( elem );
		}
		
		if (otherData != null) {
			elem = factory.createElementNS( ns, "OtherData" );
			elem.appendChild( factory.createTextNode( otherData ) );
			messageTracking.appendChild( elem );
		}
		
		return (messageTracking);
		
	}
	
	
	
	/**
	 * Prints a sample tracking block to standard output.
	 */
	public static void main(String[] args) {

		MessageTracking msg = new MessageTracking();
		
		msg.setSender("Jordan");
		msg.setRecipient("HEALTHPAC");
		msg.setMessageID("hereismessageID");
		msg.setSendTimeStamp(new Date()+"");
		msg.setApplicationType("SPECAUTH");
		msg.setMessageType("Enquiry");
		msg.setOtherData("AA");
		msg.setMessageSize(1001);
		msg.setSessionID("jordanSessionID");
		
		System.out.print(msg.toXMLString());
		
	}

}
