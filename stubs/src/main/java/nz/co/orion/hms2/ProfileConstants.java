/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.ProfileConstants.
 */
package nz.co.orion.hms2;

public interface ProfileConstants {

    /** Passed by identity to ask a profile for all of its settings. */
    String[] ALL_SETTINGS = new String[0];
}
