/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.gui.panels.InstallUninstallPanel: Install
 * and Uninstall buttons with the service's install status.
 */
package nz.co.orion.hms2.gui.panels;

public class InstallUninstallPanel extends ButtonPairPanel {

    private static final long serialVersionUID = 1L;

    public InstallUninstallPanel() {
        super("Service Installation", "Install", "Uninstall");
        setUninstalled();
    }

    public boolean wasInstallButtonPressed(Object source) {
        return source == first;
    }

    public boolean wasUninstallButtonPressed(Object source) {
        return source == second;
    }

    public boolean isInstallButtonDisabled() {
        return !first.isEnabled();
    }

    public void setInstalled() {
        show("installed", false, true);
    }

    public void setUninstalled() {
        show("not installed", true, false);
    }

    public void setDisabled() {
        show("installed and running", false, false);
    }

    public void setFailedInstall() {
        show("install failed", true, true);
    }

    public void setFailedUninstall() {
        show("uninstall failed", true, true);
    }
}
