/*
 * Stand-in for the maker's profile client net.zalnoren.profile.client.ProfileNotFoundException.
 */
package net.zalnoren.profile.client;

public class ProfileNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProfileNotFoundException(String message) {
        super(message);
    }
}
