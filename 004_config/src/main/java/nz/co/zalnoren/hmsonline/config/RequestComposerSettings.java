/*
 * Loads the request composer options from the online profile once, in the constructor: three
 * template paths, the sign and encrypt flags, the tracking mode and the certificate alias. A
 * template name falls back to a default file name and is then resolved against
 * Environment.TEMPLATE_DIR. The tracking text is mapped to one of three short codes. Setters
 * change only the fields of this object, and persist writes them back to the profile and saves it.
 */
package nz.co.zalnoren.hmsonline.config;

import java.io.IOException;

import nz.co.zalnoren.hmsonline.startup.Environment;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestComposerSettings
{
    private static final Log LOG = LogFactory.getLog(RequestComposerSettings.class);

    public static final String DEFAULT_TEMPLATE_APPLICATION = "SA_Template_Application.xml";
    public static final String DEFAULT_TEMPLATE_ENQUIRY_HISTORY = "SA_Template_Enquiry_History.xml";
    public static final String DEFAULT_TEMPLATE_ENQUIRY_REMINDER = "SA_Template_Enquiry_Reminder.xml";

    /**
     * Codes for trackingTypeShort, chosen by the constructor from the tracking text.
     */
    public static final short TRACKING_NONE = 0;
    public static final short TRACKING_COMMENT = 1;
    public static final short TRACKING_HEADER = 2;

    private String applicationTemplate;
    private String enquiryHistoryTemplate;
    private String enquiryReminderTemplate;
    private String hpacCertificateAlias;
    private boolean signRequired = false;
    private boolean encryptRequired = false;
    /**
     * These initial values are overwritten in the constructor, so after construction trackingType
     * holds the raw profile text, which is null when the key is missing.
     */
    private String trackingType = "HEADER";
    private short trackingTypeShort = TRACKING_HEADER;

	public String getApplicationTemplate() {
		return applicationTemplate;
	}
	public void setApplicationTemplate(String applicationTemplate) {
		this.applicationTemplate = applicationTemplate;
	}
	public String getEnquiryHistoryTemplate() {
		return enquiryHistoryTemplate;
	}
	public void setEnquiryHistoryTemplate(String enquiryHistoryTemplate) {
		this.enquiryHistoryTemplate = enquiryHistoryTemplate;
	}
	public String getEnquiryReminderTemplate() {
		return enquiryReminderTemplate;
	}
	public void setEnquiryReminderTemplate(String enquiryReminderTemplate) {
		this.enquiryReminderTemplate = enquiryReminderTemplate;
	}
	public String getHpacCertificateAlias() {
		return hpacCertificateAlias;
	}
	public void setHpacCertificateAlias(String hpacCertificateAlias) {
		this.hpacCertificateAlias = hpacCertificateAlias;
	}
	public boolean getSignRequired() {
		return signRequired;
	}
	public void setSignRequired(boolean signRequired) {
		this.signRequired = signRequired;
	}
	public boolean getEncryptRequired() {
		return encryptRequired;
	}
	public void setEncryptRequired(boolean encryptRequired) {
		this.encryptRequired = encryptRequired;
	}
	public String getTrackingType() {
		return trackingType;
	}
	/**
	 * Only the text changes here. trackingTypeShort is derived only in the constructor and is not
	 * recomputed.
	 */
	public void setTrackingType(String trackingType) {
		this.trackingType = trackingType;
	}
	public short getTrackingTypeShort() {
		return trackingTypeShort;
	}
	
    /**
     * Each setting is read once. Later profile changes are not reflected in this object unless a
     * new one is built.
     */
    public RequestComposerSettings() {
        OnlineProfile profile = OnlineProfile.getInstance();

		applicationTemplate = resolveTemplate(OnlineProfileConstants.HPAC_SA_TEMPLATE_APPLICATION, DEFAULT_TEMPLATE_APPLICATION);
		enquiryHistoryTemplate = resolveTemplate(OnlineProfileConstants.HPAC_SA_TEMPLATE_ENQUIRY_HISTORY, DEFAULT_TEMPLATE_ENQUIRY_HISTORY);
		enquiryReminderTemplate = resolveTemplate(OnlineProfileConstants.HPAC_SA_TEMPLATE_ENQUIRY_REMINDER, DEFAULT_TEMPLATE_ENQUIRY_REMINDER);

        // Boolean.valueOf returns false for null, so a missing sign entry means no signing.
        signRequired = Boolean.valueOf(profile.getProfileSetting(OnlineProfileConstants.HPAC_SA_SIGN)).booleanValue();
        
        encryptRequired = Boolean.valueOf(profile.getProfileSetting(OnlineProfileConstants.HPAC_SA_ENCRYPT)).booleanValue();
        
        // A missing tracking key counts as HEADER.
        trackingType = profile.getProfileSetting(OnlineProfileConstants.HPAC_SA_TRACKING);
        // For example, "comment" gives TRACKING_COMMENT (1), "none" gives TRACKING_NONE (0), and
        // "Header", "xyz" or null give TRACKING_HEADER (2).
        if ("COMMENT".equalsIgnoreCase(trackingType)) {
        	trackingTypeShort = TRACKING_COMMENT;
        } else if ("NONE".equalsIgnoreCase(trackingType)) {
        	trackingTypeShort = TRACKING_NONE;
        } else {
        	// Any value that is not COMMENT or NONE, ignoring case, or none, counts as HEADER.
        	trackingTypeShort = TRACKING_HEADER;  //HEADER is default
        }
        
        hpacCertificateAlias = profile.getProfileSetting(OnlineProfileConstants.HPAC_SA_CERT_ALIAS);

        // Checked only after both the flag and the alias are read. It only logs, so construction
        // still succeeds without an alias.
        if (encryptRequired && (hpacCertificateAlias == null || hpacCertificateAlias.length() == 0))
            LOG.error("hpac.sa.certAlias is not specified in the online.profile. Encryption won't succeed.");
    }

    /**
     * Example: with hpac.sa.template.application missing or empty, the name
     * SA_Template_Application.xml is passed to Environment.resolvePath together with TEMPLATE_DIR.
     * A configured name is passed the same way in its place.
     */
    private static String resolveTemplate(String name, String defaultTemplate)
    {
        OnlineProfile profile = OnlineProfile.getInstance();

        String templateFileName = profile.getProfileSetting(name);
        if (templateFileName == null || templateFileName.length() == 0)
            templateFileName = defaultTemplate;

        return Environment.resolvePath(Environment.TEMPLATE_DIR, templateFileName);
    }

    /**
     * Writes every stored field, including the raw tracking text, then calls save.
     * trackingTypeShort is not written, because the constructor derives it from the text.
     */
    public void persist() throws IOException {
        OnlineProfile profile = OnlineProfile.getInstance();        
        // The template fields hold what resolveTemplate returned, or what a setter stored, so the
        // value written here is that resolved path and not the bare file name originally
        // configured.
        profile.setProfileSetting(OnlineProfileConstants.HPAC_SA_TEMPLATE_APPLICATION, applicationTemplate);
        profile.setProfileSetting(OnlineProfileConstants.HPAC_SA_TEMPLATE_ENQUIRY_HISTORY, enquiryHistoryTemplate);
        profile.setProfileSetting(OnlineProfileConstants.HPAC_SA_TEMPLATE_ENQUIRY_REMINDER, enquiryReminderTemplate);
        profile.setProfileSetting(OnlineProfileConstants.HPAC_SA_SIGN, Boolean.toString(signRequired));
        profile.setProfileSetting(OnlineProfileConstants.HPAC_SA_ENCRYPT, Boolean.toString(encryptRequired));
        profile.setProfileSetting(OnlineProfileConstants.HPAC_SA_TRACKING, trackingType);
        profile.setProfileSetting(OnlineProfileConstants.HPAC_SA_CERT_ALIAS, hpacCertificateAlias);
        profile.save();                
    }
    
    public static int counter;
}
