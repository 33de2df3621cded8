/*
 * Reads the cipher restriction settings for the forms director client from the shared
 * OnlineProfile. getCiphers first asks getRestrictCipherProperties whether restriction is switched
 * on, and only then has readCiphers split formsdirector.restrictCipherSet on commas. The profile
 * reference is taken once, when the single instance is first created.
 */
package nz.co.zalnoren.hmsonline.config;

import net.zalnoren.common.lang.StringUtils;
import net.zalnoren.profile.client.ProfileNotFoundException;

import org.apache.commons.lang.BooleanUtils;

/*
 * Singleton giving access to the online profile settings used by the FormsDirector client.
 */
public class FormsDirectorClientHelper
{
    private static FormsDirectorClientHelper instance=null;
    private final OnlineProfile profile;

    private FormsDirectorClientHelper() {
        profile=OnlineProfile.getInstance();
    }

    /**
     * Static function that returns instance
     * @return
     */
    public static FormsDirectorClientHelper getInstance() {
        if ( instance == null ) instance = new FormsDirectorClientHelper();
        return instance;
    }

    /**
     * Get a reference to profile
     * @return
     */
    public OnlineProfile getOnlineProfile() {
        return profile;
    }

    /**
     * Read ciphers for the client
     * @return
     * @throws ProfileNotFoundException
     */
    public String[] getCiphers() throws ProfileNotFoundException
    {
        boolean restrict = getRestrictCipherProperties();
        String[] ciphers;
        // A null result means restriction is off. When restriction is on, a missing or empty
        // cipher list throws instead of returning an empty array.
        if ( restrict )
        {
            ciphers=readCiphers();
            if ( ciphers.length < 1 )
                throw new ProfileNotFoundException("Online profile does not include formsdirector.restrictCipherSet and/or formsdirector.restrictCipher");
        }
        else
        {
            ciphers=null;
        }

        return ciphers;
    }

    public boolean getRestrictCipherProperties() throws ProfileNotFoundException
    {
        String sRestrict = getOnlineProfile().getProfileSetting("formsdirector.restrictCipher");
        // toBooleanObject accepts true/false, yes/no and on/off in any case. It returns null for
        // anything else, including a missing setting, and that null becomes the exception below.
        Boolean ret = BooleanUtils.toBooleanObject(sRestrict);

        if ( ret == null )
            throw new ProfileNotFoundException("Online profile does not have formsdirector.restrictCipher. Expecting true/false value on the property, but getting:"+sRestrict);

        return ret;
    }     
    
    private String[] readCiphers()
    {
        String[] ret;

        String sCiphers = getOnlineProfile().getProfileSetting("formsdirector.restrictCipherSet");
        
        // A missing key yields an empty array, so getCiphers reaches its own length check and
        // throws ProfileNotFoundException.
        if ( sCiphers != null )
            ret = StringUtils.split(sCiphers,",");
        else
            ret = new String[0];
        
        return ret;
    }    
}
