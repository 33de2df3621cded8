/*
 * Holds a single, eagerly built instance of each settings object and hands out those same objects
 * from its getters, so every caller shares them. The one exception is the forms director flag,
 * which is read from the profile each time it is asked for.
 */
package nz.co.zalnoren.hmsonline.config;

import nz.co.orion.hms2.Utils;

public final class QuantumConfig {

    /**
     * Built during class initialisation, so the settings constructors, including
     * RequestComposerSettings, which reads OnlineProfile, run the first time QuantumConfig is
     * used. An exception thrown there surfaces as ExceptionInInitializerError.
     */
    private final static QuantumConfig INSTANCE = new QuantumConfig();

    private final CommonHttpClientSettings commonHttpClientSettings;

    private final HealthPacAgentSettings healthPacAgentSettings;

    private final FormsCarrierSettings formsSettings;
    
    private final RequestComposerSettings requestComposerSettings;

    private final HttpServerSettings soapServerSettings;

    private final FormsDirectorSettings formsDirectorSettings;

    private final HMSWebServiceSettings hmsWebServiceSettings;

    /**
     * Private, so INSTANCE is the only object ever created. The fields are final and are set once,
     * in this order.
     */
    private QuantumConfig() {
        commonHttpClientSettings = new CommonHttpClientSettings();

        healthPacAgentSettings = new HealthPacAgentSettings();

        formsSettings = new FormsCarrierSettings();
                
        requestComposerSettings = new RequestComposerSettings();

        soapServerSettings = new HttpServerSettings(1);

        formsDirectorSettings = new FormsDirectorSettings();

        hmsWebServiceSettings = new HMSWebServiceSettings();
    }

    public static QuantumConfig getInstance() {
        return INSTANCE;
    }

    public CommonHttpClientSettings getCommonHttpClientSettings() {
        return commonHttpClientSettings;
    }

    public HealthPacAgentSettings getHealthPacAgentSettings() {
        return healthPacAgentSettings;
    }

    public FormsCarrierSettings getFormsSettings() {
        return formsSettings;
    }

    public RequestComposerSettings getRequestComposerSettings() {
        return requestComposerSettings;
    }

    public HMSWebServiceSettings getHMSWebServiceSettings() {
        return hmsWebServiceSettings;
    }

    public HttpServerSettings getSoapServerSettings() {
        return soapServerSettings;
    }

    public FormsDirectorSettings getFormsDirectorSettings() {
        return formsDirectorSettings;
    }
    
    /**
     * Unlike the getters, this reads the profile on every call and passes false as the default
     * argument to Utils.getBooleanValue.
     */
    public boolean isFormsDirectorEnabled() {
        return Utils.getBooleanValue(
                OnlineProfile.getInstance().getProfileSetting(
                        OnlineProfileConstants.FORMS_DIRECTOR_ENABLED), false);
    }
}
