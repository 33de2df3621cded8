/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.UserProfile: one HMS user, whose settings
 * (user.name, user.passphrase, messaging.mailbox, ...) come from a properties file under
 * hms.home/users.
 */
package nz.co.orion.hms2;

import java.util.Properties;

public class UserProfile {

    private final Properties settings;

    public UserProfile(Properties settings) {
        this.settings = settings;
    }

    public String getProfileSetting(String key) {
        return settings.getProperty(key);
    }

    public void setProfileSetting(String key, String value) {
        settings.setProperty(key, value);
    }

    public Messaging getMessaging() {
        return new Messaging(settings.getProperty("messaging.mailbox"));
    }

    /** The user's messaging settings. */
    public static class Messaging {

        private final String mailbox;

        Messaging(String mailbox) {
            this.mailbox = mailbox;
        }

        public String getMailbox() {
            return mailbox;
        }
    }
}
