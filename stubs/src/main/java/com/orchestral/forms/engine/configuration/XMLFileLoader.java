/*
 * Stand-in for the forms engine's com.orchestral.forms.engine.configuration.XMLFileLoader: finds
 * a configuration file, a relative path taken from the working directory.
 */
package com.orchestral.forms.engine.configuration;

import java.io.File;
import java.io.FileNotFoundException;

public class XMLFileLoader {

    public static File getFile(String path) throws FileNotFoundException {
        File file = new File(path == null ? "" : path).getAbsoluteFile();
        if (!file.isFile()) {
            throw new FileNotFoundException("Configuration file not found: " + file);
        }
        return file;
    }
}
