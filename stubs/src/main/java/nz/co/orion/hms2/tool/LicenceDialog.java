/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.tool.LicenceDialog: only shows the licence
 * text of the HMS installation (licence.txt under hms.home).
 */
package nz.co.orion.hms2.tool;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import nz.co.orion.hms2.FileUtils;

public class LicenceDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    public LicenceDialog(Window owner) {
        super(owner, "Licence", ModalityType.APPLICATION_MODAL);
        String text;
        try {
            text = new String(Files.readAllBytes(FileUtils.getFixedPath("licence.txt").toPath()), "UTF-8");
        } catch (IOException e) {
            text = "The licence text could not be read: " + e.getMessage();
        }
        JTextArea area = new JTextArea(text, 20, 60);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
        JButton close = new JButton("Close");
        close.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel();
        buttons.add(close);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }
}
