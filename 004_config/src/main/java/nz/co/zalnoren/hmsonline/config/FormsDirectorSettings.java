/*
 * Holds the forms director server settings, loading them from the shared OnlineProfile in the
 * constructor and writing them back with persist. The constructor starts from built-in defaults:
 * 255 max threads, 1 min thread, whitelisting off and the size constants. It overrides each
 * default only when the profile value passes a positive or minimum-size check. persist writes
 * every field back under the same keys and saves the profile file, so values changed through the
 * setters in between are what get stored.
 */
package nz.co.zalnoren.hmsonline.config;

import java.io.IOException;
import java.util.StringTokenizer;

import nz.co.orion.hms2.Utils;

import org.apache.commons.lang.StringUtils;

public class FormsDirectorSettings
{
    // in bytes, before base64 encoding
    public static final int DEFAULT_MAX_ATTACHMENT_SIZE_BEFORE_BASE64 = 1300000;

    // in bytes
    public static final int DEFAULT_MAX_ATTACHMENT_SIZE = 2000000;
    
    //10 MB
    public static final int DEFAULT_MAX_TOTAL_CACHE_SIZE = 10000000;
    
    /**
     * Upload, form content and cache size settings must be strictly greater than this floor to
     * replace their defaults.
     */
    public static final int MINIMUM_SIZE_ALLOWED = 10000;
    
    public static final int DEFAULT_PORT = 5088;

    private static final boolean LOGGING_ENABLED = false;

    private int maxThreads;

    private int minThreads;

    private int port;

    private long maxIdleTimeout;

    private long scavengePeriod;

    private int maxFileUploadSize;

    private int maxFormContentSize;

    private long maxTotalCacheSize;
    
    private boolean callbackWhiteListingEnabled;
    
    private String[] callbackWhiteList;

    public long getMaxIdleTimeout()
    {
        return maxIdleTimeout;
    }

    public void setMaxIdleTimeout(long maxIdleTimeout)
    {
        this.maxIdleTimeout = maxIdleTimeout;
    }

    public long getScavengePeriod()
    {
        return scavengePeriod;
    }

    public void setScavengePeriod(long scavengePeriod)
    {
        this.scavengePeriod = scavengePeriod;
    }

    public int getMaxFileUploadSize()
    {
        return maxFileUploadSize;
    }

    public void setMaxFileUploadSize(int maxFileUploadSize)
    {
        this.maxFileUploadSize = maxFileUploadSize;
    }

    public int getMaxFormContentSize()
    {
        return maxFormContentSize;
    }

    public void setMaxFormContentSize(int maxFormContentSize)
    {
        this.maxFormContentSize = maxFormContentSize;
    }

    public long getMaxTotalCacheSize()
    {
        return maxTotalCacheSize;
    }

    public void setMaxTotalCacheSize(long maxTotalCacheSize)
    {
        this.maxTotalCacheSize = maxTotalCacheSize;
    }

    public FormsDirectorSettings()
    {
        maxThreads = 255;

        minThreads = 1;

        callbackWhiteListingEnabled = false;
        
        OnlineProfile profile = OnlineProfile.getInstance();

        // Integer.parseInt throws NumberFormatException when a key is missing or not numeric, so
        // port, minThreads, maxThreads, maxIdleTimeout and scavengePeriod must all be present as
        // numbers or construction fails. A value of zero or less keeps the prior value: 0 for
        // port, idle timeout and scavenge period, and 1 or 255 for the thread counts.
        int nPort = Integer.parseInt(profile.getProfileSetting("formsdirector.port"));
        if (nPort > 0) setPort(nPort);

        int nMin = Integer.parseInt(profile.getProfileSetting("formsdirector.minThreads"));
        if (nMin > 0) setMinThreads(nMin);

        int nMax = Integer.parseInt(profile.getProfileSetting("formsdirector.maxThreads"));
        if (nMax > 0) setMaxThreads(nMax);

        long lIdle = Long.parseLong(profile.getProfileSetting("formsdirector.maxIdleTimeout"));
        if (lIdle > 0) setMaxIdleTimeout(lIdle);

        long lScavenge = Long.parseLong(profile.getProfileSetting("formsdirector.scavengePeriod"));
        if (lScavenge > 0) setScavengePeriod(lScavenge);

        String sMaxFileUploadSize = profile.getProfileSetting("formsdirector.maxFileUploadSize");

        //initialize value
        setMaxFileUploadSize(DEFAULT_MAX_ATTACHMENT_SIZE_BEFORE_BASE64);

        if (sMaxFileUploadSize != null)
        {
            int maxUploadSize = Utils.getIntValue(sMaxFileUploadSize, DEFAULT_MAX_ATTACHMENT_SIZE_BEFORE_BASE64);
            
            // The comparison is strict: "10000" keeps the default, while "20000" is used.
            if (maxUploadSize > MINIMUM_SIZE_ALLOWED)
            {
                setMaxFileUploadSize(maxUploadSize);
            }
        }

        //initialize value
        setMaxFormContentSize(DEFAULT_MAX_ATTACHMENT_SIZE);

        String sMaxFormContentSize = profile.getProfileSetting("formsdirector.maxFormContentSize");

        if (sMaxFormContentSize != null)
        {
            int maxContentSize = Utils.getIntValue(sMaxFormContentSize, DEFAULT_MAX_ATTACHMENT_SIZE);
            
            if (maxContentSize > MINIMUM_SIZE_ALLOWED)
            {
                setMaxFormContentSize(maxContentSize);
            }
        }

        //initialize value
        setMaxTotalCacheSize(DEFAULT_MAX_TOTAL_CACHE_SIZE);

        String sMaxTotalCacheSize = profile.getProfileSetting("formsdirector.maxTotalCacheSize");
        
        if (sMaxTotalCacheSize != null)
        {
            long maxtotalCacheSize = Utils.getLongValue(sMaxTotalCacheSize, DEFAULT_MAX_TOTAL_CACHE_SIZE);
            
            if (maxtotalCacheSize > MINIMUM_SIZE_ALLOWED)
            {
                setMaxTotalCacheSize(maxtotalCacheSize);
            }
        }
        
        // false is passed as the default, so whitelisting stays off unless the profile turns it
        // on.
        setCallbackWhiteListingEnabled(Utils.getBooleanValue(profile.getProfileSetting("formsdirector.callback.whitelisting.enabled"), false));
        
        String callbackWhiteList = profile.getProfileSetting("formsdirector.callback.whitelist");
        
        // A blank or missing list becomes an empty array rather than null, which persist relies on
        // when it reads the array length.
        if (StringUtils.isBlank(callbackWhiteList))
        {
         setCallbackWhiteList(new String[0]);
            
        } else 
        {
            // Entries are separated by '|' and lowercased. StringTokenizer skips empty tokens, so
            // "A.com||b.org" gives ["a.com", "b.org"], and countTokens matches the number of loop
            // iterations.
            StringTokenizer st = new StringTokenizer(callbackWhiteList, "|");
            String[] t = new String[st.countTokens()];
            int i = 0;
            
            while (st.hasMoreTokens())
            {
                t[i++] = st.nextToken().toLowerCase();
            }
            
            setCallbackWhiteList(t);
        }
    }

    public int getMaxThreads()
    {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads)
    {
        this.maxThreads = maxThreads;
    }

    public int getPort()
    {
        // A stored port of 0 or less means unset, so 5088 is reported instead.
        if (port <=0) return DEFAULT_PORT;
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public int getMinThreads()
    {
        return minThreads;
    }

    public void setMinThreads(int minThreads)
    {
        this.minThreads = minThreads;
    }

    public boolean isCallbackWhiteListingEnabled()
    {
        return callbackWhiteListingEnabled;
    }

    public void setCallbackWhiteListingEnabled(
        boolean callbackWhiteListingEnabled)
    {
        this.callbackWhiteListingEnabled = callbackWhiteListingEnabled;
    }

    public String[] getCallbackWhiteList()
    {
        return callbackWhiteList;
    }

    /**
     * persist reads the length of this array, so it must not be null when persist runs.
     */
    public void setCallbackWhiteList(String[] callbackWhiteList)
    {
        this.callbackWhiteList = callbackWhiteList;
    }

    /**
     * Persist FormsDirector settings to the online profile and save it
     * 
     * @throws IOException
     */
    public void persist() throws IOException
    {
        OnlineProfile profile = OnlineProfile.getInstance();

        // The raw field is written, so an unset port is stored as "0". The constructor skips that
        // value again, leaving getPort on the default.
        profile.setProfileSetting("formsdirector.port", port + "");
        profile.setProfileSetting("formsdirector.minThreads", minThreads + "");
        profile.setProfileSetting("formsdirector.maxThreads", maxThreads + "");

        profile.setProfileSetting("formsdirector.maxIdleTimeout", maxIdleTimeout + "");
        profile.setProfileSetting("formsdirector.scavengePeriod", scavengePeriod + "");

        profile.setProfileSetting("formsdirector.maxFileUploadSize", maxFileUploadSize + "");

        profile.setProfileSetting("formsdirector.maxFormContentSize", maxFormContentSize + "");
        
        profile.setProfileSetting("formsdirector.maxTotalCacheSize", maxTotalCacheSize + "");

        profile.setProfileSetting("formsdirector.callback.whitelisting.enabled", callbackWhiteListingEnabled + "");
        
        // Joins the entries back with '|', the format the constructor splits. An empty array
        // writes an empty string, which reads back as an empty list.
        String whiteList = callbackWhiteList.length == 0 ? "" : callbackWhiteList[0];
        
        for (int i = 1; i < callbackWhiteList.length; i++)
        {
            whiteList += "|" + callbackWhiteList[i];
        }
        
        profile.setProfileSetting("formsdirector.callback.whitelist", whiteList);
        
        // Every value is set in memory first, then one save rotates the backups of the profile
        // file and rewrites it.
        profile.save();

        // When the static flag on OnlineProfile is set, each persist bumps
        // RequestComposerSettings.counter; this line is not reached if save throws.
        if (OnlineProfile.persistCounterEnabled)
        {
            RequestComposerSettings.counter++;
        }
    }
}
