/*
 * Checks that compareVersion compares dotted parts numerically (1.10 above 1.9), ranks 1.2.0 above
 * 1.2, counts 2..0.1 as equal to 2.0.1, and that getVersionInfo ends with "Version 2.0".
 */
package nz.co.zalnoren.hmsonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionInfoTest {

    @Test
    public void compareVersion() {
        assertTrue(VersionInfo.compareVersion("1.10", "1.9") > 0);
        assertTrue(VersionInfo.compareVersion("1.2", "1.2.0") < 0);
        assertEquals(0, VersionInfo.compareVersion("2.0.1", "2..0.1"));
        assertTrue(VersionInfo.compareVersion("2.0.1", "2.1") < 0);
    }

    @Test
    public void profileVersionWins() {
        assertTrue(VersionInfo.getVersionInfo().endsWith("Version 2.0"));
    }
}
