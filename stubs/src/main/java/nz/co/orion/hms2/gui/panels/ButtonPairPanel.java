/*
 * Stand-in for the HMS installation's panels: a titled pair of buttons with a status line, the
 * base of StartStopPanel and InstallUninstallPanel.
 */
package nz.co.orion.hms2.gui.panels;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ButtonPairPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    protected final JButton first;
    protected final JButton second;
    private final JLabel status = new JLabel(" ");

    ButtonPairPanel(String title, String firstLabel, String secondLabel) {
        super(new BorderLayout(5, 5));
        setBorder(BorderFactory.createTitledBorder(" " + title + " "));
        first = new JButton(firstLabel);
        second = new JButton(secondLabel);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.add(first);
        buttons.add(second);
        add(buttons, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
    }

    public void setActionListener(ActionListener listener) {
        first.addActionListener(listener);
        second.addActionListener(listener);
    }

    /** Shows the status and which of the two buttons may be pressed. */
    protected void show(String text, boolean firstEnabled, boolean secondEnabled) {
        status.setText("Status: " + text);
        first.setEnabled(firstEnabled);
        second.setEnabled(secondEnabled);
    }

    public String getStatus() {
        return status.getText();
    }
}
