/*
 * Runs one OS command on its own thread for SystemUtils.executeUntilTimeout. run starts the
 * process, sends its stdout and stderr through a PumpStreamHandler into two byte buffers, and
 * waits for the exit code. It then marks itself completed, stops the pump and notifies the owner's
 * lock so the waiting caller wakes. The caller then reads exitCode, the stored exception and both
 * buffers directly from this object.
 */
package nz.co.zalnoren.hmsonline.util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.orion.hms2.util.PumpStreamHandler;

//////////////////////////////////////////////////////////
// internal class to the SystemUtils class.
// this class is running a command in a separate thread.//
//////////////////////////////////////////////////////////
class CommandThread extends Thread {
    ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    ByteArrayOutputStream stderr = new ByteArrayOutputStream();
    PumpStreamHandler pump;
    /**
     * Stays -1 when exec or waitFor fails, or when the process has not exited by the time the
     * caller reads it.
     */
    int exitCode = -1;
    private String command = null;
    private boolean completed = false;
    private Exception exception = null;

    final SystemUtils owner;

    public CommandThread(SystemUtils owner, String cmd) {
        super();
        this.owner = owner;
        this.command = cmd;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public Exception getException() {
        return this.exception;
    }

    public void run() {
        runCommand();
        // completed is set before the lock is taken to notify. A caller that checks it under the
        // same lock either sees it set and skips waiting, or is already waiting when notify fires.
        this.completed = true;
        stopPump();
        synchronized (owner.lock) {
            owner.lock.notify();
        }
    }

    private void runCommand() {
        pump = new PumpStreamHandler(stdout, stderr);
        Process process = null;
        try {
            // Split at spaces outside double quotes, so a quoted argument stays one argument
            Matcher m = Pattern.compile("\"([^\"]*)\"|\\S+").matcher(this.command);
            List<String> args = new ArrayList<String>();
            while (m.find()) args.add(m.group(1) != null ? m.group(1) : m.group());
            process = Runtime.getRuntime().exec(args.toArray(new String[0]));
            pump.setProcessInputStream(process.getOutputStream());
            pump.setProcessOutputStream(process.getInputStream());
            pump.setProcessErrorStream(process.getErrorStream());
            pump.start();
            exitCode = process.waitFor();
        } catch (Exception e) {
            // The failure is stored for the caller rather than thrown, because run must still set
            // completed and notify the lock.
            pump.stop();
            if (process != null) {
                process.destroy();
            }
            this.exception = e;
        }
    }

    void stopPump() {
        // The owner also calls this on timeout, possibly before runCommand has created the pump.
        if (pump != null) {
            pump.stop();
        }
    }
}
