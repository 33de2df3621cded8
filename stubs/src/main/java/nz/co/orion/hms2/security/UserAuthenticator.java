/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.security.UserAuthenticator: checks a
 * passphrase against the HMS user store of SystemProfile.
 */
package nz.co.orion.hms2.security;

import nz.co.orion.hms2.DotNetNaming;
import nz.co.orion.hms2.SystemProfile;
import nz.co.orion.hms2.UserProfile;
import nz.co.orion.hms2.exception.InvalidConfigurationException;
import nz.co.orion.hms2.exception.InvalidPassphraseException;
import nz.co.orion.hms2.exception.UnknownUsernameException;

public class UserAuthenticator {

    /**
     * Finds the user by EDI account (mailbox) or else by user name and checks the passphrase.
     */
    public UserProfile authenticate(String ediAccountName, String username, String passphrase)
            throws UnknownUsernameException, InvalidPassphraseException {
        UserProfile user = null;
        if (ediAccountName != null && ediAccountName.trim().length() > 0) {
            String account = DotNetNaming.fromDotNetName(ediAccountName.trim());
            for (UserProfile candidate : SystemProfile.getUserProfiles()) {
                String mailbox = candidate.getMessaging().getMailbox();
                if (mailbox != null && account.equalsIgnoreCase(DotNetNaming.fromDotNetName(mailbox))) {
                    user = candidate;
                }
            }
        } else if (username != null && username.trim().length() > 0) {
            user = SystemProfile.getUserProfileByName(username.trim());
        }
        if (user == null) {
            throw new UnknownUsernameException("Unknown user: " + (ediAccountName != null ? ediAccountName : username));
        }
        if (passphrase == null || !passphrase.equals(user.getProfileSetting("user.passphrase"))) {
            throw new InvalidPassphraseException("Incorrect passphrase for " + user.getProfileSetting("user.name"));
        }
        String mailbox = user.getMessaging().getMailbox();
        if (mailbox == null || mailbox.trim().length() == 0) {
            throw new InvalidConfigurationException("User " + user.getProfileSetting("user.name") + " has no mailbox");
        }
        return user;
    }
}
