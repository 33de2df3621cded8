/*
 * Launches either the server controller or the admin application inside a fresh URL class loader
 * built from Catalina libraries, configuration folders and application jars, then calls its
 * start(String[]) method by reflection. main picks a start or stop action; init reads the home
 * directories from system properties or command-line arguments, chooses server or admin mode, and
 * opens a bootstrap log file for the server only. start then dispatches on that mode, and stop
 * calls stop() on the server instance kept from a start in the same JVM. The static fields set by
 * init are read by every later step, so init must run before class loaders are built or the log
 * file is written.
 */
package nz.co.zalnoren.hmsonline.startup;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Boot strap class that starts the initial class.
 */
public final class BootStrap {

    /**
     * Holds the arguments with -admin and -start (and the value of -start) removed, each one
     * wrapped in double quotes and followed by a space; it is filled by setStartServerArguments
     * during init.
     */
    public static String startServerArguments = null;

    /**
     * Holds the same filtered arguments as an array that is exactly as long as the number of
     * arguments kept.
     */
    public static String[] startServerArgumentArray = null;

    /**
     * Used as a plain first argument in main and, with a leading dash, as a flag or as the value
     * of -start; CommandLineArguments strips the dash and lowercases flag names.
     */
    public final static String OPTION_ADMIN = "admin";

    public final static String OPTION_START = "start";

    private final static String OPTION_STOP = "stop";

    /**
     * Debug mode.
     */
    private static int debug = 0;

    /**
     * Mode constants compared against startApp; init only ever moves startApp from server to admin
     * and never back.
     */
    private static final int START_ADMIN = 1;

    private static final int START_SERVER = 0;

    /**
     * Starts as server mode and stays there unless init finds -start admin or a bare -admin flag.
     */
    private static int startApp = START_SERVER;

    private static final String SERVER_CLASS_NAME = "nz.co.zalnoren.hmsonline.server.ServerController";

    private static final String ADMIN_CLASS_NAME  = "nz.co.zalnoren.hmsonline.admin.HmsonlineAdmin";

    /**
     * Name of the system property that main always sets, either to the caller's value or to the
     * default application name.
     */
    private static final String APPLICATION_CLASS = "system.application";

    /**
     * Default application name.
     */
    private static final String QUANTUM_WEBSERVICE_NAME = "QuantumClient";

    private static final String LOG_FILE = "bootstrap.txt";

    /**
     * Full path of the bootstrap log, placed under Environment.getLogDir() by setLogFile.
     */
    private static String logFile;

    /**
     * Stays null in admin mode or when the file cannot be opened; log then writes to the console
     * only.
     */
    private static PrintWriter logWriter;

    /**
     * Set by start in server mode; stop does nothing unless start ran earlier in this JVM and
     * filled it.
     */
    private static BootStrap bootStrap;

    /**
     * ServerController instance created by reflection; non-null means startServer has run on this
     * object and stopServer has not yet cleared it.
     */
    private Object server = null;


    private  BootStrap() {
    }

    /**
     * Set debug mode.
     */
    public static void setDebugMode(boolean debugMode) {
        // A false argument leaves debug unchanged, so debug mode can be switched on but never off.
        if (debugMode) {
            debug = 1;
        }
    }

    /**
     * The main runnable.
     * @param args argument array
     */
    public static void main(String args[]) {

        // With no arguments, start receives the empty array and init falls back to system
        // properties and server mode.
        if (args != null && args.length > 0) {
            String action = args[0];
            System.out.println("Action: " + action);

            String applicationName = System.getProperty(APPLICATION_CLASS);
            // A blank or whitespace-only value counts as unset, so the default application name is
            // used.
            if (applicationName != null && applicationName.trim().length() != 0) {
                System.setProperty(APPLICATION_CLASS, applicationName);
            } else {
                // fall back to the default application
                System.setProperty(APPLICATION_CLASS, QUANTUM_WEBSERVICE_NAME);
            }

            // The leading action word is dropped before start or stop sees the rest, e.g.
            // {"start","-admin"} becomes {"-admin"}.
            if (OPTION_START.equals(action)) {
                String tmpArgs[] = new String[args.length - 1];
                System.arraycopy(args, 1, tmpArgs, 0, tmpArgs.length);
                start(tmpArgs);
            } else if (OPTION_STOP.equals(action)) {
                String tmpArgs[] = new String[args.length - 1];
                System.arraycopy(args, 1, tmpArgs, 0, tmpArgs.length);
                // The stop arguments are copied but not read by stop.
                stop(tmpArgs);
            } else {
                // start server or admin
                start(args);
            }
        } else {
            start(args);
        }
    }

    /**
     * Start the initial class determined by procedures declared in init().
     */
    public static void start(String args[]) {
        // init must come first because it sets the home directories, the log file and startApp,
        // which the rest of start depends on.
        init(args);
        String userDir = System.getProperty("user.dir");
        log("user.dir = " + userDir);
        log("current directory: " + new File(".").getAbsolutePath());

        switch (startApp) {
            case START_ADMIN:
                startHmsonlineAdmin(args);
            break;
            default: // server
                // Each server start creates a new BootStrap and replaces the static reference that
                // stop uses.
                bootStrap = new BootStrap();
                bootStrap.startServer(args);

            break;
        }
    }

    /**
     * Stop HmsonlineV2 when services are running.
     */
    public static void stop(String args[]) {
        // Any failure in the reflective stop is logged rather than thrown to the caller.
        if (bootStrap != null) {
            try {
                bootStrap.stopServer();
            } catch (Exception ex) {
                log(ex.getClass().getName()
                    + " occurred when stopping ZalnoRen Quantum.", ex);
            }
        }
    }

    /**
     * The initial procedures to start the Initial Class
     */
    public static void init(String args[]) {
        // Stores the filtered argument copy before parsing; CommandLineArguments later reads the
        // full array, including -start and -admin.
        setStartServerArguments(args);
        // Parses "-name value" pairs, with names lowercased and the dash removed; a flag that is
        // last or followed by another dash argument has no value.
        CommandLineArguments arguments = new CommandLineArguments(args);

        String hmsHome = null;
        String hmsonlineHome = null;

        // system properties take precedence over command line arguments
        hmsHome = System.getProperty("hms.home");
        hmsonlineHome = System.getProperty("hmsonline.home");

        // A missing or empty property falls back to the -hms.home argument, which may itself be
        // null; Environment receives the result as it is.
        if (hmsHome == null || hmsHome.length() == 0) {
            hmsHome = arguments.getStringArgument("hms.home");
        }
        Environment.setHmsHome(hmsHome);

        if (hmsonlineHome == null || hmsonlineHome.length() == 0) {
            hmsonlineHome = arguments.getStringArgument("hmsonline.home");
        }
        Environment.setHmsonlineHome(hmsonlineHome);

        // Computed after both home directories have been handed to Environment.
        setLogFile();

        // Only "-start admin" (value compared case-insensitively) selects admin; when -start has a
        // value, a separate -admin flag is ignored.
        String strStartApp = arguments.getStringArgument(OPTION_START);
        if (strStartApp != null) {
            if (strStartApp.equalsIgnoreCase(OPTION_ADMIN)) {
                startApp = START_ADMIN;
            }
        } else {
            // True only when -admin has no value after it, e.g. "-admin" alone counts but "-admin
            // yes" does not.
            boolean startAdmin = arguments.getBooleanArgument(OPTION_ADMIN);
            if (startAdmin) {
                startApp = START_ADMIN;
            }
        }

        // Messages logged before this point reach only the console, because logWriter is still
        // null.
        if (startApp == START_SERVER) {
            // only the server writes to the bootstrap log file
            logWriter = openLogWriter(logFile, true);
        }

        log("Java home: " + System.getProperty("java.home"));
        log("Java version: " + System.getProperty("java.vm.version"));
        log("Hmsonline Home directory is: " + Environment.getHmsonlineHome());

        // Debug is set only after the log writer opens, so class-loader listings that check debug
        // later are also written to the file.
        boolean debugMode = arguments.getBooleanArgument("debug");
        setDebugMode(debugMode);

        if (debug > 0) {
            String sStartApp = null;
            switch (startApp) {
                case START_ADMIN:
                    sStartApp = OPTION_ADMIN;
                break;
                case 2:
                    sStartApp = "updater";
                break;
                case START_SERVER:
                default:
                    sStartApp = "server";
            }
            log("passed args are: "
                + "debugMode=" + debugMode
                + " startApp=" + sStartApp
                + " hmsonlineHome=" + hmsonlineHome
                + " hmsHome=" + hmsHome);
        }
    }

    private static void setLogFile() {
        // E.g. a log directory of /opt/app/logs gives /opt/app/logs plus the separator plus
        // bootstrap.txt.
        logFile = Environment.getLogDir() + File.separator + LOG_FILE;
    }

    public static String getLogFile() {
        return logFile;
    }


    /**
     * Creates any missing parent directories; a file longer than 4,096,000 bytes is truncated,
     * otherwise the append flag is honoured, and a missing file has length 0 so it is simply
     * created.
     */
    public static OutputStream openLogFile(String logFile, boolean append)
        throws FileNotFoundException
    {
        OutputStream outstream = null;
        File file = new File(logFile);
        file.getParentFile().mkdirs();
        if (file.length() > 4096000L) {
            outstream = new FileOutputStream(logFile, false); // reopen
        } else {
            outstream = new FileOutputStream(logFile, append);

        }
        return outstream;
    }

    /**
     * Wraps the stream in a buffered ISO-8859-1 writer; on any IOException it prints the error and
     * returns null, which leaves logging on the console only.
     */
    public static PrintWriter openLogWriter(String logFile, boolean append) {
        PrintWriter logWriter = null;
        try {
            OutputStream outstream = openLogFile(logFile, append);
            logWriter = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(outstream, "8859_1")));
        } catch (IOException ex) {
            System.out.println("BootStrap can not access " + logFile);
            ex.printStackTrace();
        }

        return logWriter;
    }

    /**
     * The admin class is loaded through its own loader, which also becomes the thread's context
     * loader so later lookups by the admin code use it.
     */
    private static void startHmsonlineAdmin(String args[]) {
        try {
            log("starting HmsonlineAdmin application.");
            ClassLoader classLoader =
                    createHmsOnlineAdminClassLoader(null);
            Thread.currentThread().setContextClassLoader(classLoader);

            Class clazz = Class.forName(ADMIN_CLASS_NAME, true, classLoader);
            Method method = clazz.getMethod("start", new Class[] {String[].class});
            // Invoked with a null target, so the admin class must declare a public static
            // start(String[]) method.
            method.invoke(null, new Object[] {args});
            log("HmsonlineAdmin is started.");
        } catch (Throwable e) {
            log("Error occurred when launching HmsonlineAdmin,"
                + " System will exit.", e);
            // Any Throwable, including errors from class initialisation or the invoked method,
            // ends the JVM with status -1.
            System.exit(-1);
        }
    }

    private void startServer(String args[]) {
        try {
            // Removes any registered "BC" security provider before the server classes are loaded
            // from the new class loader.
            if (Security.getProvider("BC") != null) {
                Security.removeProvider("BC");

                if (debug >= 1) {
                    log("Security provider BC removed when startServer");
                }
            }

            // start server as initial class with a new class loader
            ClassLoader classLoader = createClassLoader(null);
            Thread.currentThread().setContextClassLoader(classLoader);

            // The class loader is built and set on the thread before this check, so a repeated
            // call still replaces the context loader.
            if (server != null) {
                log("Server might already started."
                    + " Make sure a clean shut down before starting it again.");
                return;
            }

            // Initialises the class in the new loader, creates it through its public no-argument
            // constructor, then calls its instance start(String[]) method.
            Class clazz = Class.forName(SERVER_CLASS_NAME, true, classLoader);
            server = clazz.newInstance();
            Method method = clazz.getMethod("start",
                new Class[] {String[].class});
            method.invoke(server, new Object[] {args});

            log("ZalnoRen Quantum is started");
        } catch (Throwable e) {
            log("Error occurred when launching ServerController,"
                + " System will exit.", e);
            // Any failure while loading or starting the server ends the JVM with status -1.
            System.exit(-1);
        }
    }

    private void stopServer() throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {

        if (server != null) {
            // Looks up a public no-argument stop method on the server's own class; the field is
            // cleared only when that call returns normally.
            Method method = server.getClass().getMethod("stop", new Class[0]);
            method.invoke(server);
            server = null;
        }

        log("ZalnoRen Quantum is stopped");
        // The log writer is closed after the final stop message so that message still reaches the
        // file.
        if (logWriter != null) {
            logWriter.flush();
            logWriter.close();
        }

    }

    /**
     * Create class loader for initial class
     */
    public static ClassLoader createClassLoader(ClassLoader parent)
        throws Exception
    {
        // The list order is the loader's search order: Catalina libraries, then configuration
        // folders, then the application jar, then the hms jars.
        ArrayList urlList = new ArrayList();
        addCatalinaJars(urlList);

        addFolders(urlList, true);

        addHmsonlineJars(urlList, true);
        addHmsJars(urlList, true);

        URL[] array = (URL[]) urlList.toArray(new URL[urlList.size()]);
        if (debug >= 1) {
            log("classpath includes following directory/jar:");
            for (URL u : array) {
                log(u.toString());
            }
        }

        URLClassLoader loader = null;
        if (parent == null) {
            // Without a parent the two-argument constructor is skipped and the one-argument
            // URLClassLoaderExtn constructor is used.
            loader = new URLClassLoaderExtn(array);
        } else {
            loader = new URLClassLoaderExtn(array, parent);
        }
        return loader;
    }

    public static ClassLoader createHmsOnlineAdminClassLoader(ClassLoader parent)
        throws Exception
    {
        // Same search order as createClassLoader, with the admin jar and the web-root jars
        // appended last.
        ArrayList urlList = new ArrayList();
        addCatalinaJars(urlList);

        addFolders(urlList, true);

        addHmsonlineJars(urlList, true);
        addHmsJars(urlList, true);
        addQuantumAdminJars(urlList, true);

        addQuantumWebRootJars(urlList, true);

        URL[] array = (URL[]) urlList.toArray(new URL[urlList.size()]);
        if (debug >= 1) {
            log("classpath includes following directory/jar:");
            for (URL u : array) {
                log(u.toString());
            }
        }

        URLClassLoaderExtn loader = null;
        if (parent == null) {
            loader = new URLClassLoaderExtn(array);
        } else {
            loader = new URLClassLoaderExtn(array, parent);
        }

        // classes of this loader take precedence over the parent's
        loader.setParentLoaderPriority(false);

        return loader;
    }

    /**
     * Add folders for initial class.
     */
    private static void addFolders(List  /* <URL> */ urlList, boolean addAsURL)
        throws MalformedURLException
    {
        // Collects the conf, web HTML and forms directories under the hmsonline base directory.
        String hmsonlineHome = Environment.getHmsonlineBase(); // hmsonline.home

        File [] dirs = { new File(hmsonlineHome, "conf"),
                new File(hmsonlineHome + File.separator
                    + Environment.WWW_HTML_DIR
                ),
                new File(hmsonlineHome, "forms"),
        };

        // use the log4j2 configuration from the conf folder when present
        File log4jPropFile = new File(dirs[0], "log4j2.properties");
        // The property is set while the loader is being built, before the target class is loaded
        // through it.
        if (log4jPropFile.exists()) {
            System.setProperty("log4j2.configurationFile", log4jPropFile.getAbsolutePath());
        }

        for (int i = 0; i < dirs.length; ++i) {
            File dir = dirs[i];
            // Missing or unreadable directories are skipped without a message.
            if (dir.isDirectory() && dir.exists() && dir.canRead()) {

                // When addAsURL is false the File itself is added; both callers in this class pass
                // true.
                if (addAsURL) {
                    URL url = dir.toURL();
                    urlList.add(url);
                } else {
                    urlList.add(dir);
                }
            }
        }
    }

    private static void addCatalinaJars(List  /* <URL> */ urlList)
        throws MalformedURLException
    {

        // The Catalina directory comes from Environment and is logged before any library is
        // collected.
        String home = Environment.getCatalinaDir();
        log("Setting embedded catalina home to: " + home);
        // Catalina locates its libraries through this system property
        System.setProperty("catalina.home", home);

        File endorsedLibDir = new File(home.concat(File.separator)
                .concat("common").concat(File.separator)
                .concat("endorsed"));
        // listFiles returns null for a missing directory, so a missing endorsed folder simply adds
        // nothing.
        File[] jars = endorsedLibDir.listFiles();
        if (jars != null) {
            for (File jar : jars) {
                // Only plain files ending in .jar or .zip are taken; subdirectories are not
                // searched.
                if (!jar.isDirectory() && (jar.getName().endsWith(".jar") || jar.getName().endsWith(".zip"))) {
                    urlList.add(jar.toURI().toURL());
                }
            }
        }
        File commonLibDir = new File(home.concat(File.separator)
                .concat("common").concat(File.separator)
                .concat("lib"));
        jars = commonLibDir.listFiles();
        if (jars != null) {
            for (File jar : jars) {
                if (!jar.isDirectory() && (jar.getName().endsWith(".jar") || jar.getName().endsWith(".zip"))) {
                    urlList.add(jar.toURI().toURL());
                }
            }
        }

        File serverLibDir = new File(home.concat(File.separator)
                .concat("server").concat(File.separator)
                .concat("lib"));

        // The server/lib directory itself is added as a URL, so loose classes and resources in it
        // are found as well as the jars listed below.
        urlList.add(serverLibDir.toURL());

        jars = serverLibDir.listFiles();
        if (jars != null) {
            for (File jar : jars) {
                if (!jar.isDirectory() && (jar.getName().endsWith(".jar") || jar.getName().endsWith(".zip"))) {
                    urlList.add(jar.toURI().toURL());
                }
            }
        }
    }

    /**
     * A missing application jar is only logged; the loader is still built without it.
     */
    private static void addHmsonlineJars(List /*<URL>*/ urlList, boolean addAsURL) {
        File hmsonlineJarFile = getHmsonlineJarFile();

        if (hmsonlineJarFile == null || !hmsonlineJarFile.exists()) {
            log("Either " + Environment.HMSONLINE_JAR + " or "
                + Environment.HMSONLINE_JAR_2 + " file must exist.");
            return;
        }

        addFile(hmsonlineJarFile, urlList, addAsURL);
    }

    private static File getHmsonlineJarFile() {
        // If the primary path does not exist, the second path is returned even when it is also
        // missing, so callers must check exists().
        File hmsonlineJarFile = new File(Environment.getHmsonlineJarPath());
        if (hmsonlineJarFile == null || !hmsonlineJarFile.exists()) {
            hmsonlineJarFile = new File(Environment.getHmsonlineJarPath2());
        }

        return hmsonlineJarFile;
    }

    /**
     * Like addHmsonlineJars: it tries the primary path, then the second one, and logs and returns
     * when neither exists.
     */
    private static void addQuantumAdminJars(List urlList, boolean addAsURL)
    {
        File quantumAdminJarFile = getQuantumAdminJarFile();

        if (quantumAdminJarFile == null || !quantumAdminJarFile.exists()) {
            log("Either " + Environment.HMSONLINE_ADMIN_JAR + " or "
                + Environment.HMSONLINE_ADMIN_JAR_2 + " file must exist.");
            return;
        }

        addFile(quantumAdminJarFile, urlList, addAsURL);

    }

    private static File getQuantumAdminJarFile() {
        File quantumAdminJarFile = new File(Environment.getQuantumAdminJarPath());
        if (quantumAdminJarFile == null || !quantumAdminJarFile.exists()) {
            quantumAdminJarFile = new File(Environment.getQuantumAdminJarPath2());
        }
        return quantumAdminJarFile;
    }

    /**
     * To add jars of the hmsonline webroot directory.
     */
    private static void addQuantumWebRootJars(List urlList, boolean addAsURL)
    {
        // Every web-root jar goes through addFile, so duplicates and manifest Class-Path entries
        // are handled the same way.
        File[] quantumAdminJarFiles = Environment.getQuantumWebRootJars();

        for (File quantumAdminJarFile : quantumAdminJarFiles) {
            addFile(quantumAdminJarFile, urlList, addAsURL);
        }
    }

    // hms jar, startup jar and hmswsapi jar; added only if all three exist
    private static void addHmsJars(List urlList, boolean addAsURL) {
        // Each jar is checked in turn and the method returns at the first missing one, so none of
        // the three is added.
        File hmsJar = getHmsJar();

        if (hmsJar == null || !hmsJar.exists()) {
            log("Either " + Environment.HMS_JAR + " or "
                + Environment.HMS_JAR_2 + " file must exist.");
            return;
        }

        File hmsStartupJar = getHmsStartupJar();

        if (hmsStartupJar == null || !hmsStartupJar.exists()) {
            log("Either " + Environment.HMS_STARTUP_JAR + " or "
                    + Environment.HMS_STARTUP_JAR_2 + " file must exist.");
            return;
        }

        File hmswsApiJar = getHmswsApiJar();

        if (hmswsApiJar == null || !hmswsApiJar.exists()) {
            log("Either " + Environment.HMS_WSAPI_JAR + " or "
                + Environment.HMS_WSAPI_JAR_2 + " file must exist.");
            return;
        }

        // All three are added only after every check has passed, in the order hms, startup, wsapi.
        addFile(hmsJar, urlList, addAsURL);
        addFile(hmsStartupJar, urlList, addAsURL);
        addFile(hmswsApiJar, urlList, addAsURL);
    }

    private static File getHmswsApiJar() {
        File hmswsApiJar = new File(Environment.getHmswsApiJarPath());
        if (hmswsApiJar == null || !hmswsApiJar.exists()) {
            hmswsApiJar = new File(Environment.getHmswsApiJarPath2());
        }
        return hmswsApiJar;
    }

    private static File getHmsStartupJar() {
        File hmsStartupJar = new File(Environment.getHmsStartupJarPath());
        if (hmsStartupJar == null || !hmsStartupJar.exists()) {
            hmsStartupJar = new File(Environment.getHmsStartupJarPath2());
        }
        return hmsStartupJar;
    }

    private static File getHmsJar() {
        File hmsJar = new File(Environment.getHmsJarPath());
        if (hmsJar == null || !hmsJar.exists()) {
            hmsJar = new File(Environment.getHmsJarPath2());
        }
        return hmsJar;
    }

    /**
     * Adds a jar and the jars named in its manifest Class-Path to the list.
     */
    private static void addFile(File f, List  /* <URL> */ urlList, boolean addAsURL) {
        JarFile jarFile = null;
        try {
            // The canonical path makes the same jar reached through different relative paths
            // produce one URL, so the duplicate check below matches it.
            f = f.getCanonicalFile();
            // xercesImpl and xml-apis jars are never added
            if (f.getName().startsWith("xercesImpl")
                    || f.getName().startsWith("xml-apis")) {
                return;
            }
            // Opening the file as a JarFile fails for a missing or non-jar file; that exception is
            // caught below, logged, and the file is left out.
            jarFile = new JarFile(f);

            if (addAsURL) {
                URL fileURL = f.toURI().toURL();
                // The duplicate check also ends recursion when manifests refer to each other in a
                // cycle.
                if (urlList.contains(fileURL)) {
                    jarFile.close();
                    return;
                }
                urlList.add(fileURL);
            } else {
                if (urlList.contains(f)) {
                    jarFile.close();
                    return;
                }
                urlList.add(f);
            }

        } catch (Exception e) {
            log("Error opening " + f, e);
            return;
        }
        // parse for Class-Path attribute
        try {
            // The jar is already in the list at this point, so an error while reading its manifest
            // only loses the Class-Path entries.
            Manifest manifest = jarFile.getManifest();
            Attributes attributes = manifest.getMainAttributes();
            String cp = attributes.getValue(Attributes.Name.CLASS_PATH);
            if (cp == null || cp.trim().length() == 0) {
                return;
            }

            // Entries are split on spaces and resolved against the jar's directory, e.g. lib/a.jar
            // with Class-Path "b.jar c.jar" adds lib/b.jar and lib/c.jar, each processed the same
            // way.
            StringTokenizer st = new StringTokenizer(cp, " ");
            File fc = null;
            while (st.hasMoreTokens()) {
                fc = new File(f.getParent(), st.nextToken());
                addFile(fc, urlList, addAsURL);
            }
        } catch (Exception e) {
            log("Error when adding jar file to classpath.", e);
        } finally {
            try {
                // Each recursive call closes its own JarFile, so this closes only the jar opened
                // in this call.
                jarFile.close();
            } catch (IOException e) {
                log("Error closing " + f, e);
            }
        }
    }

    /**
     * Logger to console and file if logWriter exists.
     */
    static void log(String msg) {
        // Console output always happens; the file copy is written only while logWriter is open.
        logToConsole(msg);
        logToFile(msg);
    }

    /**
     * Log only to file
     */
    private static void logToFile(String msg) {
        if (logWriter != null) {
            // Each line is flushed at once, so messages written just before System.exit are still
            // in the file.
            logWriter.println(new Date() + " BootStrap: " + msg);
            logWriter.flush();
        }
    }

    /**
     * Log only to console
     */
    private static void logToConsole(String msg) {
        System.out.print(new Date() + " BootStrap: ");
        System.out.println(msg);
    }

    /**
     * Logger to console and file with stack trace.
     */
    static void log(String msg, Throwable th) {
        logToConsole(msg, th);

        // The stack trace goes to the file only when the writer is open; the console always gets
        // it from logToConsole.
        if (logWriter != null) {
            logToFile(msg); // append
            th.printStackTrace(logWriter);

            logWriter.flush();
        }
    }

    /**
     * Prints the timestamped message, then the full stack trace, to standard output.
     */
    static void logToConsole(String msg, Throwable th) {
        logToConsole(msg);
        th.printStackTrace(System.out);
    }

    /**
     * Takes out the -admin and -start arguments and stores the rest as a quoted string and as an array.
     */
    private static void setStartServerArguments(String[] args) {
        StringBuilder sb = new StringBuilder();
        // Sized to the full argument count as an upper bound, then trimmed to the k arguments
        // actually kept.
        String[] arrayArgs = new String[args.length];
        int k = 0;
        for (int i = 0; i < args.length; i++) {
            // The match is exact and case-sensitive, so "-ADMIN" is kept and passed on.
            if (args[i].equals("-" + OPTION_ADMIN)) {
                // skipped
            } else if (args[i].equals("-" + OPTION_START)) {
                // may have no other argument
                if (i + 1 < args.length && !args[i+1].startsWith("-")) {
                    // Skips the value after -start unless it begins with a dash, e.g.
                    // {"-start","admin","-debug","x"} leaves "\"-debug\" \"x\" " and the array
                    // {"-debug","x"} with k = 2.
                    i++;
                }
            } else {
                // put everything else in
                sb.append("\"");
                sb.append(args[i]);
                sb.append("\" ");
                arrayArgs[k++] = args[i];
            }
        }

        startServerArguments = sb.toString();

        // size to k
        startServerArgumentArray = new String[k];
        System.arraycopy(arrayArgs, 0, startServerArgumentArray, 0, k);
    }
}
