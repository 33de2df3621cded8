/*
 * Manual check that port 5000 can be bound again after closing. It binds, waits for one client,
 * pauses two seconds and closes, then binds a second socket and reports the result.
 */
package nz.co.zalnoren.hmsonline.server;

import java.net.ServerSocket;

public class ServerSocketTest {

	public static void main(String[] args){
		
		try {
			ServerSocket firstSocket = new ServerSocket(5000);
			firstSocket.accept();
			Thread.sleep(2000);
			System.out.println("1 ssocket created.");
			firstSocket.close();
			firstSocket=null;
			ServerSocket secondSocket = new ServerSocket(5000);
			System.out.println("2 sscokcet created.");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
