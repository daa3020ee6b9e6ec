/*
 * Lets the user edit one value through any of several editor plugins, one per Spec, and switch
 * between them with a button beside the active editor. Each Spec gets a cached entry holding its
 * payload, editor plugin and component, so returning to an earlier choice reuses them. On a
 * switch, changeEditor reads the active editor back into its payload, creates the target payload
 * if needed, copies parameters across, and swaps the component in column 0 of the bar. Subclasses
 * supply payload creation, editor creation, read-back and saving, and updatePayload pushes the
 * active payload into the SpecPayload through savePayload.
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.EmptyPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.ui.AssetEditorUtils;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.IdentityHashMap;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Helps to deal with editor plugins that accept more than one type of
 * incoming payload.
 *
 * The datatype can change.
 *
 * Uses a more compact editing layout.
 *
 * @param <C> For payloads of type Payload<? extends C>
 */
public abstract class AbstractVariableCompactEditorPlugin<C> extends AbstractEditorPluginState
        implements PayloadEditorPluginState.Listener {

    /**
     * Shared by all instances and loaded once from the module resources when the class
     * initializes.
     */
    private static final ImageIcon changeIcon;

    static {
    	changeIcon = ModuleAsset.resources.getIcon("payload.editor.change.icon", new Object[0]);
    }

    /**
     * Choices offered in the change menu, held as given.
     */
    private final java.util.List<Spec> editorSpecs;

    /**
     * Keyed by identity, so a Spec is found only by the same reference used before, not by equals.
     * Entries are created lazily by getEntry and never removed.
     */
    private final IdentityHashMap<Spec, EditorEntry<C>> editorEntryMap;

    private final SpecPayload<C> specPayload;

    /**
     * Baseline for hasChanged; it is the payload the initial spec's entry starts with.
     */
    private final Payload<? extends C> originalPayload;

    /**
     * Spec whose entry is shown; it moves to a new spec only once that spec's payload exists.
     */
    private Spec currentEditorSpec;

    /**
     * Null until getComponent runs; changeEditor adds and removes components on it, so no switch
     * may happen before then.
     */
    private JPanel editorBar;

    /**
     * One shared constraint for column 0 with full weight and fill, so every editor component
     * takes the same cell while the change button keeps column 1.
     */
    private GridBagConstraints editorGbc;

    public AbstractVariableCompactEditorPlugin(
            AssetContext context,
            java.util.List<Spec> editorSpecs,
            SpecPayload<C> specPayload,
            Payload<? extends C> payload,
            Spec editorSpec) {
        super(context);
        this.editorSpecs = editorSpecs;
        editorEntryMap = new IdentityHashMap<Spec, EditorEntry<C>>(editorSpecs.size());
        this.specPayload = specPayload;
        originalPayload = payload;
        // configure for the supplied editor
        getEntry(editorSpec, true).payload = payload;
        currentEditorSpec = editorSpec;
    }

    /**
     * Called only for a spec whose entry has no payload yet; a LisaException aborts the switch
     * after an error dialog.
     */
    protected abstract Payload<? extends C> createPayload(
            AssetContext context,
            Spec editorSpec)
            throws LisaException;

    protected abstract PayloadEditorPlugin createEditorPlugin(
            AssetContext context,
            Payload<? extends C> payload,
            Spec editorSpec);

    /**
     * Returns the payload holding the editor's input; used when leaving a spec whose editor
     * reports itself valid, and the result replaces that entry's payload.
     */
    protected abstract Payload<? extends C> updatePayload(
            AssetContext context,
            Payload<? extends C> payload,
            PayloadEditorPlugin editorPlugin,
            Spec editorSpec);

    /**
     * Last step of updatePayload(), given the active entry's payload.
     */
    protected abstract void savePayload(
            AssetContext context,
            SpecPayload<C> specPayload,
            Payload<? extends C> payload);

    public SpecPayload<C> getSpecPayload() {
        return specPayload;
    }

    /**
     * Built on the first call and cached; later calls return the same panel.
     */
    protected JComponent getComponent() {
        if (editorBar != null) {
            return editorBar;
        }

        editorBar = new BaselinePanel(new GridBagLayout());
        editorGbc = new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.BASELINE_LEADING,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0);

        // On this first call currentEditorSpec equals the target, so the entry is left and
        // re-entered, and no change event is fired.
        changeEditor(currentEditorSpec, false);

        final AbstractButton changeButton = ButtonManager.makeIconButton(
        		ModuleAsset.resources.get("autogen.asset.payload.editor.AbstractVariableCompactEditorPlugin.str.0", new String[0]),
                changeIcon, "changeEditor");
        editorBar.add(changeButton, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.BASELINE_TRAILING,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        changeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The menu lists editorSpecs with the current spec marked; a pick switches editors
                // and fires a change because the datatype may differ.
                AssetEditorUtils.showSpecMenu(
                        assetContext,
                        changeButton,
                        new AssetEditorUtils.SpecSelectAction<Spec>() {
                            public void specSelected(AssetContext context, Spec entry) {
                                changeEditor(entry, true);
                            }
                        },
                        editorSpecs,
                        currentEditorSpec);
            }
        });

        // Forwards enabled changes to every cached editor component, hidden ones included, so a
        // component shown after a later switch already matches the bar.
        editorBar.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("enabled".equals(evt.getPropertyName())) {
                    Boolean enabled = (Boolean) evt.getNewValue();
                    for (EditorEntry<C> entry : editorEntryMap.values()) {
                        if (entry.editorComponent != null) {
                            entry.editorComponent.setEnabled(enabled);
                        }
                    }
                    changeButton.setEnabled(enabled);
                }

            }
        });

        return editorBar;
    }

    /**
     * fireEvent is false only for the initial build in getComponent.
     */
    private void changeEditor(Spec editorSpec, boolean fireEvent) {
        Payload<? extends C> previousPayload = null;

        if (currentEditorSpec != null) {
            EditorEntry<C> entry = getEntry(currentEditorSpec, false);
            if (entry != null) {
                // A null result from isEditorValid means valid. An invalid editor's input is not
                // read back, and the entry's last payload is still passed on as the source for
                // parameter copying.
                if (entry.editor != null && entry.editor.isEditorValid() == null) {
                    entry.payload = updatePayload(assetContext, entry.payload, entry.editor, currentEditorSpec);
                }
                if (entry.editorComponent != null) {
                    editorBar.remove(entry.editorComponent);
                }
                // Kept so its parameters can be carried into the target payload.
                previousPayload = entry.payload;
            }
        }

        EditorEntry<C> entry = getEntry(editorSpec, true);
        // Only a spec never visited, or one seeded with null, needs a fresh payload.
        if (entry.payload == null) {
            try {
                entry.payload = createPayload(assetContext, editorSpec);
            } catch (LisaException e) {
                LisaGuiPanel.errorMsg(editorBar,
                		ModuleAsset.resources.get("autogen.asset.payload.editor.AbstractVariableCompactEditorPlugin.str.1", new String[0]),
                        e.getMessage(), e);
                // Returns before currentEditorSpec is reassigned, so the outgoing spec stays
                // selected.
                return;
            }
        }

        if (previousPayload != null) {
            // When the copy reports that it changed the target payload, the cached editor and
            // component were built on older content, so both are dropped and rebuilt below.
            if (AssetUtils.copyPayloadParameters(assetContext, previousPayload, entry.payload)) {
                // if the payload has been modified, then the editor and editor component will no longer be valid
                entry.editor = null;
                entry.editorComponent = null;
            }
        }

        // create the editor
        if (entry.editor == null) {
            entry.editor = createEditorPlugin(assetContext, entry.payload, editorSpec);
            // New editors are wired to this plugin only once someone listens; otherwise
            // registerFireChange wires every cached editor later.
            if (hasListeners() && entry.editor instanceof PayloadEditorPluginState) {
                ((PayloadEditorPluginState) entry.editor).addListener(this);
            }
        }
        // create the component
        if (entry.editorComponent == null) {
            entry.editorComponent = entry.editor.getComponent(true);
        }

        // add the component to the bar
        editorBar.add(entry.editorComponent, editorGbc);

        currentEditorSpec = editorSpec;
        editorBar.revalidate();
        editorBar.repaint();

        if (fireEvent) {
            fireChange();   // fire change event because the datatype has changed
        }

    }

    /**
     * Delegates to the active editor; with no entry or editor it returns null, which counts as
     * valid.
     */
    public String isEditorValid() {
        EditorEntry<C> entry = getEntry(currentEditorSpec, false);
        return (entry == null || entry.editor == null) ? null : entry.editor.isEditorValid();
    }

    /**
     * Counts as changed when the editor reports edits or the current payload differs from the one
     * passed in, with null and empty EmptyPayload treated as equal. An entry with no editor yet
     * reports no editor edits.
     */
    public boolean hasChanged() {
        EditorEntry<C> entry = getEntry(currentEditorSpec, false);
        // Example: an untouched editor whose payload is an EmptyPayload that reports empty, while
        // the original was null, gives false; a distinct payload that is equal to the original
        // also gives false, since equals is used rather than identity.
        return (entry != null) && (
                (entry.editor != null && entry.editor.hasChanged()) || (isEmpty(entry.payload)
                        ? !isEmpty(originalPayload)
                        : !entry.payload.equals(originalPayload)));
    }

    /**
     * Null counts as empty; an EmptyPayload counts only when its own isEmpty says so.
     */
    private static boolean isEmpty(Payload<?> payload) {
        return payload == null
                || payload instanceof EmptyPayload && ((EmptyPayload) payload).isEmpty();
    }

    public void updatePayload() {
        EditorEntry<C> entry = getEntry(currentEditorSpec, false);
        if (entry == null || entry.editor == null) {
            return;
        }

        // Captured by reference so the identity check below notices an editor that replaced the
        // spec's value instead of mutating it.
        Payload<? extends C> previousSpecPayloadValue = specPayload.getValue();
        entry.editor.updatePayload();
        if (previousSpecPayloadValue != specPayload.getValue()) {
            // the spec payload value was replaced, so use the new value
            entry.payload = specPayload.getValue();
        }

        // Saves whenever an active editor exists, whether or not anything changed.
        savePayload(assetContext, specPayload, entry.payload);
    }

    public Object getValue() {
        EditorEntry<C> entry = getEntry(currentEditorSpec, false);
        return (entry != null && entry.editor instanceof PayloadEditorPluginState)
                ? ((PayloadEditorPluginState) entry.editor).getValue()
                : null;
    }

    /**
     * Covers editors already cached; editors created afterwards register themselves in
     * changeEditor once hasListeners is true.
     */
    protected void registerFireChange() {
        for (EditorEntry<C> entry : editorEntryMap.values()) {
            if (entry.editor instanceof PayloadEditorPluginState) {
                ((PayloadEditorPluginState) entry.editor).addListener(this);
            }
        }
    }

    /**
     * Relays events from the wired editors with their own source and value.
     */
    public void valueChanged(Object source, Object value) {
        fireChange(source, value);
    }

    /**
     * With create false a missing spec yields null, which callers treat as nothing to report; with
     * create true a blank entry is stored and returned.
     */
    private EditorEntry<C> getEntry(Spec spec, boolean create) {
        EditorEntry<C> entry = editorEntryMap.get(spec);
        if (entry == null && create) {
            entry = new EditorEntry<C>();
            editorEntryMap.put(spec, entry);
        }
        return entry;
    }

    /**
     * Cache record for one spec. Its fields start null and are filled by changeEditor, and payload
     * also by the constructor and updatePayload. Its type parameter shadows the outer C.
     */
    private class EditorEntry<C> {

        private Payload<? extends C> payload;

        private PayloadEditorPlugin editor;

        private JComponent editorComponent;

        public String toString() {
            return payload.toString();
        }
    }

}
