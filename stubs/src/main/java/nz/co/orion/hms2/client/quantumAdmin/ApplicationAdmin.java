/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.client.quantumAdmin.ApplicationAdmin: runs
 * the Quantum server as a child process (java ... BootStrap -hmsonline.home ...), pumping its
 * output to the given streams; probes and stops it on its admin port (system.admin.port of
 * online.profile). startUpdater is a plain stand-in for the HMS updater program: it reports the
 * pending updates it finds and applies none.
 */
package nz.co.orion.hms2.client.quantumAdmin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import nz.co.orion.hms2.util.PumpStreamHandler;

public class ApplicationAdmin {

    private static String home() {
        return System.getProperty("hmsonline.home", new File(".").getAbsolutePath());
    }

    private static String setting(String key, String defaultValue) throws IOException {
        Properties profile = new Properties();
        try (InputStream in = new FileInputStream(new File(home(), "hmsonline/conf/online.profile"))) {
            profile.load(in);
        }
        String value = profile.getProperty(key);
        return value == null || value.trim().length() == 0 ? defaultValue : value.trim();
    }

    public static String buildClassPath() {
        return new File(home(), "hmsonline/lib/startup.jar").getAbsolutePath();
    }

    public static String getMaxMemory() throws IOException {
        return setting("system.maxMemory", "256m");
    }

    public static void startApplication(OutputStream out, OutputStream err) throws IOException {
        String hmsHome = System.getProperty("hms.home", home());
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Xmx" + getMaxMemory(), "-Dhms.home=" + hmsHome, "-cp", buildClassPath(),
                "nz.co.zalnoren.hmsonline.startup.BootStrap", "-hmsonline.home", home()).directory(new File(home())).start();
        PumpStreamHandler pump = new PumpStreamHandler(out, err);
        pump.setProcessOutputStream(process.getInputStream());
        pump.setProcessErrorStream(process.getErrorStream());
        pump.start();
    }

    private static int adminPort() throws IOException {
        return Integer.parseInt(setting("system.admin.port", "-1"));
    }

    public static boolean isApplicationRunning() throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), adminPort())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void stopApplication() throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), adminPort())) {
            socket.getOutputStream().write("stop\n".getBytes("US-ASCII"));
        }
    }

    public static void startUpdater(OutputStream out, OutputStream err, String[] args) throws IOException {
        File download = new File(home(), "hmsonline/update/download");
        String[] pending = download.list();
        out.write((new Date() + " Updater stand-in: pending updates in " + download + ": "
                + Arrays.toString(pending) + "; none applied.\n").getBytes());
        out.flush();
    }
}
