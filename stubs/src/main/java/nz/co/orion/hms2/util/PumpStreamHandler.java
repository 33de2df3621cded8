/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.util.PumpStreamHandler: copies a child
 * process's output and error streams to the given streams on their own threads.
 */
package nz.co.orion.hms2.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PumpStreamHandler {

    private final OutputStream out;
    private final OutputStream err;
    private OutputStream processInput;
    private Thread outPump;
    private Thread errPump;

    public PumpStreamHandler(OutputStream out, OutputStream err) {
        this.out = out;
        this.err = err;
    }

    public void setProcessInputStream(OutputStream processInput) {
        this.processInput = processInput;
    }

    public void setProcessOutputStream(InputStream in) {
        outPump = pump(in, out);
    }

    public void setProcessErrorStream(InputStream in) {
        errPump = pump(in, err);
    }

    private static Thread pump(final InputStream in, final OutputStream to) {
        Thread t = new Thread("pump") {
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    for (int n; (n = in.read(buffer)) != -1;) {
                        synchronized (to) {
                            to.write(buffer, 0, n);
                            to.flush();
                        }
                    }
                } catch (IOException e) {
                    // the process ended or the stream was closed
                }
            }
        };
        t.setDaemon(true);
        return t;
    }

    public void start() {
        if (outPump != null) {
            outPump.start();
        }
        if (errPump != null) {
            errPump.start();
        }
    }

    /**
     * Waits briefly for the pumps to copy what the process wrote, then closes its input.
     */
    public void stop() {
        try {
            if (outPump != null && outPump.isAlive()) {
                outPump.join(2000);
            }
            if (errPump != null && errPump.isAlive()) {
                errPump.join(2000);
            }
            if (processInput != null) {
                processInput.close();
            }
        } catch (InterruptedException | IOException e) {
            // nothing more to copy
        }
    }
}
