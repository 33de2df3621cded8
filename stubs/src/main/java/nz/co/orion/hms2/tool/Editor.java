/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.tool.Editor: a tool page with a title and a
 * user interface that loads and stores settings.
 */
package nz.co.orion.hms2.tool;

import java.util.Properties;

import javax.swing.JComponent;

public interface Editor {

    String getTitle();

    JComponent getUserInterface();

    void load(Properties properties, String selector);

    void store(Properties properties, String selector);

    void clear();

    boolean hasChanged();
}
