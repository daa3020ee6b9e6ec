/*
 * Edits a SpecList as a growing set of grid rows, one per list entry, each holding the editor or
 * viewer plugin that its SpecParameter supplies. addToGrid lays out the existing entries in a
 * subgrid of a parent grid manager, or of its own manager when getComponent builds a standalone
 * panel. Unless the editor is read-only, it then adds Add controls whose popup offers the list's
 * templates grouped by category. Each row is tracked by a PluginEntry that listens to its plugin,
 * shows a warning icon when validation fails and passes change events outward. Edits stay in the
 * plugins until doUpdatePayload clears the SpecList and refills it from the current entries in row
 * order.
 */
package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.editor.AbstractNoncompactEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecList;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecParameterValidator;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.ui.rules.GridSeparator;
import com.obvelor.lisa.asset.ui.rules.GridSeparatorRule;
import com.obvelor.lisa.asset.ui.rules.GridSeparatorType;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.util.swing.MutableGrid;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.controls.LisaProLabel;
import com.obvelor.util.swing.controls.MaxPreferredWidthLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * An editor plugin for editing a list of {@link Spec}s. Users can add new
 * instances of the specs at run time.
 *
 * @param <S> a {@link SpecList}
 * @param <P> the type of {@link SpecParameter}s present in {@code <S>}
 * @param <V> the types of payload objects a corresponding value plugins could
 * be associated with
 */
public class SpecListEditorPluginImpl<S extends SpecList<S, P, V>, P extends SpecParameter<P, V>, V>
        extends AbstractNoncompactEditorPluginState
        implements SpecPayloadEditorPlugin {

    /**
     * Text shown in place of an editor when the spec parameter returns no plugin, in both the
     * compact and the non-compact layout.
     */
    public static final String NO_EDITOR_AVAILABLE = ModuleAsset.resources.get("autogen.asset.ui.SpecPayloadEditorPluginImpl.str.1");

    /**
     * One entry per spec in display order, including entries with display mode NONE, whose plugin
     * stays null; doUpdatePayload writes this order back into the SpecList.
     */
    private final List<PluginEntry> internalPlugins = new ArrayList<PluginEntry>();
    private final S specList;
    /**
     * Set through setPro; while false, rows and Add-menu templates whose category is not basic are
     * hidden.
     */
    private boolean pro;
    /**
     * Standalone panel cached by getComponent; clearComponent resets it to null so that the next
     * call rebuilds it.
     */
    private JComponent component;
    /**
     * Manager over the subgrid this editor owns inside the root grid; every row and the Add
     * controls go into subgrids of it.
     */
    private MutableGridManager manager;
    /**
     * The Add button and its hint stay null in read-only mode; the hint is visible only while no
     * entry exists.
     */
    private JButton addButton;
    private JComponent addHelp;

    private static final ImageIcon warnIcon = ModuleAsset.resources.getIcon("asset.ui.SpecEditor.warn.icon");
    private static final ImageIcon addIcon = ModuleAsset.resources.getIcon("asset.ui.MapEditor.add.icon");
    private static final ImageIcon deleteIcon = ModuleAsset.resources.getIcon("asset.ui.MapEditor.delete.icon");

    /**
     * Creates a new SpecListEditorPluginImpl.
     * 
     * @param assetContext the context
     * @param specList the list to edit
     */
    public SpecListEditorPluginImpl(AssetContext assetContext, S specList) {
        // Defaults to an editable editor.
        this(assetContext, specList, false);
    }

    /**
     * Creates a new SpecListEditorPluginImpl.
     * 
     * @param assetContext the context
     * @param specList the list to edit
     * @param readOnly whether to make the editor read-only
     */
    public SpecListEditorPluginImpl(AssetContext assetContext, S specList, boolean readOnly) {
        super(assetContext, readOnly);
        this.specList = specList;
    }

    /**
     * Passes the new context on to each row plugin that listens for context changes, after the
     * base class has taken it.
     */
    @Override
    public void assetContextChanged(AssetContext newContext) {
        super.assetContextChanged(newContext);
        if (!internalPlugins.isEmpty()) {
            for (SpecListEditorPluginImpl<S, P, V>.PluginEntry entry : internalPlugins) {
                if (entry.plugin instanceof AssetContextChangeListener) {
                    ((AssetContextChangeListener) entry.plugin).assetContextChanged(newContext);
                }
            }
        }
    }

    /**
     * Returns a fresh list of the row plugins in row order. Rows with display mode NONE, and rows
     * whose spec gave no plugin, contribute null.
     */
    public List<PayloadViewerPlugin> getEditorPlugins() {
        List<PayloadViewerPlugin> list = new ArrayList<PayloadViewerPlugin>(internalPlugins.size());
        for (SpecListEditorPluginImpl<S, P, V>.PluginEntry entry : internalPlugins) {
            list.add(entry.plugin);
        }
        return list;
    }

    /**
     * Returns the same list as getEditorPlugins. The value of this editor is its row plugins, not
     * the SpecList, which is rewritten only in doUpdatePayload.
     */
    @Override
    public Object getValue() {
        List<PayloadViewerPlugin> list = new ArrayList<PayloadViewerPlugin>(internalPlugins.size());
        for (SpecListEditorPluginImpl<S, P, V>.PluginEntry entry : internalPlugins) {
            list.add(entry.plugin);
        }
        return list;
    }

    /**
     * {@inheritDoc}
     * 
     * @return the {@link SpecList} being edited
     */
    @Override
    protected Object getSource() {
        return specList;
    }

    /**
     * No extra control sits beside this editor's own title line.
     */
    @Override
    public JComponent getOuterControl(boolean darkBackground) {
        return null;
    }

    @Override
    public boolean isProSupported() {
        return true;
    }

    protected boolean isPro() {
        return pro;
    }

    /**
     * Stores the flag, passes it to nested spec editors and shows or hides the grid of each
     * non-basic row; the grids of basic rows are left untouched.
     */
    @Override
    public void setPro(boolean pro) {
        this.pro = pro;
        for (SpecListEditorPluginImpl<S, P, V>.PluginEntry entry : internalPlugins) {
            if (entry.plugin instanceof SpecPayloadEditorPlugin) {
                ((SpecPayloadEditorPlugin) entry.plugin).setPro(pro);
            }
            if (isPro(entry.spec)) {
                entry.grid.setVisible(pro);
            }
        }
    }

    /**
     * Label used for compact rows; a tooltip is set only when one is given.
     */
    protected JComponent createLabel(String s, String tooltip) {
        LisaLabel lisaLabel = new LisaLabel(s);
        if (tooltip != null) {
            AssetEditorUtils.setToolTip(lisaLabel, tooltip);
        }
        return lisaLabel;
    }

    /**
     * A spec counts as pro when its category is anything but basic, and that includes a null
     * category, because equals on the constant then returns false.
     */
    protected boolean isPro(Spec spec) {
        return !Spec.CATEGORY_BASIC.equals(spec.getCategory());
    }

    @Override
    protected boolean isEmpty() {
        return specList.isEmpty();
    }

    /**
     * Built once and cached; the standalone layout centers the hint in a full-height row below the
     * Add button.
     */
    @Override
    protected JComponent getComponent() {
        if (component != null) {
            return component;
        }
        DefaultMutableGridManager manager = new DefaultMutableGridManager();
        addToGrid(manager, true);
        component = manager.getPanel();
        return component;
    }

    /**
     * Drops every row and control reference so that the next build starts from an empty entry
     * list; without clearing internalPlugins, the rebuilt rows would be appended to the old ones.
     */
    @Override
    protected void clearComponent() {
        internalPlugins.clear();
        manager = null;
        addButton = null;
        addHelp = null;
        component = null;
    }

    /**
     * Embedded use inside a parent editor's grid, with the hint aligned right, beside the Add
     * button.
     */
    @Override
    public void addToGrid(MutableGridManager rootManager) {
        addToGrid(rootManager, false);
    }

    /**
     * Creates the delegate manager over a fresh subgrid of the root and adds one row per current
     * SpecList entry. Unless the editor is read-only, it then adds the Add controls.
     */
    private void addToGrid(MutableGridManager rootManager, boolean standAlone) {
        manager = new DelegateMutableGridManager(rootManager, rootManager.getGrid().subGrid());
        for (SpecList.ListEntry<P> smEntry : specList.getEntryList()) {
            SpecListEditorPluginImpl<S, P, V>.PluginEntry entry = new PluginEntry(
                    smEntry.getTemplateKey(), smEntry.getValue(), manager.getGrid().subGrid());
            addEntry(entry);
        }
        if (!isReadOnly()) {
            addButton = ButtonManager.makeIconButton("Add", addIcon);
            addButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    doAddEntryPopup(addButton);
                }
            });
            MaxPreferredWidthLabel addHelpLabel = new MaxPreferredWidthLabel(ModuleAsset.resources.get("autogen.asset.ui.SpecMapEditorPluginImpl.str.9"), 10);
            addHelpLabel.setForeground(ClientUtils.generalThemeStart);
            addHelp = addHelpLabel;
            // addEntry hides the hint, and deleteEntry shows it again once the last entry is
            // removed.
            addHelp.setVisible(internalPlugins.isEmpty());

            int insertRow = manager.getGrid().getCurrentRow();
            MutableGrid<Component> addGrid = manager.getGrid().subGrid();
            // A separator for position LAST goes ahead of the Add row; a null result adds nothing
            // here, whereas entry rows fall back to the default separator.
            GridSeparator separator = manager.getSeparator(specList, null, GridSeparatorRule.Position.LAST, GridDisplayMode.EMBEDDED, null);
            if (separator != null) {
                addStandaloneSeparator(addGrid, separator);
            }
            if (standAlone) {
                addHelpLabel.setHorizontalAlignment(SwingConstants.CENTER);
                // Rows use five columns: compact name, pro marker, name or main control,
                // warning-icon slot, button. Here glue fills the third column and the button takes
                // the last.
                addGrid.add(new Component[]{null, null, Box.createGlue(), null, addButton});
                JPanel addHelpPanel = new JPanel(new BorderLayout());
                addHelpPanel.add(addHelp, BorderLayout.CENTER);
                addGrid.addFullHeightComponent(addHelpPanel);
            } else {
                addHelpLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                addGrid.add(new Component[]{null, null, addHelp, null, addButton});
            }
            // Rewinds the current row to the one recorded before the Add controls were placed, so
            // the subgrid that addEntry(String) later takes for a new row starts from that row.
            manager.getGrid().setCurrentRow(insertRow);
        }
        setGotComponent(true);
    }

    /**
     * Lays out one row and registers its entry. Mode NONE registers the entry with no plugin and
     * no cells, so the entry still counts for the separator position, is skipped by validation and
     * is still written back by doUpdatePayload.
     */
    private void addEntry(final PluginEntry entry) {
        final P specParameter = entry.spec;
        MutableGrid<Component> gp = entry.grid;
        GridDisplayMode displayMode = manager.getDisplayMode(specParameter, specList, null);
        if (displayMode == null) {
            displayMode = GridDisplayRule.DEFAULT;
        }
        if (displayMode == GridDisplayMode.NONE) {
            internalPlugins.add(entry);
            return;
        }
        // The first registered entry asks for a FIRST separator and later ones for MIDDLE; a null
        // answer falls back to the default rule's separator.
        GridSeparator separator = manager.getSeparator(specList, specParameter,
                internalPlugins.size() == 0 ? GridSeparatorRule.Position.FIRST : GridSeparatorRule.Position.MIDDLE, displayMode, null);
        if (separator == null) {
            separator = GridSeparatorRule.DEFAULT;
        }
        addStandaloneSeparator(gp, separator);
        // The icon row is the row right after the separator, which is the name row in either
        // layout; postInit and validate put the warning slot in its column 3.
        entry.iconRow = gp.getCurrentRow();

        // A read-only editor gets the parameter's viewer plugin and an editable one gets its
        // editor plugin; either may be null, in which case NO_EDITOR_AVAILABLE is shown.
        PayloadViewerPlugin editorPlugin =
                isReadOnly()
                        ? specParameter.getViewerPlugin(assetContext)
                        : specParameter.getEditorPlugin(assetContext);
        entry.setPlugin(editorPlugin);
        internalPlugins.add(entry);
        // Delete buttons exist only in editable mode; in read-only mode the button column stays
        // null.
        if (!isReadOnly()) {
            entry.deleteButton = ButtonManager.makeIconButton("Delete", deleteIcon);
            entry.deleteButton.addActionListener(
                    new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            deleteEntry(entry);
                        }
                    });
        }
        boolean isPro = isPro(specParameter);
        JComponent proLabel = isPro ? new LisaLabel(LisaProLabel.PRO_LABEL_ICON) : null;
        // Non-compact modes take a name row with the delete button, then an outer-control row
        // (glue when the plugin offers none), then a subgrid for the editor itself.
        if (displayMode != null && displayMode != GridDisplayMode.COMPACT) {
            JComponent nameField = new JLabel(specParameter.getName());
            if (specParameter.getDescription() != null) {
                AssetEditorUtils.setToolTip(nameField, specParameter.getDescription());
            }
            gp.add(new Component[]{null, proLabel, nameField, null, entry.deleteButton});
            Component outerControl =
                    editorPlugin instanceof SpecPayloadEditorPlugin
                            ? ((SpecPayloadEditorPlugin) editorPlugin).getOuterControl(false)
                            : Box.createGlue();
            gp.add(new Component[]{null, null, outerControl});
            if (separator.getType() == GridSeparatorType.TITLE_BAR) {
                if (outerControl instanceof JComponent) {
                    ((JComponent) outerControl).setOpaque(false);
                }
                // The row just added holds the outer control. With a title-bar separator its
                // background is enabled and the control, when present, is made non-opaque so the
                // bar shows through.
                gp.setBackgroundEnabled(gp.getCurrentRow() - 1, true);
            }
            MutableGrid<Component> subgrid = gp.subGrid();
            // A nested spec editor lays itself out through its own delegate manager, and the
            // prepended rule hides any separator that no other rule supplies.
            if (editorPlugin instanceof SpecPayloadEditorPlugin) {
                DelegateMutableGridManager subManager = new DelegateMutableGridManager(manager, subgrid);
                subManager.prependSeparatorRule(HIDE_NESTED_SEPARATORS_RULE);
                ((SpecPayloadEditorPlugin) editorPlugin).addToGrid(subManager);
            } else {
                JComponent component =
                        editorPlugin != null ? editorPlugin.getComponent(false)
                                : new JLabel(NO_EDITOR_AVAILABLE);
                // EMBEDDED_FULLHEIGHT stretches the component vertically; every other mode gives
                // it a full-width row.
                if (displayMode == GridDisplayMode.EMBEDDED_FULLHEIGHT) {
                    subgrid.addFullHeightComponent(component);
                } else {
                    subgrid.addFullWidthComponent(component);
                }
            }
        } else {
            // Compact mode puts the name, pro marker, editor and delete button on a single row.
            JComponent nameField = createLabel(specParameter.getName(), specParameter.getDescription());
            JComponent editor =
                    editorPlugin != null ? editorPlugin.getComponent(true)
                            : new JLabel(NO_EDITOR_AVAILABLE);
            gp.add(new Component[]{nameField, proLabel, editor, null, entry.deleteButton});
        }
        // A nested editor takes this editor's current pro flag, so a row added later matches the
        // rows already shown.
        if (editorPlugin instanceof SpecPayloadEditorPlugin) {
            ((SpecPayloadEditorPlugin) editorPlugin).setPro(isPro());
        }
        // A pro row added while pro mode is off starts hidden, and setPro shows it later.
        if (isPro && !isPro()) {
            entry.grid.setVisible(pro);
        }
        // The warning slot is reserved only after the row exists, because postInit writes into
        // iconRow.
        entry.postInit();
        if (addHelp != null) {
            addHelp.setVisible(false);
        }
        if (manager.getPanel() != null) {
            manager.getPanel().firePropertyChange("lisa.pro", isPro(), isPro());
        }
    }

    /**
     * Only LINE and CUSTOM separators add grid content here. TITLE_BAR is drawn in addEntry by
     * enabling the background of the outer-control row, and any other type adds nothing. A custom
     * plugin that is a spec editor lays itself out through a manager with no parent; any other
     * custom plugin adds one full-width component.
     */
    private void addStandaloneSeparator(MutableGrid<Component> gp, GridSeparator separator) {
        if (separator.getType() == GridSeparatorType.LINE) {
            gp.addSeparator();
        } else if (separator.getType() == GridSeparatorType.CUSTOM) {
            PayloadEditorPlugin customPlugin = separator.getCustomPlugin();
            if (customPlugin instanceof SpecPayloadEditorPlugin) {
                ((SpecPayloadEditorPlugin) customPlugin).addToGrid(new DelegateMutableGridManager(null, gp));
            } else {
                gp.addFullWidthComponent(customPlugin.getComponent(true));
            }
        }
    }

    /**
     * No popup opens when buildAddMenu returns false, which includes the case where it added the
     * only template directly. Otherwise the popup's right edge is aligned with the anchor's and
     * the popup opens one pixel below it: a 100-pixel button and a 240-pixel popup give x = -140.
     */
    private void doAddEntryPopup(JComponent anchor) {
        JPopupMenu popup = new JPopupMenu();
        if (buildAddMenu(popup)) {
            popup.pack();
            popup.show(anchor, anchor.getWidth() - popup.getPreferredSize().width, anchor.getHeight() + 1);
        }
    }

    /**
     * Adds a new instance of the template as a row, notifies listeners and relayouts the panel;
     * the SpecList itself stays unchanged until doUpdatePayload.
     */
    private void addEntry(String templateKey) {
        P spec = specList.getTemplate(templateKey);
        PluginEntry entry = new PluginEntry(templateKey, spec, manager.getGrid().subGrid());
        addEntry(entry);
        fireChange();
        manager.getPanel().revalidate();
        manager.getPanel().repaint();
    }

    /**
     * Groups the allowed templates by category in template order and decides the menu's shape. It
     * returns true only when the popup has items to show.
     */
    private boolean buildAddMenu(JPopupMenu popup) {
        ActionListener listener =
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        JMenuItem item = (JMenuItem) e.getSource();
                        String cmd = item.getActionCommand();
                        if ("addEntry".equals(cmd)) {
                            // The key was stored on the menu item as a client property when the
                            // item was built, and is read back here on click.
                            String templateKey = (String) item.getClientProperty("templateKey");
                            addEntry(templateKey);
                        }
                    }
                };
        // LinkedHashMap keeps the categories in the order they are first seen.
        Map<String, List<JMenuItem>> work = new LinkedHashMap<String, List<JMenuItem>>();
        for (Map.Entry<String, P> templateEntry : specList.getTemplates().entrySet()) {
            P spec = templateEntry.getValue();
            // Pro templates are left out while pro mode is off.
            if (isPro(spec) && !isPro()) {
                continue;
            }
            String category = spec.getCategory();
            List<JMenuItem> list = work.get(category);
            if (list == null) {
                list = new LinkedList<JMenuItem>();
                work.put(category, list);
            }
            JMenuItem item = new JMenuItem(spec.getName());
            if (spec.getDescription() != null) {
                AssetEditorUtils.setToolTip(item, spec.getDescription());
            }
            item.setActionCommand("addEntry");
            item.putClientProperty("templateKey", templateEntry.getKey());
            item.addActionListener(listener);
            list.add(item);
        }
        if (work.isEmpty()) {
            return false;
        }
        // A single category with a single template skips the menu and adds that template at once.
        // For example, with pro mode off and one basic template among the rest, a click on Add
        // adds it directly.
        if (work.size() == 1) {
            List<JMenuItem> list = work.values().iterator().next();
            if (list.size() == 1) {
                addEntry((String) list.get(0).getClientProperty("templateKey"));
                return false;
            } else {
                for (JMenuItem item : list) {
                    popup.add(item);
                }
            }
        } else {
            // With several categories, each one gets a submenu named after it.
            for (Map.Entry<String, List<JMenuItem>> entry : work.entrySet()) {
                JMenu menu = new JMenu(entry.getKey());
                for (JMenuItem item : entry.getValue()) {
                    menu.add(item);
                }
                popup.add(menu);
            }
        }
        return true;
    }

    /**
     * Removes the row from the editor only; its spec leaves the SpecList at the next
     * doUpdatePayload, which rebuilds the list without it.
     */
    private void deleteEntry(PluginEntry entry) {
        internalPlugins.remove(entry);
        entry.grid.clear();
        addButton.setEnabled(true);
        if (addHelp != null) {
            addHelp.setVisible(internalPlugins.isEmpty());
        }
        fireChange();
    }

    /**
     * Collects messages from editable rows only, one per line, each wrapped with its spec name;
     * null means every row is valid. Each call also refreshes the warning icon of every row it
     * checks.
     */
    @Override
    protected String doIsEditorValid() {
        String ret = null;
        for (SpecListEditorPluginImpl<S, P, V>.PluginEntry entry : internalPlugins) {
            if (!(entry.plugin instanceof PayloadEditorPlugin)) {
                continue;
            }
            String editorValid = entry.validate();
            if (editorValid == null) {
                continue;
            }
            String fullError =
                    ModuleAsset.resources.get("autogen.asset.ui.SpecPayloadEditorPluginImpl.str.0",
                            entry.spec.getName(), editorValid);
            if (ret == null) {
                ret = fullError;
            } else {
                ret += "\n" + fullError;
            }
        }
        return ret;
    }

    /**
     * Reports a change as soon as any editable row plugin does.
     */
    @Override
    protected boolean doHasChanged() {
        for (SpecListEditorPluginImpl<S, P, V>.PluginEntry entry : internalPlugins) {
            if (entry.plugin instanceof PayloadEditorPlugin &&
                ((PayloadEditorPlugin) entry.plugin).hasChanged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clearing first and then re-adding every entry in row order makes the SpecList match the rows
     * exactly: deleted rows vanish and added ones appear. Each plugin writes its edits into its
     * spec before that spec is added.
     */
    @Override
    protected void doUpdatePayload() {
        specList.clear();
        for (SpecListEditorPluginImpl<S, P, V>.PluginEntry entry : internalPlugins) {
            entry.update();
            specList.addValue(entry.templateKey, entry.spec);
        }
    }

    /**
     * This method does nothing as the entries already notify
     * changes directly.
     */
    @Override
    protected void registerFireChange() {
    }

    /**
     * Ties one row's template key, spec, subgrid and plugin together. It listens to the plugin so
     * that each value change revalidates the row and is fired again from the outer editor. Its
     * methods synchronize on the entry, because both listener calls and validation update
     * editorValid and the icon cell.
     */
    private class PluginEntry implements PayloadEditorPluginState.Listener {
        private final String templateKey;
        private final P spec;
        private final MutableGrid<Component> grid;
        private PayloadViewerPlugin plugin;
        private JButton deleteButton;
        /**
         * Row that receives the warning icon in column 3; addEntry overwrites the constructor's
         * value once the separator is placed.
         */
        private int iconRow;
        /**
         * Last validation message, or null; it is compared with the new message so that unchanged
         * results skip the icon update.
         */
        private String editorValid;

        private PluginEntry(String templateKey, P spec, MutableGrid<Component> grid) {
            this.templateKey = templateKey;
            this.spec = spec;
            this.grid = grid;
            iconRow = grid.getCurrentRow();
        }

        public synchronized String getTemplateKey() {
            return templateKey;
        }

        /**
         * A plugin may be set only once. State-holding plugins get this entry as their listener.
         */
        private synchronized void setPlugin(PayloadViewerPlugin plugin) {
            if (this.plugin != null) {
                throw new IllegalStateException("Plugin already set");
            }
            this.plugin = plugin;
            if (plugin instanceof PayloadEditorPluginState) {
                ((PayloadEditorPluginState) plugin).addListener(this);
            }
        }

        /**
         * Puts the blank slot in place for plugins that hold state, so that a later warning
         * replaces it in the same cell.
         */
        public synchronized void postInit() {
            if (plugin instanceof PayloadEditorPluginState) {
                grid.changeValue(iconRow, 3, createWarningIconSpace());
            }
        }

        /**
         * Validates with the plugin's current value when the plugin holds state, and with null
         * otherwise.
         */
        public synchronized String validate() {
            return validate(plugin instanceof PayloadEditorPluginState ? ((PayloadEditorPluginState) plugin).getValue() : null);
        }

        /**
         * The plugin's own check runs first, and the spec validators run only if it passes. Every
         * validator is called, but the first non-null message wins.
         */
        private synchronized String validate(Object value) {
            String newEditorValid = ((PayloadEditorPlugin) plugin).isEditorValid();
            if (newEditorValid == null) {
                List<SpecParameterValidator> validators = spec.getValidators();
                if (!validators.isEmpty() && plugin instanceof PayloadEditorPluginState) {
                    for (SpecParameterValidator validator : validators) {
                        String valid = validator.isValueValid(spec, (PayloadEditorPluginState) plugin, value);
                        if (valid != null && newEditorValid == null) {
                            newEditorValid = valid;
                        }
                    }
                }
            }
            // Returns early when the message is unchanged, so the icon cell changes only when the
            // result does. Going from null to "x" swaps in the warning label, a second "x" does
            // nothing, and a later null restores the blank slot.
            if (editorValid == null ? newEditorValid == null : editorValid.equals(newEditorValid)) {
                return editorValid;
            }
            editorValid = newEditorValid;
            if (editorValid == null) {
                grid.changeValue(iconRow, 3, createWarningIconSpace());
            } else {
                JLabel warning = new JLabel(warnIcon);
                AssetEditorUtils.setToolTip(warning, editorValid);
                grid.changeValue(iconRow, 3, warning);
            }
            return editorValid;
        }

        /**
         * The event's value is used for validation only when it comes from this row's plugin or
         * spec; events from other sources validate with null.
         */
        @Override
        public void valueChanged(Object source, Object value) {
            synchronized (this) {
                validate(source == plugin || source == spec ? value : null);
            }
            // Our plugin has to report changes to our spec to the outside world, not the other way around
            SpecListEditorPluginImpl.this.fireChange(source == plugin ? spec : source, value);
        }

        /**
         * Pushes the plugin's edits into its payload; viewers and null plugins are skipped.
         */
        public synchronized void update() {
            if (plugin instanceof PayloadEditorPlugin) {
                ((PayloadEditorPlugin) plugin).updatePayload();
            }
        }
    }

    /**
     * Blank 16-pixel filler for the icon cell while no warning is shown.
     */
    private static Component createWarningIconSpace() {
        return Box.createHorizontalStrut(16);
    }

    /**
     * Keeps a separator that arrives as previousResult and otherwise returns HIDE, so separators
     * inside nested editors are hidden unless one was already chosen.
     */
    private static final GridSeparatorRule HIDE_NESTED_SEPARATORS_RULE = new GridSeparatorRule() {
        @Override
        public GridSeparator getSeparator(SpecParameterContainer container, @Nullable SpecParameter parameter, Position position, GridDisplayMode displayMode, @Nullable GridSeparator previousResult) {
            if (previousResult != null) {
                return previousResult;
            }
            return GridSeparatorRule.HIDE;
        }
    };
}
