/*
 * Stand-in for the maker's common library net.zalnoren.common.lang.StringUtils, handing on to
 * commons-lang.
 */
package net.zalnoren.common.lang;

public class StringUtils extends org.apache.commons.lang.StringUtils {
}
