/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.tool.MacServiceAdmin, the macOS service
 * control: a plain stand-in that keeps the service's installed and started state, and controls no
 * operating system service.
 */
package nz.co.orion.hms2.tool;

import java.util.HashMap;
import java.util.Map;

import nz.co.orion.hms2.client.exceptions.ServiceException;

public class MacServiceAdmin implements IServiceAdmin {

    /** Installed services by label: label to started. */
    private static final Map<String, Boolean> SERVICES = new HashMap<String, Boolean>();

    private final String label;

    public MacServiceAdmin(String label) {
        this.label = label;
    }

    public boolean isInstalled() {
        synchronized (SERVICES) {
            return SERVICES.containsKey(label);
        }
    }

    public boolean isStarted() throws ServiceException {
        synchronized (SERVICES) {
            return Boolean.TRUE.equals(SERVICES.get(label));
        }
    }

    public boolean isStartedForRunningService() throws ServiceException {
        return isStarted();
    }

    private void set(Boolean started, boolean mustBeInstalled, String action) throws ServiceException {
        synchronized (SERVICES) {
            if (SERVICES.containsKey(label) != mustBeInstalled) {
                throw new ServiceException("Cannot " + action + " " + label + ": it is "
                        + (mustBeInstalled ? "not " : "already ") + "installed.\n");
            }
            if (started == null) {
                SERVICES.remove(label);
            } else {
                SERVICES.put(label, started);
            }
        }
    }

    public void install() throws ServiceException {
        set(Boolean.FALSE, false, "install");
    }

    public void uninstall() throws ServiceException {
        set(null, true, "uninstall");
    }

    public void start() throws ServiceException {
        set(Boolean.TRUE, true, "start");
    }

    public void stop() throws ServiceException {
        set(Boolean.FALSE, true, "stop");
    }
}
