/*
 * Stand-in for the HMS installation's nz.co.orion.hms2.tool.PropertyPanel: a table of the JVM's
 * system properties.
 */
package nz.co.orion.hms2.tool;

import java.util.Properties;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class PropertyPanel {

    public JComponent buildUserInterface() {
        Properties properties = System.getProperties();
        TreeSet<String> names = new TreeSet<String>(properties.stringPropertyNames());
        Object[][] rows = new Object[names.size()][];
        int i = 0;
        for (String name : names) {
            rows[i++] = new Object[] {name, properties.getProperty(name)};
        }
        return new JScrollPane(new JTable(rows, new Object[] {"Property", "Value"}));
    }
}
