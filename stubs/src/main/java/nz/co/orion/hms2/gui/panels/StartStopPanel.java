/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.gui.panels.StartStopPanel: Start and Stop
 * buttons with the status of the application or service.
 */
package nz.co.orion.hms2.gui.panels;

import nz.co.orion.hms2.tool.types.ControlPanelType;

public class StartStopPanel extends ButtonPairPanel {

    private static final long serialVersionUID = 1L;

    public StartStopPanel(ControlPanelType type) {
        super(type == ControlPanelType.SERVICE ? "Service Control" : "Application Control", "Start", "Stop");
        setStopped();
    }

    public boolean wasStartButtonPressed(Object source) {
        return source == first;
    }

    public boolean wasStopButtonPressed(Object source) {
        return source == second;
    }

    public void setStarted() {
        show("started", false, true);
    }

    public void setStopped() {
        show("stopped", true, false);
    }

    public void setDisabled() {
        show("not installed", false, false);
    }

    public void setServiceModeActive() {
        show("running as a service", false, false);
    }

    public void setFailedStart() {
        show("start failed", true, true);
    }

    public void setFailedStop() {
        show("stop failed", true, true);
    }
}
