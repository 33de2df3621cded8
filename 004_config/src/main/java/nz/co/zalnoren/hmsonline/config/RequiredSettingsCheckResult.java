package nz.co.zalnoren.hmsonline.config;

/**
 * Holds the results from checking settings.
 *
 */
public class RequiredSettingsCheckResult {

    /** indicates if the settings are OK. */
    public boolean settingOK;

    /** a detailed message. */
    public String message;

    /**
     * Instantiates a new required settings check result.
     *
     * @param settingOK whether the checked settings are OK
     * @param message describing reasons for fail
     */
    public RequiredSettingsCheckResult(boolean settingOK, String message) {
        // The message is empty when nothing was reported, and may hold warnings even when
        // settingOK is true.
        this.settingOK = settingOK;
        this.message = message;
    }
}
