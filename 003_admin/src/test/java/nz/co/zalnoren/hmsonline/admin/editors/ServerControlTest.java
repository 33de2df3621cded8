/*
 * Tests drive the administrator editors through their Swing components, finding buttons, text
 * areas and titled ButtonPairPanels with the Gui helpers and clicking them as a user would. The
 * Application tests start the server, wait for its startup line in the output area, refresh and
 * check the panel status, then stop it. Another test holds the server port open, and checks that
 * Start only reports the clash. The Mac Service test checks install, start, stop and uninstall
 * along with which buttons are enabled at each step. The last test checks the component choice and
 * HTTPS certificate rules.
 */
package nz.co.zalnoren.hmsonline.admin.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.swing.JComponent;
import javax.swing.JTextArea;

import nz.co.zalnoren.hmsonline.admin.Gui;
import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.orion.hms2.client.quantumAdmin.ApplicationAdmin;
import nz.co.orion.hms2.gui.panels.ButtonPairPanel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The administrator's start and stop: the Standard Application tab runs the server as a child
 * process; the Mac Service tab drives the service stand-in.
 */
public class ServerControlTest {

    /**
     * Runs once, before any test of the class.
     */
    @BeforeClass
    public static void ports() throws Exception {
        Gui.freePorts();
    }

    /**
     * Finds the ButtonPairPanel whose TitledBorder title contains the given text, so "Application"
     * matches any title holding that word, and returns its status line.
     */
    private static String status(JComponent ui, String title) {
        ButtonPairPanel panel = Gui.find(ui, ButtonPairPanel.class,
                p -> p.getBorder() != null && ((javax.swing.border.TitledBorder) p.getBorder()).getTitle().contains(title));
        return panel.getStatus();
    }

    @Test
    public void standardApplicationStartsAndStopsTheServer() throws Exception {
        ApplicationEditor editor = new ApplicationEditor(null);
        JComponent ui = editor.getUserInterface();
        // The predicate accepts any JTextArea, so this is the first one Gui.find meets; the
        // startup line is expected to appear there.
        JTextArea output = Gui.find(ui, JTextArea.class, a -> true);
        try {
            Gui.button(ui, "Start").doClick();
            Gui.waitFor(() -> output.getText().contains("ZalnoRen Quantum is started"));
            // The status is asserted only after an explicit refresh.
            editor.refreshStatus();
            assertEquals("Status: started", status(ui, "Application"));

            Gui.button(ui, "Stop").doClick();
            // A check that throws counts as not yet stopped, so the wait goes on.
            Gui.waitFor(() -> {
                try {
                    return !ApplicationAdmin.isApplicationRunning();
                } catch (Exception e) {
                    return false;
                }
            });
            editor.refreshStatus();
            assertEquals("Status: stopped", status(ui, "Application"));
        } finally {
            // Stops a server left running by a failed assertion, so later tests find the port
            // free.
            if (ApplicationAdmin.isApplicationRunning()) {
                ApplicationAdmin.stopApplication();
            }
        }
    }

    @Test
    public void startWhileThePortIsTakenStartsNothing() throws Exception {
        Gui.freePorts();
        ApplicationEditor editor = new ApplicationEditor(null);
        JComponent ui = editor.getUserInterface();
        // Binds the same port the server reads from server.port, so its start must collide.
        int port = Integer.parseInt(OnlineProfile.getInstance().getProfileSetting("server.port"));
        try (ServerSocket taken = new ServerSocket(port)) {
            // Clicks later so this thread is free to close the message that Start raises;
            // closeMessage returns that message's text.
            Gui.clickLater(Gui.button(ui, "Start"));
            assertTrue(Gui.closeMessage().contains("port " + port + " is in use"));
        }
        // Gives any start that slipped through time to show before asserting nothing runs.
        Thread.sleep(500);
        assertFalse(ApplicationAdmin.isApplicationRunning());
    }

    @Test
    public void macServiceInstallStartStopUninstall() throws Exception {
        MacServiceEditor editor = new MacServiceEditor(null);
        JComponent ui = editor.getUserInterface();
        // Start stays disabled until the service is installed.
        assertFalse(Gui.button(ui, "Start").isEnabled());
        Gui.button(ui, "Install").doClick();
        assertEquals("Status: installed", status(ui, "Installation"));
        assertTrue(Gui.button(ui, "Start").isEnabled());
        Gui.button(ui, "Start").doClick();
        assertEquals("Status: started", status(ui, "Service Control"));
        // Uninstall is disabled while the service runs.
        assertFalse(Gui.button(ui, "Uninstall").isEnabled());
        Gui.button(ui, "Stop").doClick();
        assertEquals("Status: stopped", status(ui, "Service Control"));
        Gui.button(ui, "Uninstall").doClick();
        assertEquals("Status: not installed", status(ui, "Installation"));
        assertFalse(Gui.button(ui, "Stop").isEnabled());
    }

    @Test
    public void serverComponentsAndHttpsCertificateRules() throws Exception {
        ApplicationEditor editor = new ApplicationEditor(null);
        JComponent ui = editor.getUserInterface();
        // With both components off, confirmServerComponentsToRun has nothing to run and shows the
        // message checked below.
        editor.runSoapServer = false;
        editor.runFileTransferServer = false;
        // Runs on the event thread because it raises a message; the checked exception is wrapped
        // since a Runnable cannot throw it.
        javax.swing.SwingUtilities.invokeLater(() -> {
            try {
                editor.confirmServerComponentsToRun();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("You have to choose at least one server components to run.", Gui.closeMessage());

        editor.runSoapServer = true;
        // No key store plus the https scheme makes checkHttpsCertificate require a certificate.
        new java.io.File(nz.co.zalnoren.hmsonline.config.HttpServerSettings.getKeyStoreFilePath()).delete();
        OnlineProfile.getInstance().setProfileSetting("server.scheme", "https");
        try {
            // A one-element array lets the event-thread lambda hand back its result; the test
            // waits until it reads false.
            final boolean[] ok = {true};
            javax.swing.SwingUtilities.invokeLater(() -> ok[0] = editor.checkHttpsCertificate(ui));
            assertTrue(Gui.closeMessage().startsWith("A HTTPS server certificate is required"));
            Gui.waitFor(() -> !ok[0]);
        } finally {
            // Restoring http lets the final check pass without a key store.
            OnlineProfile.getInstance().setProfileSetting("server.scheme", "http");
        }
        assertTrue(editor.checkHttpsCertificate(ui));
    }
}
