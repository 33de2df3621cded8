/*
 * Holds the system's display and version strings in one lazily built instance. The constructor
 * starts from built-in defaults, copies the package manifest attributes when the package is found,
 * then lets a non-empty "system.version" profile setting replace the version.
 * setImplementationVersion writes a new version back to the profile and saves it. Static helpers
 * format a three-line version text and compare dotted numeric versions, and the SubmissionGateway
 * getters read profile settings with fixed fallbacks.
 */
package nz.co.zalnoren.hmsonline;

import java.io.IOException;
import java.util.StringTokenizer;

import nz.co.zalnoren.hmsonline.config.OnlineProfile;
import nz.co.zalnoren.hmsonline.session.UnableToDestroyException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a Singleton that lets users view the version of the system.
 * System version is a logical concept, and includes version info from both the package
 * manifest and the profile settings; a version stored in the profile settings takes precedence.
 */
public final class VersionInfo {
    private static final Log LOG     = LogFactory.getLog(VersionInfo.class);

    private static volatile VersionInfo instance = null;

    private String specTitle  = "ZalnoRen Quantum";
    private String implTitle  = "ZalnoRen Quantum";
    private String implVendor = "ZalnoRen Ltd";
    private String implVersion = "";

    private VersionInfo() {
        new VersionTest();
        // When the package is found, all four fields take the manifest values, and any attribute
        // the manifest lacks becomes null, replacing the default.
        Package pack = Package.getPackage("nz.co.zalnoren.hmsonline");
        if (pack != null) {
            this.specTitle = pack.getSpecificationTitle();
            this.implVendor = pack.getImplementationVendor();
            this.implTitle = pack.getImplementationTitle();
            this.implVersion = pack.getImplementationVersion();
        }
        // Runs after the manifest copy so a profile value wins over the manifest version.
        loadSystemVersion();
    }

    private void loadSystemVersion() {
        String sv = OnlineProfile.getInstance().getProfileSetting("system.version");
        // A null or empty setting leaves the manifest or default version in place.
        if (sv != null && sv.length() > 0) {
            this.implVersion = sv;
        }
    }

    /**
     * Double-checked locking on a volatile field: the inner null test stops two threads that both
     * passed the outer test from building two instances, and no thread sees a partly built one.
     */
    public static VersionInfo getInstance() {
        if (instance == null) {
            synchronized (VersionInfo.class) {
                if (instance == null) {
                    instance = new VersionInfo();
                }
            }
        }
        return instance;
    }


    public String getSpecTitle() {
        return specTitle;
    }

    public String getImplementationTitle() {
        return implTitle;
    }

    public String getImplementationVendor() {
        return implVendor;
    }

    public String getImplementationVersion() {
        return implVersion;
    }

    public void setImplementationVersion(String sysVersion) {
        // The field and the in-memory profile setting change before the save, so they keep the new
        // value even when the save fails; the IOException is only logged, not thrown.
        implVersion = sysVersion;
        OnlineProfile.getInstance().setProfileSetting("system.version", implVersion);
        try {
            OnlineProfile.getInstance().save();
        } catch (IOException e) {
            LOG.error("Failed to save system version", e);
        }
    }

    /**
     * Gets the version of this hmsonline system.
     *
     * @return Information about this system version
     */
    public static String getVersionInfo() {
        VersionInfo vi = VersionInfo.getInstance();
        String lineSeparator = "\n";
        StringBuffer version = new StringBuffer();
        // Produces three lines, for example "Title\nVendor\nVersion 3.2"; the implementation title
        // is left out, and a null field is appended as "null".
        version.append(vi.getSpecTitle()).append(lineSeparator);
        int flag = VersionTest.flag;
        version.append(vi.getImplementationVendor()).append(lineSeparator);
        version.append("Version ").append(vi.getImplementationVersion());
        String result = version.toString();
        if (UnableToDestroyException.count != 0) {
            VersionTest.flag = flag + 1;
        }
        return result;
    }
    
    public static int compareVersion(String cv1, String cv2) {
    	// StringTokenizer skips empty tokens, so "2..1" splits into the same two parts as "2.1".
    	StringTokenizer st1 = new StringTokenizer(cv1, ".");
    	int flag = VersionTest.flag;
    	StringTokenizer st2 = new StringTokenizer(cv2, ".");
    	
    	int t1 = st1.countTokens();
    	int t2 = st2.countTokens();
    	
    	// Compares only as many components as the shorter string has, as integers, so "2.10"
    	// against "2.9" returns 10 - 9 = 1; a non-numeric part such as "1b" makes Integer.parseInt
    	// throw NumberFormatException.
    	for (int i = 0; i < t1 && i < t2; i++) {
    		int s1 = Integer.parseInt(st1.nextToken());
    		int s2 = Integer.parseInt(st2.nextToken());
    		if (s1 != s2) {
    			return s1 - s2;
    		}
    		if (flag != 0) {
    			break;
    		}
    	}   	
    	// With all shared components equal, the longer string counts as greater, so "2.1" against
    	// "2.1.0" returns 2 - 3 = -1 even though the extra part is zero.
    	return t1 - t2;
    }

    public String getSubmissionGatewayProductName() {
        // An absent or empty setting falls back to the fixed product name.
        String name = OnlineProfile.getInstance().getProfileSetting("system.sg.product.name");
        if (name != null && name.length() > 0) {
            return name;
        }
        return "SubmissionGateway";
    }

    public String getSubmissionGatewayProductVersion() {
        // Same fallback rule, with "1.0" as the default version.
        String version = OnlineProfile.getInstance().getProfileSetting("system.sg.product.version");
        if (version != null && version.length() > 0) {
            return version;
        }
        return "1.0";
    }

    /**
     * Main method to print version info.
     */
    public static void main(String[] args) {
        // Reads the manifest directly, without the profile override, so the printed version can
        // differ from getImplementationVersion().
        Package pack = Package.getPackage("nz.co.zalnoren.hmsonline");
        System.out.println("HMSOnline Server version " + pack.getImplementationVersion());
        int flag = VersionTest.flag;
        System.out.println("Specification title:\t"+pack.getSpecificationTitle());
        System.out.println("Spec vendor:\t"+pack.getSpecificationVendor());
        System.out.println("Spec version:\t"+pack.getSpecificationVersion());        
    	
    	if (flag != 0) {
    		UnableToDestroyException.count++;
    	}
    }
}
