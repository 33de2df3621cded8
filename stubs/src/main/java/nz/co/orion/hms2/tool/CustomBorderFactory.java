/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.tool.CustomBorderFactory.
 */
package nz.co.orion.hms2.tool;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class CustomBorderFactory {

    public static Border createTitledBorder(String title) {
        return BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(" " + title + " "),
                BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }
}
