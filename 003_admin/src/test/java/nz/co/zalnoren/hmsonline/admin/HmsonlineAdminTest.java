/*
 * Drives the administrator main window: its title, menus and tabs, the Help, About and Licence
 * windows, and switching between the test-server view and the tabbed view. Other tests load the
 * window through a class loader that hides the help set, and run a separate JVM that clicks
 * Utilities > Test Forms with a scripted xdg-open on the PATH, to capture the URL it opens. The
 * last test starts BootStrap with the stop flag and expects exit status 0 within 30 seconds.
 */
package nz.co.zalnoren.hmsonline.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import nz.co.zalnoren.hmsonline.VersionInfo;

import org.junit.Test;

public class HmsonlineAdminTest {

    /**
     * Searches the popup of the first menu with that text; returns null when no menu or item
     * matches, so a following doClick would throw NullPointerException.
     */
    private static JMenuItem item(JMenuBar bar, String menu, String name) {
        for (int i = 0; i < bar.getMenuCount(); i++) {
            if (bar.getMenu(i).getText().equals(menu)) {
                return Gui.find(bar.getMenu(i).getPopupMenu(), JMenuItem.class, m -> name.equals(m.getText()));
            }
        }
        return null;
    }

    @Test
    public void mainWindowMenusTabsAndHelp() throws Exception {
        HmsonlineAdmin admin = new HmsonlineAdmin();
        admin.setVisible(true);
        try {
            assertEquals("ZalnoRen Quantum Administrator", admin.getTitle());
            JMenuBar bar = admin.getJMenuBar();
            String menus = "";
            for (int i = 0; i < bar.getMenuCount(); i++) {
                menus += bar.getMenu(i).getText() + " ";
            }
            assertEquals("File Admin Utilities Help ", menus);
            JTabbedPane tabs = Gui.find(admin.getContentPane(), JTabbedPane.class, t -> true);
            assertEquals("Mac Service", tabs.getTitleAt(0));
            assertEquals("Standard Application", tabs.getTitleAt(1));

            item(bar, "Help", "Help").doClick();
            assertNotNull(Gui.window(w -> w instanceof JFrame && ((JFrame) w).getTitle().contains("Help")));

            Gui.clickLater(item(bar, "Help", "About"));
            javax.swing.JDialog about = (javax.swing.JDialog) Gui.window(w -> w instanceof javax.swing.JDialog
                    && "About ZalnoRen Quantum".equals(((javax.swing.JDialog) w).getTitle()));
            // The About dialog must show the implementation version in a label and a table with
            // more than ten rows.
            assertNotNull(Gui.find(about, javax.swing.JLabel.class,
                    l -> l.getText() != null && l.getText().contains(VersionInfo.getInstance().getImplementationVersion())));
            JTable system = Gui.find(about, JTable.class, t -> true);
            assertTrue(system.getRowCount() > 10);
            about.dispose();

            Gui.clickLater(item(bar, "Help", "View Licence"));
            javax.swing.JDialog licence = (javax.swing.JDialog) Gui.window(w -> w instanceof javax.swing.JDialog
                    && "Licence".equals(((javax.swing.JDialog) w).getTitle()));
            assertNotNull(Gui.find(licence, javax.swing.JTextArea.class, a -> a.getText().contains("licensed")));
            licence.dispose();

            // Test Server replaces the tabbed pane in the content pane, so its disappearance marks
            // the switch; Start/Stop Server brings the tabs back.
            Gui.clickLater(item(bar, "Utilities", "Test Server"));
            Gui.waitFor(() -> Gui.find(admin.getContentPane(), JTabbedPane.class, t -> true) == null);
            Gui.clickLater(item(bar, "Admin", "Start/Stop Server"));
            Gui.waitFor(() -> Gui.find(admin.getContentPane(), JTabbedPane.class, t -> true) != null);
        } finally {
            admin.dispose();
        }
    }

    @Test
    public void startsWithoutAHelpSet() throws Exception {
        URL classes = HmsonlineAdmin.class.getProtectionDomain().getCodeSource().getLocation();
        // Classes in the admin package are defined again by this loader from the same code
        // location, while all others come from the parent; getResource returns null for any name
        // starting with quantumHelp.
        ClassLoader noHelp = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Holds the per-name loading lock so two threads cannot define the same class
                // twice.
                synchronized (getClassLoadingLock(name)) {
                    if (!name.startsWith("nz.co.zalnoren.hmsonline.admin.")) {
                        return super.loadClass(name, resolve);
                    }
                    Class<?> loaded = findLoadedClass(name);
                    // A class this loader already defined is reused, because calling findClass
                    // again for it would fail with a duplicate definition.
                    return loaded != null ? loaded : findClass(name);
                }
            }

            @Override
            public URL getResource(String name) {
                return name.startsWith("quantumHelp") ? null : super.getResource(name);
            }
        };
        // Created reflectively and cast to JFrame, because this class differs from the
        // HmsonlineAdmin type the test was compiled against.
        JFrame admin = (JFrame) noHelp.loadClass(HmsonlineAdmin.class.getName()).getConstructor().newInstance();
        assertEquals("ZalnoRen Quantum Administrator", admin.getTitle());
        admin.dispose();
    }

    /** Clicks Utilities > Test Forms in a new administrator window, then exits. */
    public static class ClickTestForms {
        /**
         * Runs in the child JVM; System.exit ends the process even though the window it created
         * still exists.
         */
        public static void main(String[] args) throws Exception {
            javax.swing.SwingUtilities.invokeAndWait(() -> item(new HmsonlineAdmin().getJMenuBar(), "Utilities", "Test Forms").doClick());
            System.exit(0);
        }
    }

    @Test
    public void testFormsOpensTheFormsDirectorPage() throws Exception {
        File bin = java.nio.file.Files.createTempDirectory("bin").toFile();
        File opened = new File(bin, "opened.txt");
        File browser = new File(bin, "xdg-open");
        // The script writes its arguments to opened.txt, which records the URL the window asked to
        // open.
        java.nio.file.Files.write(browser.toPath(), ("#!/bin/sh\necho \"$@\" > " + opened + "\n").getBytes());
        browser.setExecutable(true);
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dhmsonline.home=" + System.getProperty("hmsonline.home"), "-Dhms.home=" + System.getProperty("hms.home"),
                "-cp", System.getProperty("java.class.path"), ClickTestForms.class.getName()).inheritIO();
        // With the temporary directory first on PATH, the child finds this script before any other
        // xdg-open.
        pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
        assertTrue(pb.start().waitFor(60, TimeUnit.SECONDS));
        Gui.waitFor(() -> opened.exists());
        String port = nz.co.zalnoren.hmsonline.config.OnlineProfile.getInstance().getProfileSetting("formsdirector.port");
        // The expected URL is localhost with the formsdirector.port setting read in this JVM.
        assertEquals("http://localhost:" + port, new String(java.nio.file.Files.readAllBytes(opened.toPath())).trim());
    }

    @Test
    public void stopQuantumAdminExitsAtOnce() throws Exception {
        String home = System.getProperty("hmsonline.home");
        // Only the exit status is checked, not what the stop flag stops.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "nz.co.zalnoren.hmsonline.startup.BootStrap", "-admin",
                "-stopQuantumAdmin", "-hmsonline.home", home).inheritIO().start();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }
}
