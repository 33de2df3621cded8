/*
 * Stand-in for the installer's launcher API com.install4j.api.launcher.StartupNotification: it
 * keeps the listener; nothing here calls it back.
 */
package com.install4j.api.launcher;

public class StartupNotification {

    /** Told the parameters of a later launch. */
    public interface Listener {
        void startupPerformed(String parameters);
    }

    private static Listener listener;

    public static void registerStartupListener(Listener startupListener) {
        listener = startupListener;
    }
}
