package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.util.StrUtil;

import java.awt.Cursor;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Class representing a specific QuickStart activity.
 */
final class Activity extends JLabel {
    /**
     * Font that we'll use for the text on this label.
     */
    static Font TEXT_FONT;

    /**
     * Suffix that we use to index within translations for the text we display
     * for this activity, depends on whether we're doing large or small.
     */
    @NonNls
    private static String TEXT_SUFFIX;

    /**
     * Suffix that we use to index within translations for the icon we display
     * for this activity, depends on whether we're doing large or small.
     */
    @NonNls
    private static String ICON_SUFFIX;

    /**
     * We know that the package for the panel will be under the quickstart
     * package.
     */
    private static String PACKAGE_NAME = "com.obvelor.lisa.gui.quickstart.";

    /**
     * If we have a set of options panel, then this is a pointer to the actual
     * display panel that holds them.
     */
    private OptionsPanel options;

    /**
     * The component that will be used to display all details of this activity
     * whenever it's selected.
     */
    private JComponent display;

    /**
     * <p>Called to reset the character font info based on the specified size.</p>
     *
     * @param    useLarge        If <code>true</code> then the "large" versions
     * of the font settings will be used; otherwise, the "small" versions will
     * be used.
     */
    static final void resetForSize(boolean useLarge) {
        // Only static state changes here; existing labels keep their old font until they reapply
        // it.
        TEXT_FONT = new Font("SansSerif", Font.BOLD, useLarge ? 14 : 12);
        TEXT_SUFFIX = useLarge ? ".text" : ".text.short";
        ICON_SUFFIX = useLarge ? ".icon" : ".icon.small";
    }

    /**
     * Creates a new <code>Activity</code> instance.
     *
     * @param    prefix The prefix that will be used to search for items for
     * this activity within the resource files.
     */
    Activity(@NonNls String prefix) {
        super();

        setName(prefix);
        // Resource keys for an activity have the form "qsp.<name>" plus a suffix, e.g.
        // "qsp.foo.icon".
        prefix = "qsp." + prefix + "";

        // assume that we don't have a set of options
        options = null;

        // setup the font, icon and text for the display
        setFont(TEXT_FONT);
        // Depends on resetForSize having run first; otherwise the suffixes are null and the
        // lookups miss.
        setIcon(ModuleLegacy.resources.getIcon(prefix + ICON_SUFFIX));
        setText(ModuleLegacy.resources.get(prefix + TEXT_SUFFIX));
        setIconTextGap(8);
        setToolTipText(ModuleLegacy.resources.get(prefix + ".desc"));

        // determine if we have an options panel
        String className = ResourceLoader.undoPseudoL10N(ModuleLegacy.resources.get(prefix + ".panel"));

        // With no panel class configured, a placeholder label is shown and options stays null.
        if (StrUtil.isEmpty(className)) {
            display = new JLabel(ModuleCore.resources.get("autogen.gui.quickstart.Activity.str.5", prefix), JLabel.CENTER);
        } else {
            try {
                // load the options panel and set it up
                Class<?> panelClass = this.getClass().getClassLoader().loadClass(PACKAGE_NAME + className);
                // The class name is relative to the quickstart package and needs a public
                // no-argument constructor and an OptionsPanel type.
                display = options = (OptionsPanel) panelClass.newInstance();
                options.setActivity(this);
            } catch (Throwable th) {
                // Any load, instantiation or cast failure still leaves display non-null, which
                // getDisplayComponent relies on.
                display =
                    new JLabel(
                    ModuleCore.resources.get("autogen.gui.quickstart.Activity.str.6", className),
                    JLabel.CENTER);

                th.printStackTrace();
            }
        }

        // setup aesthetic stuff
        setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));

        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Makes sure we're the correct size, regardless of what is going on with
     * our parent
     */
    void ensureProperSize(boolean useLarge) {
        // getName holds the bare prefix set in the constructor, so the same keys are rebuilt.
        String prefix = "qsp." + getName();

        // Resets the shared static font and suffixes, which also affects activities built
        // afterwards.
        resetForSize(useLarge);
        setFont(TEXT_FONT);
        setIcon(ModuleLegacy.resources.getIcon(prefix + ICON_SUFFIX));
        setText(ModuleLegacy.resources.get(prefix + TEXT_SUFFIX));
    }

    /**
     * Getter for the display component that will be shown in whatever the
     * current area is.  Will not return null.
     *
     * @return The component that will handle displays all information about
     * this activity.
     */
    JComponent getDisplayComponent() {
        return display;
    }

    /**
     * Getter for the panel that holds the options for this activity; will
     * return null if this activity has no options.
     *
     * @return The panel with options (if any) for this activity; may be null.
     */
    OptionsPanel getOptionsPanel() {
        return options;
    }
}
