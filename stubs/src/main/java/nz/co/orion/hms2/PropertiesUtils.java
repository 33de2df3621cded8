/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.PropertiesUtils: profile files are plain
 * java.util.Properties files.
 */
package nz.co.orion.hms2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesUtils {

    public static void loadProfile(Properties properties, File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
    }

    /** Stores the properties; the file is written as a properties file. */
    public static void writeHashedProperties(Properties properties, File file) throws IOException {
        storeProfile(properties, file);
    }

    public static void storeProfile(Properties properties, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }
}
