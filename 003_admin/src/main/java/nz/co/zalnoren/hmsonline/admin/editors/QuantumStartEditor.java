/*
 * Base class for editors that start the server, holding whether the SOAP and file transfer servers
 * should run. Both settings are read once from the online profile in the constructor and kept
 * twice: as the configured value and as the current choice. The user interface is built lazily by
 * the subclass's buildUserInterface the first time getUserInterface is called.
 * confirmServerComponentsToRun writes the choices back and saves the profile only when they differ
 * from the configured values and the user confirms. Shared helpers build the read-only component
 * checkboxes, check the HTTPS keystore, switch cursors, start the status thread and make a short
 * pause.
 */
package nz.co.zalnoren.hmsonline.admin.editors;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.help.HelpBroker;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.startup.Environment;
import nz.co.orion.hms2.gui.GuiUtils;
import nz.co.orion.hms2.tool.Editor;
import nz.co.orion.hms2.tool.IRefreshStatus;
import nz.co.orion.hms2.tool.threads.RefreshStatusThread;

public abstract class QuantumStartEditor implements Editor, IRefreshStatus {
    protected HelpBroker mainHB;
    /**
     * The FromConfig fields keep the profile values as read at construction, while runSoapServer
     * and runFileTransferServer are the current choices compared against them.
     */
    protected boolean runSoapServerFromConfig;
    protected boolean runFileTransferServerFromConfig;
    protected boolean runSoapServer;
    protected boolean runFileTransferServer;
    protected boolean changed;
    protected String imagesDir;
    private RefreshStatusThread thread;
    protected JPanel userInterface;

    protected JCheckBox soapServerCheckBox;
    protected JCheckBox fileTransferServerCheckBox;

    public QuantumStartEditor(final HelpBroker mainHB) {
        this.mainHB = mainHB;
        final OnlineProfile onlineProfile = OnlineProfile.getInstance();

        String runSoapServerConfig = onlineProfile.getProfileSetting("system.soapServer.run");
        // A missing SOAP setting defaults to true, but Boolean.valueOf(null) is false, so a
        // missing file transfer setting means false; "TRUE" in any case gives true, and any other
        // text such as "yes" gives false.
        if (runSoapServerConfig == null) {
            runSoapServerFromConfig = true;
        } else {
            runSoapServerFromConfig = Boolean.valueOf(runSoapServerConfig);
        }
        runFileTransferServerFromConfig =
                Boolean.valueOf(onlineProfile.getProfileSetting("system.fileTransferServer.run"));
        runSoapServer = runSoapServerFromConfig;
        runFileTransferServer = runFileTransferServerFromConfig;
        imagesDir = Environment.getHmsonlineBase() + File.separator + Environment.IMAGES_DIR;
    }

    public abstract String getTitle();

    public JComponent getUserInterface() {
        // Built on first call only; subclasses must assign userInterface in buildUserInterface,
        // otherwise it is rebuilt on every call.
        if (userInterface == null) {
            buildUserInterface();
        }
        return userInterface;
    }

    protected abstract void buildUserInterface();

    protected JPanel createServerComponentsPanel() {
        // Create the components panes
        JPanel checkboxPanel = new JPanel(new GridLayout(2, 1, 5, 0));
        soapServerCheckBox = new JCheckBox("SOAP Server");
        soapServerCheckBox.setMnemonic(KeyEvent.VK_S);
        soapServerCheckBox.setSelected(runSoapServer);
        // Checkboxes are disabled and only display the choices current when this panel is built.
        soapServerCheckBox.setEnabled(false);
        checkboxPanel.add(soapServerCheckBox);

        fileTransferServerCheckBox = new JCheckBox("File Transfer Server");
        fileTransferServerCheckBox.setMnemonic(KeyEvent.VK_M);
        fileTransferServerCheckBox.setSelected(runFileTransferServer);
        fileTransferServerCheckBox.setEnabled(false);
        checkboxPanel.add(fileTransferServerCheckBox);

        // Create the default panel and set up the border
        JPanel mainPanel = getDefaultPanel();
        TitledBorder outerBorder = new TitledBorder(" Server Components to Run ");
        // Borrows a JLabel's default font so the border title matches ordinary label text.
        outerBorder.setTitleFont(new JLabel("Dummy").getFont());
        Border innerBorder = new EmptyBorder(5, 5, 5, 5);
        mainPanel.setBorder(new CompoundBorder(outerBorder, innerBorder));

        // Finally add the components panel to the default panel
        mainPanel.add(checkboxPanel, BorderLayout.NORTH);
        return mainPanel;
    }

    /**
     * Check whether the components are going to run are set correctly.
     * If some of them are different from the original configuration, ask an extra confirmation.
     */
    protected boolean confirmServerComponentsToRun() throws IOException {
        // Choosing neither server is rejected with an error dialog before any comparison with the
        // configuration.
        if (!runSoapServer && !runFileTransferServer) {
            String message = "You have to choose at least one server components to run.";
            JOptionPane.showMessageDialog(userInterface.getTopLevelAncestor(), message,
                    "Choose Server Components to Run", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // XOR is true when a choice differs from its configured value; for example config SOAP
        // true and file transfer false with both now chosen makes the second XOR true, so the
        // "both" question is asked.
        if ((runSoapServer ^ runSoapServerFromConfig)
                || (runFileTransferServer ^ runFileTransferServerFromConfig)) {
            String message = "";
            // Since the both-false case returned above, at least one flag is true here, so one
            // branch always sets a message.
            if (runSoapServer && runFileTransferServer) {
                message = "You choose to start both SOAP Server and Message Server. Is that correct?";
            } else if (runSoapServer) {
                message = "You choose to only start SOAP Server. Is that correct?";
            } else if (runFileTransferServer) {
                message = "You choose to only start Message Server. Is that correct?";
            }
            int response = JOptionPane.showConfirmDialog(userInterface.getTopLevelAncestor(), message,
                    "Please Confirm Server Components to Run", JOptionPane.YES_NO_CANCEL_OPTION);
            // Only YES writes the choices and saves; NO, CANCEL or closing the dialog returns
            // false and leaves the profile unchanged. save may throw IOException, which propagates
            // to the caller.
            if (response == JOptionPane.YES_OPTION) {
                OnlineProfile onlineProfile = OnlineProfile.getInstance();
                onlineProfile.setProfileSetting("system.fileTransferServer.run",
                        Boolean.toString(runFileTransferServer));
                onlineProfile.setProfileSetting("system.soapServer.run", Boolean.toString(runSoapServer));
                onlineProfile.save();
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Check if HTTPS server keystore exists when user chooses to run SOAP Server
     */
    protected boolean checkHttpsCertificate(JComponent userInterface) {
        // The keystore is only required when SOAP is chosen; otherwise this returns true without
        // checking.
        if (runSoapServer) {
            boolean keyStoreExist = HttpServerConfigEditor.validateHttpsKeyStore();
            if(!keyStoreExist) {
                String message[] = {"A HTTPS server certificate is required for ZalnoRen Quantum to run.",
                        "To generate the HTTPS server certificate, from the menu bar, choose utilities -> Generate HTTPS certificate.",
                        "After the certificate is generated, you may need to import the certificate to your PMS client software's  trust store, ",
                        "In order that your PMS client software can communicate with ZalnoRen Quantum using HTTPS protocol."};
                // Uses the parameter, which shadows the field, as the dialog parent.
                JOptionPane.showMessageDialog(userInterface.getTopLevelAncestor(), message, "Start ZalnoRen Quantum",
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }

    public void load(Properties properties, String profileSelector) {
    }

    public void store(Properties properties, String profileSelector) {
    }

    public void clear() {
    }

    public boolean hasChanged() {
        // Reports the changed flag; the no-op load, store and clear above do not touch it.
        return changed;
    }

    public String getUsernameWrapper(boolean isMultiSelection) {
        return null;
    }

    public abstract void refreshStatus();

    protected void setMouseCursorToWaitCursor() {
        GuiUtils.setCursor(GuiUtils.getCustomWaitCursor(), userInterface);
    }

    protected void setMouseCursorToDefault() {
        GuiUtils.setCursor(GuiUtils.getCustomDefaultCursor(), userInterface);
    }

    protected void createStatusThread(String threadName, int threadTimeout) {
        // Hands this editor and the timeout to RefreshStatusThread and starts it on a new named
        // thread; each call starts another thread.
        Runnable refreshStatusThread = new RefreshStatusThread(this, threadTimeout);
        Thread thread = new Thread(refreshStatusThread, threadName);
        thread.start();
    }

    protected void waitForRegistryToRefresh() {
        Thread thisThread = Thread.currentThread();
        // Object.wait requires holding that object's monitor, so the current thread object itself
        // is locked; the pause lasts up to 250 ms, ends sooner if that thread object is notified,
        // and any exception such as an interrupt is ignored.
        synchronized (thisThread) {
            try {
                thisThread.wait(250);
            } catch (Exception e) {
                // Do nothing.
            }
        }
    }

    protected JPanel getDefaultGridBagLayoutPanel() {
        JPanel serviceAdminPanel = getDefaultPanel();
        GridBagLayout outerLayout = new GridBagLayout();
        // Replaces the BorderLayout set by getDefaultPanel with a GridBagLayout.
        serviceAdminPanel.setLayout(outerLayout);
        return serviceAdminPanel;
    }

    private JPanel getDefaultPanel() {
        // BorderLayout with 5-pixel horizontal and vertical gaps between regions.
        return new JPanel(new BorderLayout(5, 5));
    }

}
