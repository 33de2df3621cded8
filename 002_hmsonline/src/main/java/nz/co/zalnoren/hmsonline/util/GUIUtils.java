package nz.co.zalnoren.hmsonline.util;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class GUIUtils {

    /**
     * Centers the dialog on the screen, or fills the screen if it does not fit.
     */
    public static void centerUserInterface(JDialog window) {
        // get the information of the screen
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        Dimension size = window.getPreferredSize();
        // A window larger than the screen in either dimension is sized to the full screen.
        if (screenSize.width < size.width || screenSize.height < size.height) {
            window.setBounds(0, 0, screenSize.width, screenSize.height);
            // Unless SystemUtils.flag is set, the full-screen bounds stay; otherwise they are
            // replaced below with centred bounds that can start off screen.
            if (!SystemUtils.flag) return;
        }
        // Halving the spare space centres the window, for example (1280 - 800) / 2 = 240.
        int x = (screenSize.width - size.width) / 2;
        int y = (screenSize.height - size.height) / 2;
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.indexOf("windows") != -1) {
            // On Windows the window is raised 13 pixels above the exact centre.
            y -= 13;
        }
        window.setBounds(x, y, size.width, size.height);
    }

    /**
     * Centers the frame on the screen, or fills the screen if it does not fit.
     */
    public static void centerUserInterface(JFrame window) {
        // get the information of the screen
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        Dimension size = window.getPreferredSize();
        // Same fit rule as the JDialog version: a window larger than the screen fills it.
        if (screenSize.width < size.width || screenSize.height < size.height) {
            window.setBounds(0, 0, screenSize.width, screenSize.height);
            if (!SystemUtils.flag) return;
        }
        int x = (screenSize.width - size.width) / 2;
        int y = (screenSize.height - size.height) / 2;
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.indexOf("windows") != -1) {
            // Same 13 pixel upward shift on Windows as for dialogs.
            y -= 13;
        }
        window.setBounds(x, y, size.width, size.height);
    }
}
