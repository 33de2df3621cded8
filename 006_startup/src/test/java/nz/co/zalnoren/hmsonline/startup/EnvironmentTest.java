/*
 * Tests how Environment handles the hmsonline home system property. setHmsonlineHome accepts a
 * directory only when it holds both hmsonline/certs and hmsonline/lib, and it stores the canonical
 * path. The resolve methods build paths under the base.
 */
package nz.co.zalnoren.hmsonline.startup;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class EnvironmentTest {

    /**
     * Captured when the test instance is built, before the test changes it, and put back after
     * each test.
     */
    private final String saved = System.getProperty(Environment.HMSONLINE_HOME);

    @After
    public void restore() {
        System.setProperty(Environment.HMSONLINE_HOME, saved);
    }

    @Test
    public void homeNeedsCertsAndLib() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        new File(home, "hmsonline/certs").mkdirs();
        System.setProperty(Environment.HMSONLINE_HOME, "unchanged");

        // With certs present but lib missing, the call leaves the property untouched.
        Environment.setHmsonlineHome(home.getPath());
        assertEquals("unchanged", System.getProperty(Environment.HMSONLINE_HOME));

        new File(home, "hmsonline/lib").mkdirs();
        Environment.setHmsonlineHome(home.getPath());
        assertEquals(home.getCanonicalPath(), System.getProperty(Environment.HMSONLINE_HOME));
    }

    @Test
    public void pathsResolveUnderTheBase() {
        String base = Environment.getHmsonlineBase();
        assertEquals(base + File.separator + "conf" + File.separator + "a.profile", Environment.resolvePath("conf", "a.profile"));
        // An absolute name is returned as it is. A leading slash on a web path makes no difference
        // to the result.
        assertEquals("/abs/a.profile", Environment.resolvePath("conf", "/abs/a.profile"));
        assertEquals(Environment.resolveWebPath("a.html"), Environment.resolveWebPath("/a.html"));
    }
}
