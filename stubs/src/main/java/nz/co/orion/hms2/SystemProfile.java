/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.SystemProfile: system settings read from
 * system.profile under the HMS home.
 */
package nz.co.orion.hms2;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class SystemProfile {

    public static String getProfileSetting(String key) {
        Properties properties = new Properties();
        File file = FileUtils.getFixedPath("system.profile");
        if (file.exists()) {
            try {
                PropertiesUtils.loadProfile(properties, file);
            } catch (IOException e) {
                return null;
            }
        }
        return properties.getProperty(key);
    }
}
