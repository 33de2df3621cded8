/*
 * Keeps one shared set of key/value settings, loaded from a properties file in the configuration
 * directory. The file name comes from the online.profile.filename system property, or falls back
 * to online.profile. The single instance loads the file when it is constructed, and reload
 * replaces its contents. Changes through setProfileSetting stay in memory until save, which first
 * rotates up to five backup copies of the previous file. Reload, writes, key-list reads and prefix
 * reads synchronize on an instance lock.
 */
package nz.co.zalnoren.hmsonline.config;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import nz.co.zalnoren.hmsonline.startup.Environment;
import nz.co.orion.hms2.FileUtils;
import nz.co.orion.hms2.ProfileConstants;
import nz.co.orion.hms2.PropertiesUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class OnlineProfile
{
    /**
     * Stores name of the default online profile
     */
    public static final String DEFAULT_ONLINE_PROFILE_FILE="online.profile";

    /**
     * Stores name of property that defined the profile we are to use
     */
    public static final String ONLINE_PROFILE_FILE="online.profile.filename";
    
    /**
     * Logger
     */
    private static final Log LOG = LogFactory.getLog(OnlineProfile.class);

    /**
     * Stores instance of this class (singleton)
     */
    private static volatile OnlineProfile instance=null;

    /**
     * Lock
     */
    private final Object lock=new Object();

    /**
     * Properties
     */
    private Properties properties;

    /**
     * FileName
     */
    private String fileName;

    /**
     * When set, persisting settings increments RequestComposerSettings.counter
     */
    public static boolean persistCounterEnabled;
    
    /**
     * Default constructor
     */
    private OnlineProfile()
    {
        try
        {
            // Check that one of the system properties is pointing to file
            fileName = System.getProperty(ONLINE_PROFILE_FILE);
            if ((fileName == null) || "".equals(fileName))
            {
                // Fall back to default profile
                fileName = DEFAULT_ONLINE_PROFILE_FILE;
            }

            reload();
        }
        catch ( IOException ex )
        {
            // The failure is only logged, so getInstance still returns an instance, and later
            // reads see whatever was loaded.
            LOG.error("IOException while loading the online profile", ex);
        }
    }

    /**
     * Static function that returns istance of this class
     *
     * @return instance of the OnlineProfile
     */
    public static OnlineProfile getInstance()
    {
        // Double checked locking on a volatile instance; the second null check under the class
        // lock is what prevents two constructions.
        if ( instance == null )
        {
            synchronized(OnlineProfile.class)
            {
                if ( instance == null )
                    instance = new OnlineProfile();
            }
        }

        return instance;
    }

    public void reload() throws IOException
    {
        File f = FileUtils.getFixedPath(Environment.resolvePath(Environment.CONF_DIR,fileName));

        synchronized(lock)
        {
            if ( properties != null )
                properties.clear();

            // A fresh Properties object is loaded, so keys removed from the file disappear instead
            // of lingering.
            properties = new Properties();
            PropertiesUtils.loadProfile(properties,f);
        }
    }

    public String getProfileSetting(String key)
    {
        String ret;

        // A null key returns null instead of reaching Properties, whose Hashtable lookup rejects
        // null keys.
        if ( key == null )
            ret = null;
        else
            ret = properties.getProperty(key);

        return ret;
    }

    public void setProfileSetting(String key,String value)
    {
        // Null keys or values are ignored without error, since Properties cannot hold null.
        if ( key!= null && value!=null )
            synchronized(lock)
            {
                properties.setProperty(key,value);
            }
    }

    public Properties getProfileSettings(String[] keys)
    {
        Properties p;

        // This is an identity comparison. Only the ALL_SETTINGS array itself selects the full
        // copy; another array with the same contents is treated as a key list.
        if ( keys == ProfileConstants.ALL_SETTINGS )
            p = (Properties)properties.clone(); // Returns a shallow copy of the properties
        else
        {
            p = new Properties();

            // A null or empty key array gives an empty result. Null keys and keys absent from the
            // profile are skipped, so the result may hold fewer entries than were asked for.
            if ( keys != null && keys.length != 0 )
            {
                synchronized(lock)
                {
                    for ( int i = 0; i < keys.length; i++ )
                    {
                        if ( keys[i] != null )
                        {
                            String s = properties.getProperty(keys[i]);

                            if ( s != null )
                            {
                                p.setProperty(keys[i],s);
                            }
                        }
                    }
                }
            }
        }
        
        return p;
    }

    public Properties getProfileSettingsByPrefix(String prefix)
    {
        Properties p;

        p = new Properties();

        // A null or whitespace-only prefix returns an empty result. Otherwise the prefix is
        // matched untrimmed, so " form" matches only keys that start with a space.
        if (( prefix != null ) && ( prefix.trim().length() != 0 ))
        {
            synchronized(lock)
            {
                Iterator it = properties.keySet().iterator();

                while( it.hasNext() )
                {
                    String key = (String)it.next();

                    if ( key.startsWith(prefix) ) p.put(key,properties.get(key));
                }
            }
        }
        
        return p;
    }

    
    public void save() throws IOException
    {
       
            // The current file is moved to _Backup_1 before the new contents are written, so if
            // storing fails, the previous settings survive only in that backup.
            File file = backupProfileFile(fileName);//now need to get the correct directory of our profile
            LOG.debug("saveFile name=" + file.getAbsolutePath());
            PropertiesUtils.storeProfile(properties,file);
    }
    
    /**
     * Rotates the existing backups of the profile file (up to _Backup_5),
     * moves the current profile file to _Backup_1 and returns the profile file.
     */
    private static File backupProfileFile(String fileName) throws IOException
    {
        String dir = Environment.getHmsonlineBase() + File.separator + Environment.CONF_DIR;
            File tmpDir = FileUtils.getFixedPath(dir);
            File file = FileUtils.getFixedPath(tmpDir, fileName);
            
            if (file.exists()) // backup the current file
            {
                // The backup tag goes before the last dot, so "online.profile" gives
                // "online_Backup_5.profile". A name without a dot gets the tag appended at its
                // end.
                int index = fileName.lastIndexOf('.');
                
                if (index < 0)
                {
                    index = fileName.length();
                }
                
                int i = 5;
                String backupFileName = fileName.substring(0, index) + "_Backup_" + i + fileName.substring(index);
                index = fileName.lastIndexOf('.');
                
                if (index < 0)
                {
                    index = fileName.length();
                }
                
                File nextFile = FileUtils.getFixedPath(tmpDir, backupFileName);
                
                // Walks from _Backup_4 down to _Backup_1, moving each existing copy up one number
                // after deleting its target, so the old _Backup_5 is dropped. Gaps are kept: with
                // only _1 and _3 present, they become _2 and _4.
                while (--i > 0)
                {
                    backupFileName = fileName.substring(0, index) + "_Backup_" + i + fileName.substring(index);
                    File curFile = FileUtils.getFixedPath(tmpDir, backupFileName);
                    
                    if (curFile.exists())
                    {
                        if (nextFile.exists())
                        {
                            nextFile.delete();
                        }
                        
                        // A failed rename is retried once before giving up with an IOException.
                        if (!curFile.renameTo(nextFile))
                        {
                            if (!curFile.renameTo(nextFile))
                            {
                                throw new IOException("Failed to backup old save file " + curFile.getAbsolutePath());
                            }
                        }
                    }
                    
                    nextFile = curFile;
                }
                
                
                // After the loop, nextFile names _Backup_1, which was already moved up if it
                // existed. It is deleted regardless before the current file takes its name.
                if (nextFile.exists())
                {
                    nextFile.delete();
                }
                
                if (!file.renameTo(nextFile))
                {
                    if (!file.renameTo(nextFile))
                    {
                        throw new IOException("Failed to backup old save file " + file.getAbsolutePath());
                    }
                }
            }
            
        
        // When no profile file exists yet, nothing is rotated and the path is returned for a first
        // write.
        return file;
    }
}
