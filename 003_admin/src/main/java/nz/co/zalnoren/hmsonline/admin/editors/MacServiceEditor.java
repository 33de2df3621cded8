/*
 * A Swing editor that installs, uninstalls, starts and stops a background service through an
 * IServiceAdmin and writes results and errors to an output panel. The base class calls
 * buildUserInterface on first use; it creates the three panels, lays them out, sets their button
 * states from the service state and starts a status thread for this editor. Button clicks come
 * back to actionPerformed, which runs at most one service action and then refreshes the panels.
 * The panel fields stay null until buildUserInterface has run, so status refreshes and clicks
 * depend on it running first.
 */
package nz.co.zalnoren.hmsonline.admin.editors;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.help.HelpBroker;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import nz.co.zalnoren.hmsonline.startup.Environment;
import nz.co.orion.hms2.client.MacServiceDetailsBashBuilder;
import nz.co.orion.hms2.client.exceptions.ServiceException;
import nz.co.orion.hms2.client.quantumAdmin.ApplicationAdmin;
import nz.co.orion.hms2.gui.panels.InstallUninstallPanel;
import nz.co.orion.hms2.gui.panels.OutputPanel;
import nz.co.orion.hms2.gui.panels.SideBySideLayoutPanel;
import nz.co.orion.hms2.gui.panels.StartStopPanel;
import nz.co.orion.hms2.tool.IRefreshStatus;
import nz.co.orion.hms2.tool.IServiceAdmin;
import nz.co.orion.hms2.tool.MacServiceAdmin;
import nz.co.orion.hms2.tool.types.ControlPanelType;

public class MacServiceEditor extends QuantumStartEditor implements ActionListener, IRefreshStatus {
    private StartStopPanel startStopPanel;
    private InstallUninstallPanel installUninstallPanel;
    private OutputPanel outputPanel;
    private final IServiceAdmin admin;

    public MacServiceEditor(final HelpBroker mainHB) throws IOException {
        // The default service admin is built from the Quantum service details; the second
        // constructor accepts any IServiceAdmin implementation instead.
        this(mainHB, new MacServiceAdmin(MacServiceDetailsBashBuilder.getQuantumServiceDetails()));
    }

    public MacServiceEditor(final HelpBroker mainHB, final IServiceAdmin admin) throws IOException {
        super(mainHB);
        this.admin = admin;
    }

    @Override
    public String getTitle() {
        return "Mac Service";
    }

    public void actionPerformed(ActionEvent event) {
        try {
            setMouseCursorToWaitCursor();
            Object source = event.getSource();

            // Sources are tested in the order install, uninstall, start, stop; a source matching
            // none runs no action but still goes through the finally block.
            if (installUninstallPanel.wasInstallButtonPressed(source)) {
                doInstall();
            } else if (installUninstallPanel.wasUninstallButtonPressed(source)) {
                doUninstall();
            } else if (startStopPanel.wasStartButtonPressed(source)) {
                doStart();
            } else if (startStopPanel.wasStopButtonPressed(source)) {
                doStop();
            }
        } finally {
            // Runs even if an action throws an unchecked exception, so the buttons match whatever
            // state the action left and the wait cursor is always cleared.
            refreshStatus();
            setMouseCursorToDefault();
        }
    }

    protected void buildUserInterface() {
        createAllPanels();
        layoutPanels();
        refreshStatus();
        // Passes this editor and the value 2000 to RefreshStatusThread on a new thread named
        // "Service status thread".
        createStatusThread("Service status thread", 2000);
    }

    public void refreshStatus() {
        // State mapping: installed and running shows started with install controls disabled;
        // installed but not running shows stopped and installed; not installed shows uninstalled
        // with start/stop disabled.
        if (admin.isInstalled()) {
            try {
                if (admin.isStartedForRunningService()) {
                    startStopPanel.setStarted();
                    installUninstallPanel.setDisabled();
                } else {
                    startStopPanel.setStopped();
                    installUninstallPanel.setInstalled();
                }
            } catch (ServiceException e) {
                // If the running check throws, a stop is attempted with its failure ignored, then
                // the start is shown as failed along with the error text.
                silentStop();
                startStopPanel.setFailedStart();
                outputPanel.appendText(e.getMessage());
            }
        } else {
            installUninstallPanel.setUninstalled();
            startStopPanel.setDisabled();
        }
    }

    private void doInstall() {
        try {
            // On success nothing is reported here; the new state appears when actionPerformed
            // calls refreshStatus afterwards.
            admin.install();
        } catch (ServiceException e) {
            outputPanel.appendText(e.getMessage());
            installUninstallPanel.setFailedInstall();
        }
    }

    private void doUninstall() {
        try {
            admin.uninstall();
        } catch (ServiceException e) {
            outputPanel.appendText(e.getMessage());
            installUninstallPanel.setFailedUninstall();
        }
    }

    private void doStart() {
        try {
            // canServiceStart may show its own dialog and return false; then no message is
            // appended and start is not attempted.
            if (canServiceStart()) {
                String message = getStartStopMessage("Start");
                outputPanel.appendText(message);
                admin.start();
            }
        } catch (ServiceException e) {
            startStopPanel.setFailedStart();
            outputPanel.appendText(e.getMessage());
        }
    }

    private void doStop() {
        try {
            String message = getStartStopMessage("Stop");
            // The message is appended before stop is called, so it appears even when stop throws;
            // the error text follows it.
            outputPanel.appendText(message);
            admin.stop();
        } catch (ServiceException e) {
            startStopPanel.setFailedStop();
            outputPanel.appendText(e.getMessage());
        }
    }

    private String getStartStopMessage(String startStopAction) {
        // For example, a log directory of "logs" with a "/" separator gives
        // "logs/hmsonlineService.txt".
        String logFilePath = Environment.getLogDir() + File.separator + "hmsonlineService.txt";
        return "Service " + startStopAction + " operation performed. See \"" + logFilePath + "\" for details.";
    }

    private void createAllPanels() {
        startStopPanel = getStartStopPanel();
        installUninstallPanel = getInstallUninstallPanel();
        outputPanel = getOutputPanel();
    }

    private void layoutPanels() {
        // Assigns the base-class field, so getUserInterface returns this grid from now on.
        userInterface = getDefaultGridBagLayoutPanel();

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.gridx = 0;
        constraints.insets = new Insets(5, 5, 5, 5);

        // Row 0 has weighty 0 and keeps its preferred height, while row 1 with weighty 1 takes all
        // extra vertical space; both fill the full width.
        constraints.weighty = 0.0;
        constraints.gridy = 0;
        userInterface.add(new SideBySideLayoutPanel(new JPanel[]{installUninstallPanel, startStopPanel}), constraints);

        // A top inset of 0 leaves only the 5-pixel bottom inset of row 0 between the two rows.
        constraints.insets = new Insets(0, 5, 5, 5);
        constraints.weighty = 1.0;
        constraints.gridy = 1;
        userInterface.add(outputPanel, constraints);
    }

    private StartStopPanel getStartStopPanel() {
        StartStopPanel startStopPanel = new StartStopPanel(ControlPanelType.SERVICE);
        // Registers this editor so the panel's button clicks are routed to actionPerformed.
        startStopPanel.setActionListener(this);
        return startStopPanel;
    }

    private InstallUninstallPanel getInstallUninstallPanel() {
        InstallUninstallPanel installUninstallPanel = new InstallUninstallPanel();
        installUninstallPanel.setActionListener(this);
        return installUninstallPanel;
    }

    private OutputPanel getOutputPanel() {
        return new OutputPanel("Output");
    }

    private void silentStop() {
        try {
            admin.stop();
        } catch (ServiceException e) {
            // We don't care whether the call succeeds or not.
        }
    }

    private boolean canServiceStart() {
        try {
            // Returns false when the HTTPS check fails, after checkHttpsCertificate has shown its
            // dialog, or when the application is already running; both dialogs are parented to
            // this editor's window.
            if (checkHttpsCertificate(userInterface)) {
                if (ApplicationAdmin.isApplicationRunning()) {
                    String message[] = {"ZalnoRen Quantum Service cannot be started while another instance of ZalnoRen Quantum is running. "
                            + "Please stop the currently running server and then try again."};
                    JOptionPane.showMessageDialog(userInterface.getTopLevelAncestor(), message,
                            "ZalnoRen Quantum Service", JOptionPane.INFORMATION_MESSAGE);
                    return false;
                }
            } else {
                // If users have not configured HTTPS, return false and prevent service from starting
                return false;
            }
        } catch(Throwable t) {
            // Failure to perform either of the above checks should not block us from trying to start the service
        }
        return true;
    }
}
