package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.ModuleStaticLocaleConstants;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.BrowserLauncher;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.Hyperlink;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel that handles showing all activities that are defined as our
 * "Learn More" set.
 */
final class LearnMorePanel extends OptionsPanel implements ActionListener {
    /**
     * Version we've implemented.
     */
    private static final long serialVersionUID = 1L;

    /**
     * What we prefix all of our resource keys with.
     */
    @NonNls
    private static final String PROP_PREFIX = "quickstart.learnmore.";

    /**
     * Name of the property that lists all available groups.
     */
    @NonNls
    private static final String GROUPS_PROPERTY = "groups";

    /**
     * Suffix for the title of the groups.
     */
    @NonNls
    private static final String TITLE_SUFFIX = ".title";

    /**
     * Suffix for the entries of each of the groups.
     */
    @NonNls
    private static final String ENTRIES_SUFFIX = ".entries";

    /**
     * Suffix for the help of each of the groups.
     */
    @NonNls
    private static final String HELP_SUFFIX = ".help";

    /**
     * Properties file entry suffix for license information.
     */
    @NonNls
    private static final String LICENSE_SUFFIX = ".lic";

    /**
     * Key to let us indicate each entry that we make is connected to an
     * Entry wrapper instance.
     */
    private final static String ENTRY_KEY = Entry.class.getName() + ".entry";

    /**
     * URL suffix that we use when looking up a particular group action.
     */
    @NonNls
    private static final String URL_SUFFIX = ".url";

    /**
     * Creates a new <code>LearnMorePanel</code> instance.
     */
    LearnMorePanel() {
        JPanel content;

        // create a tight grid and create the panel to be displayed
        setLayout(new GridLayout(1, 1));

        // Reuses the layout from OpenRecentPanel so both panels arrange their content the same
        // way.
        content = createPanel(new OpenRecentPanel.Layout(), true);

        // create all of the links and labels that we use for our content
        buildContent(content);

        // stick ourselves inside of a scroll pane to make things a little more
        // good looking
        content.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));

        add(createScrollPane(content));
    }

    /**
     * Helper method that will handle creating all of our content.
     *
     * @param    content The panel into which we're making our content.
     */
    private void buildContent(JPanel content) {
        List<Group> groups;
        Hyperlink hyperlink;
        JLabel label;
        String help;

        // first gather up all of the content that we need to display
        groups = parseContentInformation();

        // now add each group as appropriate
        for (Group group : groups) {
            label = new JLabel(group.getTitle());
            // Uses the static font current at construction; later size changes do not restyle
            // these labels.
            label.setFont(Activity.TEXT_FONT);
            content.add(label);

            // then all of the entries within
            for (Entry entry : group.getEntries()) {
                hyperlink = new Hyperlink(entry.getTitle());
                help = entry.getHelp();
                hyperlink.setFont(hyperlink.getFont().deriveFont(Font.BOLD));
                hyperlink.setAlwaysUnderlined(true);
                // The Entry is kept on the link itself so the shared actionPerformed can recover
                // it.
                hyperlink.putClientProperty(ENTRY_KEY, entry);
                hyperlink.addActionListener(this);
                content.add(hyperlink);

                // An entry with empty help gets no text area beneath its link.
                if (!StrUtil.isEmpty(help)) {
                    content.add(createTextArea(help));
                }
            }
        }
    }

    /**
     * Helper method that will retrieve all of the groups.
     *
     * @return    The list of groups that we will then display.
     */
    private List<Group> parseContentInformation() {
        List<Group> groups;
        String[] actions;

        // first add in all of the groups
        groups = new java.util.ArrayList<Group>();

        // Group names come from a comma-separated resource, in listed order.
        actions = StrUtil.makeArrayFromCommas(ModuleCore.resources.get(PROP_PREFIX + GROUPS_PROPERTY));

        for (String action : actions) {
            groups.add(new Group(action));
        }

        return groups;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldBeIncluded() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activate() {
    }

    /**
     * Handles the events for each of the major activities to perform.
     *
     * @param    event    The event that says which one was chosen.  It will
     * return if this is not an event that is generated by one of our controls..
     */
    public void actionPerformed(ActionEvent event) {
        Entry entry;
        Object source;

        // if this is one of our links then launch the browser with that
        // which is keyed to it
        source = event.getSource();
        if (source instanceof Hyperlink) {
            // Only Hyperlinks built by buildContent carry ENTRY_KEY, and only available entries
            // are added, so url is non-null.
            entry = (Entry) ((Hyperlink) source).getClientProperty(ENTRY_KEY);
            try {
                // Any failure to launch, including a null entry, is reported to the user instead
                // of thrown.
                BrowserLauncher.openURL(entry.getURL().toString());
            } catch (Exception exception) {
                LisaGuiPanel.errorMsg(
                    this,
                    ModuleLegacy.resources.get("qsp.tab.title"),
                    ModuleLegacy.resources.get("qsp.learn.more.launch.error"),
                    exception);
            }
        }
    }

    /**
     * Helper class that gets the content for each of the entries.
     */
    private static final class Group {
        /**
         * Title of the group.
         */
        private String title;

        /**
         * Entries that make up this group.
         */
        private List<Entry> entries;

        /**
         * Creates the group that will listed on this facet of QuickStart.
         *
         * @param    name The unique name of the group.
         */
        Group(String name) {
            String[] actions;

            // grab basic information
            title = StrUtil.trimBoth(ModuleCore.resources.get(PROP_PREFIX + name + TITLE_SUFFIX));
            entries = new java.util.ArrayList<Entry>();

            // grab all of the entries that we know about
            actions =
                StrUtil.makeArrayFromCommas(
                	ModuleCore.resources.get(PROP_PREFIX + name + ENTRIES_SUFFIX + ((Environment.getEdition() == 6) ? "_vse" : "")));

            Entry entry;
            for (String action : actions) {
                // Entry keys nest under the group, e.g. group "g" and action "a" give prefix
                // "g.a".
                entry = new Entry(name + "." + action);

                // if the entry is available then add it to our list
                if (entry.isAvailable()) {
                    entries.add(entry);
                }
            }
        }

        /**
         * Getter for the title of this group.
         *
         * @return Title of this group.
         */
        String getTitle() {
            return title;
        }

        /**
         * Getter for the entries for this group.
         *
         * @return Entries for this group.  Will not be null.
         */
        List<Entry> getEntries() {
            return entries;
        }
    }

    /**
     * Helper class that wraps up a single entry in the set of entries that
     * could be part of our Learn More Entries list.
     */
    private static final class Entry {
        /**
         * Where to direct the user to when they choose this option.
         */
        private URL url;

        /**
         * Title of this entry.
         */
        private String title;

        /**
         * Any help thats should be connected to this entry.
         */
        private String help;

        /**
         * Creates the Entry instance from its resource entries.
         *
         * @param    prefix    The group and entry name used to look up the
         * resources that fill our fields.
         */
        Entry(String prefix) {
            boolean available;

            // determine if this item is available
            available = true;
            // available is always true here, so this branch always runs.
            if (available) {

                try {
                    // The URL comes from locale-constant resources while the title and help come
                    // from core resources.
                    url =
                        new URL(StrUtil.trimBoth(ModuleStaticLocaleConstants.resources.get(PROP_PREFIX + prefix + URL_SUFFIX)));
                    title = StrUtil.trimBoth(ModuleCore.resources.get(PROP_PREFIX + prefix + TITLE_SUFFIX));
                    help = StrUtil.trimBoth(ModuleCore.resources.get(PROP_PREFIX + prefix + HELP_SUFFIX));
                } catch (Exception exception) {
                    // If any lookup or the URL parse fails, all fields are cleared, making the
                    // entry unavailable.
                    url = null;
                    title = null;
                    help = null;
                }

            }
        }

        /**
         * Determines if this entry is available.
         *
         * @return <code>true</code> if this entry should be availabe to the user;
         * <code>false</code> if it should never be visible or used.
         */
        boolean isAvailable() {
            // Help is optional; only the title and the URL decide availability.
            return (title != null) && (url != null);
        }

        /**
         * Getter for the title of this entry.
         *
         * @return Title of this entry.  May be null or empty.
         */
        String getTitle() {
            return title;
        }

        /**
         * Getter for the help for this entry.
         *
         * @return The help to display for this entry.  May be null.
         */
        String getHelp() {
            return help;
        }

        /**
         * Getter for the URL to display for this entry.
         *
         * @return The URL to display for this entry; null if the entry is not
         * available.
         */
        URL getURL() {
            return url;
        }
    }
}
