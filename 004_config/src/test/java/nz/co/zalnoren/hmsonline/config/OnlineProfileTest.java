/*
 * Tests how settings objects read from and write to the online profile, checking files under conf
 * directly. Each test starts from a profile reloaded from disk. They cover persisting with backup
 * rotation, the HTTP server round trip, Forms Director floors and white list, the tracking type
 * and its missing-key case, and Forms Carrier paths and validation.
 */
package nz.co.zalnoren.hmsonline.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import nz.co.zalnoren.hmsonline.startup.Environment;

import org.junit.Before;
import org.junit.Test;

public class OnlineProfileTest {

    /**
     * Directory that holds online.profile and its backups.
     */
    private final File conf = new File(Environment.getHmsonlineBase(), "conf");

    /**
     * Reads a profile file straight from disk, bypassing OnlineProfile, to check what was actually
     * saved.
     */
    private Properties load(String name) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(conf, name))) {
            p.load(in);
        }
        return p;
    }

    @Before
    public void reload() throws Exception {
        // Re-reads the profile file before each test, so settings another test changed in memory
        // are not seen.
        OnlineProfile.getInstance().reload();
    }

    @Test
    public void persistWritesBackAndRotatesBackups() throws Exception {
        // The flag is on only for this loop; finally turns it off so later tests run without it.
        OnlineProfile.persistCounterEnabled = true;
        try {
            // Six saves with ports 6001 to 6006: the current file must hold 6006 and backups 1 to
            // 5 hold 6005 down to 6001, with no sixth backup.
            for (int i = 1; i <= 6; i++) {
                FormsDirectorSettings settings = new FormsDirectorSettings();
                settings.setPort(6000 + i);
                settings.setCallbackWhiteList(new String[] {"http://a.example", "http://b.example", "http://c.example"});
                settings.persist();
            }
        } finally {
            OnlineProfile.persistCounterEnabled = false;
        }
        assertEquals("6006", load("online.profile").getProperty("formsdirector.port"));
        assertEquals("6005", load("online_Backup_1.profile").getProperty("formsdirector.port"));
        assertEquals("6004", load("online_Backup_2.profile").getProperty("formsdirector.port"));
        assertEquals("6001", load("online_Backup_5.profile").getProperty("formsdirector.port"));
        assertFalse(new File(conf, "online_Backup_6.profile").exists());
        // The three white list entries are saved joined by bars.
        assertEquals("http://a.example|http://b.example|http://c.example",
                load("online.profile").getProperty("formsdirector.callback.whitelist"));
        // Asking for two keys must give back exactly two entries.
        Properties two = OnlineProfile.getInstance().getProfileSettings(new String[] {"formsdirector.port", "server.port"});
        assertEquals(2, two.size());
    }

    @Test
    public void httpServerSettingsRoundTrip() throws Exception {
        HttpServerSettings settings = new HttpServerSettings(1);
        settings.setPort(18600);
        settings.setScheme("https");
        // The port is saved as 18600 and the scheme as https, then read back by a new object after
        // a reload.
        settings.persist();
        OnlineProfile.getInstance().reload();
        HttpServerSettings read = new HttpServerSettings(1);
        assertEquals(18600, read.getPort());
        assertTrue(read.isSecure());
        // Puts the scheme back to http so later tests do not start from https.
        settings.setScheme("http");
        settings.persist();
    }

    @Test
    public void formsDirectorSizeFloorsAndWhiteList() {
        OnlineProfile profile = OnlineProfile.getInstance();
        profile.setProfileSetting("formsdirector.maxFileUploadSize", "10000");
        profile.setProfileSetting("formsdirector.maxFormContentSize", "10001");
        profile.setProfileSetting("formsdirector.maxTotalCacheSize", "abc");
        profile.setProfileSetting("formsdirector.callback.whitelist", "HTTP://A.example||http://b.example");
        FormsDirectorSettings settings = new FormsDirectorSettings();
        // The test expects 10000 to fall back to the default while 10001 is kept, and a value that
        // is not a number to give the default too.
        assertEquals(FormsDirectorSettings.DEFAULT_MAX_ATTACHMENT_SIZE_BEFORE_BASE64, settings.getMaxFileUploadSize());
        assertEquals(10001, settings.getMaxFormContentSize());
        assertEquals(FormsDirectorSettings.DEFAULT_MAX_TOTAL_CACHE_SIZE, settings.getMaxTotalCacheSize());
        // Expected white list: the scheme lowered and the empty entry between the two bars
        // dropped.
        assertArrayEquals(new String[] {"http://a.example", "http://b.example"}, settings.getCallbackWhiteList());

        profile.setProfileSetting("formsdirector.callback.whitelist", " ");
        // A blank white list gives an empty array rather than null.
        assertEquals(0, new FormsDirectorSettings().getCallbackWhiteList().length);
    }

    @Test
    public void trackingTypeOfRequestComposer() {
        OnlineProfile profile = OnlineProfile.getInstance();
        // "comment" and "None" pick their own types; any other text gives the header type.
        profile.setProfileSetting(OnlineProfileConstants.HPAC_SA_TRACKING, "comment");
        assertEquals(RequestComposerSettings.TRACKING_COMMENT, new RequestComposerSettings().getTrackingTypeShort());
        profile.setProfileSetting(OnlineProfileConstants.HPAC_SA_TRACKING, "None");
        assertEquals(RequestComposerSettings.TRACKING_NONE, new RequestComposerSettings().getTrackingTypeShort());
        profile.setProfileSetting(OnlineProfileConstants.HPAC_SA_TRACKING, "anything");
        assertEquals(RequestComposerSettings.TRACKING_HEADER, new RequestComposerSettings().getTrackingTypeShort());
    }

    @Test
    public void aMissingTrackingSettingIsHeader() throws Exception {
        Path file = new File(conf, "online.profile").toPath();
        byte[] saved = Files.readAllBytes(file);
        // Strips the tracking line with a multiline regex; ISO-8859-1 maps each byte to one char,
        // so all other bytes are written back unchanged.
        Files.write(file, new String(saved, "ISO-8859-1").replaceAll("(?m)^hpac\\.sa\\.tracking=.*$", "").getBytes("ISO-8859-1"));
        try {
            OnlineProfile.getInstance().reload();
            assertEquals(RequestComposerSettings.TRACKING_HEADER, new RequestComposerSettings().getTrackingTypeShort());
            // With the key gone, the Special Authority settings check must still pass.
            assertTrue(RequiredSettings.checkAllSASettings().settingOK);
        } finally {
            // Restores the saved bytes even when an assertion fails.
            Files.write(file, saved);
        }
    }

    @Test
    public void formsCarrierRequestPathAndValidation() {
        OnlineProfile profile = OnlineProfile.getInstance();
        profile.setProfileSetting("forms.requestPath.ACC.1.0.ACC45", "/sg/acc");
        profile.setProfileSetting("forms.validation", "HV.1.0.REF; ACC.1.0.ACC45");
        FormsCarrierSettings settings = new FormsCarrierSettings();
        assertEquals("/sg/acc", settings.getFormsRequestPath("ACC", "1.0", "ACC45"));
        assertTrue(settings.getRequireValidation("ACC", "1.0", "ACC45"));
        // ACC46 is not in the list, so the loop finishes and returns false.
        assertFalse(settings.getRequireValidation("ACC", "1.0", "ACC46"));
    }
}
