/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.DotNetNaming: a mailbox name such as
 * demo01@hms.local becomes the plain EDI account name demo01; a plain name comes back unchanged.
 */
package nz.co.orion.hms2;

public class DotNetNaming {

    public static String fromDotNetName(String name) {
        if (name == null) {
            return null;
        }
        int at = name.indexOf('@');
        return at < 0 ? name : name.substring(0, at);
    }
}
