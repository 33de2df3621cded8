/*
 * Exercises the RequiredSettings checks against the shared OnlineProfile singleton. Each check
 * returns a result with a settingOK flag and a message naming what is missing. Every test edits
 * the profile in memory, so the Before hook reloads it and one test's edits do not reach the next.
 */
package nz.co.zalnoren.hmsonline.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class RequiredSettingsTest {

    private final OnlineProfile profile = OnlineProfile.getInstance();

    @Before
    public void reload() throws Exception {
        // Reloading discards values set by earlier tests; without it the results would depend on
        // the order the tests run in.
        profile.reload();
    }

    @Test
    public void saSettingsNeedTheCertificateAlias() {
        // An empty value is reported as not found, the same as an absent key.
        profile.setProfileSetting("hpac.sa.certAlias", "");
        RequiredSettingsCheckResult result = RequiredSettings.checkAllSASettings();
        assertFalse(result.settingOK);
        assertTrue(result.message.contains("could not be found: hpac.sa.certAlias"));

        profile.setProfileSetting("hpac.sa.certAlias", "hpac");
        assertTrue(RequiredSettings.checkAllSASettings().settingOK);
    }

    @Test
    public void httpsNeedsTheKeyStores() {
        // With the https scheme the key store files become required, and the test relies on
        // httpclient.keystore being named in the failure.
        profile.setProfileSetting("client.hpac.sa.scheme", "https");
        RequiredSettingsCheckResult result = RequiredSettings.checkKeyStoreFilesExist();
        assertFalse(result.settingOK);
        assertTrue(result.message.contains("httpclient.keystore"));
    }

    @Test
    public void formsSettingsNeedTheBaseUrl() {
        Properties all = profile.getProfileSettingsByPrefix("client.");
        // Confirms the key exists before blanking it, so the failure below comes from the empty
        // value and not from an absent entry.
        assertTrue(all.containsKey("client.quantumServerBaseURL"));
        profile.setProfileSetting("client.quantumServerBaseURL", "");
        RequiredSettingsCheckResult result = RequiredSettings.checkAllFormsSettings();
        assertFalse(result.settingOK);
        assertTrue(result.message.contains("client.quantumServerBaseURL"));
    }
}
