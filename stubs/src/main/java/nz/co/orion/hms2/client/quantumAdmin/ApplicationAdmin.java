/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.client.quantumAdmin.ApplicationAdmin.
 * startUpdater is a plain stand-in for the HMS updater program: it reports the pending updates
 * it finds and applies none.
 */
package nz.co.orion.hms2.client.quantumAdmin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;

public class ApplicationAdmin {

    public static void startUpdater(OutputStream out, OutputStream err, String[] args) throws IOException {
        File download = new File(System.getProperty("hmsonline.home", "."), "hmsonline/update/download");
        String[] pending = download.list();
        out.write((new Date() + " Updater stand-in: pending updates in " + download + ": "
                + Arrays.toString(pending) + "; none applied.\n").getBytes());
        out.flush();
    }
}
