/*
 * Static Swing helpers shared by client screens: theme and list colors, title panels, string and
 * array conversions, mouse checks, rendering hints, and launching a browser or an external script.
 * The color fields are public mutable statics that setGeneralTheme rewrites at run time, so code
 * that reads them later sees the new theme, while values already copied elsewhere keep the old
 * one. The getTitlePanel factories wrap LisaTitlePanel, a gradient panel with a white bold label,
 * and the multi-line panels split text on newlines into one label per row. launchBrowser
 * normalizes a URL and opens it on a daemon thread, and launchExternalProgram picks a command
 * template by operating system, fills it and runs it as a process.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.MaxPreferredWidthLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** reusable utils for client-side operations **/
public class ClientUtils {

    /**
     * Shared logger used by launchBrowser and launchExternalProgram for debug traces and the
     * unknown-OS warning.
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.ClientUtils");

    /** general color def **/
    public static Color WHITE = Color.white;
    public static Color BLACK = Color.black;
    public static Color RED = Color.red;
    public static Color GRAY = Color.gray;
    public static Color DOTTED_BORDER_COLOR = BLACK;

    public static Color GREEN = new Color(153, 204, 153);
    public static Color DARK_BLUE = new Color(51, 102, 153);
    public static Color OFF_WHITE = new Color(246, 238, 238);
    public static Color LIGHT_BLUE = new Color(152, 173, 212);

    // zebra col
    public static Color LISTCOLOR1 = OFF_WHITE;
    /**
     * Second zebra stripe color; setGeneralTheme replaces it with its stripe argument while
     * LISTCOLOR1 stays fixed.
     */
    public static Color LISTCOLOR2 = new Color(206, 219, 244);

    // system properties holding the launch command templates
    private static final String WINDOZE_SCRIPT_LAUNCH = "lisa.tm.exec.win";
    /**
     * Each of these names a system property that, when set, overrides the built-in launch template
     * for that OS in launchExternalProgram.
     */
    private static final String UNIX_SCRIPT_LAUNCH = "lisa.tm.exec.unix";
    private static final String OSX_SCRIPT_LAUNCH = "lisa.tm.exec.osx";

    // sizing helpers for components
    public static int FW_SMALL=10;
    public static int FW_MEDIUM=20;
    public static int FW_LARGE=30;

    // themeing helpers,
    public static Color generalThemeStart = new Color(163, 164, 84);
    public static Color generalThemeEnd = new Color(180, 179, 99);
    public static Color generalThemeBackground = new Color(164, 165, 51);

    /**
     * Rewrites the shared theme fields in place; the background takes the start color, and the
     * stripe color goes to LISTCOLOR2.
     */
    public static void setGeneralTheme(Color start, Color end, Color stripe) {
        ClientUtils.generalThemeStart = start;
        ClientUtils.generalThemeEnd = end;
        ClientUtils.generalThemeBackground = start;
        ClientUtils.LISTCOLOR2 = stripe;
    }

    public static Style getCustomParamEditorStyleA() {
        return new Style();
    }

    /**
     * Builds a Vector of Vectors, one per row, so [[1,2],[3]] becomes [[1,2],[3]]; a null row
     * becomes a null element, because the one-dimensional overload returns null for it.
     */
    public static Vector convertToVector( Object[][] anArray ) {
        if (anArray == null)
            return null;
        Vector v = new Vector(anArray.length);
        for (int i = 0; i < anArray.length; i++)
            v.addElement(convertToVector(anArray[i]));
        return v;
    }

    /**
     * Keeps element order and capacity equal to the array length; a null array gives null rather
     * than an empty Vector.
     */
    public static Vector convertToVector( Object[] anArray ) {
        if (anArray == null)
            return null;
        Vector v = new Vector(anArray.length);
        for (int i = 0; i < anArray.length; i++)
            v.addElement(anArray[i]);
        return v;
    }

    // returns the directory part of the path, including the trailing separator
    public static String getJustPath( final String absolutePath ) {
        // Example on Unix: "/a/b/c.txt" gives "/a/b/"; with no separator lastIndexOf returns -1,
        // so the result is "" and a null path throws NullPointerException.
        String p = absolutePath;
        int last = p.lastIndexOf(File.separator);
        return p.substring(0, last + 1);
    }

    public static Component makeTitleLabel( String msg ) {
        return getTitlePanel(msg);
    }

    public static Color getSystemWindowBgColor() {
        // When the look-and-feel name contains either fragment past its first character, the
        // UIManager "control" color is used; otherwise the default background of a new JPanel.
        String laf = UIManager.getLookAndFeel().getName();
        if ((laf.indexOf("pple") > 0) || (laf.indexOf("windows") > 0))
            return UIManager.getColor("control");
        return new JPanel().getBackground();
    }

    public static LisaTitlePanel getTitlePanel( String msg) {
        return new LisaTitlePanel(msg);
    }

    /**
     * A null right component leaves only the title; otherwise it goes in the EAST region beside
     * the centered title.
     */
    public static LisaTitlePanel getTitlePanel( String msg, Component right) {
        LisaTitlePanel tp = getTitlePanel(msg);
        if(right!=null)
            tp.add(right, BorderLayout.EAST);
        return tp;
    }

    public static LisaTitlePanel getTitlePanel( String msg, Component right, String borderLayout) {
        LisaTitlePanel tp = getTitlePanel(msg);
        if(right!=null)
            tp.add(right, borderLayout);
        return tp;
    }
    
    public static MultiLineLisaTitlePanel getMultiLineTitlePanel(String msg){
    	return new MultiLineLisaTitlePanel(msg);
    }

    /**
     * Under Metal a MetalSPBorder is returned; otherwise the current look and feel's
     * "ScrollPane.border", which is null when that key is not defined.
     */
    public static Border createScrollPaneBorder() {
        if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
            return new MetalSPBorder();
        } else {
            return UIManager.getBorder("ScrollPane.border");
        }
    }

    /**
     * Returns aSearch unchanged when search or find text is empty or the replacement is null;
     * every other occurrence is replaced left to right.
     */
    public static String replaceString( String aSearch, String aFind, String aReplace ) {
        String result;
        int index = 0;
        int from = 0;
        result = aSearch;
        if ((!StrUtil.isEmpty(result)) && (!StrUtil.isEmpty(aFind)) && aReplace != null)
            while ((index = result.indexOf(aFind, from)) != -1) {
                result = result.substring(0, index) + aReplace + result.substring(index + aFind.length());
                // Resuming after the inserted text keeps it from being matched again: replacing
                // "a" with "aa" in "aa" gives "aaa" then "aaaa" and stops, instead of looping
                // forever.
                from = index + aReplace.length();
            }
        return result;
    }

    public static boolean isCorrectRightClickMouseEvent( MouseEvent e ) {
        // A click counts as a right click if any one test holds: the platform popup trigger,
        // Control held down, or button 3 in the modifiers.
        if ((!e.isPopupTrigger()) && (!e.isControlDown()) && ((e.getModifiers() & InputEvent.BUTTON3_MASK) == 0)) {
            return false;
        }
        return true;
    }

    private static String mangleURL( String url, String proto ) {
        if (url.length() < 6)
            return url;

        if (url.startsWith(proto + ":/") && url.charAt(6) != '/') {
            url = proto + "://" + url.substring(5);
        }
        return url;
    }

    public static void launchBrowser( Component owner, String pageURL ) {
        try {
            pageURL = mangleURL(pageURL, "file");
            pageURL = mangleURL(pageURL, "http");

            if (!pageURL.startsWith("file:") && !pageURL.startsWith("http:") && !pageURL.startsWith("https:")) {
                if (Utilities.isOSX()) {
                    pageURL = "file://" + pageURL;
                } else if (Utilities.isWindows()) {
                    pageURL = "file:///" + pageURL;
                }
            }

            cat.debug("Using DEFAULT browser attempt :: " + pageURL);

            // The daemon thread cannot keep the JVM alive, and errors thrown inside
            // LaunchBrowserThread stay on that thread instead of reaching the catch below.
            Thread t = new Thread(new LaunchBrowserThread(pageURL));
            t.setDaemon(true);
            t.start();
            cat.debug("Exited BrowserLauncer Call... ");
        } catch (Exception ex) {
            // Reports failures from URL handling or thread start in an error dialog tied to owner,
            // with the URL in the message.
            String msg = ModuleLegacy.resources.get("gui.cliutils.launchprob", new String[] { pageURL });
            LisaGuiPanel.errorMsg(owner, ModuleLegacy.resources.get("common.title", new String[0]), msg, ex);
        }
    }

    /**
     * Only the script argument for the current OS is used; the other two are ignored. The default
     * Windows template gives "cmd /c start " plus the converted path, OS X gives "open -a " plus
     * osxScript, and any other OS gives "xterm -e " plus unixScript, with a warning if Utilities
     * does not report Unix.
     */
    public static Process launchExternalProgram( String unixScript, String osxScript, String windozeScript ) throws IOException {
        String cmd;
        String path;
        new Utilities();
        if (Utilities.isWindows()) {
            cmd = Utilities.buildWindowsFriendlyPath(windozeScript);
            path = System.getProperty(ClientUtils.WINDOZE_SCRIPT_LAUNCH, "cmd /c start {0}");
        } else if (Utilities.isOSX()) {
            cmd = osxScript;
            path = System.getProperty(ClientUtils.OSX_SCRIPT_LAUNCH, "open -a {0}");
        } else {
            if (!Utilities.isUnix())
                cat.warn(ModuleLegacy.resources.get("gui.cliutils.whatos",new String[0]));
            cmd = unixScript;
            path = System.getProperty(ClientUtils.UNIX_SCRIPT_LAUNCH, "xterm -e {0}");
        }

        // The system property is a MessageFormat template where {0} takes the script, so a
        // template without {0} runs without the script.
        final String makeThatCall = MessageFormat.format(path, (Object[])new String[] { cmd });
        cat.debug(makeThatCall);
        // Runtime.exec(String) splits the command on whitespace, so a script path with spaces
        // becomes several arguments.
        return Runtime.getRuntime().exec(makeThatCall);
    }

    public static void setupITKOLook() {
        Style.setForeground(Color.black);
        Style.setBackground(ClientUtils.LIGHT_BLUE);
    }

    /**
     * Turns text and shape antialiasing on or off separately; a Graphics that is not a Graphics2D
     * is left untouched.
     */
    public static void antiAlias( Graphics g, boolean text, boolean graphics ) {
        if (g instanceof Graphics2D) {
            Graphics2D g2 = (Graphics2D)g;
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, (text ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF));
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, (graphics ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF));
        }
    }

    /**
     * True only when the hint is explicitly ON; DEFAULT, OFF or an unset hint all give false, as
     * does a plain Graphics.
     */
    public static boolean isAntiAliasText(Graphics g) {
        return g instanceof Graphics2D &&
                ((Graphics2D)g).getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING) == RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
    }

    public static boolean isAntiAliasGraphics(Graphics g) {
        return g instanceof Graphics2D &&
                ((Graphics2D)g).getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON;
    }


    /** standard plain title panel **/
    public static class LisaPlainTitlePanel extends JPanel {
        /**
         * Created after the JPanel constructor, which can already call setFont while this field is
         * still null.
         */
        private JLabel title;

        public LisaPlainTitlePanel(String msg, int width) {
            super(new BorderLayout());
            // Only this constructor makes the panel transparent; the single-argument one keeps the
            // default opacity.
            setOpaque(false);
            title =  new MaxPreferredWidthLabel(width);
            title.setText(msg);
            setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
            Font font = new Font("SansSerif", Font.BOLD, 12);
            setFont(font);
            add(title, BorderLayout.CENTER);
        }

        public LisaPlainTitlePanel(String msg) {
            super(new BorderLayout());
            title = new JLabel(msg);
            setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
            Font font = new Font("SansSerif", Font.BOLD, 12);
            setFont(font);
            add(title, BorderLayout.CENTER);
        }

        /**
         * The null check covers calls made from the superclass constructor before the label
         * exists; after that the label always gets the same font as the panel.
         */
        public void setFont(Font font){
            if(title!=null)
                title.setFont(font);

            super.setFont(font);
        }

        public void setTitle(String s) {
            title.setText(s);
        }

        public void setTitleColor(Color c) {
            // Null restores the look and feel's default label color.
            title.setForeground(c==null?UIManager.getColor("Label.foreground"):c);
        }

        public void setTitleAlignment(int alignment) {
            title.setHorizontalAlignment(alignment);
        }

        public void setTitleIcon( Icon icon ) {
            title.setIcon(icon);
        }

        public void setRightComponent( JComponent comp ) {
            // Removing the current EAST child first makes this a replace; components added later
            // copy the title's current color, not later changes to it.
            if (((BorderLayout)getLayout()).getLayoutComponent(BorderLayout.EAST) != null)
                remove(((BorderLayout)getLayout()).getLayoutComponent(BorderLayout.EAST));
            comp.setForeground(title.getForeground());
            add(comp, BorderLayout.EAST);
        }

        public void setComponent( JComponent comp, String layoutConstraint ) {
            if (((BorderLayout)getLayout()).getLayoutComponent(layoutConstraint) != null)
                remove(((BorderLayout)getLayout()).getLayoutComponent(layoutConstraint));
            comp.setForeground(title.getForeground());
            // Nested JPanels are made transparent so this panel's background shows through them.
            if (comp instanceof JPanel)
                comp.setOpaque(false);
            add(comp, layoutConstraint);
        }

    }

    /** standard gradiant panel **/
    public static class LisaTitlePanel extends LisaGradientPanel {
        private JLabel title;

        public LisaTitlePanel(String msg, int width) {
            super(new BorderLayout());
            title =  new MaxPreferredWidthLabel(width);
            title.setText(msg);
            setBorder(BorderFactory.createEmptyBorder(1,10,1,10));
            // White text is set before the font so it reads against the gradient background from
            // LisaGradientPanel.
            title.setForeground(Color.white);
            Font font = new Font("SansSerif", Font.BOLD, 12);
            setFont(font);
            add(title, BorderLayout.CENTER);
        }

        public LisaTitlePanel(String msg) {
            super(new BorderLayout());
            title = new JLabel(msg);
            setBorder(BorderFactory.createEmptyBorder(1,10,1,10));
            title.setForeground(Color.white);
            Font font = new Font("SansSerif", Font.BOLD, 12);
            setFont(font);
            add(title, BorderLayout.CENTER);
        }

        public void setFont(Font font){
            if(title!=null)
                title.setFont(font);

            super.setFont(font);
        }

        public void setTitle(String s) {
            title.setText(s);
        }

        public void setTitleColor(Color c) {
            // Null restores the look and feel's default label color, which can be hard to read on
            // the gradient.
            title.setForeground(c==null?UIManager.getColor("Label.foreground"):c);
        }

        public void setTitleAlignment(int alignment) {
            title.setHorizontalAlignment(alignment);
        }

        public void setTitleIcon( Icon icon ) {
            title.setIcon(icon);
        }

        public void setRightComponent( JComponent comp ) {
            if (((BorderLayout)getLayout()).getLayoutComponent(BorderLayout.EAST) != null)
                remove(((BorderLayout)getLayout()).getLayoutComponent(BorderLayout.EAST));
            comp.setForeground(title.getForeground());
            add(comp, BorderLayout.EAST);
        }

        public void setComponent( JComponent comp, String layoutConstraint ) {
            if (((BorderLayout)getLayout()).getLayoutComponent(layoutConstraint) != null)
                remove(((BorderLayout)getLayout()).getLayoutComponent(layoutConstraint));
            comp.setForeground(title.getForeground());
            add(comp, layoutConstraint);
        }

    }
    
    public static class MultiLineLisaTitlePanel extends LisaGradientPanel{
    	public MultiLineLisaTitlePanel(String msg){
    		// A GridLayout with zero rows and one column gives each line its own equal-height row,
    		// however many lines there are.
    		super(new GridLayout(0,1));
    		setBorder(BorderFactory.createEmptyBorder(1,10,1,10));
    		createAndAddLabels(msg);
    	}
    	
    	private void createAndAddLabels(String msg){
    		 Font font = new Font("SansSerif", Font.BOLD, 12);
    		// StringTokenizer skips empty tokens, so blank lines and an empty message produce no
    		// labels.
    		StringTokenizer strTkn = new StringTokenizer(msg, "\n");
    		while(strTkn.hasMoreTokens()){
    			JLabel title = new JLabel(strTkn.nextToken());
    			title.setForeground(Color.white);
    			title.setFont(font);
    			// GridLayout ignores the CENTER constraint; labels are placed in the order they
    			// are added.
    			this.add(title, BorderLayout.CENTER);
    		}
    		validate();
    	}
    	
    	public void setTitle(String msg){
    		// Old labels must be removed first, or the new lines would be appended below the
    		// previous ones.
    		this.removeAll();
    		this.validate();
    		createAndAddLabels(msg);
    	}
    }
    
    
    /**
     * Same one-label-per-line layout as MultiLineLisaTitlePanel, but on a plain panel whose labels
     * keep the default text color.
     */
    public static class MultiLineLisaPanel extends JPanel{
    	public MultiLineLisaPanel(String msg){
    		super(new GridLayout(0,1));
    		setBorder(BorderFactory.createEmptyBorder(1,10,1,10));
    		createAndAddLabels(msg);
    	}
    	
    	private void createAndAddLabels(String msg){
    		 Font font = new Font("SansSerif", Font.BOLD, 12);
    		StringTokenizer strTkn = new StringTokenizer(msg, "\n");
    		while(strTkn.hasMoreTokens()){
    			JLabel title = new JLabel(strTkn.nextToken());
    			title.setFont(font);
    			this.add(title, BorderLayout.CENTER);
    		}
    		validate();
    	}
    	
    	/**
    	 * Rebuilds all labels from the new text; line splitting follows createAndAddLabels.
    	 */
    	public void setTitle(String msg){
    		this.removeAll();
    		this.validate();
    		createAndAddLabels(msg);
    	}
    }
    

    @NonNls
    public static void main(String[] args) {
        // The two newlines split this demo text into three rows of the title panel.
        String title = "Transaction Map \nThis pathfinder view supports right click on the nodes and their connections \n to generate asserts and create test steps for invoking the component directly.";
        MultiLineLisaTitlePanel pnl = new MultiLineLisaTitlePanel(title);
        JFrame frame = new JFrame();
        frame.getContentPane().add(pnl);
        frame.setVisible(true);
	}
}
