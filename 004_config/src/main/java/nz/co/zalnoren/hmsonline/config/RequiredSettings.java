package nz.co.zalnoren.hmsonline.config;

import nz.co.zalnoren.hmsonline.startup.Environment;
import nz.co.orion.hms2.FileUtils;

/**
 * Provides methods to check for required settings and files.
 *
 */
public final class RequiredSettings {

	/**
	 * HPAC SA needs these settings to exist.
	 */
	private static final String[] SA_REQUIRED_SETTINGS = {
		"hpac.sa.certAlias"
	};

	/**
	 * HPAC Forms needs these settings in the profile.
	 */
	private static final String[] FORMS_REQUIRED_SETTINGS = {
		"client.quantumServerBaseURL"
	};

	/**
	 * Private constructor so this class cannot be instantiated.
	 */
	private RequiredSettings() {
	}

	/**
	 * Checks if all settings required by HPAC SA exist.
	 *
	 * @return the required settings check result
	 */
	public static RequiredSettingsCheckResult checkAllSASettings() {
		RequiredSettingsCheckResult propertiesResult = checkSAPropertiesExist();
		RequiredSettingsCheckResult keyStoreResult = checkKeyStoreFilesExist();
		RequiredSettingsCheckResult templateResult = checkTemplateFilesExist();

		// Template file checks always report OK, so a missing template never makes this false;
		// only missing properties or key store files do.
		boolean ok = propertiesResult.settingOK && keyStoreResult.settingOK && templateResult.settingOK;

		StringBuffer buffer = new StringBuffer();
		buffer.append(propertiesResult.message);
		// The separator is added only once something has been written, so an empty first message
		// does not leave a leading blank line. The buffer is tested as a whole, so once any text
		// exists every later section is preceded by a separator even if its own message is empty.
		if (buffer.toString().trim().length() > 0) {
			buffer.append("\r\n");
		}
		buffer.append(keyStoreResult.message);
		if (buffer.toString().trim().length() > 0) {
			buffer.append("\r\n");
		}
		buffer.append(templateResult.message);

		return new RequiredSettingsCheckResult(ok, buffer.toString());
	}

	/**
	 * Check if all settings required by HPAC Forms exist.
	 *
	 * @return the required settings check result
	 */
	public static RequiredSettingsCheckResult checkAllFormsSettings() {
		RequiredSettingsCheckResult propertiesResult = checkFormsPropertiesExist();
		RequiredSettingsCheckResult configFilesResult = checkFormsConfigFilesExist();

		boolean ok = propertiesResult.settingOK && configFilesResult.settingOK;

		StringBuffer buffer = new StringBuffer();
		buffer.append(propertiesResult.message);
		if (buffer.toString().trim().length() > 0) {
			buffer.append("\r\n");
		}
		buffer.append(configFilesResult.message);
		// Unlike the SA version, a separator is appended after the last message too, so a
		// non-empty result ends with a trailing line break.
		if (buffer.toString().trim().length() > 0) {
			buffer.append("\r\n");
		}

		return new RequiredSettingsCheckResult(ok, buffer.toString());
	}

	/**
	 * Check whether HPAC SA required properties exist.
	 * @return the required settings check result
	 */
	public static RequiredSettingsCheckResult checkSAPropertiesExist() {
		int err_ctr = 0;
		String analysis = "";

		OnlineProfile profile = OnlineProfile.getInstance();

		for (int i = 0; i < SA_REQUIRED_SETTINGS.length; i++) {
			String tmp = profile.getProfileSetting(SA_REQUIRED_SETTINGS[i]);
			// An empty value is treated the same as a missing one. The first missing name follows
			// the heading directly and later ones go on new indented lines, for example "...found:
			// a\r\n\tb".
			if (tmp == null || tmp.length() == 0) {
				analysis += (err_ctr > 0 ? "\r\n\t" : "") + SA_REQUIRED_SETTINGS[i];
				err_ctr++;
			}
		}

		if (err_ctr > 0) {
			analysis = "The following configuration setting(s) could not be found: " + analysis;
			return new RequiredSettingsCheckResult(false, analysis);
		} else {
			// On success the message is empty rather than null, so callers can append it without a
			// null check.
			return new RequiredSettingsCheckResult(true, "");
		}
	}

	/**
	 * Check whether HPAC Forms required properties exist.
	 * @return the required settings check result
	 */
	public static RequiredSettingsCheckResult checkFormsPropertiesExist() {
		int err_ctr = 0;
		String analysis = "";

		OnlineProfile profile = OnlineProfile.getInstance();

		for (int i = 0; i < FORMS_REQUIRED_SETTINGS.length; i++) {
			String tmp = profile.getProfileSetting(FORMS_REQUIRED_SETTINGS[i]);
			if (tmp == null || tmp.length() == 0) {
				analysis += (err_ctr > 0 ? "\r\n\t" : "") + FORMS_REQUIRED_SETTINGS[i];
				err_ctr++;
			}
		}

		if (err_ctr > 0) {
			analysis = "The following configuration setting(s) could not be found: " + analysis;
			return new RequiredSettingsCheckResult(false, analysis);
		} else {
			return new RequiredSettingsCheckResult(true, "");
		}
	}

	/**
	 * Check whether HPAC Forms configuration file(s) exist.
	 * A missing file is reported in the message but does not fail the check.
	 * @return the required settings check result
	 */
	public static RequiredSettingsCheckResult checkFormsConfigFilesExist() {
		int err_ctr = 0;
		String analysis = "";

		String path = Environment.resolvePath(Environment.CONF_DIR, "client-config.wsdd");

		// The path is passed through FileUtils.getFixedPath before the existence test, so the
		// reported path is the unfixed one.
		if (!FileUtils.getFixedPath(path).exists()) {
			analysis += (err_ctr > 0 ? "\r\n\t" : "") + path;
			err_ctr++;
		}

		if (err_ctr > 0) {
			// A missing client-config.wsdd only produces a warning message; the result stays OK.
			return new RequiredSettingsCheckResult(true, "The following configuration file(s) could not be found: " + analysis);
		} else {
			return new RequiredSettingsCheckResult(true, "");
		}
	}

	/**
	 * Check whether HPAC SA required files exist.
	 * @return the required settings check result
	 */
	public static RequiredSettingsCheckResult checkKeyStoreFilesExist() {
		int err_ctr = 0;
		String analysis = "";

		// Key store files are only checked for schemes set to https
		OnlineProfile profile = OnlineProfile.getInstance();

		// The comparison ignores case, and a null setting simply skips the check.
		if ("https".equalsIgnoreCase(profile.getProfileSetting("server.scheme"))) {
			String path = HttpServerSettings.getKeyStoreFilePath();
			if (!FileUtils.getFixedPath(path).exists()) {
				analysis += (err_ctr > 0 ? "\r\n\t" : "") + path;
				err_ctr++;
			}
		}

		if ("https".equalsIgnoreCase(profile.getProfileSetting("client.hpac.sa.scheme"))) {
			// Both the agent key store and trust store are checked, and each missing file is
			// listed on its own line.
			HealthPacAgentSettings settings = QuantumConfig.getInstance().getHealthPacAgentSettings();
			String path = settings.getKeystoreFile();
			if (!FileUtils.getFixedPath(path).exists()) {
				analysis += (err_ctr > 0 ? "\r\n\t" : "") + path;
				err_ctr++;
			}
			path = settings.getTrustStoreFile();
			if (!FileUtils.getFixedPath(path).exists()) {
				analysis += (err_ctr > 0 ? "\r\n\t" : "") + path;
				err_ctr++;
			}
		}

		if (err_ctr > 0) {
			analysis = "The following key store file(s) could not be found: " + analysis;
			return new RequiredSettingsCheckResult(false, analysis);
		} else {
			return new RequiredSettingsCheckResult(true, "");
		}
	}

	/**
	 * Check whether HPAC SA required template file exists.
	 * A missing file is reported in the message but does not fail the check.
	 * @return the required settings check result
	 */
	public static RequiredSettingsCheckResult checkTemplateFilesExist() {
		int err_ctr = 0;
		String analysis = "";

		// A new RequestComposerSettings is built on every call, so template paths reflect whatever
		// it reads at that moment.
		RequestComposerSettings composerSettings = new RequestComposerSettings();

		String applicationTemplatePath = composerSettings.getApplicationTemplate();
		if (!FileUtils.getFixedPath(applicationTemplatePath).exists()) {
			analysis += (err_ctr > 0 ? "\r\n\t" : "") + applicationTemplatePath;
			err_ctr++;
		}

		String enquiryHistoryTemplatePath = composerSettings.getEnquiryHistoryTemplate();
		if (!FileUtils.getFixedPath(enquiryHistoryTemplatePath).exists()) {
			analysis += (err_ctr > 0 ? "\r\n\t" : "") + enquiryHistoryTemplatePath;
			err_ctr++;
		}

		String enquiryReminderTemplatePath = composerSettings.getEnquiryReminderTemplate();
		if (!FileUtils.getFixedPath(enquiryReminderTemplatePath).exists()) {
			analysis += (err_ctr > 0 ? "\r\n\t" : "") + enquiryReminderTemplatePath;
			err_ctr++;
		}

		if (err_ctr > 0) {
			// Missing templates are reported but never fail the check.
			return new RequiredSettingsCheckResult(true, "The following template file(s) could not be found: " + analysis);
		} else {
			return new RequiredSettingsCheckResult(true, "");
		}
	}
}
