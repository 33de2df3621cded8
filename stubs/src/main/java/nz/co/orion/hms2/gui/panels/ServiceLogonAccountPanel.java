/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.gui.panels.ServiceLogonAccountPanel: the
 * account a Windows service runs as, the local system account or a domain user.
 */
package nz.co.orion.hms2.gui.panels;

import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ServiceLogonAccountPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JRadioButton localSystem = new JRadioButton("Local System account");
    private final JRadioButton thisAccount = new JRadioButton("This account:");
    private final JTextField username = new JTextField(15);
    private final JPasswordField password = new JPasswordField(15);

    public ServiceLogonAccountPanel() {
        super(new GridLayout(4, 2, 5, 5));
        setBorder(BorderFactory.createTitledBorder(" Log on as "));
        ButtonGroup group = new ButtonGroup();
        group.add(localSystem);
        group.add(thisAccount);
        add(localSystem);
        add(new JLabel());
        add(thisAccount);
        add(new JLabel());
        add(new JLabel("Domain\\User name:"));
        add(username);
        add(new JLabel("Password:"));
        add(password);
    }

    public void setInitialState() {
        localSystem.setSelected(true);
        enableAccountComponents();
    }

    public void setActionListener(ActionListener listener) {
        localSystem.addActionListener(listener);
        thisAccount.addActionListener(listener);
    }

    /** The account that the service used, from the service properties (username). */
    public void loadQuantum(Properties properties) {
        String user = properties.getProperty("username");
        if (user != null && user.length() > 0) {
            thisAccount.setSelected(true);
            username.setText(user);
        }
        enableAccountComponents();
    }

    public boolean wasPressed(Object source) {
        return source == localSystem || source == thisAccount;
    }

    public boolean useLocalSystemAccount() {
        return localSystem.isSelected();
    }

    public void enableAccountComponents() {
        localSystem.setEnabled(true);
        thisAccount.setEnabled(true);
        username.setEnabled(thisAccount.isSelected());
        password.setEnabled(thisAccount.isSelected());
    }

    public void disableAccountComponents() {
        localSystem.setEnabled(false);
        thisAccount.setEnabled(false);
        username.setEnabled(false);
        password.setEnabled(false);
    }

    public void clearDomainUsernamePasswordFields() {
        username.setText("");
        password.setText("");
    }

    /** The user name as DOMAIN\\user; throws when it is not in that form. */
    public String getUsername() {
        String user = username.getText().trim();
        if (user.indexOf('\\') <= 0 || user.endsWith("\\")) {
            throw new IllegalArgumentException("Enter the user name as DOMAIN\\username.");
        }
        return user;
    }

    public char[] getPassword() {
        return password.getPassword();
    }
}
