/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.SystemProfile: system settings read from
 * system.profile under the HMS home, and the HMS users, one properties file each under
 * hms.home/users (user.name, user.passphrase, messaging.mailbox).
 */
package nz.co.orion.hms2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SystemProfile {

    private static Properties load(File file) {
        Properties properties = new Properties();
        if (file.exists()) {
            try {
                PropertiesUtils.loadProfile(properties, file);
            } catch (IOException e) {
                // an unreadable file holds no settings
            }
        }
        return properties;
    }

    public static String getProfileSetting(String key) {
        return load(FileUtils.getFixedPath("system.profile")).getProperty(key);
    }

    /** Users stay in memory once read, as in the HMS, so their session settings persist. */
    private static final Map<File, UserProfile> USERS = new HashMap<File, UserProfile>();

    public static synchronized UserProfile[] getUserProfiles() {
        List<UserProfile> users = new ArrayList<UserProfile>();
        File[] files = FileUtils.getFixedPath("users").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().endsWith(".profile")) {
                    UserProfile user = USERS.get(file);
                    if (user == null) {
                        user = new UserProfile(load(file));
                        USERS.put(file, user);
                    }
                    users.add(user);
                }
            }
        }
        return users.toArray(new UserProfile[users.size()]);
    }

    /** The user with this user name, ignoring case, or null. */
    public static UserProfile getUserProfileByName(String username) {
        for (UserProfile user : getUserProfiles()) {
            if (username.equalsIgnoreCase(user.getProfileSetting("user.name"))) {
                return user;
            }
        }
        return null;
    }
}
