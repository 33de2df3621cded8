/*
 * Ends the process after a delay. It waits three seconds, stops the controller's listener if one
 * is set, and waits ten more seconds. The finally block calls exit(0) even if a sleep is
 * interrupted.
 */
package nz.co.zalnoren.hmsonline.server;

class ExitThread extends Thread {
	final ServerController controller;

	ExitThread(ServerController controller) {
		this.controller = controller;
	}

	public void run() {
		try {
			sleep(3000);
			if (controller.listener != null)
				controller.listener.stopListening();
			sleep(10000);
		} catch (InterruptedException e) {
		} finally {
			System.exit(0);
		}
	}
}
