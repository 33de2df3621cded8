/*
 * Holds one public static counter, starting at zero, that VersionInfo reads and increments.
 */
package nz.co.zalnoren.hmsonline;

public class VersionTest {
	
	public static int flag = 0;
}
