/*
 * Stand-in for the maker's common library net.zalnoren.common.utils.BrowserLauncher: opens a URL
 * with java.awt.Desktop, else with the machine's xdg-open.
 */
package net.zalnoren.common.utils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

public class BrowserLauncher {

    public static void openURL(String url) throws IOException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI.create(url));
        } else {
            new ProcessBuilder("xdg-open", url).inheritIO().start();
        }
    }
}
