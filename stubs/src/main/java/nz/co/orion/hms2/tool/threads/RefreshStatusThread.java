/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.tool.threads.RefreshStatusThread: refreshes
 * a status display on the Swing thread every interval.
 */
package nz.co.orion.hms2.tool.threads;

import javax.swing.SwingUtilities;

import nz.co.orion.hms2.tool.IRefreshStatus;

public class RefreshStatusThread implements Runnable {

    private final IRefreshStatus target;
    private final int interval;

    public RefreshStatusThread(IRefreshStatus target, int interval) {
        this.target = target;
        this.interval = interval;
    }

    public void run() {
        try {
            while (true) {
                Thread.sleep(interval);
                SwingUtilities.invokeAndWait(() -> target.refreshStatus());
            }
        } catch (Exception e) {
            // interrupted: stop refreshing
        }
    }
}
