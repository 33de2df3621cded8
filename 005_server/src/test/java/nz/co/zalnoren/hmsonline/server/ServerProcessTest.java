/*
 * Runs the packaged server as separate JVM processes in the test home and checks them from
 * outside, through HTTP, HTTPS, raw sockets and their captured console output. Each test rewrites
 * online.profile with fresh ports, the SOAP switch and the scheme. It then starts BootStrap from
 * startup.jar and polls the output file until the startup line appears. The After hook forcibly
 * kills any process still running, so a failed assertion does not leave a server holding the
 * ports.
 */
package nz.co.zalnoren.hmsonline.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import nz.co.zalnoren.hmsonline.util.KeyToolUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Starts the server as the README does, from hmsonline/lib/startup.jar, in the test home.
 */
public class ServerProcessTest {

    /**
     * Comes from a system property. The profile, the output files and the relative class path all
     * resolve from here, and it is also the child process's working directory.
     */
    private final File home = new File(System.getProperty("hmsonline.home"));
    private final File profileFile = new File(home, "hmsonline/conf/online.profile");
    private int port;
    private int adminPort;
    private Process first;
    private Process second;

    /**
     * Binds to port 0 so the OS assigns an unused port, reads that port and releases it when the
     * try block closes the socket.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Loads the existing profile and overwrites only these four keys. Every other setting the home
     * ships with is kept.
     */
    private void setProfile(String runSoapServer, String scheme) throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(profileFile)) {
            p.load(in);
        }
        p.setProperty("server.port", "" + port);
        p.setProperty("system.admin.port", "" + adminPort);
        p.setProperty("system.soapServer.run", runSoapServer);
        p.setProperty("server.scheme", scheme);
        try (OutputStream out = new FileOutputStream(profileFile)) {
            p.store(out, null);
        }
    }

    private Process startServer(String name) throws IOException {
        // Uses the java binary of the running JVM and passes hms.home through to the child. The
        // class path is relative, which works because the working directory is set to home below.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dhms.home=" + System.getProperty("hms.home"), "-cp", "hmsonline/lib/startup.jar",
                "nz.co.zalnoren.hmsonline.startup.BootStrap", "-hmsonline.home", ".");
        // Standard error is merged into standard output, and both go to a file named by the
        // caller, which waitFor and output read back.
        pb.directory(home).redirectErrorStream(true).redirectOutput(new File(home, name));
        return pb.start();
    }

    private String output(String name) throws IOException {
        return new String(Files.readAllBytes(new File(home, name).toPath()));
    }

    /**
     * Polls every 100 ms for up to 300 tries, about 30 seconds, and on timeout fails with the
     * whole output attached.
     */
    private void waitFor(String name, String text) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (output(name).contains(text)) {
                return;
            }
            Thread.sleep(100);
        }
        fail(name + " never said: " + text + "\n" + output(name));
    }

    @Before
    public void ports() throws Exception {
        port = freePort();
        adminPort = freePort();
    }

    @After
    public void kill() {
        for (Process p : new Process[] {first, second}) {
            if (p != null) {
                p.destroyForcibly();
            }
        }
    }

    @Test
    public void startsAnswersAndStopsOnTheAdminPort() throws Exception {
        setProfile("true", "http");
        first = startServer("first.txt");
        waitFor("first.txt", "ZalnoRen Quantum is started");
        // The bootstrap also logs to logs/bootstrap.txt in a sibling directory named home, reached
        // through the relative path.
        assertTrue(output("../home/logs/bootstrap.txt").contains("ZalnoRen Quantum is started"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
        // A 404 shows that something answers HTTP on the server port even though no page exists at
        // the root.
        assertEquals(404, c.getResponseCode());

        // A second server with the same profile must exit on its own within 30 seconds and report
        // that the port is taken.
        second = startServer("second.txt");
        assertTrue(second.waitFor(30, TimeUnit.SECONDS));
        assertTrue(output("second.txt").contains("port " + port + " is in use"));

        // Writing stop and a newline to the admin port asks the first server to shut down. It must
        // then exit with status 0 and log its shutdown line.
        try (Socket s = new Socket("localhost", adminPort)) {
            s.getOutputStream().write("stop\n".getBytes());
        }
        assertTrue(first.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, first.exitValue());
        assertTrue(output("first.txt").contains("ZalnoRen Quantum server shut down."));
    }

    @Test
    public void startsWithoutTheSoapConnector() throws Exception {
        setProfile("false", "http");
        first = startServer("nosoap.txt");
        waitFor("nosoap.txt", "ZalnoRen Quantum is started");
        // With system.soapServer.run set to false, the connection must be refused; the catch
        // treats the IOException as the passing case.
        try (Socket s = new Socket("localhost", port)) {
            fail("the SOAP port is open");
        } catch (IOException expected) {
            // nothing listens there
        }
    }

    @Test
    public void servesTlsWithTheGeneratedCertificate() throws Exception {
        File keyStore = new File(home, "hmsonline/certs/httpserver.keystore");
        // The key store is removed first, so the test reads only what KeyToolUtil.generateKey
        // writes at this path.
        keyStore.delete();
        KeyToolUtil.generateKey("localhost", "Services", "Test Clinic", "Auckland", "AKL", "NZ", 365);
        setProfile("true", "https");
        first = startServer("tls.txt");
        waitFor("tls.txt", "ZalnoRen Quantum is started");

        // The trust anchors come from that key store alone, loaded with the password changeit, so
        // the handshake succeeds only if the server presents the generated certificate.
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + port + "/").openConnection();
        c.setSSLSocketFactory(context.getSocketFactory());
        // A 404 over TLS means both the handshake and the HTTP exchange completed.
        assertEquals(404, c.getResponseCode());
    }
}
