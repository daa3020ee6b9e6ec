/*
 * Registers an install4j startup listener when constructed, so a later launch of the application
 * hands its arguments to this running instance. A blank argument string is only logged; otherwise
 * one surrounding pair of quotes is stripped and the result is opened in the editor by GuiMenuBar,
 * for example "my test.tst" (with quotes) is opened as my test.tst.
 */
package com.obvelor.lisa.gui;

import com.install4j.api.launcher.StartupNotification;

import org.apache.log4j.Logger;

public class WindowsAppEventHandler {
    private static Logger LOGGER = Logger.getLogger("com.obvelor.lisa.gui.WindowsAppEventHandler");

    public WindowsAppEventHandler() {
        StartupNotification.registerStartupListener(new Install4JWindowsEventAdaptor());
        LOGGER.debug("Registered startup listener");
    }

    class Install4JWindowsEventAdaptor implements StartupNotification.Listener {

        public Install4JWindowsEventAdaptor() {
        }

        public void startupPerformed(String args) {
            LOGGER.debug("Received startup event: '" + args + "'");
            if (args == null || args.trim().length() == 0) {
                LOGGER.debug("Someone launched another TestManager but we will just use this one (the singleton)");
                return;
            }
            //remove quotes at the end if there
            if (args.startsWith("\"")) {
                args = args.substring(1);
            }
            if (args.endsWith("\"")) {
                args = args.substring(0, args.length() - 1);
            }
            //open the passed document in the editor
            GuiMenuBar.loadDocIntoEditorByType(args);
        }
    }

}
