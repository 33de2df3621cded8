/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.gui.panels.SideBySideLayoutPanel: panels in
 * one row, sharing the width.
 */
package nz.co.orion.hms2.gui.panels;

import java.awt.GridLayout;

import javax.swing.JPanel;

public class SideBySideLayoutPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public SideBySideLayoutPanel(JPanel[] panels) {
        super(new GridLayout(1, panels.length, 5, 0));
        for (JPanel panel : panels) {
            add(panel);
        }
    }
}
