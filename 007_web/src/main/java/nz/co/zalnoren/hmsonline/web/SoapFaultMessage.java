package nz.co.zalnoren.hmsonline.web;

import java.util.ArrayList;
import java.util.List;

/**
 * A SOAP fault to answer with: code (Client or Server), string and details as name value pairs.
 */
public class SoapFaultMessage {

    /** Prefix of the SOAP envelope namespace that qualifies the fault code. */
    public static final String FAULT_CODE_NS_PREFIX = "SOAP-ENV";

    /**
     * Server is the default code. Only setClientFaultCode changes it to Client.
     */
    private String faultCode = "Server";
    private String faultString;
    /**
     * WebServicesHandler.toFault casts every entry to NameValuePair, so entries of any other type
     * fail there. getDetails returns this live list, and callers add to it directly.
     */
    private final List details = new ArrayList();

    public void setClientFaultCode() {
        faultCode = "Client";
    }

    public void setServerFaultCode() {
        faultCode = "Server";
    }

    public String getFaultCode() {
        return faultCode;
    }

    public String getFaultString() {
        return faultString;
    }

    public void setFaultString(String faultString) {
        this.faultString = faultString;
    }

    /** NameValuePair entries. */
    public List getDetails() {
        return details;
    }
}
