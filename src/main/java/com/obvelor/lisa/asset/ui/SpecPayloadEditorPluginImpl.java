/*
 * Builds a Swing grid holding one editor or viewer per spec parameter of a container, and combines
 * validation, change detection and payload updates across them. addToGrid walks the container's
 * parameters and asks the grid manager for a display mode, a grid and a separator for each. It
 * then adds a label, a pro marker and the plugin's component, or lets a nested spec editor add its
 * own rows. Each plugin created is kept as a PluginEntry, which listens for value changes,
 * re-validates, swaps a warning icon into column 3 of its row, and forwards the change.
 * getComponent caches the built panel until clearComponent drops both the panel and the entries.
 */
package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.editor.AbstractNoncompactEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecParameterValidator;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.ui.rules.GridRuleSet;
import com.obvelor.lisa.asset.ui.rules.GridRuleSetImpl;
import com.obvelor.lisa.asset.ui.rules.GridSeparator;
import com.obvelor.lisa.asset.ui.rules.GridSeparatorRule;
import com.obvelor.lisa.asset.ui.rules.GridSeparatorType;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.KeyValuePair;
import com.obvelor.util.swing.MutableGrid;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.controls.LisaProLabel;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A GUI implementation of {@link SpecPayloadEditorPlugin}.
 */
public class SpecPayloadEditorPluginImpl extends AbstractNoncompactEditorPluginState implements SpecPayloadEditorPlugin {
    /**
     * Resource text shown in a plain JLabel where a parameter supplies no viewer or editor plugin.
     */
    public static final String NO_EDITOR_AVAILABLE = ModuleAsset.resources.get("autogen.asset.ui.SpecPayloadEditorPluginImpl.str.1");

    /**
     * Filled by addToGrid in the container's parameter order, only for parameters that yielded a
     * plugin, and emptied by clearComponent; lookups, validation messages and updates all follow
     * this order.
     */
    private final List<PluginEntry> internalPlugins = new ArrayList<PluginEntry>();
    private final SpecParameterContainer container;
    private final boolean readOnly;
    /**
     * Starts from the "nxws.showadvanced" preference (default false) and is changed by setPro;
     * decides whether rows of non-basic parameters are visible.
     */
    private boolean pro;

    /**
     * Panel cached by getComponent; null means the next call rebuilds it.
     */
    private JComponent component;
    /**
     * Created lazily by getRuleSet; while null, addToGrid uses the caller's manager unwrapped.
     */
    private GridRuleSetImpl ruleSet;

    /**
     * Shown in column 3 of a parameter's row while its validation reports a message.
     */
    private static final ImageIcon warnIcon = ModuleAsset.resources.getIcon("asset.ui.SpecEditor.warn.icon");

    /**
     * Constructor
     * 
     * @param assetContext
     *            the context for the asset being edited
     * @param container
     *            the container of the {@link Spec}s this implementation represents
     */
    public SpecPayloadEditorPluginImpl(AssetContext assetContext, SpecParameterContainer container) {
        this(assetContext, container, false);
    }

    /**
     * Constructor
     * 
     * @param assetContext
     *            the context for the asset being edited
     * @param container
     *            the container of the {@link Spec}s this implementation represents
     * @param readOnly
     *            true if this implementation is in read-only mode
     */
    public SpecPayloadEditorPluginImpl(AssetContext assetContext, SpecParameterContainer container, boolean readOnly) {
        super(assetContext);
        this.container = container;
        this.readOnly = readOnly;
        // Read once here, so later preference changes reach this instance only through setPro.
        pro = LisaPrefs.getBool("nxws.showadvanced", false);
    }

    /**
     * Rules added here are applied to the manager each time addToGrid runs, so they must be
     * registered before the grid is built to take effect.
     */
    public GridRuleSet getRuleSet() {
        if (ruleSet == null) {
            ruleSet = new GridRuleSetImpl();
        }
        return ruleSet;
    }

    @Override
    public void assetContextChanged(AssetContext newContext) {
        super.assetContextChanged(newContext);
        if (!internalPlugins.isEmpty()) {
            for (PluginEntry entry : internalPlugins) {
                // Only child plugins that implement AssetContextChangeListener are told about the
                // new context; others keep the one they were created with.
                if(entry.plugin instanceof AssetContextChangeListener)
                    ((AssetContextChangeListener)entry.plugin).assetContextChanged(newContext);
            }
        }
    }

    /**
     * Matches by substring: the first entry whose tag occurs anywhere in msgType wins, so with
     * tags "Body" then "RequestBody", msgType "RequestBody" returns the "Body" plugin. Returns
     * null when nothing matches or before addToGrid has run.
     */
    public PayloadViewerPlugin getEditorPlugin(String msgType) {
        for (PluginEntry entry : internalPlugins) {
            if (msgType.contains(entry.spec.getTag()))
                return entry.plugin;
        }
        return null;
    }

    /**
     * Pairs each parameter tag with its plugin in entry order; a new list is built on every call.
     */
    public Object getValue() {
        ArrayList<KeyValuePair<String, PayloadViewerPlugin>> list = new ArrayList<KeyValuePair<String, PayloadViewerPlugin>>(internalPlugins.size());
        for (PluginEntry entry : internalPlugins) {
            list.add(new KeyValuePair<String, PayloadViewerPlugin>(entry.spec.getTag(), entry.plugin));
        }
        return list;
    }

    @Override
    protected Object getSource() {
        return container;
    }

    /**
     * Returning null means no control in the heading row, so addToGrid substitutes glue unless the
     * separator is HIDE or LINE.
     */
    public JComponent getOuterControl(boolean darkBackground) {
        return null;
    }

    /**
     * Recursive: true if any direct parameter is non-basic or any nested spec editor reports pro
     * support; false while no entries exist.
     */
    public boolean isProSupported() {
        for (PluginEntry internalPlugin : internalPlugins) {
            if (isPro(internalPlugin.spec))
                return true;
            else if (internalPlugin.plugin instanceof SpecPayloadEditorPlugin
                    && ((SpecPayloadEditorPlugin) internalPlugin.plugin).isProSupported()) {
                return true;
            }
        }
        return false;
    }

    protected boolean isPro() {
        return pro;
    }

    /**
     * Shows or hides the sub-grid of each non-basic entry and passes the flag down to nested spec
     * editors so the whole tree follows it. Parameters without a plugin have no entry and are not
     * toggled.
     */
    public void setPro(boolean pro) {
        this.pro = pro;
        for (PluginEntry entry : internalPlugins) {
            if (isPro(entry.spec))
                entry.grid.setVisible(pro);
            if (entry.plugin instanceof SpecPayloadEditorPlugin)
                ((SpecPayloadEditorPlugin) entry.plugin).setPro(pro);
        }
    }

    /**
     * Get a label for the {@link Spec} parameter relating to the given {@link Spec}. By default the label is a simple
     * {@link LisaLabel} displaying the {@link Spec#getName() parameter name} and holding the
     * {@link Spec#getDescription() parameter description} as the tool tip text.
     * 
     * @param fieldSpec
     *            parameter specifier
     * @return label
     */
    protected JComponent getSpecLabel(Spec fieldSpec) {
        LisaLabel lisaLabel = new LisaLabel(fieldSpec.getName());
        if (fieldSpec.getDescription() != null)
            AssetEditorUtils.setToolTip(lisaLabel, fieldSpec.getDescription());
        return lisaLabel;
    }

    /**
     * Determine if the given {@link Spec} relates to a parameter that is considered "Pro".
     * 
     * @param spec
     *            parameter specifier
     * @return true if the parameter is not in the basic category
     */
    public static boolean isPro(Spec spec) {
        // Any category other than basic, including a null category, counts as pro.
        return !Spec.CATEGORY_BASIC.equals(spec.getCategory());
    }

    protected JComponent getComponent() {
        if (component != null)
            return component;

        // build the display
        DefaultMutableGridManager manager = new DefaultMutableGridManager();
        // Fills internalPlugins as a side effect, so entries exist only after the first build.
        addToGrid(manager);
        component = manager.getPanel();
        return component;
    }

    protected void clearComponent() {
        // After this, the next getComponent rebuilds the panel and asks each parameter for fresh
        // plugins.
        internalPlugins.clear();
        component = null;
    }

    public void addToGrid(MutableGridManager manager) {
        if (ruleSet != null) {
            // The caller's manager is wrapped in a delegate before the rule set adds its rules to
            // it.
            manager = new DelegateMutableGridManager(manager);
            ruleSet.addRulesTo(manager);
        }
        List<? extends SpecParameter<?,?>> specParameters = container.getSpecParameters();

        for (SpecParameter specParameter : specParameters) {
            // A null mode falls back to the default; NONE skips the parameter entirely, so it gets
            // no row, no entry and no validation.
            GridDisplayMode displayMode = manager.getDisplayMode(specParameter, container, null);
            if (displayMode == null)
                displayMode = GridDisplayRule.DEFAULT;

            // skip editors that are not to be shown
            if (displayMode == GridDisplayMode.NONE)
                continue;

            boolean specIsPro = isPro(specParameter);
            // Read-only mode asks for the viewer plugin, otherwise the editor plugin; either may
            // be null.
            PayloadViewerPlugin editorPlugin = (readOnly ? specParameter.getViewerPlugin(assetContext)
                    : specParameter.getEditorPlugin(assetContext));

            // A grid assigned to this parameter takes precedence over the manager's default grid.
            MutableGrid gp = manager.getGrid(specParameter);
            if (gp == null)
                gp = manager.getGrid();

            // Checked on the parent grid before creating the sub-grid, so only a parameter added
            // to an empty grid gets the FIRST separator position.
            boolean isFirst = (gp.getCurrentRow() == 0);
            gp = gp.subGrid();
            PluginEntry entry = null;

            // The entry's constructor records the current row, but iconRow is reset after the
            // separator is added, so the icon lands on the label row rather than the separator
            // row.
            if (editorPlugin != null) {
                entry = new PluginEntry(specParameter, editorPlugin, gp);
                internalPlugins.add(entry);
            }
            GridSeparator separator = manager.getSeparator(container, specParameter,
                    isFirst ? GridSeparatorRule.Position.FIRST : GridSeparatorRule.Position.MIDDLE, displayMode, null);
            if (separator == null)
                separator = GridSeparatorRule.DEFAULT;

            addStandaloneSeparator(gp, separator);
            if (entry != null)
                entry.iconRow = gp.getCurrentRow();

            // Non-compact modes add a heading row (label, pro marker, outer control) and put the
            // editor in a nested sub-grid below it; COMPACT puts label, pro marker and the compact
            // component on one row.
            if (displayMode != null && displayMode != GridDisplayMode.COMPACT) {
                boolean titleBar = separator.getType() == GridSeparatorType.TITLE_BAR;
                JComponent label = getSpecLabel(specParameter);
                JComponent proLabel = (specIsPro ? new LisaLabel(LisaProLabel.PRO_LABEL_ICON) : null);
                JComponent outerControl = editorPlugin instanceof SpecPayloadEditorPlugin ? ((SpecPayloadEditorPlugin) editorPlugin)
                        .getOuterControl(titleBar) : null;
                // With no outer control, glue keeps a heading row for other separator types; for
                // HIDE or LINE no heading row is added, so the label is not shown.
                if (outerControl == null && separator.getType() != GridSeparatorType.HIDE
                        && separator.getType() != GridSeparatorType.LINE) {
                    outerControl = (JComponent) Box.createGlue();
                }

                if (outerControl != null) {
                    // This becomes row iconRow, so columns 0 to 2 hold these three and column 3
                    // later takes the strut or warning icon.
                    gp.add(new Component[] { label, proLabel, outerControl });
                    if (titleBar) {
                        label.setForeground(Color.WHITE);
                        outerControl.setOpaque(false);
                        // The row just added is the current row minus one; a title-bar separator
                        // gives it an enabled background with a white label and a transparent
                        // control.
                        gp.setBackgroundEnabled(gp.getCurrentRow() - 1, true);
                    }
                }
                MutableGrid subGp = gp.subGrid();
                // A nested spec editor adds its own rows to subGp through a delegate of this
                // manager; any other plugin contributes one component, full height only for
                // EMBEDDED_FULLHEIGHT.
                if (editorPlugin instanceof SpecPayloadEditorPlugin)
                    ((SpecPayloadEditorPlugin) editorPlugin).addToGrid(new DelegateMutableGridManager(manager, subGp));
                else {
                    JComponent component = editorPlugin != null ? editorPlugin.getComponent(false) : new JLabel(
                            NO_EDITOR_AVAILABLE);
                    if (displayMode == GridDisplayMode.EMBEDDED_FULLHEIGHT)
                        subGp.addFullHeightComponent(component);
                    else
                        subGp.addFullWidthComponent(component);
                }
            } else {
                JComponent label = getSpecLabel(specParameter);
                JComponent proLabel = (specIsPro ? new LisaLabel(LisaProLabel.PRO_LABEL_ICON) : null);
                // The true argument asks for the plugin's compact component to fit on one row.
                JComponent editor = editorPlugin != null ? editorPlugin.getComponent(true) : new JLabel(
                        NO_EDITOR_AVAILABLE);
                gp.add(new Component[] { label, proLabel, editor });
            }
            // Reserves column 3 with a strut for stateful plugins so the layout does not shift
            // when a warning icon appears.
            if (entry != null)
                entry.postInit();
            // Non-basic rows start hidden unless pro mode is currently on.
            if (specIsPro && entry != null) {
                entry.grid.setVisible(isPro());
            }
        }
        setGotComponent(true);
    }

    @SuppressWarnings("unchecked")
    private void addStandaloneSeparator(MutableGrid gp, GridSeparator separator) {
        if (separator.getType() == GridSeparatorType.LINE)
            gp.addSeparator();
        else if (separator.getType() == GridSeparatorType.CUSTOM) {
            PayloadEditorPlugin customPlugin = separator.getCustomPlugin();
            if (customPlugin instanceof SpecPayloadEditorPlugin)
                ((SpecPayloadEditorPlugin) customPlugin).addToGrid(new DelegateMutableGridManager(null, gp));
            else
                gp.addFullWidthComponent(customPlugin.getComponent(true));
        }
    }

    /**
     * Viewer-only entries are skipped. Each invalid parameter contributes one message built from
     * its name and the plugin's text, joined by newlines; null means all are valid. Validation
     * also refreshes the warning icons.
     */
    protected String doIsEditorValid() {
        String ret = null;
        for (PluginEntry entry : internalPlugins) {
            if (!(entry.plugin instanceof PayloadEditorPlugin))
                continue;
            String editorValid = entry.validate();
            if (editorValid != null) {
                String fullError = ModuleAsset.resources.get("autogen.asset.ui.SpecPayloadEditorPluginImpl.str.0", entry.spec.getName(), editorValid);
                if (ret == null)
                    ret = fullError;
                else
                    ret += "\n" + fullError;
            }
        }
        return ret;
    }

    /**
     * Stops at the first editor plugin that reports a change.
     */
    protected boolean doHasChanged() {
        for (PluginEntry entry : internalPlugins) {
            if (entry.plugin instanceof PayloadEditorPlugin && ((PayloadEditorPlugin) entry.plugin).hasChanged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks each editor plugin to write its value back; viewers are skipped.
     */
    protected void doUpdatePayload() {
        for (PluginEntry entry : internalPlugins) {
            if (entry.plugin instanceof PayloadEditorPlugin) {
                ((PayloadEditorPlugin) entry.plugin).updatePayload();
            }
        }
    }

    @Override
    protected void registerFireChange() {}

    /**
     * Ties a parameter to its plugin and sub-grid, and listens to stateful plugins so each value
     * change is re-validated and forwarded.
     */
    private class PluginEntry implements PayloadEditorPluginState.Listener {

        private final SpecParameter<?,?> spec;
        private final PayloadViewerPlugin plugin;
        private final MutableGrid<Component> grid;

        /**
         * Row whose column 3 holds the strut or warning icon.
         */
        private int iconRow;
        /**
         * Last validation message, null meaning valid; compared against new results so the icon is
         * replaced only when the outcome changes.
         */
        private String editorValid;

        private PluginEntry(SpecParameter<?,?> spec, PayloadViewerPlugin plugin, MutableGrid<Component> grid) {
            this.spec = spec;
            this.plugin = plugin;
            this.grid = grid;
            this.iconRow = grid.getCurrentRow();
            if (plugin instanceof PayloadEditorPluginState)
                ((PayloadEditorPluginState) plugin).addListener(this);
        }

        /**
         * Validates the stateful plugin's current value, or null when the plugin holds no state.
         */
        public synchronized String validate() {
            return validate(plugin instanceof PayloadEditorPluginState ? ((PayloadEditorPluginState) plugin).getValue()
                    : null);
        }

        /**
         * Casts to PayloadEditorPlugin; doIsEditorValid checks that type before calling.
         */
        private synchronized String validate(Object value) {
            // always ask the plugin first
            String newEditorValid = ((PayloadEditorPlugin) plugin).isEditorValid();

            // only if editor is said to be valid should we check the parameter validators
            if (newEditorValid == null) {
                // Validators run only when the plugin itself reports valid and exposes state. All
                // of them run, but the first message is kept: if two fail with "A" then "B", the
                // result is "A".
                List<SpecParameterValidator> validators = spec.getValidators();
                if (!validators.isEmpty() && plugin instanceof PayloadEditorPluginState) {
                    for (SpecParameterValidator validator : validators) {
                        String valid = validator.isValueValid(spec, (PayloadEditorPluginState) plugin, value);
                        if (valid != null && newEditorValid == null)
                            newEditorValid = valid;
                    }
                }
            }

            // if valid status changed update the component
            if (editorValid == null ? newEditorValid == null : editorValid.equals(newEditorValid))
                return editorValid;
            // Valid restores the strut; invalid shows the warning icon with the message as its
            // tool tip.
            editorValid = newEditorValid;
            if (editorValid == null)
                grid.changeValue(iconRow, 3, createWarningIconSpace());
            else {
                JLabel warning = new JLabel(warnIcon);
                AssetEditorUtils.setToolTip(warning, editorValid);
                grid.changeValue(iconRow, 3, warning);
            }
            return editorValid;
        }

        public void valueChanged(Object source, Object value) {
            // For events from any other source the value is re-read from the plugin. Changes
            // raised by the plugin are forwarded with the spec as source, so listeners see the
            // parameter.
            validate(source != plugin && source != spec ? ((PayloadEditorPluginState) plugin).getValue() : value);
            fireChange(source == plugin ? spec : source, value);
        }

        public void postInit() {
            if (plugin instanceof PayloadEditorPluginState)
                grid.changeValue(iconRow, 3, createWarningIconSpace());
        }

        private Component createWarningIconSpace() {
            // A fixed 16-pixel strut keeps column 3 wide while no warning is shown.
            return Box.createHorizontalStrut(16);
        }

        public String toString() {
            return spec.toString();
        }
    }

}
