/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.tool.IServiceAdmin: control of an
 * operating system service.
 */
package nz.co.orion.hms2.tool;

import nz.co.orion.hms2.client.exceptions.ServiceException;

public interface IServiceAdmin {

    boolean isInstalled();

    boolean isStarted() throws ServiceException;

    boolean isStartedForRunningService() throws ServiceException;

    void install() throws ServiceException;

    void uninstall() throws ServiceException;

    void start() throws ServiceException;

    void stop() throws ServiceException;
}
