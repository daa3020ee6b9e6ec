package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Utilities;

import java.awt.Desktop;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens a page in the system's default browser.  Runs on its own thread (see
 * {@link ClientUtils#launchBrowser}), since starting a browser may take a while.
 */
class LaunchBrowserThread implements Runnable {

    private static final Log cat = LogFactory.getLog(LaunchBrowserThread.class);

    private final String pageURL;

    LaunchBrowserThread(String pageURL) {
        this.pageURL = pageURL;
    }

    public void run() {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                // URI rejects spaces, so they are encoded as %20. Other characters a URI does not
                // allow still throw and end up in the log below.
                Desktop.getDesktop().browse(new URI(pageURL.replace(" ", "%20")));
                return;
            }
            // without desktop support, the platform's own opener is used
            String[] cmd;
            if (Utilities.isWindows()) {
                cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", pageURL };
            } else if (Utilities.isOSX()) {
                cmd = new String[] { "open", pageURL };
            } else {
                cmd = new String[] { "xdg-open", pageURL };
            }
            // The command is started without waiting for it or reading its output.
            Runtime.getRuntime().exec(cmd);
        } catch (Exception ex) {
            // Failures are only logged; this runs on its own thread, so nobody waits for a result.
            cat.error(ModuleLegacy.resources.get("gui.cliutils.launchprob", new String[] { pageURL }), ex);
        }
    }
}
