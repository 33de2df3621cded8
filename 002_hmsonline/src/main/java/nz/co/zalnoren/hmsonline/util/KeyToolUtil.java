package nz.co.zalnoren.hmsonline.util;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JOptionPane;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.startup.CommandLineArguments;
import nz.co.zalnoren.hmsonline.startup.Environment;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KeyToolUtil {

	private static Log log = LogFactory.getLog(KeyToolUtil.class); 

	/**
	 * Generates the server key pair with keytool and, on success, exports its
	 * certificate. The distinguished name is built as CN, OU, O, L, S, C from
	 * the given values.
	 * 
	 * @return the status message of the last keytool run
	 * @throws Exception
	 */
	public static String generateKey(String org, String unit, String company,
			String city, String state, String country, int validity)
			throws Exception {
		StringBuffer cmd = new StringBuffer();
		String javaHome = System.getProperty("java.home");
		if (javaHome != null && javaHome.length() > 0) {
			// The platform's separator makes this path work on Windows and elsewhere.
			cmd.append(javaHome).append(File.separator + "bin" + File.separator + "keytool ");
		} else {
			cmd.append("keytool ");
		}

		String ks = keyStoreFile();
		String pass = OnlineProfile.getInstance().getProfileSetting(
				"server.secure.keyStorePass");

		// The dname parts join with ", " after CN but only "," after that; keytool reads both as
		// separators. The name is passed as one argument, but its values are not escaped, so a comma
		// or quote in a value changes the name.
		cmd.append("-genkey -keyalg RSA ").append("-alias hmsonline-sv ")
				.append("-dname \"CN=").append(org).append(", OU=")
				.append(unit).append(",O=").append(company).append(",L=")
				.append(city).append(",S=").append(state).append(",C=")
				.append(country).append("\" -validity ").append(validity)
				.append(" -keypass ").append(pass).append(" -storepass ")
				.append(pass).append(" -keystore ").append("\"").append(ks)
				.append("\"");

		SystemUtils cmdUtil = new SystemUtils();
		// setting timeout to a long value
		String[] result = cmdUtil.executeUntilTimeout(cmd.toString(), 60000);
		// Status "0" is keytool's exit code; the certificate is exported only after a successful
		// key generation.
		if ("0".equals(result[0])) {
			result = exportCertificate();
		}
		// Holds the message from export when that ran, otherwise from genkey.
		return result[1];
	}

	private static String keyStoreFile() {
		String ks = OnlineProfile.getInstance().getProfileSetting(
				"server.secure.keyStoreFile");
		// An empty or missing setting falls back to httpserver.keystore under the certs folder.
		ks = (ks == null || ks.length() == 0) ? "httpserver.keystore" : ks;
		return Environment.resolvePath(Environment.CERTS_DIR, ks);
	}

	public static String[] exportCertificate() {
		StringBuffer cmd = new StringBuffer();
		String javaHome = System.getProperty("java.home");
		if (javaHome != null && javaHome.length() > 0) {
			cmd.append(javaHome).append(File.separator + "bin" + File.separator + "keytool ");
		} else {
			cmd.append("keytool ");
		}

		String ks = keyStoreFile();
		String pass = OnlineProfile.getInstance().getProfileSetting(
				"server.secure.keyStorePass");

		cmd.append("-export ").append("-alias hmsonline-sv ")
				.append(" -storepass ").append(pass).append(" -file ");

		// Swaps the keystore extension for .cer, e.g. httpserver.keystore becomes httpserver.cer.
		// A path with no dot makes lastIndexOf return -1 and substring throws.
		String cer = ks.substring(0, ks.lastIndexOf(".")) + ".cer";
		cmd.append("\"").append(cer).append("\"").append(" -keystore ")
				.append("\"").append(ks).append("\"");
		SystemUtils cmdUtil = new SystemUtils();
		// setting timeout to a long value
		return cmdUtil.executeUntilTimeout(cmd.toString(), 60000);
	}

	public static void generateServerCertificate() {
		int validity = 365 * 10;
		try {
			// A missing setting gives a NumberFormatException too, so the default is kept.
			validity = Integer.parseInt(OnlineProfile.getInstance()
					.getProfileSetting("server.secure.cert.validity"));
		} catch (NumberFormatException e) {
			// keep the default validity
		}
		// Anything under one year, including zero or negative, resets to ten years (3650 days).
		if (validity < 365) {
			validity = 365 * 10;
		}

		String hostname = "";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// With no resolvable host name, the certificate CN becomes localhost.
			hostname = "localhost";
		}
		String unit = "Services";
		String company = "Example Medical Company";
		String city = "Auckland";
		String state = "AKL";
		String country = "NZ";
		String title = "Generating HTTPS server certificate";
		try {
			String msg = generateKey(hostname, unit, company, city, state,
					country, validity);
			JOptionPane.showMessageDialog(null, msg, title,
					JOptionPane.INFORMATION_MESSAGE);
			log.debug(msg);
		} catch (Exception e) {
			String msg = e.getClass().getName()
					+ " occurred when generating HTTPS server certificate.";
			JOptionPane.showMessageDialog(null, msg, title,
					JOptionPane.ERROR_MESSAGE);
			log.error(msg);
		}
	}

	public static void main(String[] args) {
		CommandLineArguments cla = new CommandLineArguments(args);
		String hmsonlineHome = cla.getStringArgument("hmsonline.home");
		Environment.setHmsonlineHome(hmsonlineHome);
		// Fetched again after the home folder is set, so logging is built with the new
		// environment.
		log = LogFactory.getLog(KeyToolUtil.class);
		generateServerCertificate();
		// Exits explicitly so the JVM stops even though the dialogs have started Swing threads.
		System.exit(0);
	}
}
