package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.AssetClassEntry;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.spec.Spec;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Helpers shared by the asset, payload and operation editors: tool tips, the title bar colour and
 * the popup menus that pick a spec or an asset class.
 */
public final class AssetEditorUtils {

    /** Background of the title bars of the asset editors. */
    private static final Color TITLE_BAR_COLOR = new Color(0xDD, 0xE6, 0xF0);

    private AssetEditorUtils() {
    }

    /**
     * Called with the item the user picked from a spec or asset class menu.
     *
     * @param <T> the kind of item
     */
    public interface SpecSelectAction<T> {
        void specSelected(AssetContext context, T spec);
    }

    /**
     * Sets the tool tip of a component; a description with line breaks is shown on several lines.
     * An empty or null text removes the tool tip.
     *
     * @param component the component
     * @param text the tool tip text, or <code>null</code>
     */
    public static void setToolTip(JComponent component, String text) {
        if (text == null || text.trim().length() == 0) {
            component.setToolTipText(null);
            return;
        }
        // Single line text is set as it stands. So is text already starting with "<html>", matched
        // ignoring case.
        if (text.indexOf('\n') < 0 || text.regionMatches(true, 0, "<html>", 0, 6)) {
            component.setToolTipText(text);
            return;
        }
        StringBuilder html = new StringBuilder("<html>");
        // Escapes <, > and & so the text shows literally, and drops \r so CRLF gives one break.
        // "a<b\r\nc" becomes "<html>a&lt;b<br>c</html>".
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': html.append("&lt;"); break;
                case '>': html.append("&gt;"); break;
                case '&': html.append("&amp;"); break;
                case '\r': break;
                case '\n': html.append("<br>"); break;
                default: html.append(c);
            }
        }
        component.setToolTipText(html.append("</html>").toString());
    }

    /**
     * @return the background of the title bars of the asset editors
     */
    public static Color getTitleBarPaint() {
        return TITLE_BAR_COLOR;
    }

    /**
     * Pops up a menu of the given specs below the invoker; the current one is shown selected.
     *
     * @param context the asset context passed to the action
     * @param invoker the component the menu belongs to
     * @param action called with the spec picked
     * @param specs the specs to offer, in order
     * @param current the spec in use, or <code>null</code>
     */
    public static <S extends Spec> void showSpecMenu(final AssetContext context, Component invoker, final SpecSelectAction<S> action,
                                                     List<? extends S> specs, S current) {
        JPopupMenu menu = new JPopupMenu();
        for (final S spec : specs) {
            // The current spec is matched by identity, not equals.
            JMenuItem item = new JRadioButtonMenuItem(spec.getName(), spec == current);
            setToolTip(item, spec.getDescription());
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    action.specSelected(context, spec);
                }
            });
            menu.add(item);
        }
        // The menu opens just below the invoker.
        menu.show(invoker, 0, invoker.getHeight());
    }

    /**
     * Pops up a menu of the asset classes registered for the given types, grouped by category.
     * Hidden classes, experimental classes and (when a usage is given) classes without that usage
     * are left out.
     *
     * @param context the asset context whose registry is listed
     * @param invoker the component the menu belongs to
     * @param action called with the class picked
     * @param current the class in use, shown disabled, or <code>null</code>
     * @param usage a usage the classes must have, or <code>null</code>
     * @param types the asset types to list
     */
    public static void showAssetClassMenu(final AssetContext context, Component invoker, final SpecSelectAction<AssetClassEntry> action,
                                          AssetClassEntry current, AssetClassUsage usage, Set<String> types) {
        // Categories are sorted ignoring case; names that differ only in case share one menu.
        Map<String, JMenu> categories = new TreeMap<String, JMenu>(String.CASE_INSENSITIVE_ORDER);
        for (String type : types) {
            for (final AssetClassEntry entry : context.getAssetClassRegistry().getRegisteredEntriesForType(type)) {
                if (entry.getUsages().contains(AssetClassUsage.HIDDEN) || entry.isExperimental()) {
                    continue;
                }
                if (usage != null && !entry.getUsages().contains(usage)) {
                    continue;
                }
                // Entries without a category go under the empty name.
                String category = entry.getCategoryName() == null ? "" : entry.getCategoryName();
                JMenu categoryMenu = categories.get(category);
                if (categoryMenu == null) {
                    categoryMenu = new JMenu(category);
                    categories.put(category, categoryMenu);
                }
                JMenuItem item = new JMenuItem(entry.getClassName());
                setToolTip(item, entry.getClassDescription());
                // The current class is shown but cannot be picked again.
                item.setEnabled(!entry.equals(current));
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        action.specSelected(context, entry);
                    }
                });
                categoryMenu.add(item);
            }
        }
        JPopupMenu menu = new JPopupMenu();
        // With exactly one category, its items go straight into the popup. With none, the popup is
        // empty.
        if (categories.size() == 1) {
            // a single category is shown flat
            JMenu only = categories.values().iterator().next();
            // getMenuComponents returns an array, so moving each item to the popup does not
            // disturb the loop.
            for (Component item : only.getMenuComponents()) {
                menu.add(item);
            }
        } else {
            for (JMenu categoryMenu : categories.values()) {
                menu.add(categoryMenu);
            }
        }
        menu.show(invoker, 0, invoker.getHeight());
    }
}
