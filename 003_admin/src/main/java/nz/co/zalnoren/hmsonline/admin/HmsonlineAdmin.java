/*
 * Runs the desktop administration tool: `main` initialises the bootstrap, and `start` then handles
 * launch flags, sets the system look and feel, shows a splash screen while the main frame is
 * built, and finally listens for later launches. The constructor loads the help set first, because
 * the menus and the service and application editors all receive the resulting help broker, which
 * stays null when no help set is found. It then builds the menus and the two switchable panels.
 * Menu actions either swap the frame's content between the start/stop panel and the test panel
 * through `displayEditor`, or open modal editors and dialogs. Window close, File > Exit and a
 * later launch carrying the stop flag all end the process through `doExit`. The frame's preferred
 * size only ever grows, is never smaller than 500×500, and is clipped to the screen.
 */
package nz.co.zalnoren.hmsonline.admin;

import com.install4j.api.launcher.StartupNotification;
import com.jgoodies.plaf.HeaderStyle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

import net.zalnoren.common.utils.BrowserLauncher;

import nz.co.zalnoren.hmsonline.admin.editors.ApplicationEditor;
import nz.co.zalnoren.hmsonline.admin.editors.FormsDirectorEditor;
import nz.co.zalnoren.hmsonline.admin.editors.FunctionalTestEditor;
import nz.co.zalnoren.hmsonline.admin.editors.HttpServerConfigEditor;
import nz.co.zalnoren.hmsonline.admin.editors.MacServiceEditor;
import nz.co.zalnoren.hmsonline.admin.editors.ServerCertificateGenerateEditor;
import nz.co.zalnoren.hmsonline.admin.editors.WindowsServiceEditor;
import nz.co.zalnoren.hmsonline.config.FormsDirectorSettings;
import nz.co.zalnoren.hmsonline.startup.BootStrap;
import nz.co.zalnoren.hmsonline.startup.Environment;
import nz.co.zalnoren.hmsonline.startup.CommandLineArguments;
import nz.co.orion.hms2.FileUtils;
import nz.co.orion.hms2.client.helpers.MacSudoBashHelper;
import nz.co.orion.hms2.gui.SplashScreen;
import nz.co.orion.hms2.tool.Editor;
import nz.co.orion.hms2.tool.HelpFrame;
import nz.co.orion.hms2.tool.LicenceDialog;
import nz.co.orion.hms2.util.SystemInfo;

import org.apache.commons.lang.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HmsonlineAdmin extends JFrame {
    /**
     * Used twice: as the name of the boolean command-line argument read in `start`, and with a
     * leading "-" as the token searched for in the parameters of later launches.
     */
    private static final String STOP_QUANTUM_ADMIN = "stopQuantumAdmin";

    private static final long serialVersionUID = -7790829939295338591L;

    private static final Logger log = LogManager.getLogger(HmsonlineAdmin.class);

    /**
     * Lower bound for the frame's preferred size in each dimension.
     */
    private static final Dimension STATIC_PREFERRED_SIZE = new Dimension(500, 500);

    /**
     * Records the largest natural size seen so far. `getPreferredSize` only ever increases it, so
     * the frame never asks to shrink once its content has been larger.
     */
    private final Dimension dynamicPreferredSize = new Dimension(0, 0);

    private JMenu fileMenu;

    private JMenu adminMenu;

    private JMenu utilitiesMenu;

    private JMenu helpMenu;

    /**
     * Built in `createPanels` and kept for the frame's lifetime, so returning to it from the test
     * panel shows the same editors with their state intact.
     */
    private JPanel startServerPanel;

    private JPanel testPanel;

    private LicenceDialog licenceDialog;

    private AboutDialog aboutDialog;

    private HelpFrame helpFrame;

    private final String helpFileName = "quantumHelp.htm";

    /**
     * Both this and `mainHB` stay null when `initHelpSet` fails. Every editor constructed
     * afterwards then receives a null broker, and the Help menu item gets no listener.
     */
    private HelpSet mainHS = null;

    private HelpBroker mainHB;

    private final String helpsetName = "quantumHelp";

    public HmsonlineAdmin() {
        setTitle("ZalnoRen Quantum Administrator");
        // sets the Quantum Administrator application icon
        Image icon = getApplicationIcon();
        if (icon != null) {
            setIconImage(icon);
        }

        // Must run before `createMenus` and `createPanels`, because both read `mainHB` while
        // building.
        initHelpSet();

        createMenus();

        // Runs before `getDefaultContentPane`, so `getStartServerPanel` finds the panel already
        // built and does not create a second one.
        createPanels();

        getContentPane().add(getDefaultContentPane());
        // `pack` here goes through the overridden `getPreferredSize`, so the first size is already
        // at least 500×500.
        centerUserInterface();

        // Closing the window ends the whole process rather than just hiding the frame.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doExit();
            }
        });
    }

    private JPanel getDefaultContentPane() {
        return getStartServerPanel();
    }

    private void createPanels() {
        startServerPanel = createStartServerPanel();

        testPanel = createTestPanel();
    }

    /**
     * Lazily creates the panel if `createPanels` has not run yet. Otherwise it returns the
     * existing instance.
     */
    private JPanel getStartServerPanel() {
        if (startServerPanel == null) {
            startServerPanel = createStartServerPanel();
        }
        return startServerPanel;
    }

    private JPanel createStartServerPanel() {
        JPanel contentPane = new JPanel();
        contentPane.setLayout(new java.awt.BorderLayout());

        JTabbedPane tabbedPane = new JTabbedPane();

        addServiceEditor(tabbedPane);

        addApplicationEditor(tabbedPane);

        contentPane.add(tabbedPane, java.awt.BorderLayout.CENTER);
        return contentPane;
    }

    private void addApplicationEditor(JTabbedPane tabbedPane) {
        ApplicationEditor appEditor = new ApplicationEditor(mainHB);
        tabbedPane.addTab("Standard Application", appEditor.getUserInterface());
    }

    /**
     * Picks the Windows service editor when `SystemInfo.isWindowsNT()` is true and the Mac service
     * editor on every other system. If construction throws `IOException`, the error is logged and
     * shown, and only this tab is left out; the "Standard Application" tab is still added
     * afterwards.
     */
    private void addServiceEditor(JTabbedPane tabbedPane) {
        try {
            Editor serviceEditor;
            if (SystemInfo.isWindowsNT()) {
                serviceEditor = new WindowsServiceEditor(mainHB);
            }
            else {
                serviceEditor = new MacServiceEditor(mainHB);
            }
            tabbedPane.add(serviceEditor.getTitle(), serviceEditor.getUserInterface());
        }
        catch (IOException ex) {
            log.error("IOException when rendering ServiceEditor.", ex);
            JOptionPane
                    .showMessageDialog(this, ex.getMessage(), "Error when rendering ServiceEditor", JOptionPane.ERROR_MESSAGE);
        }
    }

    private JPanel createTestPanel() {
        FunctionalTestEditor testEditor = new FunctionalTestEditor();
        // The cast to `JPanel` is needed because `displayEditor` takes a `JPanel`.
        return (JPanel) testEditor.getUserInterface();
    }

    private void createMenus() {
        JMenuBar menuBar = new JMenuBar();
        // A client property on the menu bar that the JGoodies look and feel reads as a
        // header-style hint.
        menuBar.putClientProperty("jgoodies.headerStyle", HeaderStyle.SINGLE);
        setJMenuBar(menuBar);

        // File Menu
        buildFileMenu();
        menuBar.add(fileMenu);

        // Admin Menu
        buildAdminMenu();
        menuBar.add(adminMenu);

        // Utilities Menu
        buildUtilitiesMenu();
        menuBar.add(utilitiesMenu);

        // Help Menu
        buildHelpMenu();
        menuBar.add(helpMenu);
    }

    private void buildFileMenu() {
        fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);
        fileMenu.getAccessibleContext().setAccessibleDescription("Open files");

        JMenuItem exitItem = new JMenuItem("Exit");
        exitItem.setMnemonic(KeyEvent.VK_X);
        fileMenu.add(exitItem);
        exitItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                doExit();
            }
        });
    }

    private void buildHelpMenu() {
        helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);

        JMenuItem helpMenuItem = new JMenuItem("Help", 'h');
        helpMenu.add(helpMenuItem);
        JMenuItem licenceMenuItem = new JMenuItem("View Licence", 'l');
        helpMenu.add(licenceMenuItem);
        JMenuItem aboutMenuItem = new JMenuItem("About", 'a');
        helpMenu.add(aboutMenuItem);

        // Create a action listener.
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // The shared listener chooses its action by comparing the event source by identity
                // with the items captured from this method. Only the licence and about items are
                // registered on it.
                Object source = event.getSource();

                if (source == helpMenuItem) {
                    showHelpWindow();
                }
                else
                    if (source == licenceMenuItem) {
                        showLicenceDialog();
                    }
                    else
                        if (source == aboutMenuItem) {
                            showAboutDialog();
                        }
            }
        };

        // The Help item goes straight to the JavaHelp broker instead of the shared listener below;
        // without a help set it does nothing.
        if (mainHB != null)
            helpMenuItem.addActionListener(new CSH.DisplayHelpFromSource(mainHB));
        licenceMenuItem.addActionListener(actionListener);
        aboutMenuItem.addActionListener(actionListener);
    }

    private void buildAdminMenu() {
        adminMenu = new JMenu("Admin");
        adminMenu.setMnemonic(KeyEvent.VK_M);
        JMenuItem startItem = new JMenuItem("Start/Stop Server");
        startItem.setMnemonic(KeyEvent.VK_S);
        adminMenu.add(startItem);
        startItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Shows the same start/stop panel instance each time rather than a new one.
                displayEditor(getStartServerPanel());
            }
        });

        JMenu configMenu = new JMenu("Config");
        configMenu.setMnemonic(KeyEvent.VK_C);
        adminMenu.add(configMenu);

        JMenuItem configSoapItem = new JMenuItem("Config SOAP Server");
        configSoapItem.setMnemonic(KeyEvent.VK_S);
        configMenu.add(configSoapItem);
        configSoapItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Each click builds a new modal configuration dialog owned by this frame. This
                // class keeps no reference to it, so nothing carries over between openings.
                HttpServerConfigEditor editor = new HttpServerConfigEditor(HmsonlineAdmin.this, mainHB, true,
                        1);
                editor.setVisible(true);
            }
        });

        JMenuItem configFDItem = new JMenuItem("Config Forms Director");
        configFDItem.setMnemonic(KeyEvent.VK_D);
        configMenu.add(configFDItem);
        configFDItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                FormsDirectorEditor editor = new FormsDirectorEditor(HmsonlineAdmin.this, true);
                editor.setVisible(true);
            }
        });
    }

    private void buildUtilitiesMenu() {
        utilitiesMenu = new JMenu("Utilities");
        utilitiesMenu.setMnemonic(KeyEvent.VK_U);
        JMenuItem testItem = new JMenuItem("Test Server");
        testItem.setMnemonic(KeyEvent.VK_T);
        utilitiesMenu.add(testItem);
        testItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Switches to the single test panel built in `createPanels`.
                displayEditor(testPanel);
            }
        });

        JMenuItem testFormsItem = new JMenuItem("Test Forms");
        testFormsItem.setMnemonic(KeyEvent.VK_O);
        utilitiesMenu.add(testFormsItem);
        testFormsItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {
                    // An `IOException` from reading the settings or opening the browser is
                    // reported in an error dialog instead of propagating.
                    launchFormsStartPage();
                }
                catch (IOException ex) {
                    JOptionPane.showMessageDialog(HmsonlineAdmin.this, "Error occurred: " + ex.getMessage(), "Utilities",
                            JOptionPane.ERROR_MESSAGE);
                }

            }
        });
        
        JMenuItem generateCertItem = new JMenuItem("Generate HTTPS certificate");
        generateCertItem.setMnemonic(KeyEvent.VK_G);
        utilitiesMenu.add(generateCertItem);
        generateCertItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                
                ServerCertificateGenerateEditor certGen =
                    new ServerCertificateGenerateEditor(HmsonlineAdmin.this, "Generate Server Certificate for HTTPS", true);
                certGen.setVisible(true);
            }
        });        
    }

    /**
     * Sets the help file name on `HelpFrame` only before the first frame is created. Later calls
     * just re-show the same help window.
     */
    private void showHelpWindow() {
        if (helpFrame == null) {
            HelpFrame.setHelpFileName(getHelpFile());

            helpFrame = new HelpFrame();

            helpFrame.setIconImage(getApplicationIcon());
        }
        helpFrame.setVisible(true);
    }

    private void initHelpSet() {
        //Look for Help Set
        try {
            // The help set is looked up by name through this class's loader, so it has to be on
            // the same classpath.
            ClassLoader cl = HmsonlineAdmin.class.getClassLoader();
            URL url = HelpSet.findHelpSet(cl, helpsetName);
            mainHS = new HelpSet(cl, url);
        }
        catch (HelpSetException ee) {
            log.error("Help Set " + helpsetName + " not found");
            return;
        }
        catch (ExceptionInInitializerError ex) {
            log.error("initialization error:", ex);
            return;
        }

        mainHB = mainHS.createHelpBroker("main window");
        // Binds the JavaHelp help key on the frame's root pane so it opens the help set at the
        // "top" ID.
        mainHB.enableHelpKey(getRootPane(), "top", mainHS, "javax.help.MainWindow", null);

    }

    private void showLicenceDialog() {
        if (licenceDialog == null) {
            licenceDialog = new LicenceDialog(this);
        }

        licenceDialog.setVisible(true);
    }

    private void showAboutDialog() {
        if (aboutDialog == null) {
            aboutDialog = new AboutDialog(this);
        }

        aboutDialog.setVisible(true);
    }

    /**
     * The scroll-pane branch only applies when the frame's content pane is a `JScrollPane`.
     * Otherwise the children are replaced, and the new panel is revalidated so its layout is
     * recomputed before the repaint.
     */
    private void displayEditor(JPanel contentPane) {
        if (getContentPane() instanceof JScrollPane) {
            JScrollPane scrollPane = (JScrollPane) getContentPane();
            scrollPane.setViewportView(contentPane);
        }
        else {
            getContentPane().removeAll();
            getContentPane().add(contentPane);
            contentPane.revalidate();
        }
        getContentPane().repaint();
    }

    /**
     * Ends the JVM at once with status 0. It is the common exit path for window close, File > Exit
     * and a stop request from a later launch.
     */
    private void doExit() {
        System.exit(0);
    }

    /**
     * Centres the frame on screen, or fills the screen when it does not fit. For example, on a
     * 1920×1080 screen a 620×500 frame gets x = 650 and y = 290, and on Windows y becomes 277.
     */
    private void centerUserInterface() {
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = getPreferredSize();

        if ((screenSize.width >= frameSize.width) && (screenSize.height >= frameSize.height)) {
            int x = (screenSize.width - frameSize.width) / 2;
            int y = (screenSize.height - frameSize.height) / 2;
            // On Windows, move the window up by 13 pixels
            if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
                y -= 13;
            }

            setBounds(x, y, frameSize.width, frameSize.height);
        }
        else {
            setBounds(0, 0, screenSize.width, screenSize.height);
        }
    }

    private static void launchFormsStartPage() throws IOException {
        FormsDirectorSettings settings = new FormsDirectorSettings();
        String scheme = "http";
        int port = settings.getPort();
        String url = scheme + "://localhost:" + port;

        BrowserLauncher.openURL(url);
    }

    /**
     * Builds the result in three steps: raise the remembered size to the natural size, take the
     * larger of that and 500×500, then clip to the screen. For example, a natural size of 620×430
     * gives 620×500. A natural size of 700×900 on a 1366×768 screen is clipped to 700×768, and on
     * Windows the height then drops to 743.
     */
    @Override
    public Dimension getPreferredSize() {
        // Increase the dynamic preferred size
        Dimension naturalPreferredSize = super.getPreferredSize();
        if (naturalPreferredSize.width > dynamicPreferredSize.width) {
            dynamicPreferredSize.width = naturalPreferredSize.width;
        }
        if (naturalPreferredSize.height > dynamicPreferredSize.height) {
            dynamicPreferredSize.height = naturalPreferredSize.height;
        }

        // Obtain the preferred size
        Dimension preferredSize = (Dimension) STATIC_PREFERRED_SIZE.clone();
        if (dynamicPreferredSize.width > preferredSize.width) {
            preferredSize.width = dynamicPreferredSize.width;
        }
        if (dynamicPreferredSize.height > preferredSize.height) {
            preferredSize.height = dynamicPreferredSize.height;
        }

        // Truncate the preferred size on screen size
        Dimension maximumSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (preferredSize.width > maximumSize.width) {
            preferredSize.width = maximumSize.width;
        }
        if (preferredSize.height > maximumSize.height) {
            preferredSize.height = maximumSize.height;
        }

        // If windows shrink the height so window will not cover the task bar
        if ((preferredSize.height == maximumSize.height) && (System.getProperty("os.name"))
                .toLowerCase().indexOf("windows") != -1) {
            preferredSize.height -= 25;
        }

        return preferredSize;
    }

    /**
     * Catches every `Throwable` and returns null, so a missing or unreadable icon never stops the
     * frame from being built. The constructor checks for null before setting the icon.
     */
    private Image getApplicationIcon() {
        Image image = null;
        try {
            String imageFile = Environment.getHmsonlineBase() + File.separator + Environment.IMAGES_DIR + File.separator
                    + "quantumAdmin.gif";
            URL url = FileUtils.getFixedPath(imageFile).toURI().toURL();
            if (url == null) {
                log.debug("Unable to locate the Quantum Administrator icon file");
                return null;
            }
            image = Toolkit.getDefaultToolkit().createImage(url);
            return image;
        }
        catch (Throwable exception) {
            if (log.isDebugEnabled()) {
                log.debug("HmsonlineAdmin.main(): failed to set the icon image", exception);
            }
            return null;
        }
    }

    private String getHelpFile() {
        return Environment.resolvePath(Environment.WWW_HTML_DIR, helpFileName);
    }

    /**
     * The screen-menu-bar property is set before any frame exists, because a menu bar already
     * created would not pick it up. Systems other than macOS ignore it. A failure to switch look
     * and feel is logged, and the default look and feel stays in use.
     */
    private static void setLookAndFeel() {
        try {
            // Use the Mac OS X screen menu bar
            System.setProperty("apple.laf.useScreenMenuBar", "true");

            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

        }
        catch (Exception ex) {
            //Log the error message when unable to change L&F.
            log.error("Can't change L&F to System L&F: " + ex);
        }
    }

    public static void start(String args[]) {
        CommandLineArguments arguments = new CommandLineArguments(args);
        // A launch carrying the stop flag exits at once, before any UI is built. An instance that
        // is already running learns of such launches through the listener registered at the end of
        // this method.
        boolean stopQuantumAdmin = arguments.getBooleanArgument(STOP_QUANTUM_ADMIN);
        if (stopQuantumAdmin) {
            System.exit(0);
        }
        // The macOS admin-password helper is created only on macOS and only when "useAdminPass" is
        // given.
        if (SystemUtils.IS_OS_MAC_OSX && arguments.getStringArgument("useAdminPass") != null) {
            // Create the singleton instance if useAdminPass param is defined
            MacSudoBashHelper.createInstance(arguments.getStringArgument("useAdminPass"));
        }

        log.debug("Quantum Admin is about to start.");
        setLookAndFeel();
        log.debug("After set LF.");
        // Any failure while loading or showing the splash screen is logged, and startup continues
        // with `splashScreen` left null.
        SplashScreen splashScreen = null;
        try {
            String imageFile = Environment.getHmsonlineBase() + File.separator + Environment.IMAGES_DIR + File.separator + "splash.jpg";
            URL url = FileUtils.getFixedPath(imageFile).toURL();

            log.debug("splash file URL is: " + url);
            splashScreen = new SplashScreen(url);
            splashScreen.setForeground(new Color(7, 53, 90));
            splashScreen.setFont(new Font("Dialog", Font.PLAIN, 13));
            splashScreen.setTextPosition(new java.awt.Point(10, 15));
            splashScreen.setText("Starting the ZalnoRen Quantum...");
            splashScreen.splash();

        }
        catch (Exception ex) {
            log.error("Failed to initialize the SplashScreen.", ex);
        }
        catch (Throwable t) {
            log.error("Fatal error occurred when displaying splash screen.", t);
        }

        log.debug("After display splash");
        HmsonlineAdmin frame = new HmsonlineAdmin();
        log.debug("After calling HmsonlineAdmin JFrame");

        // The splash stays up until after the constructor returns, so it covers loading the help
        // set and building every editor.
        if (splashScreen != null) {
            splashScreen.unsplash();
        }

        // Packing again uses the overridden `getPreferredSize`, which has only grown since the
        // constructor's `pack`. The location set by `centerUserInterface` is kept.
        frame.pack();
        frame.setVisible(true);

        // Listen for further launches, which may ask this instance to stop
        registerStartupListener(frame);
    }

    private static void registerStartupListener(HmsonlineAdmin admin) {
        log.debug("Registering QuantumAdmin StartupNotification");
        try {
            // The parameter string from a later launch is checked for the substring
            // "-stopQuantumAdmin". A null string is ignored.
            StartupNotification.registerStartupListener(parameters -> {
                log.debug("startup called again with these parameters: " + parameters);
                if (parameters != null) {
                    boolean shouldQuantumAdminBeStopped = parameters.contains("-" + STOP_QUANTUM_ADMIN);
                    if (shouldQuantumAdminBeStopped) {
                        log.debug("Stopping QuantumAdmin");
                        admin.doExit();
                    }
                }
            });
        }
        catch (Throwable e) {
            log.debug("Failed to register QuantumAdmin StartupNotification", e);
        }
    }

    public static void main(String args[]) {
        // Runs before `start`, so the bootstrap is initialised before any UI or path lookup.
        // Anything thrown from `start` is logged instead of propagated, so `main` returns
        // normally.
        BootStrap.init(args);
        try {
            start(args);
        }
        catch (Throwable t) {
            log.error("Error when starting up HmsonlineAdmin.", t);
        }
    }

}
