/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.tool.IRefreshStatus.
 */
package nz.co.orion.hms2.tool;

public interface IRefreshStatus {

    void refreshStatus();
}
