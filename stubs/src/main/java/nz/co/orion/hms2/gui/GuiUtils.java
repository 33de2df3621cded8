/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.gui.GuiUtils: cursors.
 */
package nz.co.orion.hms2.gui;

import java.awt.Component;
import java.awt.Cursor;

public class GuiUtils {

    public static Cursor getCustomWaitCursor() {
        return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    }

    public static Cursor getCustomDefaultCursor() {
        return Cursor.getDefaultCursor();
    }

    public static void setCursor(Cursor cursor, Component component) {
        if (component != null) {
            component.setCursor(cursor);
        }
    }
}
