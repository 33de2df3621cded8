package nz.co.zalnoren.hmsonline.admin.editors;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.help.HelpBroker;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import nz.co.zalnoren.hmsonline.admin.NTServiceAdmin;
import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.server.ServerController;
import nz.co.zalnoren.hmsonline.util.JTextAreaOutputStream;
import nz.co.orion.hms2.Environment;
import nz.co.orion.hms2.client.MacServiceDetailsBashBuilder;
import nz.co.orion.hms2.client.exceptions.ServiceException;
import nz.co.orion.hms2.client.quantumAdmin.ApplicationAdmin;
import nz.co.orion.hms2.exception.ServerException;
import nz.co.orion.hms2.gui.panels.OutputPanel;
import nz.co.orion.hms2.gui.panels.SideBySideLayoutPanel;
import nz.co.orion.hms2.gui.panels.StartStopPanel;
import nz.co.orion.hms2.tool.IRefreshStatus;
import nz.co.orion.hms2.tool.IServiceAdmin;
import nz.co.orion.hms2.tool.MacServiceAdmin;
import nz.co.orion.hms2.tool.types.ControlPanelType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class lets the user to start or stop the server.
 */
public class ApplicationEditor extends QuantumStartEditor implements ActionListener, IRefreshStatus {
    
    /**
     * The logger is named after WindowsServiceEditor, not this class.
     */
    private static final Log LOG = LogFactory.getLog(WindowsServiceEditor.class.getName());

    private IServiceAdmin serviceAdmin;

    private OutputPanel outputPanel;
    private StartStopPanel startStopPanel;
    private JPanel serverComponentsPanel;

    /**
     * Constructor
     * 
     * @param helpBroker
     *        Help system manager object
     */
    public ApplicationEditor(HelpBroker helpBroker) {
        // The default service admin is the Mac one; on other platforms isServiceStarted does not
        // use it.
        this(helpBroker, new MacServiceAdmin(MacServiceDetailsBashBuilder.getQuantumServiceDetails()));
    }

    public ApplicationEditor(HelpBroker helpBroker, IServiceAdmin serviceAdmin) {
        super(helpBroker);
        this.serviceAdmin = serviceAdmin;
    }

    /**
     * @see EditorPanel#getTitle()
     */
    @Override
    public String getTitle() {
        return "Start/Stop ZalnoRen Quantum";
    }

    // --------------------------------------------------------
    // implementation of ActionListener
    // --------------------------------------------------------

    /**
     * Invoked when the server control button is pressed. Code identifies which
     * one was pressed.
     * 
     * @param event
     *        Action event that indicates which button was pressed.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // The status is refreshed and the cursor reset in finally, so the panel reflects the real
        // state even when start or stop throws.
        try {
            setMouseCursorToWaitCursor();
            Object source = event.getSource();

            // Any source other than the start button is treated as a stop request.
            if (startStopPanel.wasStartButtonPressed(source)) {
                doStart();
            } else {
                doStop();
            }
        } finally {
            refreshStatus();
            setMouseCursorToDefault();
        }
    }

    // --------------------------------------------------------
    // Implementation of IRefreshStatus
    // --------------------------------------------------------

    /**
     * Checks whether server is reachable on not and sets the status accordingly.
     */
    @Override
    public void refreshStatus() {
        
        // Runs first so the service and application checks that follow read the registry after it
        // has refreshed.
        waitForRegistryToRefresh();
        
        // A running service takes precedence, so the panel shows service mode even if the
        // application check would also succeed.
        if (isServiceStarted()) {
            startStopPanel.setServiceModeActive();
        } else if (isApplicationRunning()) {
            startStopPanel.setStarted();
        } else {
            startStopPanel.setStopped();
        }
    }

    // --------------------------------------------------------
    // Implementation of EditorPanel
    // --------------------------------------------------------

    @Override
    protected void buildUserInterface() {
        // The panels must exist before layout and refreshStatus, which dereference startStopPanel
        // and outputPanel.
        createAllPanels();
        layoutPanels();
        refreshStatus();
        // A status thread will update the status on the screen every 3 seconds
        createStatusThread("application status thread", 3000);
    }

    /**
     * Creates all the panels that we need to run the Quantum application
     */
    private void createAllPanels() {
        serverComponentsPanel = createServerComponentsPanel();
        startStopPanel = getStartStopPanel();
        outputPanel = getOutputPanel();
    }

    /**
     * Creates the Start/Stop control panel for starting and stopping the ZalnoRen Quantum application.
     * 
     * @return Panel used for controlling Quantum system.
     */
    private StartStopPanel getStartStopPanel() {
        StartStopPanel panel = new StartStopPanel(ControlPanelType.APPLICATION);
        panel.setActionListener(this);
        return panel;
    }

    /**
     * @return The panel that shows the output
     */
    private OutputPanel getOutputPanel() {
        return new OutputPanel("Output");
    }

    /**
     * Layout the panels in our interface
     */
    private void layoutPanels() {
        //
        // Create the main layout, containing the server
        // components and output console.
        //
        userInterface = getDefaultGridBagLayoutPanel();

        //
        // create and add the server components and start/stop panels
        //
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.gridx = 0;

        constraints.insets = new Insets(5, 5, 5, 5);

        // A vertical weight of zero keeps the top row at its preferred height; the output console
        // in row 1 takes all extra height.
        constraints.weighty = 0.0;
        constraints.gridy = 0;
        userInterface.add(new SideBySideLayoutPanel(new JPanel[] { serverComponentsPanel, startStopPanel }), constraints);

        //
        // Add the output console
        //
        constraints.insets = new Insets(0, 5, 5, 5); // (top, left, bottom, right)

        constraints.weighty = 1.0;
        constraints.gridy = 1;
        userInterface.add(outputPanel, constraints); // Output Console
    }

    /**
     * Stops the server that are running
     */
    private void doStop() {
        try {
            ApplicationAdmin.stopApplication();
        } catch (Exception exception) {
            startStopPanel.setFailedStop();
            showExceptionMessage(exception);
        }
    }

    /**
     * Starts the server if it hasn't already started and if all the parameters are filled
     * in correctly
     */
    private void doStart() {

        try {
            // The checks run in order and stop at the first false, so a failed certificate check
            // shows no component prompt.
            if (checkHttpsCertificate(userInterface) && confirmServerComponentsToRun() && canApplicationStart()) {
                // The same stream receives both standard output and error, so both appear in the
                // output panel.
                JTextAreaOutputStream out = new JTextAreaOutputStream(outputPanel.getTextArea());
                ApplicationAdmin.startApplication(out, out);
                // The profile is reloaded only after startApplication returns without an
                // exception.
                OnlineProfile.getInstance().reload();
            }
        } catch (Exception exception) {
            startStopPanel.setFailedStart();
            showExceptionMessage(exception);
        }
    }

    /**
     * Determines if the ZalnoRen Quantum application can be started. If the server
     * start requirements are not met, or if it already appears to be started,
     * then it cannot be started.
     * 
     * @return True if the start requirements are met and ZalnoRen Quantum is not
     *         already running as a service or application, otherwise false
     */
    private boolean canApplicationStart() {
        try {
            ServerController.checkServerStartRequirement();
        } catch (ServerException ex) {
            // A failed requirement is shown as an information dialog and is not recorded as a
            // failed start on the panel.
            JOptionPane.showMessageDialog(userInterface.getTopLevelAncestor(), ex.getMessage(), "Start ZalnoRen Quantum", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        
        // Start is refused when the product is already running as a service or as an application.
        return !isServiceStarted() && !isApplicationRunning();
    }

    /**
     * Determines if the service is already started or not.
     * 
     * @return True if the service is installed and started. False if it is not installed or not started.
     */
    private boolean isServiceStarted() {

        if (Environment.isMacOs()) {
            boolean startStatus = false;
            try {

                boolean serviceInstalled = serviceAdmin.isInstalled();
                startStatus = serviceInstalled && serviceAdmin.isStarted();

            } catch (ServiceException e) {
                // On macOS a service error is written to the output panel and the service is
                // treated as not started.
                outputPanel.appendText(e.getMessage());
            }
            return startStatus;
        } else {
            boolean startStatus = false;
            try {
                // On other platforms the service name is fixed here and any error is silently
                // treated as not started.
                boolean serviceInstalled = NTServiceAdmin.isServiceInstalled("ZalnoRen Quantum");
                startStatus = serviceInstalled && NTServiceAdmin.isServiceStarted("ZalnoRen Quantum");
            } catch (Exception e) {
                // Ignored - the service is treated as not started
            }

            return startStatus;
        }

    }

    /**
     * Determines whether the product appears to already be started or not. It makes no
     * attempt to determine whether the instance was started by this tool, the
     * command line tool or by the Quantum service.
     * 
     * @return True if it appears to already be started, false if it is not running.
     */
    private boolean isApplicationRunning() {
        try {
            return ApplicationAdmin.isApplicationRunning();
        } catch (Exception ex) {
            // An unknown status is logged and treated as not running, so a start may then be
            // attempted.
            LOG.error("\nApplication status could not be determined due to following exception.", ex);
            return false;
        }
    }

    /**
     * Show exception information on the Startup Console
     */
    private void showExceptionMessage(Exception exception) {
        // Replaces the panel's text, so earlier output from a start is cleared.
        outputPanel.setText("\n" + exception.getClass().getName() + " occurred: " + exception.getMessage() + "\n");
    }

}
