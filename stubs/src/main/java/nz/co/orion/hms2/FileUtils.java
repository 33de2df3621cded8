/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.FileUtils: resolves a relative path against
 * the HMS home (system property hms.home, else the working directory).
 */
package nz.co.orion.hms2;

import java.io.File;

public class FileUtils {

    public static File getFixedPath(String path) {
        File file = new File(path);
        if (file.isAbsolute()) {
            return file;
        }
        return new File(System.getProperty("hms.home", "."), path).getAbsoluteFile();
    }

    public static File getFixedPath(File dir, String name) {
        return new File(dir, name);
    }

    public static File getFixedPath(String dir, String name) {
        return new File(getFixedPath(dir), name);
    }
}
