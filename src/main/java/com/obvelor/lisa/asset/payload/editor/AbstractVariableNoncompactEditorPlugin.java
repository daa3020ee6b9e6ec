/*
 * Shows one payload through a single editor plugin at a time, chosen from a list of Specs and
 * remembered per preference name as a list index. A title row carries the chosen spec's name and a
 * change button; picking a spec reads the active plugin back into the shared payload, builds a new
 * plugin on that same payload object, and replaces the plugin's rows in a sub-grid. The panel is
 * built standalone through getComponent or embedded in a parent grid through getOuterControl and
 * addToGrid. addToGrid must run before the first switch because changeEditor writes into the
 * sub-grid it creates, and change tracking stays set across switches.
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.ui.AssetEditorUtils;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.DelegateMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPlugin;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.swing.MutableGrid;
import com.obvelor.util.swing.controls.MaxPreferredWidthLabel;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Helps to deal with editor plugins that accept more than one type of
 * incoming payload.
 *
 * The datatype can change.
 *
 * Uses a relatively wide layout as each editor is displayed in a separate row.
 * 
 * The supplied java.util.List of Spec objects is used as a drop-down menu choice.
 * This editor only displays one type of editor at a time.
 */
public abstract class AbstractVariableNoncompactEditorPlugin<P extends Payload<?>> extends AbstractEditorPluginState
        implements PayloadEditorPluginState.Listener, SpecPayloadEditorPlugin {

    /**
     * Loaded once per class from the module resources.
     */
    private static final ImageIcon changeIcon =
    		ModuleAsset.resources.getIcon("payload.editor.change.icon", new Object[0]);

    /**
     * Menu choices; the preference stores a position in this list, so its order must stay stable
     * for a stored choice to map back to the same spec.
     */
    private final java.util.List<Spec> editorSpecs;
    /**
     * The one payload handed to every plugin created here; a switch keeps this object and relies
     * on updatePayload to carry edits across.
     */
    private final P payload;
    private final String preferenceName;

    /**
     * Set by addToGrid to the grid manager's panel and returned by getComponent from then on.
     */
    private JPanel editorPanel;
    private JPanel titlePanel;
    /**
     * Sub-grid under the title row holding only the active plugin's rows, so clearing it leaves
     * the title in place.
     */
    private MutableGrid<Component> pluginGrid;
    /**
     * Delegate that routes a nested plugin's additions into pluginGrid.
     */
    private MutableGridManager pluginManager;
    private JLabel titleLabel;
    private Spec currentEditorSpec;
    /**
     * Active editor plugin; it is replaced only after its successor was built.
     */
    private PayloadEditorPlugin plugin;
    /**
     * Remembered so each new plugin receives the same setting.
     */
    private boolean pro;

    /**
     * Once any plugin reports a change this stays true, even after switching to another plugin.
     */
    boolean hasChanged;
    final boolean readOnly;

    public AbstractVariableNoncompactEditorPlugin(
            AssetContext context,
            @NonNls String preferenceName,
            java.util.List<Spec> editorSpecs,
            Spec defaultEditorSpec,
            P payload,
            boolean readOnly) {
        super(context);
        this.editorSpecs = editorSpecs;
        this.payload = payload;
        this.preferenceName = preferenceName;
        this.readOnly = readOnly;
        // A stored preference wins; an absent or out-of-range index falls back to the default
        // spec.
        currentEditorSpec = getEditorPreference(preferenceName, editorSpecs);
        if (currentEditorSpec == null) {
            currentEditorSpec = defaultEditorSpec;
        }
    }

    /**
     * Creates a new PayloadEditorPlugin instance based on the supplied editor
     * spec.
     */
    protected abstract PayloadEditorPlugin createEditorPlugin(
            AssetContext context,
            P payload,
            Spec editorSpec) throws LisaException;

    /**
     * Standalone path that builds its own grid with the title row on top and caches the resulting
     * panel.
     */
    protected JComponent getComponent() {
        if (editorPanel != null) {
            return editorPanel;
        }

        // use a grid panel
        MutableGridManager manager = new DefaultMutableGridManager();

        buildTitlePanel(true);
        MutableGrid<Component> grid = manager.getGrid();
        grid.addFullWidthComponent(titlePanel);
        // The title row was just added, so its index is the current row minus one, and that row
        // gets the background.
        grid.setBackgroundEnabled(grid.getCurrentRow() - 1, true);

        addToGrid(manager);

        return editorPanel;
    }

    /**
     * Also the entry point for a parent grid. Each call replaces the panel, sub-grid and delegate,
     * then rebuilds the active plugin into them.
     */
    public void addToGrid(MutableGridManager manager) {
        editorPanel = manager.getPanel();
        pluginGrid = manager.getGrid().subGrid();
        pluginManager = new DelegateMutableGridManager(manager, pluginGrid);

        changeEditor(currentEditorSpec);
    }

    /**
     * The title panel is built once, so darkBackground matters only on the first call, here or
     * from getComponent, which passes true.
     */
    public JComponent getOuterControl(boolean darkBackground) {
        buildTitlePanel(darkBackground);
        return titlePanel;
    }


    public boolean isProSupported() {
        return true;
    }

    /**
     * Forwarded only to a nested spec plugin that reports support for it.
     */
    public void setPro(boolean pro) {
        this.pro = pro;
        if (plugin instanceof SpecPayloadEditorPlugin) {
            if (((SpecPayloadEditorPlugin) plugin).isProSupported()) {
                ((SpecPayloadEditorPlugin) plugin).setPro(pro);
            }
        }
    }

    private void buildTitlePanel(boolean darkBackground) {
        if (titlePanel != null) {
            return;
        }

        titlePanel = new BaselinePanel(new GridBagLayout());
        titlePanel.setOpaque(false);
        // The glue in column 0 takes no horizontal weight, while the label in column 1 takes the
        // spare width and right-aligns its text against the button in column 2.
        titlePanel.add(Box.createGlue(), new GridBagConstraints(0, 0, 1, 1, 0, 1,
                GridBagConstraints.BASELINE_LEADING,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        titleLabel = new MaxPreferredWidthLabel("", 10);
        titleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        if (darkBackground) {
            titleLabel.setForeground(Color.LIGHT_GRAY);
        } else {
            titleLabel.setForeground(ClientUtils.generalThemeStart);
        }
        titlePanel.add(titleLabel, new GridBagConstraints(1, 0, 1, 1, 1, 1,
                GridBagConstraints.EAST,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        final AbstractButton changeButton = ButtonManager.makeIconButton(
        		ModuleAsset.resources.get("autogen.asset.payload.editor.AbstractVariableNoncompactEditorPlugin.str.0", new String[0]),
                changeIcon);
        changeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AssetEditorUtils.showSpecMenu(
                        assetContext,
                        changeButton,
                        new AssetEditorUtils.SpecSelectAction<Spec>() {
                            public void specSelected(AssetContext context, Spec spec) {
                                changeEditor(spec);
                                // Saved only after the switch call, storing the picked spec's
                                // position in editorSpecs.
                                setEditorPreference(preferenceName, editorSpecs, spec);
                            }
                        },
                        editorSpecs,
                        currentEditorSpec);
            }
        });
        titlePanel.add(changeButton,
                new GridBagConstraints(2, 0, 1, 1, 0, 1,
                        GridBagConstraints.BASELINE_TRAILING,
                        GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        // Clicking the title opens the same menu as the button.
        titleLabel.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                changeButton.doClick();
            }
        });

        // Fills the label for the spec chosen so far.
        updateTitle();
    }

    /**
     * Does nothing until the title panel exists; changeEditor calls it on every switch so the name
     * and tooltip follow the active spec.
     */
    private void updateTitle() {
        if (titleLabel == null) {
            return;
        }
        if (currentEditorSpec == null) {
            titleLabel.setText("");
            AssetEditorUtils.setToolTip(titleLabel, null);
        } else {
            titleLabel.setText(currentEditorSpec.getName());
            AssetEditorUtils.setToolTip(titleLabel, currentEditorSpec.getDescription());
        }
    }

    private void changeEditor(Spec editorSpec) {
        if (plugin != null) {
            // Writes the outgoing plugin's edits into the shared payload before the new plugin is
            // built from it.
            updatePayload();
        }

        PayloadEditorPlugin newPlugin;
        try {
            // Built before the old plugin is removed, so a failure leaves the old plugin, the spec
            // and the title unchanged.
            newPlugin = createEditorPlugin(assetContext, payload, editorSpec);
        } catch (LisaException e) {
            LisaGuiPanel.errorMsg(editorPanel, "Cannot switch editors", e.getMessage(), e);
            return;
        }

        if (plugin != null) {
            // now remove the existing plugin
            pluginGrid.clear();
            plugin = null;
        }

        // install the new plugin
        plugin = newPlugin;
        currentEditorSpec = editorSpec;

        // A spec-aware plugin adds its own title row and fields to the sub-grid and receives the
        // pro flag, while any other plugin contributes a single full-height component.
        if (plugin instanceof SpecPayloadEditorPlugin) {
            SpecPayloadEditorPlugin specPlugin = (SpecPayloadEditorPlugin) plugin;
            JComponent outerControl = specPlugin.getOuterControl(false);
            if (outerControl != null) {
                pluginManager.getGrid().addFullWidthComponent(outerControl);
            }
            specPlugin.addToGrid(pluginManager);
            specPlugin.setPro(pro);
        } else {
            pluginGrid.addFullHeightComponent(plugin.getComponent(false));
        }
        // Only the new plugin needs wiring, because the old one has been discarded.
        if (hasListeners()) {
            registerFireChange();
        }

        updateTitle();
    }

    public String isEditorValid() {
        return (plugin == null) ? null : plugin.isEditorValid();
    }

    public boolean hasChanged() {
        // Example: plugin A reports a change, then the user switches to plugin B, which reports
        // none; the field stays true and the call still returns true.
        hasChanged |= (plugin != null) && (plugin.hasChanged());
        return hasChanged;
    }

    public void updatePayload() {
        // Records the plugin's changed state before updatePayload writes its input into the
        // payload.
        hasChanged();
        if (plugin != null) {
            plugin.updatePayload();
        }
    }

    public Object getValue() {
        return (plugin instanceof PayloadEditorPluginState)
                ? ((PayloadEditorPluginState) plugin).getValue()
                : null;
    }

    protected void registerFireChange() {
        if (plugin instanceof PayloadEditorPluginState) {
            ((PayloadEditorPluginState) plugin).addListener(this);
        }
    }

    public void valueChanged(Object source, Object value) {
        fireChange(source, value);
    }

    private static Spec getEditorPreference(
            @NonNls String preferenceName,
            java.util.List<Spec> editorSpecs) {
        // Stored as an Integer index under a key built from the preference name.
        Integer index = (Integer) LisaPrefs.getLisaPrefsObj()
                .getObjectFromState("PAYLOAD_EDITOR." + preferenceName);
        // Example: a stored 3 with two specs, or a stored -1, returns null so the caller uses its
        // default spec.
        if (index == null || index >= editorSpecs.size() || index < 0) {
            return null;
        }
        return editorSpecs.get(index);
    }

    private static void setEditorPreference(
            @NonNls String preferenceName,
            java.util.List<Spec> editorSpecs,
            Spec spec) {
        // indexOf gives -1 for a spec not in the list, which the range check in
        // getEditorPreference later reads as no preference.
        LisaPrefs.getLisaPrefsObj()
                .putObjectInState("PAYLOAD_EDITOR." + preferenceName, editorSpecs.indexOf(spec));
    }

}
