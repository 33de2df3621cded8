/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.tool.HelpFrame: a window showing an HTML
 * help file.
 */
package nz.co.orion.hms2.tool;

import java.io.File;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class HelpFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    private static String helpFileName;

    public static void setHelpFileName(String fileName) {
        helpFileName = fileName;
    }

    public HelpFrame() {
        super("Help");
        JEditorPane page = new JEditorPane();
        page.setEditable(false);
        try {
            page.setPage(new File(helpFileName).toURI().toURL());
        } catch (IOException e) {
            page.setText("The help file " + helpFileName + " could not be read.");
        }
        getContentPane().add(new JScrollPane(page));
        setSize(600, 500);
    }
}
