// Stand-in for the host platform's com.garvozo.ignition.client.util.BrowserLauncher (not in the repository).
package com.garvozo.ignition.client.util;

import java.awt.Desktop;
import java.net.URI;

/** Opens a URL in the system's web browser. */
public class BrowserLauncher {

    public static void openURL(String url) throws Exception {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new UnsupportedOperationException("No web browser available to open " + url);
        }
        Desktop.getDesktop().browse(new URI(url));
    }
}
