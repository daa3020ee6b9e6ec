package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Dependencies;
import com.obvelor.util.StrUtil;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.cpdlg.PackageBrowser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shows a splash screen that is painted with the Lisa background as well as the
 * various project component versions.
 *
 */
public final class Splash implements SwingConstants {

    @NonNls
    public static final String copyrightNotice = "Copyright 1998 - 2013 Example Corp.  All rights reserved";

    private static final Log log = LogFactory.getLog("com.obvelor.lisa.gui.Splash");
    private static final String VERSIONS_TITLE = ModuleCore.resources.get("gui.Splash.SplashComponent.title");
    /**
     * Loaded once when the class loads; its icon width and height become every SplashComponent's
     * preferred size, and so the size of each splash window.
     */
    private static final ImageIcon background = loadSplash();
    /**
     * Chosen once when the class loads, so a license loaded later does not change the product text
     * painted on later splashes.
     */
    private static final String product = determineProduct();

    /**
     * The fourth constructor argument is alpha: BOX_COLOR is black at 50 of 255, a translucent
     * shade behind the extra text.
     */
    private static final Color
        COPY_COLOR = new Color(34, 70, 94, 210) // middle blue
        , BOX_COLOR = new Color(0, 0, 0, 50)
        , EXTRA_TEXT_COLOR = new Color(255, 255, 122)
        , BUILD_LIC_COLOR = COPY_COLOR
        ;

    static final Color COMP_COLOR = new Color(34, 70, 94, 255); // middle blue

    static {
        // Starts the version scan on its own thread when the class loads, so the classpath search
        // runs while windows are being built. Readers wait for it through cvLatch in
        // getComponentVersions.
        new Thread(ModuleCore.resources.get("autogen.gui.Splash.str.9")) {
            public void run() {
                constructComponentVersions();
            }
        }.start();
    }

    private static void constructComponentVersions() {
        // Publishes the table first and only then releases the latch, so a waiter woken by
        // countDown sees the finished array.
        componentVersions = findBuildInfo();
        cvLatch.countDown();
    }

    /**
     * Returns one {component, buildNumber} row per matching file that was found. "core" comes
     * first and the rest follow in sorted order; for example, versions {b, core, a} give rows
     * core, a, b. A file that fails to load is logged and left out, and a file without
     * lisa.build.number gets "unknown". With no matches it returns a zero-length array.
     */
    private static String[][] findBuildInfo() {
        Map<String, String> versions = new HashMap<String, String>();
        long start = System.currentTimeMillis();
        List<String> list = getBuildInfoFiles();
        ClassLoader cl = buildSpecialClassLoader();
        for (String buildInfoFile : list) {
            if (log.isDebugEnabled()) {
                log.debug("Found build info file - " + buildInfoFile);
            }
            Matcher matcher = BUILD_INFO_FILE.matcher(buildInfoFile);
            if (matcher.matches()) {
                // group(1) is the text between "buildinfo-" and ".txt", which is used as the
                // component key.
                String comp = matcher.group(1);
                URL url = loadResource(cl, buildInfoFile);
                if (url != null) {
                    try (InputStream is = url.openStream()) {
                        Properties buildInfoProps = new Properties();
                        buildInfoProps.load(is);
                        // A second file with the same component key overwrites the earlier entry
                        // in the map.
                        versions.put(comp, buildInfoProps.getProperty("lisa.build.number", "unknown"));
                    } catch (IOException e) {
                        log.error("unable to load version information for " + comp, e);
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Finished searching for build info in " + (System.currentTimeMillis() - start) + "ms");
        }
        List<String> keys = new ArrayList<String>();
        keys.addAll(versions.keySet());
        // Sized to the number of distinct keys, so every row is filled by the two loops below.
        String[][] results = new String[keys.size()][2];
        int i = 0;
        // "core" is taken out before sorting so that it keeps slot 0 and the sort orders only the
        // rest.
        if (keys.contains("core")) {
            keys.remove("core");
            results[i][0] = "core";
            results[i][1] = versions.get(results[i][0]);
            i++;
        }
        Collections.sort(keys);
        for (String key : keys) {
            results[i][0] = key;
            results[i][1] = versions.get(results[i][0]);
            i++;
        }
        return results;
    }

    private static String[][] componentVersions;
    /**
     * Has a count of one and is released once, by constructComponentVersions when the scan ends.
     */
    private static CountDownLatch cvLatch = new CountDownLatch(1);

    /**
     * Waits at most 5 seconds. If the scan has not finished by then, or the wait is interrupted,
     * it returns whatever componentVersions holds at that moment, which may be null.
     */
    public static String[][] getComponentVersions() {
        try {
            cvLatch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
        }
        return componentVersions;
    }

    /**
     * Class loader used to look up the build info files.
     */

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DP", justification = "Classloader creation for verion info doesn't use a SecurityManager.")
    static ClassLoader buildSpecialClassLoader() {
        return Dependencies.getClassLoader();
    }

    /**
     * Tries the name as given first, then as a path: every dot becomes a slash except the last,
     * which is restored as the extension dot. Example: "com.obvelor.lisa.buildinfo-core.txt" becomes
     * "com/obvelor/lisa/buildinfo-core.txt".
     */
    public static URL loadResource(ClassLoader cl, String buildInfoFile) {
        URL url = cl.getResource(buildInfoFile);
        if (url == null) {
            // maybe it is a/b/c/d/blah
            String urlFn = buildInfoFile.replace('.', '/');
            StringBuilder sb = new StringBuilder(urlFn);
            sb.setCharAt(urlFn.lastIndexOf('/'), '.');
            url = cl.getResource(sb.toString());
        }
        return url;
    }

    @NonNls
    public static final Pattern BUILD_INFO_FILE = Pattern.compile("com.obvelor.lisa.buildinfo-(.*).txt");

    private static volatile List<String> buildInfoFiles;

    @NonNls
    public static List<String> getBuildInfoFiles() {
        // Built the first time a call finds the field null, then cached in the volatile field;
        // later calls return that same list.
        if (buildInfoFiles == null) {
            ClasspathFilter filter = new ClasspathFilter("buildinfo-", ".txt", "com.obvelor.lisa", null, false, PackageBrowser.getDefaultInstance());
            buildInfoFiles = filter.makeList(true);
        }
        return buildInfoFiles;
    }

    private static String getMainWindowTitle() {
        return ModuleCore.resources.get("splash.title");
    }

    /**
     * Show a splash screen.
     */

    public static SplashThing showSplash(boolean isAbout) {
        return showSplash(null, isAbout);
    }

    /**
     * Show a splash screen.
     */

    public static SplashThing showSplash(LisaFrame mgr) {
        return showSplash(mgr, true);
    }

    /**
     * Show a splash screen.
     */

    public static SplashThing showSplash(JFrame mgr, boolean isAbout) {
        // Without an owner it opens a stand-alone SplashFrame; with an owner it opens a
        // SplashDialog whose modality follows isAbout. For a modal dialog, setVisible returns only
        // after the dialog closes, so the lines below run after that.
        Window splashWindow = mgr == null ? new SplashFrame(isAbout) : new SplashDialog(mgr, isAbout);
        splashWindow.setVisible(true);
        splashWindow.toFront();
        // Every window type built here implements SplashThing, so the cast holds.
        splashThing = (SplashThing) splashWindow;
        return splashThing;
    }

    public static SplashThing splashThing;

    private static ImageIcon loadSplash() {
        return ModuleCore.resources.getIcon("autogen.gui.Splash.str.10");
    }

    private static String determineProduct() {
        // Editions 0 and 6 each pick their own text. Any other edition, or no license at all,
        // falls through to the default text.
        if (Environment.isLicenseLoaded()) {
            if (Environment.getEdition() == 0) {
                return ModuleCore.resources.get("autogen.gui.Splash.str.11");
            } else if (Environment.getEdition() == 6) {
                return ModuleCore.resources.get("autogen.gui.Splash.str.12");
            }
        }
        return ModuleCore.resources.get("autogen.gui.Splash.str.13");
    }

    /**
     * A Splash to use for inside frame, as info top level frame, etc
     */

    public static class SplashComponent extends JComponent implements ActionListener {
        private boolean about;
        private boolean painted;
        private int centerOn;
        private String extraText;
        private RollingList rollingList;
        private Timer timer;
        private Font caSans26;
        private Font caSans20;

        public SplashComponent(boolean isAbout) {
            about = isAbout;
            painted = false;
            // Half the background width, for example 250 for a 500-pixel image. All centered text
            // is placed around this x.
            centerOn = getPreferredSize().width / 2;
            rollingList = null;
            timer = null;
            if (about) {
                // Only about mode asks for versions, and this can block the constructing thread
                // for up to 5 seconds. With null or empty versions there is no list and no timer.
                String[][] versions = getComponentVersions();
                if (versions != null && versions.length > 0) {
                    rollingList = new RollingList(VISIBLE_ITEMS, versions);
                    // A Swing timer firing every 96 ms, roughly ten list frames a second, on the
                    // event thread.
                    timer = new Timer(96, this);
                    timer.start();
                }
            }
            // English locales try the fonts bundled on the classpath. Any failure while loading
            // them falls back to bold Arial, and other locales use bold Serif.
            if (Locale.getDefault().toString().startsWith("en")) {
                try  {
                    InputStream is = getClass().getResourceAsStream("/com/obvelor/lisa/resources/font/CA Sans-Bold.ttf");
                    Font caSansBold = Font.createFont(Font.TRUETYPE_FONT, is);
                    is = getClass().getResourceAsStream("/com/obvelor/lisa/resources/font/CA Sans-Regular.ttf");
                    Font.createFont(Font.TRUETYPE_FONT, is);
                    // Both sizes are derived from the bold font, at 30.5 and 24.5 points.
                    caSans26 = caSansBold.deriveFont(Font.PLAIN, 30.5f);
                    caSans20 = caSansBold.deriveFont(Font.PLAIN, 24.5f);
                } catch (Exception e) {
                    log.info(e);
                    caSans26 = new Font("Arial", Font.BOLD, 26);
                    caSans20 = new Font("Arial", Font.BOLD, 20);
                }
            } else {
                caSans26 = new Font("Serif", Font.BOLD, 26);
                caSans20 = new Font("Serif", Font.BOLD, 20);
            }
        }

        /**
         * Stops the animation timer so it no longer drives repaints. Without a timer this does
         * nothing.
         */
        void cleanup() {
            if (timer != null) {
                timer.stop();
            }
        }

        /**
         * Only the timer calls this, and the timer exists only when rollingList was created, so
         * rollingList is non-null here.
         */
        public void actionPerformed(ActionEvent event) {
            rollingList.nextFrame();
            repaint();
        }

        public boolean isAbout() {
            return about;
        }

        /**
         * Before the first paint the text is only stored; paint shows it. After that, each change
         * triggers a repaint.
         */
        public void setText(String text) {
            extraText = text;
            if (painted) {
                repaint();
            }
        }

        public void paint(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics;

            int offset = 1;

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            g2.drawImage(background.getImage(), 0, 0, background.getImageObserver());
            int componentListHeight = 0;

            if (isAbout() && rollingList != null) {
                Dimension pref = rollingList.getPreferredSize();
                g2.setFont(new Font("Arial", Font.BOLD, 11));
                // The list is at least as wide as the title plus 20 pixels of margin.
                int w = Math.max(pref.width, g2.getFontMetrics().stringWidth(ModuleCore.resources.get("gui.Splash.SplashComponent.title")) + 20);
                int fmH = g2.getFontMetrics().getHeight() + 12;
                // The list gets the space below y=155 minus the title band. For example, a
                // 400-pixel-high image with fmH 26 gives 400-155-26=219.
                componentListHeight = getPreferredSize().height - 155 - fmH;
                // Centers the list box. For example, with centerOn 250 and w 200, x=250-103=147,
                // rx=147+193=340, and after the +6 on the next lines x=153.
                int x = centerOn - (w + 6) / 2;
                int rx = x + w - 7;
                int tw = g2.getFontMetrics().stringWidth(VERSIONS_TITLE);
                int tx = (w - tw - 7) / 2 - 2;
                x += 6;
                int y = 155 + g2.getFontMetrics().getMaxAscent() + 8;
                g2.setColor(COMP_COLOR);
                g2.drawLine(x, y, rx, y);
                y -= 2;

                g2.setColor(COMP_COLOR);
                g2.drawString(VERSIONS_TITLE, x + tx, y);
                // Shifts the origin so the list paints at its own (0,0). The reverse translate
                // below restores component coordinates for the drawing that follows.
                g2.translate(x, y + 5);
                rollingList.setBounds(0, 0, w - 11, componentListHeight - 24);
                rollingList.paint(g2);
                g2.translate(-x, -(y + 5));
            }

            g2.setFont(caSans20);
            FontMetrics fm = g2.getFontMetrics();
            String[] parts = product.split("\n");
            int ph = parts.length * fm.getHeight();
            int phs = 83;
            int phb = 127;

            // Vertically centers the product lines in a band that starts at phb and is phs high.
            // For example, two lines of 30 pixels give ph=60 and y=(83-60)/2+127=138; in about
            // mode y=(130-60)/2+80=115.
            int y = (phs - ph) / 2 + phb;

            if (isAbout()) {
                phs = 130;
                phb = 80;
                y = (phs - ph) / 2 + phb;
            }

            // y is a text baseline and moves down one font height for each line of product text.
            for (String part : parts) {
                int x = centerOn - fm.stringWidth(part) / 2;
                g2.setColor(COMP_COLOR);
                g2.drawString(part, x, y);
                y += fm.getHeight();
            }

            g2.setFont(caSans26);
            g2.setColor(COMP_COLOR);
            String lisaVersion = StrUtil.safeString(ModuleLegacy.resources.get("lisaframe.testmanager.title") + 
            		" " + Environment.getVersionNumber() );
            int x = centerOn - g2.getFontMetrics().stringWidth(lisaVersion) / 2;
            // Fixed baseline for the version title, whatever the mode.
            y = 68;
            g2.drawString(lisaVersion, x, y);

            String text = Environment.getBuildText();
            if (text != null && text.length() > 0) {
                g2.setFont(new Font("Arial", Font.BOLD, 11));
                g2.setColor(EXTRA_TEXT_COLOR);
                int textW = g2.getFontMetrics().stringWidth(text);
                x = centerOn - textW / 2;
                // offset is 1, so the build text baseline is y=121.
                y = 40 + (offset * 81);
                g2.drawString(text, x, y);
            }

            g2.setFont(new Font("Arial", Font.PLAIN, 11));
            // The year argument is the current calendar year, raised to the floor given in
            // Math.max if it is lower.
            String copyrightMsg = ModuleCore.resources.get("gui.Splash.copyright.watermark", new Object[]{Integer.valueOf(Math.max(2002, Calendar.getInstance().get(Calendar.YEAR)))});
            fm = g2.getFontMetrics();
            int fontHeight = fm.getHeight();
            int bbw = getPreferredSize().width - 12;
            int cw = fm.stringWidth(copyrightMsg);
            int cdw = cw / 2;
            x = (bbw - cw) / 2;
            y = getPreferredSize().height - fontHeight - 6;

            g2.setColor(COPY_COLOR);
            // y is the top of the bottom line slot; adding the max ascent turns it into a
            // baseline.
            g2.drawString(copyrightMsg, x, y + g2.getFontMetrics().getMaxAscent() + 1);

            x += cdw;


            if (extraText != null) {
                g2.setFont(new Font("Arial", Font.ITALIC, 11));
                fm = g2.getFontMetrics();
                x = (bbw - fm.stringWidth(extraText)) / 2;
                y = getPreferredSize().height - (fontHeight * 2) - 8;
                drawRoundRect(g2, 6, y, bbw, fontHeight);

                g2.setColor(BUILD_LIC_COLOR);
                g2.drawString(extraText, x, y + fm.getAscent());
            }

            // Set after the first full paint so that setText starts asking for repaints.
            painted = true;
        }

        private void drawRoundRect(Graphics g, int x, int y, int w, int h) {
            g.setColor(BOX_COLOR);
            g.fillRoundRect(x, y, w, h, 5, 5);
            g.setColor(COPY_COLOR);
            g.drawRoundRect(x, y, w, h, 5, 5);
        }

        /**
         * The size comes only from the background image, so the windows built around this
         * component take the image's size.
         */
        public Dimension getPreferredSize() {
            return new Dimension(background.getIconWidth(), background.getIconHeight());
        }

        /**
         * Tells Swing the component fills its own bounds, so what lies beneath is not painted
         * first.
         */
        public boolean isOpaque() {
            return true;
        }
    }

    /**
     * A plain owned window that is not created by showSplash. Any key press or mouse click closes
     * it.
     */
    public static class SplashWindow extends Window implements SplashThing {

        private final SplashComponent splashComponent;

        public SplashWindow(JFrame frame, boolean isAbout) {
            super(frame);
            setLayout(new BorderLayout());
            splashComponent = new SplashComponent(isAbout);
            add(splashComponent, BorderLayout.CENTER);
            // pack runs before centering so the window size is known. Passing null to
            // setLocationRelativeTo centers it on the screen.
            pack();
            setLocationRelativeTo(null);
            addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent evt) {
                    // Closes the window directly, without the timer stop and static reset that
                    // disposeSplash does.
                    dispose();
                }
            });

            /**
             * Dismiss the dialog when we click on it. We can safely call this
             * here since the event has to occur after the dialog is up and
             * running.
             */
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evt) {
                    dispose();
                }
            });
        }

        @Override
        public Dimension getPreferredSize() {
            return splashComponent.getPreferredSize();
        }

        public Window getWindow() {
            return this;
        }

        /**
         * Used to put specific data onto the splash screen.
         */

        public void print(String text) {
            splashComponent.setText(text);
        }

        /**
         * Stops the timer, clears the shared splashThing handle, and then releases the window.
         */
        public void disposeSplash() {
            splashComponent.cleanup();
            splashThing = null;
            dispose();
        }

        public void bringToFront() {
            toFront();
        }

    }

    /**
     * Undecorated, not resizable, and ignores the close button. With no key or mouse listeners, it
     * closes only through disposeSplash.
     */
    public static class SplashFrame extends JFrame implements SplashThing {

        private final SplashComponent splashComponent;

        public SplashFrame(boolean isAbout) {
            super(getMainWindowTitle());
            setUndecorated(true);
            setResizable(false);
            setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            // Shows the wait cursor over the splash while the application starts.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            splashComponent = new SplashComponent(isAbout);
            getContentPane().add(splashComponent);
            pack();
            setLocationRelativeTo(null);
        }

        public Window getWindow() {
            return this;
        }

        /**
         * Used to put specific data onto the splash screen.
         */

        public void print(String text) {
            splashComponent.setText(text);
        }

        public void disposeSplash() {
            splashComponent.cleanup();
            splashThing = null;
            dispose();
        }

        public void bringToFront() {
            toFront();
        }

    }

    public static class SplashDialog extends JDialog implements SplashThing {

        private final SplashComponent splashComponent;

        public SplashDialog(JFrame owner, boolean isAbout) {
            // The boolean is JDialog's modal flag, so an about dialog blocks input to its owner
            // until it closes.
            super(owner, isAbout);
            setTitle(getMainWindowTitle());
            setResizable(false);
            setUndecorated(true);
            splashComponent = new SplashComponent(isAbout);
            getContentPane().add(splashComponent, BorderLayout.CENTER);
            // Closes the window directly, without the timer stop and static reset that
            // disposeSplash does.
            addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent evt) {
                    dispose();
                }
            });
            /**
             * Dismiss the dialog when we click on it. We can safely call this
             * here since the event has to occur after the dialog is up and
             * running.
             */
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evt) {
                    dispose();
                }
            });
            // pack runs after the content and listeners are added and before centering, so the
            // centering uses the final size.
            pack();
            setLocationRelativeTo(null);
        }

        public Window getWindow() {
            return this;
        }

        /**
         * Used to put specific data onto the splash screen.
         */

        public void print(String text) {
            splashComponent.setText(text);
        }

        public void disposeSplash() {
            splashComponent.cleanup();
            splashThing = null;
            dispose();
        }

        public void bringToFront() {
            toFront();
        }

    }

    /**
     * A shared handle over the splash window types, so callers can update text, raise or close a
     * splash without knowing which kind it is.
     */
    public static interface SplashThing {
        Window getWindow();

        void print(String s);

        void bringToFront();

        void disposeSplash();
    }

    /**
     * Passed as the first argument to every RollingList created by SplashComponent.
     */
    private static final int VISIBLE_ITEMS = 15;
}
