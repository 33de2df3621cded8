/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.gui.panels.OutputPanel: a titled console
 * text area.
 */
package nz.co.orion.hms2.gui.panels;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class OutputPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTextArea textArea = new JTextArea(12, 60);

    public OutputPanel(String title) {
        super(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder(" " + title + " "));
        textArea.setEditable(false);
        JScrollPane scroll = new JScrollPane(textArea);
        scroll.setPreferredSize(new Dimension(560, 200));
        add(scroll, BorderLayout.CENTER);
    }

    public JTextArea getTextArea() {
        return textArea;
    }

    public void appendText(String text) {
        textArea.append(text.endsWith("\n") ? text : text + "\n");
    }

    public void setText(String text) {
        textArea.setText(text);
    }
}
