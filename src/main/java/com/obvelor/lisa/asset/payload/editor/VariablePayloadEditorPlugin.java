package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.EmptyPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PayloadClassEntry;
import com.obvelor.lisa.asset.payload.PayloadClassEntryFilter;
import com.obvelor.lisa.asset.spec.SpecVariablePayload;
import com.obvelor.lisa.asset.ui.AssetContextChangeListener;
import com.obvelor.lisa.asset.ui.AssetEditorUtils;
import com.obvelor.lisa.asset.ui.DelegateMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPlugin;
import com.obvelor.lisa.exception.InformativeException;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.swing.MutableGrid;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.MaxPreferredWidthLabel;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * A {@link PayloadEditorPlugin} for editing {@link VariablePayload}s. For a given instance of
 * this, it may edit a {@link SpecVariablePayload}, or alternatively, a payload that came into
 * being prior to the {@link SpecPayload}.
 */
public class VariablePayloadEditorPlugin<T> extends AbstractNoncompactEditorPluginState implements com.obvelor.lisa.asset.ui.SpecPayloadEditorPlugin, Convertible.ConvertibleCallback {

    /** Property that holds the {@link PayloadClassEntry} being changed to */
    @NonNls
    private static final String PAYLOAD_ENTRY_PROPERTY = "PayloadEntry";

    /** The action command for the menu items for changing the payload type */
    @NonNls
    private static final String CHANGE_PAYLOAD_TYPE = "ChangePayloadType";

    /** Name of property fired when the payload changes */
    @NonNls
    public static final String PAYLOAD_CHANGE_EVENT = "PayloadChange";

    /** The default {@link PayloadClassEntryFilter} */
    private static final PayloadClassEntryFilter DEFAULT_FILTER = new PayloadClassEntryFilter() {
        // Only entries registered with the top-level selection usage are offered in the change
        // menu when no filter is passed in.
        public boolean accept(PayloadClassEntry entry) {
            return entry.getUsages().contains(PayloadClassUsage.SELECT_TOP);
        }
    };

    /** The payload icon */
    private static final ImageIcon PAYLOAD_ICON = ModuleAsset.resources.getIcon("payload.icon", new Object[0]);

    /** The payload that is to be edited */
    private final SpecVariablePayload<T> specPayload;

    /** The filter for selecting {@link PayloadClassEntry}s */
    private final PayloadClassEntryFilter filter;

    /** is the payload read-only */
    private final boolean readOnly;

    /** The current payload */
    private Payload<? extends T> payload;

    /** The original payload, if edited is non-null */
    private Payload<? extends T> originalPayload;

    /**
     * The current payload plugin, which could be a {@link PayloadViewerPlugin}
     * or a {@link PayloadEditorPlugin}
     */
    private PayloadViewerPlugin payloadPlugin;

    /** the {@link PayloadEditor} */
    private PayloadEditor payloadEditor;

    /** The title panel */
    private JPanel title;

    /** The title label */
    private JLabel titleLabel;

    /** The button to change the payload type */
    private AbstractButton changeButton;

    /** The pro button */
    private AbstractButton proButton;

    /** true if this is not a payload on a spec */
    private final boolean standalone;

    /** Flag for handling pro */
    private boolean pro;

    /** The sub grid created out of the parent grid */
    private MutableGrid<Component> grid;

    /** The manager used for adding components */
    private MutableGridManager manager;

    /**
     * Creates a new editor for a {@link VariablePayload} on a {@link SpecVariablePayload}
     *
     * @param context the context
     * @param spec the vlaue that holds the payload
     * @param filter the optional filter for selecting payloads
     */
    public VariablePayloadEditorPlugin(AssetContext context, SpecVariablePayload<T> spec, PayloadClassEntryFilter filter) {
        super(context);
        this.specPayload = spec;
        this.standalone = false;
        // The spec is asked to populate a value, so the editor starts with a payload even when the
        // spec held none.
        this.payload = spec.getOrPopulateValue(context, true);
        this.originalPayload = this.payload;
        // A null filter falls back to the default, so the filter field is never null and
        // buildChangeTypeMenu can call accept without a check.
        this.filter = (filter == null ? DEFAULT_FILTER : filter);
        this.readOnly = false;
    }

    /**
     * Creates a new editor for a {@link VariablePayload} as the root of an editor
     *
     * @param context the context
     * @param payload the payload to edit
     * @param filter the optional filter for selecting payloads
     * @param readOnly should this be read-only?
     */
    public VariablePayloadEditorPlugin(AssetContext context, Payload<? extends T> payload, PayloadClassEntryFilter filter, boolean readOnly) {
        super(context);
        specPayload = null;
        this.payload = payload;
        this.originalPayload = payload;
        this.filter = (filter == null ? DEFAULT_FILTER : filter);
        standalone = true;                                  // has all of its controls
        // A standalone editor starts in the pro mode last saved in preferences; the spec-backed
        // constructor leaves pro false until setPro is called.
        pro = LisaPrefs.getBool("nxws.showadvanced",false);

        this.readOnly = readOnly;
    }

    /**
     * is the payload read only
     * @return true if read only
     */
    public boolean isReadOnly() { return readOnly; }

    /**
     * Get the payload
     * 
     * @return the payload
     */
    public Payload<? extends T> getPayload() {
        return this.payload;
    }

    /**
     * Overridden to pass the new context down to the payload plugin, if it supports it.
     * 
     * @see AssetContextChangeAdapter#assetContextChanged(AssetContext)
     */
    @Override
    public void assetContextChanged(AssetContext newContext) {
        super.assetContextChanged(newContext);

        // pass it down to the payload editor plugin, if it's supported
        if (payloadPlugin instanceof AssetContextChangeListener)
            ((AssetContextChangeListener) payloadPlugin).assetContextChanged(newContext);
    }

    @Override
    protected void registerFireChange() {
        // The listener is attached only to the current plugin; setPayload calls this again after
        // replacing the plugin, or later changes would go unheard.
        if (payloadPlugin instanceof PayloadEditorPluginState) {
            ((PayloadEditorPluginState) payloadPlugin).addListener(new PayloadEditorPluginState.Listener() {

                /**
                 * Fires the change directly, passing through the source
                 *
                 * @see Listener#valueChanged(Object, Object)
                 */
                public void valueChanged(Object source, Object value) {
                    fireChange(source, value);
                }

            });
        }
    }
    
    @Override
    public Object getValue() {
        if (payloadPlugin instanceof PayloadEditorPluginState) {
            return ((PayloadEditorPluginState) payloadPlugin).getValue();
        }
        else {
            return null;
        }
    }

    @Override
    protected Object getSource() {
        // A standalone editor has no spec, so the reported source is null in that case.
        return this.specPayload;
    }

    /**
     * Override that delegates this setting to the underlying plugin, if it is
     * a {@link SpecPayloadEditorPlugin}
     *
     * @see com.obvelor.lisa.asset.ui.SpecPayloadEditorPlugin#isProSupported()
     */
    public boolean isProSupported() {
        // False whenever there is no plugin yet, so the pro button stays hidden until a plugin
        // that supports pro mode is built.
        return (payloadPlugin instanceof SpecPayloadEditorPlugin && ((SpecPayloadEditorPlugin) payloadPlugin).isProSupported());
    }

    /**
     * Set the pro flag
     *
     * @param pro should this be in pro mode
     */
    public void setPro(boolean pro) {
        this.pro = pro;
        // The flag is kept here even when the plugin cannot take it, so a plugin built later in
        // addToGrid still gets the current mode.
        if (payloadPlugin instanceof SpecPayloadEditorPlugin)
            ((SpecPayloadEditorPlugin) payloadPlugin).setPro(pro);
    }

    /**
     * Determine if the editor is in "pro" mode.
     *
     * @return true if in pro mode
     */
    public boolean isPro() {
        return this.pro;
    }

    /**
     * Get/make the outer control
     * 
     * @param darkBackground if the background is dark
     * @return the outer control
     */
    public JComponent getOuterControl(boolean darkBackground) {
        // The title bar is built once and cached; clearComponent drops it so the next call
        // rebuilds it.
        if (title == null) {
            buildTitleBar(darkBackground);
        }
        return title;
    }

    /**
     * Add to a grid
     * 
     * @see SpecPayloadEditorPlugin#addToGrid(MutableGridManager)
     */
    public void addToGrid(MutableGridManager manager) {
        MutableGrid<Component> gp = manager.getGrid();
        // Components go into a sub grid, so clear() removes only this editor's rows and leaves the
        // parent grid intact.
        this.grid = gp.subGrid();
        this.manager = new DelegateMutableGridManager(manager, grid);
        addToGrid();
    }

    /**
     * Add to the existing grid
     */
    private void addToGrid() {
        // Nothing can be placed until addToGrid(MutableGridManager) has supplied a manager, so
        // setPayload before that only updates state.
        if (manager == null)
            return;

        // Old rows are removed first so that switching payload types does not leave the previous
        // plugin's controls behind.
        manager.clear();
        if (payload != null) {
            // get the plugin, which will be the viewer if this is a read-only payload,
            // or an editor otherwise
            payloadPlugin = (readOnly ? payload.getViewerPlugin(assetContext)
                    : payload.getEditorPlugin(assetContext));

            // if it's a spec payload editor plugin, let's add on to our grid
            if (payloadPlugin instanceof SpecPayloadEditorPlugin) {
                SpecPayloadEditorPlugin specPlugin = (SpecPayloadEditorPlugin) payloadPlugin;

                // outer first
                JComponent outerControl = specPlugin.getOuterControl(false);
                if (outerControl != null) {
                    // The plugin's outer control, when present, spans the full width above the
                    // rest of its rows.
                    manager.getGrid().addFullWidthComponent(outerControl);
                }

                // the rest of the grid
                specPlugin.addToGrid(manager);
                // Pro mode is applied after the plugin adds its rows, so the rows it toggles
                // already exist.
                specPlugin.setPro(pro);
            }
            else {                                              // just stuff the component
                // Plugins without grid support fill the full height with their single component.
                grid.addFullHeightComponent(payloadPlugin.getComponent(false));
            }
        }

        // The pro button exists only in standalone mode and is shown only when the new plugin
        // supports pro mode.
        if (proButton != null)
            proButton.setVisible(isProSupported());

        setGotComponent(true);
    }

    /**
     * Build the simple view, if necessary, otherwise return the {@link #payloadEditor}
     * 
     * @see AbstractEditorPluginState#getComponent()
     */
    @Override
    protected JComponent getComponent() {
        if (payloadEditor == null) {
            payloadEditor = new PayloadEditor(this.assetContext, this);
        }
        return this.payloadEditor;
    }

    /**
     * Clear the cached component, forcing a rebuild should the component be requested
     * later.
     * 
     * @see AbstractEditorPluginState#clearComponent()
     */
    @Override
    protected void clearComponent() {
        // Everything built from Swing components is dropped together; payload and originalPayload
        // stay, so a rebuild shows the same data.
        payloadPlugin = null;
        payloadEditor = null;
        title = null;
        titleLabel = null;
        changeButton = null;
        proButton = null;
        grid = null;
        manager = null;
    }

    /**
     * Do we need to persist?
     * 
     * @see AbstractEditorPluginState#doHasChanged()
     */
    @Override
    protected boolean doHasChanged() {
        // Identity comparison: swapping in a different payload object counts as a change even when
        // its content is equal.
        return (originalPayload != payload || (payloadPlugin instanceof PayloadEditorPlugin && ((PayloadEditorPlugin) payloadPlugin).hasChanged()));
    }

    /**
     * Check to make sure this is ok
     * 
     * @see AbstractEditorPluginState#doIsEditorValid()
     */
    @Override
    protected String doIsEditorValid() {
        // A missing payload counts as valid; null means no error message.
        if (payload == null)
            return null;
        else if (payloadPlugin instanceof PayloadEditorPlugin) // if editor
            return ((PayloadEditorPlugin) payloadPlugin).isEditorValid();
        return super.isEditorValid();
    }

    /**
     * Update payload
     *
     * @see AbstractEditorPluginState#doUpdatePayload()
     */
    @Override
    protected void doUpdatePayload() {
        // The plugin writes its edits into the payload before the payload is stored on the spec.
        if (payloadPlugin instanceof PayloadEditorPlugin)
            ((PayloadEditorPlugin) payloadPlugin).updatePayload();
        if (specPayload != null)
            specPayload.setValue(payload);
    }

    /**
     * Builds the title area. The button strip, icons, etc.
     * 
     * @param darkBackground true if the background is dark
     */
    private void buildTitleBar(final boolean darkBackground) {
        titleLabel = new MaxPreferredWidthLabel("", 10);
        titleLabel.setHorizontalAlignment(JLabel.RIGHT);
        if (darkBackground)
            titleLabel.setForeground(Color.LIGHT_GRAY);
        else
            titleLabel.setForeground(ClientUtils.generalThemeStart);

        // build right panel
        JPanel titleRightPanel = new BaselinePanel(new GridBagLayout());
        titleRightPanel.setOpaque(false);
        titleRightPanel.add(titleLabel, 
                new GridBagConstraints(0, 0, 1, 1, 1d, 1d,
                        GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // add change button if there are more types to choose from
        if (filter != null && !readOnly) {
            changeButton = ButtonManager.makeIconButton(
                    ModuleAsset.resources.get("payload.editor.change.tip", new String[0]), ModuleAsset.resources.getIcon("payload.editor.change.icon", new Object[0]));
            changeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showChangeMenu();
                }
            });
            titleRightPanel.add(changeButton, 
                    new GridBagConstraints(1, 0, 1, 1, 0d, 1d,
                            GridBagConstraints.BASELINE_TRAILING, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }

        if (standalone) {
            // make the pro button
            proButton = ButtonManager.makeIconToggleButton(
                    ModuleAsset.resources.get("asset.ui.AssetEditor.str.1", new String[0]),ModuleAsset.resources.getIcon("asset.ui.AssetEditor.str.2", new Object[0]), 
                    ModuleAsset.resources.getIcon("asset.ui.AssetEditor.str.3", new Object[0]),"toggleadvancedoptions");

            // and set values
            proButton.setSelected(isPro());

            // listener
            proButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    boolean isPro = proButton.isSelected();
                    // The choice is saved to preferences, so the next standalone editor opens in
                    // the same mode.
                    LisaPrefs.setPersistentPref("nxws.showadvanced", isPro);
                    setPro(isPro);

                    // pay attention to the simple
                    if (payloadEditor != null)
                        payloadEditor.firePropertyChange("lisa.pro", !isPro, isPro);
                    else
                        manager.getPanel().firePropertyChange("lisa.pro", !isPro, isPro);
                }
            });

            // add it
            titleRightPanel.add(proButton, 
                    new GridBagConstraints(2, 0, 1, 1, 0d, 1d,
                            GridBagConstraints.BASELINE_TRAILING, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            // set the pro level
            this.setPro(proButton.isSelected());

            // now the LISA title panel
            ClientUtils.LisaTitlePanel lisaTitlePanel = new ClientUtils.LisaTitlePanel("", 150);
            lisaTitlePanel.setTitleIcon(PAYLOAD_ICON);
            lisaTitlePanel.setComponent(titleRightPanel, BorderLayout.CENTER);

            title = lisaTitlePanel;
        }
        else {                                                  // non-standalone
            // When not standalone there is no pro button and no icon; only the label and change
            // button sit on the right.
            title = new BaselinePanel(new GridBagLayout());
            title.add(titleRightPanel, 
                    new GridBagConstraints(0, 0, 1, 1, 1d, 1d,
                            GridBagConstraints.BASELINE_TRAILING, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            // listen for enable/disable
            title.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // Enabling or disabling the title panel is passed on to its controls, which
                    // Swing does not do for child components.
                    if ("enabled".equals(evt.getPropertyName())) {
                        Boolean enabled = (Boolean) evt.getNewValue();
                        titleLabel.setEnabled(enabled.booleanValue());
                        if (changeButton != null)
                            changeButton.setEnabled(enabled.booleanValue());
                        if (proButton != null)
                            proButton.setEnabled(enabled.booleanValue());
                    }
                }
            });
        }

        updateTitle();
    }

    /**
     * Allows setting the payload. This is necessary in order to replace payloads.
     * 
     * @param payload the payload to set
     */
    public void setPayload(Payload<?> payload) {
        this.payload = (Payload<? extends T>) payload;
        // When no original is known yet, the payload set here is remembered as the original, so
        // doHasChanged compares against it until resetPayloadCache moves that mark.
        if (this.originalPayload == null) {
            this.originalPayload = this.payload;
        }
        // The old plugin is cleared first so addToGrid creates one that matches the new payload's
        // type.
        payloadPlugin = null;

        if (specPayload != null)
            specPayload.setValue((Payload<? extends T>) payload);

        updateTitle();
        addToGrid();
        // Listeners are re-registered only if someone is listening, because the old plugin's
        // registration went away with it.
        if (hasListeners())
            registerFireChange();
    }

    /**
     * Update the title based on the payload
     */
    private void updateTitle() {
        // Does nothing until the title bar is built; buildTitleBar calls this at its end.
        if (title == null)
            return;

        if (payload == null) {
            titleLabel.setText("");
            AssetEditorUtils.setToolTip(titleLabel, null);
            payloadPlugin = null;
        }
        else {
            PayloadClassEntry entry = assetContext.getPayloadClassRegistry().getRegisteredEntryForPayload(payload);
            // Unregistered payload classes fall back to their simple Java class name.
            String text = (entry != null ? entry.getClassName() : payload.getClass().getSimpleName());
            titleLabel.setText(text);

            AssetEditorUtils.setToolTip(titleLabel, text);
        }
    }

    /**
     * Show the change menu
     */
    private void showChangeMenu() {
        // force update of something!
        updatePayload();

        JPopupMenu popup = new JPopupMenu();
        if (buildChangeTypeMenu(popup)) {
            popup.pack();
            // The popup is right-aligned to the button and opens one pixel below it.
            popup.show(changeButton, changeButton.getWidth() - popup.getPreferredSize().width, changeButton.getHeight() + 1);
        }
        else {                                          // no converters
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), 
                    ModuleAsset.resources.get("payload.editor.convert.title", new String[0]),
                    ModuleAsset.resources.get("payload.editor.no.converters", new String[0]));
        }
    }

    /**
     * Builds the change payload type menu.
     * 
     * @param popup the root menu
     * @return always true
     */
    private boolean buildChangeTypeMenu(JPopupMenu popup) {
        // The current type is looked up so it can be left out of the menu.
        final PayloadClassEntry currentEntry = (payload == null ? null : assetContext.getPayloadClassRegistry().getRegisteredEntryForPayload(payload));

        // quick map of menus
        Map<String, List<JMenuItem>> work = new HashMap<String, List<JMenuItem>>();

        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleMenuItem((JMenuItem) e.getSource());
            }
        };

        // go through all payloads
        if (specPayload != null) {
            // Without a spec there are no type sets, so the menu stays empty in standalone mode.
            for (String type : specPayload.getTypeSet()) {
                for (PayloadClassEntry entry : assetContext.getPayloadClassRegistry().getRegisteredEntriesForType(type)) {
                    if (!entry.equals(currentEntry)) { 
                        if (filter.accept(entry)) {
                            String category = entry.getCategoryName();
                            List<JMenuItem> list = work.get(category);
                            JMenuItem item = new JMenuItem(entry.getClassName());
                            AssetEditorUtils.setToolTip(item, entry.getClassDescription());
                            if (list == null) {
                                list = new LinkedList<JMenuItem>();
                                work.put(category, list);
                            }

                            item.setActionCommand(CHANGE_PAYLOAD_TYPE);
                            item.putClientProperty(PAYLOAD_ENTRY_PROPERTY, entry);
                            item.addActionListener(listener);
                            list.add(item);
                        }
                    }
                }
            }
        }

        // now build menu structure
        if (work.size() == 1) {                                 // just list
            for (JMenuItem item : work.values().iterator().next())
                popup.add(item);
        }
        else {                                                  // submenus
            for (Map.Entry<String, List<JMenuItem>> entry : work.entrySet()) {
                JMenu menu = new JMenu(entry.getKey());
                for (JMenuItem item : entry.getValue())
                    menu.add(item);
                popup.add(menu);
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * In this case, it means that the payload has already been set
     *
     * @see ConvertibleCallback#resetPayloadCache()
     */
    public void resetPayloadCache() {
        // The original moves to the current payload, so the conversion result does not count as an
        // unsaved change.
        originalPayload = payload;
        setPayload(payload);
    }

    /** The cache for the menu */
    private final Map<PayloadClassEntry, Payload<?>> payloadClassCache = new HashMap<PayloadClassEntry, Payload<?>>(1);

    /**
     * Handle one of the change payload menu items.
     * 
     * @param item the selected item
     */
    private void handleMenuItem(JMenuItem item) {
        final String cmd = item.getActionCommand();
        boolean changedEditor = true;
        
        if (CHANGE_PAYLOAD_TYPE.equals(cmd)) {
            Payload<? extends T> oldPayload = payload;
            final PayloadClassEntry entry = (PayloadClassEntry) item.getClientProperty(PAYLOAD_ENTRY_PROPERTY);

            try {
                Payload<?> newPayload = payloadClassCache.get(entry);
                if (newPayload == null) {
                    // A new instance is created only the first time a type is chosen; after that
                    // the cached payload is reused.
                    newPayload = (Payload<?>) entry.newInstance();
                }
                if (oldPayload != null) {
                    // The outgoing payload is cached under its own entry before conversion, so
                    // switching back can restore it.
                    payloadClassCache.put(assetContext.getPayloadClassRegistry().getRegisteredEntryForPayload(oldPayload), oldPayload);

                    // Contents are copied only when the old payload has some; an empty
                    // EmptyPayload is replaced without asking.
                    if ((!(oldPayload instanceof EmptyPayload) || !((EmptyPayload) oldPayload).isEmpty())) {
                        // perform the copy
                        if (!AssetUtils.copyPayloadParameters(assetContext, null, oldPayload, newPayload, this)) {
                            // When the copy is incompatible the user decides; answering no keeps
                            // the current payload.
                            if (!LisaGuiPanel.askYesNo(LisaFrame.getInstance(), 
                                    ModuleAsset.resources.get("payload.editor.convert.title", new String[0]),
                                    ModuleAsset.resources.get("payload.editor.convert.incompatible", new String[0]))) {
                                changedEditor = false;
                            }
                        }
                    }
                }
                if (changedEditor) {
                    setPayload(newPayload);
                }
            }
            catch (ConversionCanceledException e) {
            }
            catch (LisaException e) {
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(), 
                        ModuleAsset.resources.get("payload.editor.convert.title", new String[0]),
                        e.getMessage());
            }
            catch (InformativeException e) {
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(), 
                        ModuleAsset.resources.get("payload.editor.convert.title", new String[0]),
                        e.getMessage());
            }
            catch (Exception e) {
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(), 
                        ModuleAsset.resources.get("payload.editor.convert.title", new String[0]),
                        ModuleAsset.resources.get("payload.editor.convert.error", new String[] { entry.getName() }), e);
            }
        }
    }

    /**
     * {@inheritDoc}
     * 
     * This is the specific version of this method for use by the {@link Convertible}
     * interface.
     * 
     * @see ConvertibleCallback#runEditorPlugin(AssetContext, PayloadEditorPlugin)
     */
    public boolean runEditorPlugin(AssetContext context, PayloadEditorPlugin editorPlugin) {
        // The dialog's owner window comes from the title bar, so this assumes that bar has been
        // built.
        return PayloadEditorDialog.showDialog(SwingMisc.getOwnerWindow(title),
                ModuleAsset.resources.get("payload.editor.convert.title", new String[0]), editorPlugin);
    }

    /**
     * {@inheritDoc}
     * 
     * This is the specific version of this method for use by the {@link Convertible}
     * interface.
     * 
     * @see ConvertibleCallback#shouldCancel(AssetContext, Object, String)
     */
    public boolean shouldCancel(AssetContext context, Object originalParameter, String errorString) {
        boolean shouldCancel = false;
        
        if (this.standalone) {
            // if the payload is empty, then we are ok to return "false" for should cancel
            if (payload instanceof EmptyPayload && ((EmptyPayload) payload).isEmpty()) {
                shouldCancel = false;
            }
            else {
                // not empty, so let's see if they want to cancel
                JPanel panel = new JPanel(new BorderLayout());
                if (errorString != null) {
                    panel.add(new JLabel(errorString), BorderLayout.CENTER);
                }
                panel.add(new JLabel("Discard existing payload contents?"), BorderLayout.SOUTH);
                // This needs the manager's panel, which exists only after
                // addToGrid(MutableGridManager).
                shouldCancel = LisaGuiPanel.makeSimpleDialog(manager.getPanel(),
                        ModuleAsset.resources.get("payload.editor.convert.title", new String[0]), null, panel, null, true);
            }
        }
        return shouldCancel;
    }

    
}
