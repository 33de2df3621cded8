/*
 * Thread meant to run at process shutdown. It calls the controller's shutdown and logs any
 * ServerException instead of rethrowing it, so the failure is recorded and the thread ends
 * normally.
 */
package nz.co.zalnoren.hmsonline.server;

import nz.co.orion.hms2.exception.ServerException;

/**
 * runs when system is being shutdown, performs cleanup tasks
 */
class ShutdownHook extends Thread {
    final ServerController controller;
    ShutdownHook(ServerController controller){
        super();
        this.controller=controller;
    }
    public void run() {
        try {
            controller.shutdown();            
        } catch (ServerException e) {
            ServerController.log.error(e.getClass().getName()
                    + " occurred when running shutdown hook."
                    + "Acme Server", e);
        }
    }
}
