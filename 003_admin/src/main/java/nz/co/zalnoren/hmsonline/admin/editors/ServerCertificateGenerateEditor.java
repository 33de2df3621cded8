/*
 * Shows a dialog with seven labelled fields for the certificate subject and validity, fills them
 * with defaults, and passes the trimmed values to KeyToolUtil.generateKey when Generate is
 * pressed. The host defaults to the local host's name, or "localhost" when that cannot be
 * resolved. The validity defaults to the profile's server.secure.cert.validity setting, or 3650
 * days when it is unset. generate reports the outcome in a message box and returns the message
 * shown; Cancel only hides the dialog.
 */
package nz.co.zalnoren.hmsonline.admin.editors;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.util.GUIUtils;
import nz.co.zalnoren.hmsonline.util.KeyToolUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dialog that generates the HTTPS server certificate with KeyToolUtil from the names and validity
 * shown.
 */
public class ServerCertificateGenerateEditor extends JDialog {

    private static final long serialVersionUID = 1L;

    private static final Log LOG = LogFactory.getLog(ServerCertificateGenerateEditor.class);

    /**
     * The fields are package-private, so classes in this package can set their values before
     * calling generate.
     */
    final JTextField hostField = new JTextField(25);
    final JTextField unitField = new JTextField("Services", 25);
    final JTextField companyField = new JTextField("Example Medical Company", 25);
    final JTextField cityField = new JTextField("Auckland", 25);
    final JTextField stateField = new JTextField("AKL", 25);
    final JTextField countryField = new JTextField("NZ", 25);
    final JTextField validityField = new JTextField(25);

    public ServerCertificateGenerateEditor(JFrame parent, String title, boolean modal) {
        super(parent, title, modal);
        try {
            hostField.setText(InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            hostField.setText("localhost");
        }
        String validity = OnlineProfile.getInstance().getProfileSetting("server.secure.cert.validity");
        validityField.setText(validity == null ? "3650" : validity);

        // Seven rows of label and field pairs, one per addField call below; GridLayout fills each
        // row left to right, so every label sits beside its field.
        JPanel fields = new JPanel(new GridLayout(7, 2, 5, 5));
        fields.setBorder(new EmptyBorder(10, 10, 10, 10));
        addField(fields, "Host name (CN):", hostField);
        addField(fields, "Organisational unit:", unitField);
        addField(fields, "Organisation:", companyField);
        addField(fields, "City:", cityField);
        addField(fields, "State:", stateField);
        addField(fields, "Country code:", countryField);
        addField(fields, "Validity (days):", validityField);

        JButton generate = new JButton("Generate");
        generate.addActionListener(e -> generate());
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.add(generate);
        buttons.add(cancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter in the dialog triggers Cancel rather than Generate.
        getRootPane().setDefaultButton(cancel);
        pack();
        GUIUtils.centerUserInterface(this);
    }

    private static void addField(JPanel panel, String label, JTextField field) {
        panel.add(new JLabel(label));
        panel.add(field);
    }

    /**
     * Runs keytool with the values shown and reports its result; returns that message.
     */
    String generate() {
        String title = "Generating HTTPS server certificate";
        int validity;
        try {
            // Text that is not a whole number, such as "ten" or an empty field, shows an error and
            // returns null without running keytool.
            validity = Integer.parseInt(validityField.getText().trim());
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "Validity must be a number of days.", title, JOptionPane.ERROR_MESSAGE);
            return null;
        }
        try {
            String msg = KeyToolUtil.generateKey(hostField.getText().trim(), unitField.getText().trim(),
                    companyField.getText().trim(), cityField.getText().trim(), stateField.getText().trim(),
                    countryField.getText().trim(), validity);
            LOG.debug(msg);
            JOptionPane.showMessageDialog(this, msg, title, JOptionPane.INFORMATION_MESSAGE);
            // Only a successful run hides the dialog; after a failure it stays open with the
            // values entered.
            setVisible(false);
            return msg;
        } catch (Exception e) {
            // Any exception becomes a message naming its class. That message is logged with the
            // stack trace, shown and returned just as a success message is, so a non-null return
            // alone does not mean success.
            String msg = e.getClass().getName() + " occurred when generating HTTPS server certificate.";
            LOG.error(msg, e);
            JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE);
            return msg;
        }
    }
}
