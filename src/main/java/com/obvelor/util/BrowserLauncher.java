package com.obvelor.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Opens a URL in the user's web browser.
 */
public final class BrowserLauncher
{
   private BrowserLauncher()
   {
   }

   /**
    * Uses the desktop browser where Java supports it, otherwise the platform's open command
    * (rundll32 on Windows, open on Mac OS, xdg-open elsewhere).
    */
   public static void openURL(String url) throws IOException
   {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
      {
         // URI.create throws IllegalArgumentException for a malformed URL.
         Desktop.getDesktop().browse(URI.create(url));
         return;
      }
      // A missing os.name falls through to xdg-open.
      String os = System.getProperty("os.name", "").toLowerCase();
      String[] cmd;
      if (os.startsWith("windows"))
         cmd = new String[] {"rundll32", "url.dll,FileProtocolHandler", url};
      else if (os.startsWith("mac"))
         cmd = new String[] {"open", url};
      else
         cmd = new String[] {"xdg-open", url};
      // The command runs in its own process. It is not waited for, and its exit status is not
      // read.
      Runtime.getRuntime().exec(cmd);
   }
}
