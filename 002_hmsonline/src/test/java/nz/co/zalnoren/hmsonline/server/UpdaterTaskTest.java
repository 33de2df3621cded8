/*
 * Runs UpdaterTask directly with a null controller against the environment's update download and
 * log directories. The first test expects no updater output log while no update-2.1 entry exists,
 * then a log naming it once that directory is created. The second renames the download directory
 * away, expects the run not to throw, and renames it back in a finally block.
 */
package nz.co.zalnoren.hmsonline.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import nz.co.zalnoren.hmsonline.startup.Environment;

import org.junit.Test;

public class UpdaterTaskTest {

    @Test
    public void aDownloadedUpdateStartsTheUpdater() throws Exception {
        File log = new File(Environment.getLogDir(), "updater.stdout.txt");
        File update = new File(Environment.getUpdateDownloadDirectory(), "update-2.1");
        // Both are deleted first so leftovers from an earlier run cannot satisfy the assertions.
        log.delete();
        update.delete();

        new UpdaterTask(null).run();
        assertFalse(log.exists());

        update.mkdirs();
        new UpdaterTask(null).run();
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("update-2.1"));
        update.delete();
    }

    @Test
    public void aMissingDownloadFolderIsNoUpdate() {
        File download = new File(Environment.getUpdateDownloadDirectory());
        File moved = new File(download.getPath() + ".moved");
        assertTrue(download.renameTo(moved));
        try {
            new UpdaterTask(null).run();
        } finally {
            assertTrue(moved.renameTo(download));
        }
    }
}
