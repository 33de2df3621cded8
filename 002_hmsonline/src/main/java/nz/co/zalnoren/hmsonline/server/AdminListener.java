/*
 * Runs a daemon thread that accepts connections on a socket bound to the loopback address only.
 * For each connection it reads one US-ASCII line; if that line, trimmed and in any letter case, is
 * "stop", it logs the request and starts an ExitThread for the controller. The socket is then
 * closed and the loop waits for the next client. stopListening closes the server socket, which
 * ends the accept loop.
 */
package nz.co.zalnoren.hmsonline.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on the admin port on the loopback address; a "stop" line ends the server through
 * ExitThread.
 */
class AdminListener extends Thread {

    private final ServerController controller;
    private final ServerSocket serverSocket;

    AdminListener(ServerController controller, int port) throws IOException {
        super("AdminListener");
        // As a daemon, this thread alone never keeps the JVM running.
        setDaemon(true);
        this.controller = controller;
        this.serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                String line = in.readLine();
                if (line != null && "stop".equalsIgnoreCase(line.trim())) {
                    ServerController.log.info("Stop requested on the admin port.");
                    new ExitThread(controller).start();
                }
            } catch (IOException e) {
                // Closing the socket from stopListening makes accept throw; that expected
                // exception is not logged as an error.
                if (!serverSocket.isClosed()) {
                    ServerController.log.warn("Admin listener error", e);
                }
            }
        }
    }

    void stopListening() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            ServerController.log.warn("Admin listener did not close cleanly", e);
        }
    }
}
