/*
 * Checks that QuantumIniSettings.update writes quantum.ini under the hms.home directory, with a
 * NODE section whose keys are in alphabetical order whatever order they were set in, and that it
 * skips the write when the properties match the last ones given. The test deletes the file between
 * calls so that a missing file proves no write happened. One settings instance is reused across
 * all three calls, so anything it remembers carries over.
 */
package nz.co.zalnoren.hmsonline.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class QuantumIniSettingsTest {

    @Test
    public void writesTheNodeSectionOnlyWhenChanged() throws Exception {
        File ini = new File(System.getProperty("hms.home"), "quantum.ini");
        ini.delete();
        Properties node = new Properties();
        node.setProperty("port", "18580");
        node.setProperty("host", "localhost");
        node.setProperty("scheme", "http");

        QuantumIniSettings settings = new QuantumIniSettings();
        settings.update(node);
        String text = new String(Files.readAllBytes(ini.toPath()));
        assertTrue(text.contains("[NODE]\nhost=localhost\nport=18580\nscheme=http"));

        ini.delete();
        // The same keys and values, set in a different order, count as unchanged, so no file
        // should appear.
        Properties same = new Properties();
        same.setProperty("scheme", "http");
        same.setProperty("host", "localhost");
        same.setProperty("port", "18580");
        settings.update(same);
        assertFalse(ini.exists());

        // Changing a single value makes the next update write the file again.
        same.setProperty("port", "1");
        settings.update(same);
        assertTrue(ini.exists());
    }
}
