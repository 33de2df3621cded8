/*
 * Gives a Swing editor for installing, uninstalling, starting and stopping one Windows service
 * through NTServiceAdmin, and for showing its current state. The constructor loads the service
 * properties file and builds the install parameters once. buildUserInterface then creates the
 * panels, lays them out, sets their initial state and starts a recurring status thread. Button
 * events reach actionPerformed, which runs the matching action and then always calls refreshStatus
 * to sync every panel with the service's real state. A successful install writes the chosen
 * account back to the properties file and sets the inherited changed flag.
 */
package nz.co.zalnoren.hmsonline.admin.editors;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.help.HelpBroker;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import nz.co.zalnoren.hmsonline.admin.NTServiceAdmin;
import nz.co.zalnoren.hmsonline.admin.ServiceInstallParameters;
import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.server.ServerController;
import nz.co.zalnoren.hmsonline.startup.BootStrap;
import nz.co.zalnoren.hmsonline.startup.Environment;
import nz.co.orion.hms2.FileUtils;
import nz.co.orion.hms2.PropertiesUtils;
import nz.co.orion.hms2.client.quantumAdmin.ApplicationAdmin;
import nz.co.orion.hms2.exception.ServerException;
import nz.co.orion.hms2.gui.GuiUtils;
import nz.co.orion.hms2.gui.panels.InstallUninstallPanel;
import nz.co.orion.hms2.gui.panels.OutputPanel;
import nz.co.orion.hms2.gui.panels.ServiceLogonAccountPanel;
import nz.co.orion.hms2.gui.panels.SideBySideLayoutPanel;
import nz.co.orion.hms2.gui.panels.StartStopPanel;
import nz.co.orion.hms2.tool.types.ControlPanelType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides the user interface for processes to install, uninstall, start, stop and report status on a Windows Service.
 */
public class WindowsServiceEditor extends QuantumStartEditor implements ActionListener {

    /**
     * Every install, uninstall, start, stop and status query passes this name, so all of them act
     * on the same registered service.
     */
    public static final String SERVICE_NAME = "ZalnoRen Quantum";

    private static final Log LOG = LogFactory.getLog(WindowsServiceEditor.class);

    /**
     * Used only when the profile has no server.ntservice.properties.file setting, or an empty one;
     * it is then resolved under Environment.CONF_DIR.
     */
    private static final String DEFAULT_PROPERTIES_FILE = "ntservice.profile";
    /**
     * Written only after a successful install: the local-system path stores empty username and
     * password with ACCOUNT_KEY set to SYSTEM, and the credential path stores the entered values.
     */
    private static final String USER_NAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    private static final String ACCOUNT_KEY = "account";

    /**
     * Filled once by loadProperties, read by the account panel through loadQuantum, changed by the
     * install paths and written back to propertiesFile by storeProperties.
     */
    private Properties properties = null;
    private File propertiesFile;
    /**
     * Built once in the constructor and reused for every install. The start and stop messages also
     * use it to name the output log file.
     */
    private ServiceInstallParameters serviceParams;
    private OutputPanel outputPanel;
    private StartStopPanel startStopPanel;
    private InstallUninstallPanel installUninstallPanel;
    private ServiceLogonAccountPanel serviceLogonAccountPanel;

    /**
     * Constructor.
     *
     * @param helpBroker The help broker
     * @throws java.io.IOException
     */
    public WindowsServiceEditor(final HelpBroker helpBroker) throws IOException {
        super(helpBroker);
        loadProperties();
        // An IOException from getMaxMemory propagates, so the editor is not created.
        serviceParams = buildServiceInstallParameters();
    }

    /**
     * Build the classpath for Java
     *
     * @return The classpath
     */
    public static String buildClassPath() {
        return ApplicationAdmin.buildClassPath();
    }

    /**
     * Get the maximum memory to be used by Java
     *
     * @return The maximum memory for Java
     * @throws IOException
     */
    public static String getMaxMemory() throws IOException {
        return ApplicationAdmin.getMaxMemory();
    }

    /**
     * {@inheritDoc}
     */
    public String getTitle() {
        return "Windows Service";
    }

    /**
     * Handle the actionPerformed method, based on the source of the event.
     *
     * @param event {@inheritDoc}
     */
    @Override
    public void actionPerformed(final ActionEvent event) {
        // The wait cursor stays on for the whole action, and the finally block restores it and
        // refreshes status even if an action throws a runtime exception.
        try {
            setMouseCursorToWaitCursor();
            final Object source = event.getSource();
            // Only the first matching source runs. An event from any other component falls through
            // to the refresh in the finally block.
            if (serviceLogonAccountPanel.wasPressed(source)) {
                // If the service is installed, the refreshStatus in the finally block disables
                // these components again right away.
                serviceLogonAccountPanel.enableAccountComponents();
            } else if (installUninstallPanel.wasInstallButtonPressed(source)) {
                doInstallAction();
            } else if (installUninstallPanel.wasUninstallButtonPressed(source)) {
                doUninstallAction();
            } else if (startStopPanel.wasStartButtonPressed(source)) {
                doStartAction();
            } else if (startStopPanel.wasStopButtonPressed(source)) {
                doStopAction();
            }
        } finally {
            refreshStatus();
            setMouseCursorToDefault();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void refreshStatus() {

        // Both start false, so a failed query leaves the panels in the not-installed state.
        boolean serviceInstalled = false;
        boolean serviceStarted = false;
        waitForRegistryToRefresh();

        try {
            serviceInstalled = NTServiceAdmin.isServiceInstalled(SERVICE_NAME);
            // isServiceStarted is asked only when the service is installed, because the && stops
            // at a false first operand.
            serviceStarted = (serviceInstalled && NTServiceAdmin.isServiceStarted(SERVICE_NAME));
        } catch (final Exception exception) {
            JOptionPane.showMessageDialog(userInterface.getTopLevelAncestor(),
                    "The Windows service state could not be checked because the dll couldn't be found.",
                    getTitle(), JOptionPane.ERROR_MESSAGE);
            LOG.error("Exception occurred when checking if the "
                    + "Windows Service is installed or started.", exception);
        } catch (final Throwable t) {
            LOG.error("Fatal Error occurred when checking if Windows Service is installed or started.", t);
        }

        // The account fields stay locked while a service is installed, because its logon account
        // can only be chosen at install time.
        if (serviceInstalled) {
            serviceLogonAccountPanel.disableAccountComponents();
        } else {
            serviceLogonAccountPanel.enableAccountComponents();
        }

        // Three states are possible: not installed (install enabled, start/stop disabled),
        // installed but stopped (uninstall and start available), and running (install/uninstall
        // disabled, only stop useful).
        if (!serviceInstalled) {
            startStopPanel.setDisabled();
            installUninstallPanel.setUninstalled();
        } else if (!serviceStarted) {
            installUninstallPanel.setInstalled();
            startStopPanel.setStopped();
        } else {
            installUninstallPanel.setDisabled();
            startStopPanel.setStarted();
        }
    }

    /**
     * Build the Windows Service user interface.
     */
    protected void buildUserInterface() {
        // The panels must exist before the layout and the first refreshStatus, because both
        // dereference them. The status thread starts last, with a 2000 interval.
        createAllPanels();
        layoutPanels();
        refreshStatus();
        createStatusThread("service status thread", 2000);
    }

    /**
     * Create all panels.
     */
    private void createAllPanels() {
        serviceLogonAccountPanel = getServiceLogonAccountPanel();
        startStopPanel = getStartStopPanel();
        installUninstallPanel = getInstallUninstallPanel();
        outputPanel = new OutputPanel("Output");
    }

    /**
     * Layout of the main panels.
     */
    private void layoutPanels() {
        // Replaces the inherited userInterface, so later dialogs use this panel's top-level
        // ancestor.
        userInterface = getDefaultGridBagLayoutPanel();

        // One constraints object is reused for all three rows. Each row resets insets, weighty and
        // gridy before add, and every row fills the full width with weightx 1.0.
        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.gridx = 0;

        // Only the first row gets a top inset of 5. Later rows use 0 so the gaps between rows are
        // not doubled.
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.weighty = 0.0;
        constraints.gridy = 0;
        userInterface.add(new SideBySideLayoutPanel(new JPanel[] {serviceLogonAccountPanel,
            createServerComponentsPanel()}), constraints);

        constraints.insets = new Insets(0, 5, 5, 5);
        constraints.weighty = 0.0;
        constraints.gridy = 1;
        userInterface.add(
                new SideBySideLayoutPanel(
                        new JPanel[] {installUninstallPanel, startStopPanel}), constraints);

        constraints.insets = new Insets(0, 5, 5, 5);
        // Only the output row has weighty 1.0, so it takes all the extra vertical space when the
        // window grows.
        constraints.weighty = 1.0;
        constraints.gridy = 2;
        userInterface.add(outputPanel, constraints);
    }

    /**
     * Get the account panel.
     *
     * @return The ServiceLogonAccountPanel
     */
    private ServiceLogonAccountPanel getServiceLogonAccountPanel() {
        final ServiceLogonAccountPanel panel = new ServiceLogonAccountPanel();

        panel.setInitialState();
        panel.setActionListener(this);
        // Reads the properties field, so loadProperties must have run first, as the constructor
        // ensures.
        panel.loadQuantum(properties);
        return panel;
    }

    /**
     * Get the install panel.
     *
     * @return The InstallUninstallPanel
     */
    private InstallUninstallPanel getInstallUninstallPanel() {
        final InstallUninstallPanel panel = new InstallUninstallPanel();

        panel.setActionListener(this);

        return panel;
    }

    /**
     * Get the Start panel.
     *
     * @return The StartStopPanel
     */
    private StartStopPanel getStartStopPanel() {
        final StartStopPanel panel = new StartStopPanel(ControlPanelType.SERVICE);

        panel.setActionListener(this);

        return panel;
    }

    /**
     * Handle an install action.
     */
    private void doInstallAction() {
        // The account panel's own choice decides the path, not the stored ACCOUNT_KEY.
        if (useLocalSystemAccount()) {
            doInstallUsingLocalSystemAccount();
        } else {
            doInstallUsingUsernameAndPassword();
        }
    }

    /**
     * Install using the local system account.
     */
    private void doInstallUsingLocalSystemAccount() {
        try {
            // Passing null username and password installs under the local system account.
            NTServiceAdmin.installService(serviceParams, null, null);
            refreshStatus();
            // The panel has just been refreshed, so a disabled install button shows that
            // refreshStatus found the service installed. Settings are persisted only in that case.
            if (installUninstallPanel.isInstallButtonDisabled()) {
                properties.setProperty(USER_NAME_KEY, "");
                properties.setProperty(PASSWORD_KEY, "");
                properties.setProperty(ACCOUNT_KEY, "SYSTEM");
                storeProperties();
                serviceLogonAccountPanel.clearDomainUsernamePasswordFields();
                // The inherited changed flag is set only after the properties were stored without
                // an exception.
                changed = true;
            }
        } catch (final Exception exception) {
            installUninstallPanel.setFailedInstall();
            showExceptionInOutputPanel(exception);
        }
    }

    /**
     * Install using the provided username and password to get login rights.
     */
    private void doInstallUsingUsernameAndPassword() {
        // Passing true makes an invalid username show an error dialog. A null result then skips
        // the install entirely and leaves the panels untouched.
        final String username = getUsernameWrapper(true);
        if (username != null) {
            final String password = String.valueOf(serviceLogonAccountPanel.getPassword());
            try {
                // Logon rights are checked before installing. If the check fails, a synthetic
                // exception is reported the same way as an install failure, and nothing is
                // installed.
                if (NTServiceAdmin.hasServiceLogonRights(username, password)) {
                    NTServiceAdmin.installService(serviceParams, username, password);
                    refreshStatus();
                    if (installUninstallPanel.isInstallButtonDisabled()) {
                        properties.setProperty(USER_NAME_KEY, username);
                        properties.setProperty(PASSWORD_KEY, password);
                        storeProperties();
                        changed = true;
                    }
                } else {
                    final Exception exception = new Exception(username + " has no service logon rights");
                    installUninstallPanel.setFailedInstall();
                    showExceptionInOutputPanel(exception);
                }
            } catch (final Exception exception) {
                installUninstallPanel.setFailedInstall();
                showExceptionInOutputPanel(exception);
            }
        }
    }

    /**
     * Handle an uninstall action.
     */
    private void doUninstallAction() {
        try {
            // On success no panel state is set here; the refreshStatus in actionPerformed's
            // finally block updates the panels.
            NTServiceAdmin.uninstallService(SERVICE_NAME);
            serviceLogonAccountPanel.enableAccountComponents();
        } catch (final Exception exception) {
            installUninstallPanel.setFailedUninstall();
            showExceptionInOutputPanel(exception);
        }
    }

    /**
     * Handle a start action.
     */
    private void doStartAction() {
        try {
            // The && stops at a false first operand, so the component confirmation is shown only
            // after all of canServiceStart's checks pass.
            if (canServiceStart() && confirmServerComponentsToRun()) {
                NTServiceAdmin.startService(SERVICE_NAME);
                final String message = "Service Start operation performed. See \""
                        + serviceParams.getOutLogFile() + "\" for details.";
                outputPanel.appendText(message);
                // reload the profile after starting the service
                OnlineProfile.getInstance().reload();
            }
        } catch (final Exception exception) {
            startStopPanel.setFailedStart();
            showExceptionInOutputPanel(exception);
        }
    }

    /**
     * Handle a stop action.
     */
    private void doStopAction() {
        try {
            NTServiceAdmin.stopService(SERVICE_NAME);
            final String message = "Service Stop operation performed. See \""
                    + serviceParams.getOutLogFile() + "\" for details.";
            outputPanel.appendText(message);
        } catch (final Exception exception) {
            startStopPanel.setFailedStop();
            // Uses the same "<class> occurred: <message>" format as showExceptionInOutputPanel.
            outputPanel.appendText(
                    exception.getClass().getName() + " occurred: " + exception.getMessage() + "\n");
        }
    }

    /**
     * Load the service properties.
     */
    private void loadProperties() {
        final OnlineProfile onlineProfile = OnlineProfile.getInstance();
        properties = new Properties();

        String filename = onlineProfile.getProfileSetting("server.ntservice.properties.file");
        // Both a missing and an empty setting fall back to DEFAULT_PROPERTIES_FILE.
        if (filename == null || filename.equals("")) {
            filename = DEFAULT_PROPERTIES_FILE;
        }
        final String resolvedFileName = Environment.resolvePath(Environment.CONF_DIR, filename);
        propertiesFile = FileUtils.getFixedPath(resolvedFileName);

        // A missing file leaves properties empty. A load failure is only logged, so the editor
        // still opens with empty settings.
        if (propertiesFile != null && propertiesFile.exists()) {
            try {
                PropertiesUtils.loadProfile(properties, propertiesFile);
            } catch (final IOException exception) {
                LOG.error("Error while loading the Windows Service properties file", exception);
            }
        }
    }

    /**
     * Build a ServiceInstallParameters object for the service named SERVICE_NAME.
     *
     * @return ServiceInstallParameters
     * @throws IOException
     */
    private ServiceInstallParameters buildServiceInstallParameters() throws IOException {
        final ServiceInstallParameters params = new ServiceInstallParameters();
        params.setServiceName(SERVICE_NAME);

        final String classpath = buildClassPath();
        final String maxMemory = getMaxMemory();
        // For example, if getMaxMemory returns 512m, the options become "-Xmx512m
        // -Djava.class.path=" followed by the built classpath.
        params.setJvmOptions("-Xmx" + maxMemory + " -Djava.class.path=" + classpath);

        // The service runs BootStrap.start with startServerArguments and stops through
        // BootStrap.stop.
        params.setStartClass(BootStrap.class.getName());
        params.setStartMethod("start");
        params.setStartParameters(BootStrap.startServerArguments);

        params.setStopClass(BootStrap.class.getName());
        params.setStopMethod("stop");

        params.setCurrentDir(FileUtils.getFixedPath("").getAbsolutePath());

        return params;
    }

    /**
     * Determine if the service can be started.
     *
     * @return true if the service can be started, false otherwise
     */
    private boolean canServiceStart() {
        // Returns false with a dialog when the start requirement fails, false when the certificate
        // check fails, true when no application instance is running, and false with a dialog
        // otherwise. Any Throwable thrown during these checks is logged at info level, and the
        // method returns true.
        try {
            try {
                ServerController.checkServerStartRequirement();
            } catch (final ServerException ex) {
                JOptionPane.showMessageDialog(userInterface.getTopLevelAncestor(),
                        ex.getMessage(), "Start ZalnoRen Quantum", JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
            if (!checkHttpsCertificate(userInterface)) {
                return false;
            } else if (!ApplicationAdmin.isApplicationRunning()) {
                return true;
            }
            // Reached only when the checks passed but ApplicationAdmin reports another instance
            // already running.
            final String message[] = {
                "ZalnoRen Quantum Windows Service cannot be started",
                "while another instance of the ZalnoRen Quantum is running. Please",
                "stop the currently running server and then try again." };
            JOptionPane.showMessageDialog(
                    userInterface.getTopLevelAncestor(), message, getTitle(), JOptionPane.INFORMATION_MESSAGE);
        } catch (final Throwable exception) {
            LOG.info(exception);
            return true;
        }
        return false;
    }

    /**
     * Return the username from the account panel, swallowing the exception if one occurred, and possibly displaying a
     * warning of that exception.
     *
     * @param displayWarning true to display a warning, false otherwise
     * @return The username if no exception, null otherwise
     */
    public String getUsernameWrapper(final boolean displayWarning) {
        try {
            // An invalid entry makes getUsername throw IllegalArgumentException, which this method
            // turns into a null result.
            return serviceLogonAccountPanel.getUsername();
        } catch (final IllegalArgumentException exception) {
            if (displayWarning) {
                showServiceDetailsError(exception);
            }
            return null;
        }
    }

    /**
     * Display an IllegalArgumentException raised when the username is invalid.
     *
     * @param exception The IllegalArgumentException
     */
    public void showServiceDetailsError(final IllegalArgumentException exception) {
        JOptionPane.showMessageDialog(userInterface.getTopLevelAncestor(), exception.getMessage(), getTitle(),
                JOptionPane.ERROR_MESSAGE);
        // Restores the default cursor, because the dialog is shown while actionPerformed's wait
        // cursor is still active.
        GuiUtils.setCursor(GuiUtils.getCustomDefaultCursor(), userInterface);
    }

    /**
     * Write an exception's information to the output panel.
     *
     * @param exception The exception to process and output
     */
    private void showExceptionInOutputPanel(final Exception exception) {
        outputPanel.appendText(
                exception.getClass().getName() + " occurred: " + exception.getMessage() + "\n");
    }

    /**
     * Whether the service profile is set to use the Local System account (don't use a user's credentials).
     *
     * @return true if using the Local System account, false otherwise
     */
    private boolean useLocalSystemAccount() {
        return serviceLogonAccountPanel.useLocalSystemAccount();
    }

    /**
     * Store a service profile.
     *
     * @throws IOException
     */
    private void storeProperties() throws IOException {
        // Writes back to the same file loadProperties resolved. An IOException reaches the install
        // methods' catch blocks, which mark the install as failed and report the exception.
        PropertiesUtils.writeHashedProperties(properties, propertiesFile);
    }

}
