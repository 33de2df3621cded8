/*
 * Mutable holder that carries one online call through a command. WebServicesHandler fills the user
 * and message from the SOAP body and reads back the HTTP parameters and the fault. It also has
 * fields for a user profile, a delivery agent and free-form attributes found during processing.
 * hasError is true exactly when a fault is set, and that decides between a normal reply and a SOAP
 * fault.
 */
package nz.co.zalnoren.hmsonline.web;

import java.util.HashMap;
import java.util.Map;

import nz.co.zalnoren.hmsonline.server.HttpParameters;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenMessage;
import nz.co.zalnoren.hmsonline.web.bean.ZalnorenUser;
import nz.co.orion.hms2.UserProfile;

/**
 * One online request or response: the user and message of the SOAP body, the HTTP parameters,
 * attributes found while processing, and a fault when it failed.
 */
public class ZalnorenOnlineMessage {

    private ZalnorenUser zalnorenUser;
    private ZalnorenMessage zalnorenMessage;
    /**
     * Created with the message and never replaced, so everyone who reads it through the getter
     * writes to the same parameters.
     */
    private final HttpParameters httpParameters = new HttpParameters();
    /**
     * Returned directly, not copied, so callers change it in place.
     */
    private final Map attributes = new HashMap();
    private UserProfile userProfile;
    private DeliveryAgent agent;
    private SoapFaultMessage fault;

    public ZalnorenUser getZalnorenUser() {
        return zalnorenUser;
    }

    public void setZalnorenUser(ZalnorenUser zalnorenUser) {
        this.zalnorenUser = zalnorenUser;
    }

    public ZalnorenMessage getZalnorenMessage() {
        return zalnorenMessage;
    }

    public void setZalnorenMessage(ZalnorenMessage zalnorenMessage) {
        this.zalnorenMessage = zalnorenMessage;
    }

    public HttpParameters getHttpParameters() {
        return httpParameters;
    }

    public Map getAttributes() {
        return attributes;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public DeliveryAgent getAgent() {
        return agent;
    }

    public void setAgent(DeliveryAgent agent) {
        this.agent = agent;
    }

    public SoapFaultMessage getFault() {
        return fault;
    }

    /**
     * Setting null clears the error, because hasError tests only this field.
     */
    public void setFaultFromLocal(SoapFaultMessage fault) {
        this.fault = fault;
    }

    public boolean hasError() {
        return fault != null;
    }
}
