/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.gui.SplashScreen: a window with an image and
 * a line of text, shown while the program starts.
 */
package nz.co.orion.hms2.gui;

import java.awt.Font;
import java.awt.Point;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

public class SplashScreen extends JWindow {

    private static final long serialVersionUID = 1L;

    private final JLabel label;

    public SplashScreen(URL image) {
        label = new JLabel(new ImageIcon(image));
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        label.setVerticalTextPosition(SwingConstants.TOP);
        getContentPane().add(label);
    }

    public void setTextPosition(Point position) {
        label.setBorder(javax.swing.BorderFactory.createEmptyBorder(position.y, position.x, 0, 0));
    }

    public void setText(String text) {
        label.setText(text);
    }

    public void setFont(Font font) {
        super.setFont(font);
        if (label != null) {
            label.setFont(font);
        }
    }

    public void splash() {
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public void unsplash() {
        setVisible(false);
        dispose();
    }
}
