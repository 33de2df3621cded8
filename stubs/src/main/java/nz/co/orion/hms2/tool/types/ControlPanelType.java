/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.tool.types.ControlPanelType: what a
 * start/stop panel controls.
 */
package nz.co.orion.hms2.tool.types;

public enum ControlPanelType {
    APPLICATION, SERVICE
}
