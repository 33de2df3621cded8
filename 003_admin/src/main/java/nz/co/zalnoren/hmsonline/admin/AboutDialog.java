package nz.co.zalnoren.hmsonline.admin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import nz.co.zalnoren.hmsonline.VersionInfo;
import nz.co.zalnoren.hmsonline.startup.Environment;
import nz.co.orion.hms2.FileUtils;
import nz.co.orion.hms2.tool.LicenceDialog;
import nz.co.orion.hms2.tool.PropertyPanel;
import nz.co.orion.hms2.util.SystemInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AboutDialog to display the basic information about Quantum.
 * 
 */
public class AboutDialog extends JDialog {

    private static final long serialVersionUID = 7227378954867008236L;

    private static final Log LOG = LogFactory.getLog(AboutDialog.class);

    //Server file filenames, not containing the directory information aka path.
    private static final String IMAGE_FILENAME = "aboutQuantum.gif";

    /**
     * Stays null until the first "Show License" click, then holds the one licence dialog that
     * later clicks show again.
     */
    private LicenceDialog licenceDialog;

    public AboutDialog(JFrame owner) {
        // The third argument makes the dialog modal, so `setVisible(true)` blocks its caller until
        // Close hides it.
        super(owner, "About ZalnoRen Quantum", true);
        buildUserInterface();
    }

    private void buildUserInterface() {
        JPanel northPane = new JPanel(new BorderLayout());
        northPane.setBackground(Color.white);

        // `getImage()` returns null when the image cannot be found, and a label with a null icon
        // simply shows nothing, so a missing file leaves the header empty rather than stopping the
        // dialog.
        JLabel appIcon = new JLabel(getImage());
        northPane.add(appIcon, BorderLayout.CENTER);

        JPanel linePanel = new JPanel(new BorderLayout());
        // A one-pixel top border around a zero-size rigid area makes a strip one pixel high under
        // the image, drawn in the panel's default background and not in the header's white.
        linePanel.setBorder(new EmptyBorder(1, 0, 0, 0));
        linePanel.add(Box.createRigidArea(new Dimension(0, 0)), BorderLayout.NORTH);
        northPane.add(linePanel, BorderLayout.SOUTH);

        // The end year is read when the dialog is built, so a dialog kept open across a year
        // change still shows the year it was created in.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        JLabel copyright = new JLabel("Copyright (c) 2003-" + currentYear + " ZalnoRen Limited.", SwingConstants.LEFT);
        JLabel rights = new JLabel("All Rights Reserved.", SwingConstants.LEFT);
        JLabel version = new JLabel("ZalnoRen Quantum  " + VersionInfo.getInstance()
                .getImplementationVersion(), SwingConstants.LEFT);
        Font font = version.getFont();
        version.setFont(font.deriveFont(Font.BOLD));

        JPanel infos = new JPanel();
        infos.setOpaque(false);
        // Zero rows and two columns lets the grid add as many rows as needed. Each label is paired
        // with a glue filler in the right-hand cell, so the three labels stack in the left column.
        infos.setLayout(new GridLayout(0, 2));
        infos.setBorder(new EmptyBorder(10, 10, 10, 10));
        infos.add(version);
        infos.add(Box.createHorizontalGlue());
        infos.add(copyright);
        infos.add(Box.createHorizontalGlue());
        infos.add(rights);
        infos.add(Box.createHorizontalGlue());

        JPanel quantumPane = new JPanel(new BorderLayout());
        quantumPane.add(infos, BorderLayout.NORTH);
        quantumPane.add(buildShowLicenseButtonPanel(), BorderLayout.CENTER);

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.add("Quantum", quantumPane);
        tabbedPane.add("System", new PropertyPanel().buildUserInterface());

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 3));
        buttonPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
        JButton okButton = new JButton("Close");
        buttonPanel.add(okButton);

        // Hiding instead of disposing keeps the dialog's components alive for the next
        // `setVisible(true)` call.
        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                AboutDialog.this.setVisible(false);
            }
        });

        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        centerPanel.add(tabbedPane, BorderLayout.CENTER);
        centerPanel.add(buttonPanel, BorderLayout.SOUTH);

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(northPane, BorderLayout.NORTH);
        contentPane.add(centerPanel, BorderLayout.CENTER);
    }

    private JPanel buildShowLicenseButtonPanel() {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 3));
        buttonPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
        JButton okButton = new JButton("Show License");
        buttonPanel.add(okButton);

        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                showLicenceDialog();
            }
        });

        return buttonPanel;
    }

    /**
     * The licence dialog is built with this dialog as its parent, so it opens over the about
     * dialog.
     */
    private void showLicenceDialog() {
        if (licenceDialog == null) {
            licenceDialog = new LicenceDialog(this);
        }
        licenceDialog.setVisible(true);
    }

    @Override
    public void setVisible(boolean visible) {

        // Packing on every show sizes the dialog to its current content before it is placed.
        // Hiding skips both packing and placement.
        if (visible) {
            pack();
            if (SystemInfo.isJDK14()) {
                // Set the location relative to the owner frame
                setLocationRelativeTo(getOwner());
            }

        }
        super.setVisible(visible);
    }

    /**
     * The image path is base directory + images directory + `IMAGE_FILENAME`, joined with the
     * platform separator. A null URL is logged at debug level and a malformed URL is logged as an
     * error. In both cases the method returns null, which the header label accepts.
     */
    private ImageIcon getImage() {
        String imageFile = Environment.getHmsonlineBase() + File.separator + Environment.IMAGES_DIR + File.separator + IMAGE_FILENAME;
        URL url;
        try {
            url = FileUtils.getFixedPath(imageFile).toURL();
            if (url == null) {
                LOG.debug("Unable to locate the " + IMAGE_FILENAME + " icon file");
                return null;
            }
            return new ImageIcon(url, "ZalnoRen Quantum");
        }
        catch (MalformedURLException ex) {
            LOG.error("Failed to find the " + imageFile, ex);
            return null;
        }
    }

}
