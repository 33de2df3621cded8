/*
 * Starts the application server once for the class and drives the configuration editors and
 * utilities against it. Before the start, two local HTTP servers on ephemeral ports are written
 * into the profile as the SA port and gateway base URL, and free server and admin ports are set.
 * Tests read conf/online.profile from disk to confirm what an editor saved. The OnlineProfile
 * singleton and the server are shared by every test, so several tests restore the settings they
 * change. Modal message boxes are clicked later on the Swing thread and answered through Gui
 * helpers.
 */
package nz.co.zalnoren.hmsonline.admin.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.help.HelpSet;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nz.co.zalnoren.hmsonline.admin.Gui;
import nz.co.zalnoren.hmsonline.config.HttpServerSettings;
import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.startup.Environment;
import nz.co.orion.hms2.client.quantumAdmin.ApplicationAdmin;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.GatewayServer;
import standin.HealthPacServer;

/**
 * The administrator's configuration dialogs and utilities, with the server running as the
 * Standard Application tab starts it and the HealthPac and gateway stand-ins behind it.
 */
public class AdminToolsTest {

    static HttpServer healthPac;
    static HttpServer gateway;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS choose free ports; the chosen ones are read back from the server
        // addresses before the application starts.
        healthPac = HealthPacServer.start(0);
        gateway = GatewayServer.start(0);
        OnlineProfile profile = OnlineProfile.getInstance();
        profile.setProfileSetting("client.hpac.sa.port", "" + healthPac.getAddress().getPort());
        profile.setProfileSetting("client.quantumServerBaseURL", "http://localhost:" + gateway.getAddress().getPort());
        Gui.freePorts();
        ApplicationAdmin.startApplication(new ByteArrayOutputStream(), new ByteArrayOutputStream());
        // Exceptions while the server is still starting count as not yet running; after 30 seconds
        // Gui.waitFor fails the class setup.
        Gui.waitFor(() -> {
            try {
                return ApplicationAdmin.isApplicationRunning();
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ApplicationAdmin.stopApplication();
        healthPac.stop(0);
        gateway.stop(0);
    }

    /**
     * Reads the file on disk rather than the in-memory OnlineProfile, so only values an editor
     * actually saved are seen.
     */
    private static Properties savedProfile() throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(Environment.getHmsonlineBase(), "conf/online.profile"))) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void configSoapServerStoresThePort() throws Exception {
        ClassLoader cl = getClass().getClassLoader();
        HttpServerConfigEditor editor = new HttpServerConfigEditor(null,
                new HelpSet(cl, HelpSet.findHelpSet(cl, "quantumHelp")).createHelpBroker(), false, 1);
        JComponent ui = editor.getUserInterface();
        JTextField port = Gui.field(ui, "Port:");
        String oldPort = port.getText();

        // Apply with 0 or with non-numeric text shows a validation message; OK with bad text shows
        // the same message and leaves the editor showing.
        port.setText("0");
        Gui.clickLater(Gui.button(ui, "Apply"));
        assertEquals("Port number can not be zero or negative.", Gui.closeMessage());
        port.setText("abc");
        Gui.clickLater(Gui.button(ui, "Apply"));
        assertEquals("Port number must be an integer.", Gui.closeMessage());
        editor.setVisible(true);
        Gui.clickLater(Gui.button(ui, "OK"));
        assertEquals("Port number must be an integer.", Gui.closeMessage());
        // An empty task on the Swing thread waits for the queued events, so the OK handling has
        // finished before isShowing is checked.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(editor.isShowing());

        String newPort = "" + Gui.freePort();
        port.setText(newPort);
        Gui.clickLater(Gui.button(ui, "Apply"));
        // A valid free port leads to a confirmation prompt; answering Yes saves, and the file is
        // polled until server.port holds the new value.
        assertTrue(Gui.answer(null, JOptionPane.YES_OPTION).contains("Are you really want to save the changes?"));
        Gui.waitFor(() -> {
            try {
                return newPort.equals(savedProfile().getProperty("server.port"));
            } catch (Exception e) {
                return false;
            }
        });
        OnlineProfile.getInstance().setProfileSetting("server.port", oldPort);
        OnlineProfile.getInstance().save();
        editor.dispose();
    }

    @Test
    public void formsDirectorWhiteList() throws Exception {
        // Starts from whitelisting off and an empty list; the first click on the editor's only
        // check box toggles whitelisting before any URL is added.
        OnlineProfile.getInstance().setProfileSetting("formsdirector.callback.whitelisting.enabled", "false");
        OnlineProfile.getInstance().setProfileSetting("formsdirector.callback.whitelist", "");
        FormsDirectorEditor editor = new FormsDirectorEditor(null, false);
        JComponent ui = editor.getUserInterface();
        Gui.find(ui, javax.swing.JCheckBox.class, c -> true).doClick();
        // The third URL differs from the first only in letter case, yet the editor is expected to
        // reject it as a duplicate.
        for (String url : new String[] {"https://emr.example/cb", "http://b.example/cb", "HTTPS://EMR.example/cb"}) {
            Gui.clickLater(Gui.button(ui, "Add"));
            Gui.answer(url, JOptionPane.OK_OPTION);
        }
        assertEquals("Duplicate Forms Director callback URL are not permitted.", Gui.closeMessage());
        JList<?> list = Gui.find(ui, JList.class, l -> true);
        // With no selection, Edit and Remove must open no dialog.
        list.clearSelection();
        assertNoDialog(() -> Gui.button(ui, "Edit").doClick());
        assertNoDialog(() -> Gui.button(ui, "Remove").doClick());
        // With the box toggled again, a double-click on the first row must open no dialog; the box
        // is toggled back before OK.
        Gui.find(ui, javax.swing.JCheckBox.class, c -> true).doClick();
        list.setSelectedIndex(0);
        Point first = list.indexToLocation(0);
        assertNoDialog(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, first.x, first.y, 2, false)));
        Gui.find(ui, javax.swing.JCheckBox.class, c -> true).doClick();
        Gui.clickLater(Gui.button(ui, "OK"));
        Gui.answer(null, JOptionPane.YES_OPTION);
        Gui.waitFor(() -> {
            try {
                return "true".equals(savedProfile().getProperty("formsdirector.callback.whitelisting.enabled"));
            } catch (Exception e) {
                return false;
            }
        });
        // The two accepted URLs are saved in this order rather than the order they were added, and
        // the rejected duplicate is absent.
        assertEquals("http://b.example/cb|https://emr.example/cb", savedProfile().getProperty("formsdirector.callback.whitelist"));
    }

    /** Runs the action on the Swing thread and checks that it opens no dialog. */
    private static void assertNoDialog(Runnable action) throws Exception {
        // invokeLater queues the action, then an empty invokeAndWait waits until it has run; a
        // modal dialog opened by the action would still be showing during the window check.
        SwingUtilities.invokeLater(action);
        SwingUtilities.invokeAndWait(() -> { });
        for (Window w : Window.getWindows()) {
            assertFalse(w instanceof JDialog && w.isShowing());
        }
    }

    private static String runTest(FunctionalTestEditor editor, String account, String passphrase, String testCase)
            throws Exception {
        JComponent ui = editor.getUserInterface();
        // The account field is the first editable text field that is not a password field.
        Gui.find(ui, JTextField.class, f -> !(f instanceof JPasswordField) && f.isEditable()).setText(account);
        Gui.find(ui, JPasswordField.class, f -> true).setText(passphrase);
        Gui.find(ui, JComboBox.class, c -> true).setSelectedItem(testCase);
        JTextArea results = Gui.find(ui, JTextArea.class, a -> true);
        results.setText("");
        Gui.button(ui, "Run Test").doClick();
        Gui.waitFor(() -> results.getText().contains("results: test"));
        return results.getText();
    }

    @Test
    public void testServerSpecialAuthoritiesAndForms() throws Exception {
        FunctionalTestEditor editor = new FunctionalTestEditor();
        String sa = runTest(editor, "demo01", "demo01pass", "Special Authorities");
        assertTrue(sa, sa.endsWith("Test results: test succeeded"));
        assertTrue(sa.contains("Openning a connection to the remote server...succeeded"));
        assertTrue(sa.contains("Sending a sample SA enquiry message...succeeded"));
        assertTrue(sa.contains("Closing the connection to the remote server...succeeded"));

        assertTrue(runTest(editor, "demo01", "wrong", "Special Authorities").endsWith("Test results: test failed"));

        String serverPort = OnlineProfile.getInstance().getProfileSetting("server.port");
        // An invalid server.port makes Run Test clear the results and re-enable the button; the
        // original port is put back even if the wait fails.
        OnlineProfile.getInstance().setProfileSetting("server.port", "abc");
        try {
            JTextArea results = Gui.find(editor.getUserInterface(), JTextArea.class, a -> true);
            results.setText("x");
            Gui.button(editor.getUserInterface(), "Run Test").doClick();
            Gui.waitFor(() -> results.getText().isEmpty() && Gui.button(editor.getUserInterface(), "Run Test").isEnabled());
        } finally {
            OnlineProfile.getInstance().setProfileSetting("server.port", serverPort);
        }

        String forms = runTest(editor, "demo01", "demo01pass", "ACC Forms");
        assertTrue(forms, forms.endsWith("Forms Test results: test succeeded"));
        // The last request recorded by the gateway server must end with a count of one attachment.
        assertTrue(GatewayServer.RECEIVED.get(GatewayServer.RECEIVED.size() - 1).endsWith("attachments: 1"));

        // An empty account shows a message box instead of running the test.
        Gui.find(editor.getUserInterface(), JTextField.class, f -> !(f instanceof JPasswordField)).setText("");
        Gui.button(editor.getUserInterface(), "Run Test").doClick();
        assertEquals("You need to provide your EdI Account to perform the test.", Gui.closeMessage());

        // With hpac.sa.certAlias blank, the run must name it as a missing setting and fail;
        // afterwards the alias is set to hpac.
        OnlineProfile.getInstance().setProfileSetting("hpac.sa.certAlias", "");
        try {
            String missing = runTest(editor, "demo01", "demo01pass", "Special Authorities");
            assertTrue(missing.contains("The following configuration setting(s) could not be found: hpac.sa.certAlias"));
            assertTrue(missing.endsWith("test failed"));
        } finally {
            OnlineProfile.getInstance().setProfileSetting("hpac.sa.certAlias", "hpac");
        }
    }

    @Test
    public void generateHttpsCertificate() throws Exception {
        // Deleting the keystore first makes validateHttpsKeyStore report false for https until the
        // certificate is generated.
        File keystore = new File(HttpServerSettings.getKeyStoreFilePath());
        keystore.delete();
        OnlineProfile.getInstance().setProfileSetting("server.scheme", "https");
        try {
            assertFalse(HttpServerConfigEditor.validateHttpsKeyStore());
            ServerCertificateGenerateEditor editor = new ServerCertificateGenerateEditor(null, "Generate", false);
            editor.companyField.setText("Test Clinic Ltd");
            // generate runs later on the Swing thread because its message box blocks; closeMessage
            // waits for that box and dismisses it.
            javax.swing.SwingUtilities.invokeLater(editor::generate);
            Gui.closeMessage();

            // The JKS store, opened with the changeit password, must hold key entry hmsonline-sv
            // with the host field as CN and the company set above as O, plus a .cer file beside
            // it.
            KeyStore store = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keystore)) {
                store.load(in, "changeit".toCharArray());
            }
            assertTrue(store.isKeyEntry("hmsonline-sv"));
            String subject = ((X509Certificate) store.getCertificate("hmsonline-sv")).getSubjectX500Principal().getName();
            assertTrue(subject, subject.contains("CN=" + editor.hostField.getText()) && subject.contains("O=Test Clinic Ltd"));
            assertTrue(new File(keystore.getPath().replace(".keystore", ".cer")).exists());
            assertTrue(HttpServerConfigEditor.validateHttpsKeyStore());
        } finally {
            OnlineProfile.getInstance().setProfileSetting("server.scheme", "http");
        }
    }

    @Test
    public void windowsServiceEditorDrivesTheServiceManager() throws Exception {
        // Install must enable Uninstall and disable the text field; Uninstall must re-enable
        // Install and leave Start disabled.
        WindowsServiceEditor editor = new WindowsServiceEditor(null);
        JComponent ui = editor.getUserInterface();
        Gui.button(ui, "Install").doClick();
        assertTrue(Gui.button(ui, "Uninstall").isEnabled());
        assertFalse(Gui.find(ui, JTextField.class, f -> true).isEnabled());
        Gui.button(ui, "Uninstall").doClick();
        assertTrue(Gui.button(ui, "Install").isEnabled());
        assertFalse(Gui.button(ui, "Start").isEnabled());
    }
}
