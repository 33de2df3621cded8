/*
 * Edits the HTTP/SOAP server settings held in an HttpServerSettings object. The constructor
 * creates the settings and then builds a JGoodies form whose fields load() fills from them, plus
 * OK, Apply, Cancel and Help buttons. Apply runs validateFields(), which may ask about the address
 * and test-bind a new port. It then compares the fields with the settings through changed(), asks
 * for confirmation, and calls store() to copy the fields back and persist them. OK closes only
 * when Apply saves or finds nothing changed. The static validateHttpsKeyStore() is separate from
 * the dialog: it reads profile settings and checks a key store file for a private key entry.
 */
package nz.co.zalnoren.hmsonline.admin.editors;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Enumeration;

import javax.help.HelpBroker;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import nz.co.zalnoren.hmsonline.config.HttpServerSettings;
import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.util.GUIUtils;
import nz.co.orion.hms2.DotNetNaming;
import nz.co.orion.hms2.FileUtils;
import nz.co.orion.hms2.SystemProfile;
import nz.co.orion.hms2.UserProfile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HttpServerConfigEditor.java
 * Editor for HTTP and SOAP Server
 */
@SuppressWarnings("WeakerAccess")
public class HttpServerConfigEditor extends JDialog {

    private static final long serialVersionUID = -1188681757838486885L;

    /**
     * Used only by validateHttpsKeyStore, to log key store read failures and a failed stream
     * close.
     */
    private static final Log LOG = LogFactory.getLog(HttpServerConfigEditor.class);

    @Override
    public String getTitle(){
        return "Config HTTP SOAP Server";
    }

    /**
     * HelpBroker that wires the Help button; null when there is no help set.
     */
    private final HelpBroker mainHB;
    // Instance variables ********************************************

    private JPanel userInterface;
    // fields
    private JComboBox schemeField;
    private JTextField addressField;
    private JTextField portField;
    private JTextField proxyHostField;
    private JTextField proxyPortField;
    private JTextField connectionTimeoutField;
    private JTextField acceptCountField;
    private JTextField minProcessorsField;
    private JTextField maxProcessorsField;
    private JComboBox enableLookupsField;
    private JTextField externalURLField;
    private JComboBox keyStoreUserField;
    private JPasswordField keyStorePassField;
    private JComboBox clientAuthField;

    private JButton cancelButton;
    /**
     * Read by load() and changed() and written by store(), so after a successful Apply later
     * comparisons use the saved values.
     */
    private final HttpServerSettings settings;
    private final int whichServer;
    // Constructors **************************************************

    public HttpServerConfigEditor (JFrame parent, HelpBroker helpBroker,
                                  boolean bModal,
                                  int whichServer) {
        super(parent, bModal);

        this.mainHB = helpBroker;
        this.whichServer = 1;
        // Must be assigned before buildUserInterface, because buildFieldsPanel calls load(), which
        // reads settings.
        settings = new HttpServerSettings(this.whichServer);

        buildUserInterface();

        setTitle(getTitle());
        setResizable(true);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(userInterface, BorderLayout.CENTER);

        // Enter triggers Cancel, so pressing it closes the dialog without validating or saving.
        getRootPane().setDefaultButton(cancelButton);

        pack();
        GUIUtils.centerUserInterface(this);
    }
    // Public instance methods ***************************************

    /**
     *  Set up the user interface
     */
    public JComponent getUserInterface() {
        /* Build the display, if it hasn't already
         * been built.
         */
        if (userInterface == null) {
            buildUserInterface();
        }
        return userInterface;
    }

    private void buildUserInterface() {
        // Create the the main user interface window
        userInterface = new JPanel(new BorderLayout());

        // Add a border and etched look to the display
        userInterface.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 5, 5),
                                       new EtchedBorder()));

        // Add the main settings panel to the display //
        userInterface.add(buildFieldsPanel(), BorderLayout.NORTH);

        // Create the buttons for the display
        userInterface.add(buildButtonsPanel(), BorderLayout.CENTER);

    }

    /**
     * @return panel to build fields
     */
    private JPanel buildFieldsPanel() {
        // Create the various components
        schemeField = new JComboBox();
        // load() and store() work with these strings directly: load() matches them
        // case-insensitively against the stored scheme, and store() saves the selected one.
        Object[] items = {"http", "https"};
        populateComboBox(items, schemeField);
        addressField = new JTextField();
        portField = new JTextField();
        proxyHostField = new JTextField();
        proxyPortField = new JTextField();
        connectionTimeoutField = new JTextField();
        acceptCountField = new JTextField();
        minProcessorsField = new JTextField();
        maxProcessorsField = new JTextField();
        // Index 0 is "true" and index 1 is "false". load() selects by index on that basis, and
        // store() and changed() turn the selected string back into a boolean with Boolean.valueOf.
        enableLookupsField = new JComboBox(
                new Object[]{"true", "false"});
        externalURLField = new JTextField();

        // Use jgoodes to build a panel
        FormLayout layout = new FormLayout(
                "right:max(40dlu;pref), 3dlu, 120dlu",
                "");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
        // Grouped rows are all given the same height.
        builder.setRowGroupingEnabled(true);

        builder.append("Scheme:", schemeField);
        builder.append("Address:", addressField);
        builder.append("Port:", portField);
        builder.append("Proxy Name:", proxyHostField);
        builder.append("Proxy Port:", proxyPortField);
        builder.append("Connection Timeout(ms):", connectionTimeoutField);
        builder.append("Accept Count:", acceptCountField);
        builder.append("Enable DNS Lookups:", enableLookupsField);
        builder.append("Minimum Processors:", minProcessorsField);
        builder.append("Maximum Processors:", maxProcessorsField);
        builder.append("External URL:", externalURLField);

        // Runs after every field has been created and added, since it writes into all of them.
        load();
        // Return the panel
        return builder.getPanel();
    }

    /**
     * Replaces any existing entries and selects the first one. items must not be empty, because
     * selecting index 0 of an empty combo box throws IllegalArgumentException.
     */
    private void populateComboBox(Object[] items, JComboBox comboField) {
        comboField.removeAllItems();
        for (Object item : items) {
            comboField.addItem(item);
        }
        comboField.setSelectedIndex(0);
    }
    /**
     * Get the user list
     * @return the mailbox names of the users, preceded by a blank entry
     */
    private String[] getHMSUsers() {
        UserProfile[] profiles = SystemProfile.getUserProfiles();
        String[] users = new String[profiles.length + 1]; // the first empty is for not select

        users[0] = " ";
        for (int i = 1; i < profiles.length + 1; i++) {
            String mailbox = profiles[i - 1].getMessaging().getMailbox();
            users[i] = DotNetNaming.fromDotNetName(mailbox);
        }
        return users;
    }

    /**
     *  Set up the buttons panel for the dialog
     */
    private JPanel buildButtonsPanel() {
        // Create the display panel
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

        // Add the ok button
        JButton okButton = new JButton("OK");

        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                okPressed();
            }
        });

        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                applyPressed();
            }
        });

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelPressed();
            }
        });

        JButton helpButton = new JButton("Help");
        // Without a HelpBroker the Help button is still added but does nothing when pressed.
        if (mainHB != null)
            mainHB.enableHelpOnButton(helpButton, "HealthLinkQuantumUserGuide_c3_5_5_httpserver_settings", null);

        buttonsPanel.add(okButton);
        buttonsPanel.add(applyButton);
        buttonsPanel.add(cancelButton);
        buttonsPanel.add(helpButton);

        return buttonsPanel;
    }

    /**
     *  Load the setting information
     */
    public void load() {
        // Chooses the scheme entry whose text matches the stored scheme ignoring case, so "HTTPS"
        // selects "https". If nothing matches, the first entry chosen by populateComboBox stays
        // selected. getScheme() must not return null here.
        int count = this.schemeField.getItemCount();
        for (int i = 0; i < count; i++) {
            String scheme = (String) this.schemeField.getItemAt(i);
            if (settings.getScheme().equalsIgnoreCase(scheme)) {
                this.schemeField.setSelectedIndex(i);
                break;
            }
        }

        this.addressField.setText(settings.getAddress());
        this.portField.setText(String.valueOf(settings.getPort()));
        this.proxyHostField.setText(settings.getProxyName());
        this.proxyPortField.setText(String.valueOf(settings.getProxyPort()));
        this.connectionTimeoutField.setText(String.valueOf(settings.getConnectionTimeout()));
        this.acceptCountField.setText(String.valueOf(settings.getAcceptCount()));
        this.minProcessorsField.setText(String.valueOf(settings.getMinProcessors()));
        this.maxProcessorsField.setText(String.valueOf(settings.getMaxProcessors()));
        this.externalURLField.setText(settings.getExternalURL());
        // The stored boolean becomes an index: true selects "true" at index 0, false selects
        // "false" at index 1.
        if (settings.getEnableLookups()) {
            this.enableLookupsField.setSelectedIndex(0);
        } else {
            this.enableLookupsField.setSelectedIndex(1);
        }
    }

    /**
     * Store and persist
     * @throws IOException if the settings cannot be saved
     */
    public void store() throws IOException {
        String scheme = (String) this.schemeField.getSelectedItem();
        this.settings.setScheme(scheme);

        String address = this.addressField.getText();
        this.settings.setAddress(address);

        // A non-integer here throws NumberFormatException out of store(), before persist, and
        // applyPressed reports it as a general exception.
        int port = Integer.parseInt(this.portField.getText());

        // A zero or negative port leaves the stored port unchanged. validateFields already rejects
        // such ports before store() runs.
        if (port > 0) {
            settings.setPort(port);
        }

        this.settings.setProxyName(this.proxyHostField.getText());
        int proxyPort = Integer.parseInt(this.proxyPortField.getText());

        // A proxy port of zero or less is not stored, so the earlier value remains. validateFields
        // only checks that this field is an integer.
        if (proxyPort > 0) {
            settings.setProxyPort(proxyPort);
        }

        // The timeout and the processor counts are parsed without range checks. A non-integer in
        // any of them aborts store() before persist().
        this.settings.setConnectionTimeout(Integer.parseInt(this.connectionTimeoutField.getText()));
        this.settings.setAcceptCount(Integer.parseInt(this.acceptCountField.getText()));
        this.settings.setMinProcessors(Integer.parseInt(this.minProcessorsField.getText()));
        this.settings.setMaxProcessors(Integer.parseInt(this.maxProcessorsField.getText()));
        this.settings.setExternalURL(this.externalURLField.getText());
        String enableLookups = (String) this.enableLookupsField.getSelectedItem();
        // Boolean.valueOf yields true only for "true" ignoring case, so "false" stores false.
        this.settings.setEnableLookups(Boolean.valueOf(enableLookups));

        // Called only after every field has been copied; if it throws, the in-memory settings
        // already hold the new values.
        settings.persist();
    }

    /**
     * Returns true at the first field that differs from the stored settings. Null stored strings
     * count as "" so they match an empty text field. Numeric fields are parsed, so text "8080"
     * against a stored 8080 is no change. A non-integer in a field that validateFields does not
     * check throws NumberFormatException, which applyPressed reports.
     */
    private boolean changed() {

        String scheme = (String) this.schemeField.getSelectedItem();
        if (!settings.getScheme().equalsIgnoreCase(scheme)) {
            return true;
        }

        String address = settings.getAddress();
        if (address == null) {
            address = "";
        }
        if (!address.equals(this.addressField.getText())) {
            return true;
        }

        int port = Integer.parseInt(this.portField.getText());
        if (port != settings.getPort()) {
            return true;
        }

        String proxyName = settings.getProxyName();
        if (proxyName == null) {
            proxyName = "";
        }
        if (!proxyName.equals(this.proxyHostField.getText())) {
            return true;
        }

        int proxyPort = Integer.parseInt(this.proxyPortField.getText());
        if (proxyPort != settings.getProxyPort()) {
            return true;
        }

        int connectionTimeout = Integer.parseInt(this.connectionTimeoutField.getText());
        if (connectionTimeout != settings.getConnectionTimeout()) {
            return true;
        }

        int acceptCount = Integer.parseInt(this.acceptCountField.getText());
        if (acceptCount != settings.getAcceptCount()) {
            return true;
        }

        int minProcessors = Integer.parseInt(this.minProcessorsField.getText());
        if (minProcessors != settings.getMinProcessors()) {
            return true;
        }

        int maxProcessors = Integer.parseInt(this.maxProcessorsField.getText());
        if (maxProcessors != settings.getMaxProcessors()) {
            return true;
        }

        String externalURL = settings.getExternalURL();
        if (externalURL == null) {
            externalURL = "";
        }
        if (!externalURL.equals(this.externalURLField.getText())) {
            return true;
        }

        boolean enableLookups = Boolean.valueOf((String) this.enableLookupsField.getSelectedItem());
        // True exactly when the stored flag and the selection differ.
        if ((settings.getEnableLookups() && !enableLookups) ||
            (!settings.getEnableLookups() && enableLookups)) {
            return true;
        }

        return false;
    }

    /**
     *  The OK button was pressed
     */
    private void okPressed() {
        // Closes only when applyPressed returns true, that is, when nothing changed or the save
        // succeeded. A failed validation, a declined prompt or an error keeps the dialog open.
        if (applyPressed())
            closeDialog();
    }

    /**
     *  The Apply button was pressed. Validate the fields and, once
     *  confirmed, save the changed settings
     *  @return true when the settings are saved or unchanged
     */
    private boolean applyPressed() {
        // Validation runs before the comparison, so changed() and store() parse a port and proxy
        // port already known to be integers.
        if (!validateFields()) {
            return false;
        }

        try {
            if (changed()) {
                String msg = "Making configuration changes may adversely affect the performance of "
                            + "\nyour ZalnoRen Quantum software, and cause time-consuming or costly problems. "
                            + "\nPlease exercise caution and make changes only when you are sure what the effect will be. "
                            + "\nAre you really want to save the changes?";

                int option = JOptionPane.showConfirmDialog(this, msg,
                                                "Warning",
                                                JOptionPane.YES_NO_CANCEL_OPTION,
                                                JOptionPane.WARNING_MESSAGE);

                // The prompt offers Yes, No and Cancel. Anything but Yes, including closing it,
                // returns false without storing.
                if (option != JOptionPane.YES_OPTION) {
                    return false;
                }
                store();
            }
            // Also reached when nothing changed, so OK closes the dialog without prompting.
            return true;
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this,
                    "IOException occurred when saving the changes to the file. "
                                           + ex.getMessage(), "Save Settings",
                                           JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Exception occurred. " + ex.getMessage(),  "Save Settings",
                        JOptionPane.ERROR_MESSAGE);
        }
        // Reached only after one of the error dialogs above, which tells okPressed to keep the
        // dialog open.
        return false;
    }

    /**
     * Validate fields
     * @return true or false
     */
    private boolean validateFields() {
        // check address field first
        if (this.addressField.getText().length() > 0) {
            String msg = "If this server only has one IP address, leave this field blank."
                + "\nIf this server has more than one IP address,"
                + "\nthis field specifies which address will be used for listening on the specified port." 
                + "\nAre you sure this address is correct?";

            int option = JOptionPane.showConfirmDialog(this, msg,
                                            "Address Field Information",
                                            JOptionPane.YES_NO_CANCEL_OPTION);

            if (option != JOptionPane.YES_OPTION) {
                return false;
            }
        }

        // check if port can be used
        try {
            int port = Integer.parseInt(this.portField.getText());
            // Zero and negative ports are rejected. Text such as "abc" fails parseInt and is
            // handled by the NumberFormatException branch.
            if (port <= 0) {
                JOptionPane.showMessageDialog(this,
                        "Port number can not be zero or negative.",
                        "Invalid Port Number", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // A port equal to the stored one is not probed. A new port is bound on all addresses
            // and released at once; an IOException, such as the port already being in use, rejects
            // it.
            if (settings.getPort() != port) {
                // port can be used when socket is created; release it again afterwards
                new ServerSocket(port).close();
            } 
        } catch (NumberFormatException ex) {
             JOptionPane.showMessageDialog(this,
                            "Port number must be an integer.",
                            "Invalid Port Number", JOptionPane.ERROR_MESSAGE);
             return false;
        } catch (IOException ex) {
             JOptionPane.showMessageDialog(this,
                "An error occurred when testing this port number: \n" + ex.getMessage(),
                "Invalid Port Number", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        try {
            // Only integer syntax is checked, so zero or negative proxy ports pass here and are
            // then skipped by store().
            Integer.parseInt(this.proxyPortField.getText());
        } catch (NumberFormatException ex) {
             JOptionPane.showMessageDialog(this,
                            "Proxy Port number must be an integer.",
                            "Invalid Proxy Port Number", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * Check if a valid HTTPS certificate has been imported for a HTTPS
     * scheme.
     */
    protected static boolean validateHttpsKeyStore() {
        // Works from the saved profile, not from the dialog's fields. Non-https schemes pass at
        // once. The scheme lookup sits outside the try block, so a missing "server.scheme" setting
        // makes the equalsIgnoreCase call throw instead of returning false.
        OnlineProfile onlineProfile = OnlineProfile.getInstance();
        String scheme = onlineProfile.getProfileSetting("server.scheme");
        if (!scheme.equalsIgnoreCase("https")) {
            return true;
        }

        // Look up the key store file and its password
        String keystoreFile = HttpServerSettings.getKeyStoreFilePath();
        String keystorePass = onlineProfile.getProfileSetting("server.secure.keyStorePass");

        try {
            // Any failure from here on, such as an unknown type, a wrong password, a corrupt file
            // or a null password, is logged and ends in false.
            KeyStore keystore = KeyStore.getInstance("JKS");

            InputStream in = null;
            try {
                File file = FileUtils.getFixedPath(keystoreFile);
                // A missing key store file gives false. The finally block still runs, with in
                // still null, so it has nothing to close.
                if (! file.exists()) {
                    return false;
                }

                in = new FileInputStream(file);
                keystore.load(in, keystorePass.toCharArray());
            } finally {
                // A failure to close the stream is only logged at debug level and does not change
                // the result.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ex) {
                    LOG.debug("failed to close keystore FileInputStream", ex);
                }

            }

            // Returns true at the first alias that is a key entry, meaning a private or secret key
            // rather than only a trusted certificate. A key store with no such alias falls through
            // to false.
            Enumeration<String> e = keystore.aliases();

            while (e.hasMoreElements()) {
                String alias = e.nextElement();

                if (keystore.isKeyEntry(alias)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            LOG.error("Failed to check HTTPS certificate.", ex);
        }

        return false;
    }

    /**
     *  The cancel button was pressed
     */
    private void cancelPressed() {
        closeDialog();
    }

    /**
     *  All done, so clean up
     */
    private void closeDialog() {
         // Dispose of the display
         setVisible(false);
         // Releases the window's native resources after hiding it.
         dispose();
     }

}
