/*
 * Resolves the install's file-system paths from two roots: the hmsonline home, taken from the
 * "hmsonline.home" system property or else the working directory, and the HMS home, which is set
 * explicitly or else defaults to the working directory. Both roots are cached in static fields
 * once resolved. Most paths hang off the base directory, which is home plus "hmsonline".
 * setHmsonlineHome only writes the system property, so it must run before the first
 * getHmsonlineHome call; after that the cached value wins.
 */
package nz.co.zalnoren.hmsonline.startup;

import java.io.File;
import java.io.IOException;

public class Environment {

	public static final String CERTS_DIR = "certs";
	public static final String TEMPLATE_DIR = "template";
	public static final String WSDL_DIR = "wsdl";
	public static final String CONF_DIR = "conf";
	public static final String IMAGES_DIR = "images";
	public static final String TEST_DIR = "test";
	public static final String CATALINA_DIR = "catalina";
	public static final String UPDATE_DIR = "update";
	public static final String UPDATE_BACKUP_DIRECTORY = "backup";
	public static final String UPDATE_DOWNLOAD_DIRECTORY = "download";
	public static final String UPDATE_ERROR_DIRECTORY = "error";
	/**
	 * Relative to the base directory, for example "catalina/webapps/ROOT" on Unix.
	 */
	public static final String WWW_ROOT_DIR = CATALINA_DIR + File.separator + "webapps" + File.separator + "ROOT";
	public static final String WWW_HTML_DIR = WWW_ROOT_DIR + File.separator + "html";
	public static final String HMS_HOME = "hms.home";
	public static final String HMSONLINE_HOME = "hmsonline.home";

	public static final String HMS_WSAPI_JAR = "jars" + File.separator + "hmsws-api.jar";
	public static final String HMS_WSAPI_JAR_2 = "jars" + File.separator + "hms-ws-api.jar";

	/**
	 * Unlike the constants above, these jar names are not final, so reassigning one changes what
	 * its path getter returns from then on.
	 */
	public static String HMS_JAR = "jars" + File.separator + "tool.jar";
	public static String HMS_JAR_2 = "jars" + File.separator + "hms-tool.jar";
	public static String HMS_STARTUP_JAR = "jars" + File.separator + "startup.jar";
	public static String HMS_STARTUP_JAR_2 = "jars" + File.separator + "hms-startup.jar";
	public static String HMSONLINE_JAR = "lib" + File.separator + "hmsonline.jar";
	public static String HMSONLINE_JAR_2 = "lib" + File.separator + "hms-quantum.jar";
	public static String HMSONLINE_ADMIN_JAR = "lib" + File.separator + "quantum-admin.jar";
	public static String HMSONLINE_ADMIN_JAR_2 = "lib" + File.separator + "hms-quantum-admin.jar";

	/**
	 * Fixed at class initialisation, so each is the working directory at that moment with a
	 * trailing ".", for example "/opt/app/.".
	 */
	private static final String DEFAULT_HMS_HOME = new File(".").getAbsolutePath();
	private static final String DEFAULT_HMSONLINE_HOME = new File(".").getAbsolutePath();

	private static final String BASE_DIR_NAME = "hmsonline";
	private static final String LOGS_DIR = "logs";

	/**
	 * Cached roots; null means not yet resolved.
	 */
	private static String hmsHome = null;
	private static String hmsonlineHome = null;

	/**
	 * Only the first call reads the system property; an empty value counts as unset.
	 * Canonicalising turns "/opt/app/." into "/opt/app". If that fails, the raw path is cached
	 * instead. Later changes to the property are ignored.
	 */
	public static String getHmsonlineHome() {
		if (hmsonlineHome == null) {
			String homeDir = System.getProperty(Environment.HMSONLINE_HOME);
			if (homeDir == null || homeDir.length() == 0) {
				homeDir = Environment.DEFAULT_HMSONLINE_HOME;
			}
			String canonicalHomeDir = homeDir;
			try {
				canonicalHomeDir = (new File(homeDir)).getCanonicalPath();
			} catch (IOException ex) {
				System.out.println("Error occurred when getting hmsonline home");
				ex.printStackTrace();
			}
			hmsonlineHome = canonicalHomeDir;
		}
		return hmsonlineHome;
	}

	public static String getHmsonlineBase() {
		return getHmsonlineHome() + File.separator + BASE_DIR_NAME;
	}

	/**
	 * Logs sit directly under the home, not under the base directory.
	 */
	public static String getLogDir() {
		return getHmsonlineHome() + File.separator + LOGS_DIR;
	}

	public static String getCatalinaDir() {
		return getHmsonlineBase() + File.separator + CATALINA_DIR;
	}

	/**
	 * Any slash of either kind makes fileName count as a path and return unchanged. For example,
	 * "keys/a.pem" is returned as is, while "a.pem" with subDirName "certs" becomes
	 * base/certs/a.pem.
	 */
	public static String resolvePath(String subDirName, String fileName) {
		if (fileName.contains("/") || fileName.indexOf('\\') != -1) {
			return fileName;
		} else {
			return getHmsonlineBase() + File.separator + subDirName + File.separator + fileName;
		}
	}

	/**
	 * A leading separator is appended as is, so "/index.html" and "index.html" both give
	 * .../ROOT/index.html.
	 */
	public static String resolveWebPath(String resourceName) {
		String absPath = getHmsonlineBase() + File.separator + WWW_ROOT_DIR;
		if (resourceName.startsWith("/") || resourceName.startsWith("\\")) {
			absPath += resourceName;
		} else {
			absPath += File.separator + resourceName;
		}
		return absPath;
	}

	/**
	 * Returns an empty array rather than null when WEB-INF/lib is absent or not a directory.
	 */
	public static File[] getQuantumWebRootJars() {
		File libFolder = new File(
				getHmsonlineBase() + File.separator + WWW_ROOT_DIR + File.separator + "WEB-INF" + File.separator + "lib");
		if (libFolder.exists() && libFolder.isDirectory()) {
			return libFolder.listFiles();
		}
		return new File[0];
	}

	/**
	 * The argument is accepted only if it exists and holds both hmsonline/certs and hmsonline/lib.
	 * Otherwise, or if canonicalising throws, the property is silently left as it was.
	 */
	public static void setHmsonlineHome(String arg) {
		String homeDirName = null;
		if (arg != null && arg.length() >= 0) {
			File homeDir = new File(arg);
			if (homeDir.exists()) {
				try {
					if (new File(homeDir.getCanonicalPath(), BASE_DIR_NAME + File.separator + "certs").exists()
							&& new File(homeDir.getCanonicalPath(), BASE_DIR_NAME + File.separator + "lib").exists()) {
						homeDirName = homeDir.getCanonicalPath();
					}
				} catch (IOException e) {
				}
			}
		}
		if (homeDirName != null && homeDirName.length() > 0) {
			System.setProperty(Environment.HMSONLINE_HOME, homeDirName);
		}
	}

	/**
	 * An existing directory replaces hmsHome with its canonical path. A missing one keeps any
	 * earlier value, and the working-directory default is used only when nothing was ever set.
	 */
	public static void setHmsHome(String arg) {
		if (arg != null && arg.length() >= 0) {
			File homeDir = new File(arg);
			if (homeDir.exists()) {
				try {
					hmsHome = homeDir.getCanonicalPath();
					System.out.println("HMS Home is " + hmsHome);
				} catch (IOException ex) {
					System.out.println("Error occurred when setting hms home");
					ex.printStackTrace();
				}
			}
		}
		if (hmsHome == null || hmsHome.length() == 0) {
			hmsHome = DEFAULT_HMS_HOME;
			System.out.println("HMS home is not set. Using Default: " + hmsHome);
		}
	}

	/**
	 * Calling setHmsHome(null) here applies the default on first use.
	 */
	public static String getHmsHome() {
		if (hmsHome == null) {
			setHmsHome(null);
		}
		return hmsHome;
	}

	/**
	 * Each HMS jar has a second path getter for its alternative file name; both resolve under the
	 * HMS home rather than the hmsonline base.
	 */
	public static String getHmsJarPath() {
		return getHmsHome() + File.separator + HMS_JAR;
	}

	public static String getHmsJarPath2() {
		return getHmsHome() + File.separator + HMS_JAR_2;
	}

	public static String getHmsStartupJarPath() {
		return getHmsHome() + File.separator + HMS_STARTUP_JAR;
	}

	public static String getHmsStartupJarPath2() {
		return getHmsHome() + File.separator + HMS_STARTUP_JAR_2;
	}

	public static String getHmswsApiJarPath() {
		return getHmsHome() + File.separator + HMS_WSAPI_JAR;
	}

	public static String getHmswsApiJarPath2() {
		return getHmsHome() + File.separator + HMS_WSAPI_JAR_2;
	}

	/**
	 * The hmsonline jars resolve under the base directory's lib folder, next to the one
	 * setHmsonlineHome checks for.
	 */
	public static String getHmsonlineJarPath() {
		return getHmsonlineBase() + File.separator + HMSONLINE_JAR;
	}

	public static String getHmsonlineJarPath2() {
		return getHmsonlineBase() + File.separator + HMSONLINE_JAR_2;
	}

	public static String getQuantumAdminJarPath() {
		return getHmsonlineBase() + File.separator + HMSONLINE_ADMIN_JAR;
	}

	public static String getQuantumAdminJarPath2() {
		return getHmsonlineBase() + File.separator + HMSONLINE_ADMIN_JAR_2;
	}

	/**
	 * The update download and error directories both sit under base/update.
	 */
	public static String getUpdateRootDirectory() {
		return Environment.getHmsonlineBase() + File.separator + UPDATE_DIR;
	}

	public static String getUpdateDownloadDirectory() {
		return getUpdateRootDirectory() + File.separator + UPDATE_DOWNLOAD_DIRECTORY;
	}

	public static String getUpdateErrorDirectory() {
		return getUpdateRootDirectory() + File.separator + UPDATE_ERROR_DIRECTORY;
	}

}
