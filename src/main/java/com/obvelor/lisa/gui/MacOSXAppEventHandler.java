/*
 * Connects the macOS application menu and dock events to the application. The About item shows the
 * splash screen and opening files from the system loads the first one into an editor. A quit
 * request exits only if the main frame agrees to close. Registration happens once, in the
 * constructor.
 */
package com.obvelor.lisa.gui;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.OpenFilesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.Utilities;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Mac OSX Application Handler Bindings
 *
 */
public class MacOSXAppEventHandler {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Co.  All rights reserved";

    protected Log log = LogFactory.getLog("com.obvelor.lisa.gui.MacOSXAppEventHandler");

    /**
     * Register to Mac OS X Application events via com.apple.eawt.Application.
     */
    public MacOSXAppEventHandler() {
        // When Utilities.isJVMVersion14Plus() returns false, no handlers are registered and the
        // platform defaults stay in effect.
        if (!Utilities.isJVMVersion14Plus())
            return;

        Application app = Application.getApplication();

        // Passing null clears the handler for the Preferences menu item.
        app.setPreferencesHandler(null);
        app.setAboutHandler(new AboutHandler() {
            public void handleAbout(AppEvent.AboutEvent aboutEvent) {
                // Show the Title Splash
                Splash.showSplash(LisaFrame.getMe());
            }
        });

        app.setOpenFileHandler(new OpenFilesHandler() {
            public void openFiles(AppEvent.OpenFilesEvent event) {
                // Only the first file of a multi-file open event is loaded; the rest are ignored,
                // and an empty list does nothing.
                if (event.getFiles().size() > 0)
                    GuiMenuBar.loadDocIntoEditorByType(((File) event.getFiles().get(0)).getAbsolutePath());
            }
        });

        app.setQuitHandler(new QuitHandler() {
            public void handleQuitRequestWith(AppEvent.QuitEvent quitEvent, QuitResponse quitResponse) {
                // Exit happens only when closeApplication agrees; otherwise the quit is
                // cancelled.
                if (LisaFrame.getMe().closeApplication())
                    System.exit(0);
                else
                    quitResponse.cancelQuit();
            }
        });
    }

}
