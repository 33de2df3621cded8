package nz.co.zalnoren.hmsonline.web;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

/**
 * This class provide functions for creating SOAPMessage that contains soap faults.
 */
public class SOAPFaultFactory {

    /**
     * Constant representing a fault caused by a invalid soap request.  For example, the soap request
     * may be null or empty.
     */
    public static final int INVALID_SOAP_REQUEST = 1;
    
    /**
     * Constant representing a fault caused by a invalid HL7 message.
     */
    public static final int INVALID_HL7 = 2;

    /**
     * Constant representing a fault caused by an invalid user.
     */
    public static final int AUTHENTICATION_INVALID_USER = 3;

    /**
     * Constant representing a fault caused by an invalid password.
     */
    public static final int AUTHENTICATION_INVALID_PASSWORD = 4;

    /**
     * Constant representing a fault caused by an exception being thrown.
     */
    public static final int EXCEPTION_THROWN = 5;

    /**
     * Constant representing a fault caused by the server (i.e., the url of gateway adapter).
     */
    public static final int REMOTE_SERVER_SERVER = 6;

    /**
     * Constant representing a generic fault caused by the remote server that is unknown or generic.
     */
    public static final int REMOTE_SERVER_OTHER = 7;

    /**
     * Create a SOAPMessage that contain soap faults.
     *
     * @param type the type of fault to create (i.e. one of the constants defined at the top of the class)
     * @param faultString the string describing the fault
     * @param exception exception associated with the fault; <code>null</code> if there is no exception
     * @return the SOAPMessage containing the soap fault; the fault is left empty if type is not handled
     * @throws SOAPException is there is a problem creating the soap fault
     */
    public static SOAPMessage createSOAPFault(int type, String faultString, Exception exception) throws SOAPException {
        SOAPMessage soapMsg = WebServicesHandler.createSOAPMessage();
        SOAPEnvelope envelope = soapMsg.getSOAPPart().getEnvelope();
        createSOAPFault(envelope, type, faultString, exception);
        
        return soapMsg; 
    }

    /**
     * Create a SOAPEnvelope that contain a soap fault.
     *
     * @param envelope the SOAPEnvelope to add the soap fault
     * @param type the type of fault to create (i.e. one of the constants defined at the top of the class)
     * @param faultString the string describing the fault
     * @param exception exception associated with the fault; <code>null</code> if there is no exception
     * @throws SOAPException is there is a problem creating the soap fault
     */
    public static void createSOAPFault(SOAPEnvelope envelope, int type, String faultString, Exception exception) throws SOAPException {
        // Put the message together
        SOAPBody body = envelope.getBody();
        // The fault element is added before the type is checked. An unhandled type, such as
        // INVALID_HL7 (2) or REMOTE_SERVER_OTHER (7), still leaves an empty fault in the body.
        SOAPFault fault = body.addFault();
        Name qname;
        switch (type) {
            case INVALID_SOAP_REQUEST:
                // Request and user problems use the "Client" code and thrown exceptions use
                // "Server". All codes are qualified with the SOAP 1.1 envelope namespace under the
                // shared prefix.
                qname = envelope.createName("Client", SoapFaultMessage.FAULT_CODE_NS_PREFIX, "http://schemas.xmlsoap.org/soap/envelope/");
                fault.setFaultCode(qname);
                fault.setFaultString(faultString);
                addDetail(envelope, fault, exception);
                break;
            case AUTHENTICATION_INVALID_USER:
                qname = envelope.createName("Client", SoapFaultMessage.FAULT_CODE_NS_PREFIX, "http://schemas.xmlsoap.org/soap/envelope/");
                fault.setFaultCode(qname);
                fault.setFaultString(faultString);
                addDetail(envelope, fault, exception);
                break;
            case EXCEPTION_THROWN:
                qname = envelope.createName("Server", SoapFaultMessage.FAULT_CODE_NS_PREFIX, "http://schemas.xmlsoap.org/soap/envelope/");
                fault.setFaultCode(qname);
                fault.setFaultString(faultString);
                // Only EXCEPTION_THROWN sets a fault actor; the other handled types leave it
                // unset.
                fault.setFaultActor("http://www.provider.example/hmsonline");
                addDetail(envelope, fault, exception);                
                break;
            default:
                // do nothing...
        }
    }
 
    /**
     * Create a SOAPMessage that contain soap faults.
     *
     * @param faultCode       a single String specifying the fault code
     * 
     * @param faultString
     *          a
     * 
     *          String giving an explanation of the fault
     * 
     * @param faultActor
     *          a
     * 
     *          String giving the actor in the message path that caused the
     *          fault
     * 
     * @param errorMessage
     *          the <code>String</code> to be added to the new <code>SOAPFault</code> 
     *          object to describe the <code>Detail</code> object
     * 
     * @return the SOAPMessage holding the fault
     * 
     * @exception SOAPException
     *              if there is a SOAP error
     */
   public static SOAPMessage createSOAPFault(String faultCode, String faultString, String faultActor, String errorMessage) throws SOAPException {
        // Create SOAPMessage
    	SOAPMessage soapMsg = WebServicesHandler.createSOAPMessage(); 
        SOAPEnvelope envelope = soapMsg.getSOAPPart().getEnvelope();
       
        // Put the message together
        SOAPBody body = envelope.getBody();
        SOAPFault fault = body.addFault();
        
        // The caller-supplied code is qualified the same way as the fixed codes, so it should be a
        // local name such as "Client" or "Server", not an already prefixed one.
        Name qname = envelope.createName(faultCode, SoapFaultMessage.FAULT_CODE_NS_PREFIX, "http://schemas.xmlsoap.org/soap/envelope/");
        fault.setFaultCode(qname);
        fault.setFaultString(faultString);
        fault.setFaultActor(faultActor);
        // The error message goes into a single unqualified "Error" detail entry, matching the
        // layout addDetail uses.
        Detail detail = fault.addDetail();
        Name entryName = envelope.createName("Error");
        DetailEntry entry = detail.addDetailEntry(entryName);
        entry.addTextNode(errorMessage);
        return soapMsg;
    }

   /**
    * Add a detail entry with the exception's messages to the soap fault.
    *
    * @param envelope the SOAPEnvelope used to create names
    * @param fault the SOAPFault
    * @param exception the Exception; nothing is added if <code>null</code>
    * @throws SOAPException is there is a problem creating the soap fault
    */    
    private static void addDetail(SOAPEnvelope envelope, SOAPFault fault, Exception exception) throws SOAPException {
        // With no exception, no Detail element is added at all, so the fault carries only code,
        // string and, for EXCEPTION_THROWN, the actor.
        if (exception == null) return;
        
        // One "Error" entry holds the whole cause chain as text, not one entry per exception.
        Detail detail = fault.addDetail();
        Name entryName = envelope.createName("Error");
        DetailEntry entry = detail.addDetailEntry(entryName);
        entry.addTextNode(getWrappedExceptionMessages(exception));
            
    }
    
    // Lists the message of each exception in the cause chain, one per line.
    private static String getWrappedExceptionMessages(Throwable t) {
        CharArrayWriter caw = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(caw);
        int i = 0;
        // Walks the cause chain from the outermost exception inward. For example, A caused by B
        // caused by C gives "[0] A's message", "[1] B's message", "[inner most] C's message". A
        // single exception with no cause yields only the "[inner most]" line. An exception without
        // a message prints as "null".
        while (t.getCause() != null) {
            pw.println("[" + i +"] " + t.getMessage());
            t = t.getCause();
            i++;
        }
        pw.println("[inner most] " + t.getMessage());
        // A PrintWriter built directly on a Writer writes straight through, so the char array
        // already holds every line and closing order loses no text.
        caw.close();
        pw.close();
        return new String(caw.toCharArray());
    }
}
