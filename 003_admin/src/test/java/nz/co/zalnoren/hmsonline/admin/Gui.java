package nz.co.zalnoren.hmsonline.admin;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;

/**
 * Finds and drives Swing components in the administrator's windows.
 */
public final class Gui {

    private Gui() {
    }

    /**
     * Port 0 lets the system pick a free port. The socket is closed on return, so the port is
     * released for the caller.
     */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Gives the server free ports in the test home's online.profile. */
    public static void freePorts() throws Exception {
        OnlineProfile profile = OnlineProfile.getInstance();
        // Both the SOAP and the admin port change. save writes them to the profile, so a server
        // started afterwards reads them.
        profile.setProfileSetting("server.port", "" + freePort());
        profile.setProfileSetting("system.admin.port", "" + freePort());
        profile.save();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test((T) c)) {
                return (T) c;
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** Clicks later on the Swing thread, so a modal dialog it opens does not block the test. */
    public static void clickLater(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Waits for a showing window that matches. */
    public static Window window(Predicate<Window> match) throws Exception {
        // 150 tries at 100 ms give about 15 seconds before failing.
        for (int i = 0; i < 150; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && match.test(w)) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        String all = "";
        for (Window w : Window.getWindows()) {
            // Lists every window, with "+" for showing and "-" for hidden.
            all += w.getClass().getSimpleName() + (w.isShowing() ? "+ " : "- ");
        }
        fail("no such window among " + all);
        // fail throws, so this line is never reached. Java still requires a return.
        return null;
    }

    /** Waits for an option pane dialog, closes it and returns its message. */
    public static String closeMessage() throws Exception {
        // Any dialog that contains an option pane matches, whatever its message.
        JDialog dialog = (JDialog) window(w -> w instanceof JDialog
                && find((JDialog) w, JOptionPane.class, p -> true) != null);
        JOptionPane pane = find(dialog, JOptionPane.class, p -> true);
        Object message = pane.getMessage();
        // Disposes on the Swing thread and waits until that is done.
        SwingUtilities.invokeAndWait(dialog::dispose);
        // A message array is joined with newlines. Its elements are taken to be strings.
        return message instanceof Object[] ? String.join("\n", (String[]) message) : String.valueOf(message);
    }

    /** Waits for an option pane, answers it with this input (or null) and option; returns its message. */
    public static String answer(Object input, int option) throws Exception {
        JDialog dialog = (JDialog) window(w -> w instanceof JDialog
                && find((JDialog) w, JOptionPane.class, p -> true) != null);
        JOptionPane pane = find(dialog, JOptionPane.class, p -> true);
        Object message = pane.getMessage();
        SwingUtilities.invokeAndWait(() -> {
            if (input != null) {
                pane.setInputValue(input);
            }
            // Setting the value closes the pane as if the button for this option were pressed.
            pane.setValue(Integer.valueOf(option));
        });
        // Gives the dialog time to close and the code behind it time to act.
        Thread.sleep(200);
        return String.valueOf(message);
    }

    /** The field that the label with this text is for. */
    public static javax.swing.JTextField field(Container root, String label) {
        // This works only where setLabelFor was used. A missing label throws NullPointerException.
        return (javax.swing.JTextField) find(root, javax.swing.JLabel.class, l -> label.equals(l.getText())).getLabelFor();
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // 300 tries at 100 ms give about 30 seconds.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("condition not met");
    }

}
