/*
 * A Swing panel that pairs a combo box of AssetInfo entries with edit and add buttons, and keeps
 * the list in step with the asset database of the current AssetContext. The constructor builds the
 * combo and the buttons, then calls assetContextChanged. That call registers this panel as a
 * database listener and fills the model in a fixed order: an optional null entry, an optional
 * automatic entry, then the assets of the allowed types sorted by the comparator. The assetAdded,
 * assetModified and assetDeleted callbacks patch the model in place, keeping that order, and most
 * model access synchronizes on the combo. Combo actions refresh the edit button and publish the
 * selection as the PROP_ASSET property.
 */
package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetClassEntry;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetDatabase;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.RefAsset;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.LisaBaselineLabel;
import com.obvelor.util.swing.controls.MaxPreferredWidthLabel;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class AssetSelector<C> extends BaselinePanel implements AssetContextChangeListener, AssetDatabase.Listener {
    /**
     * Property fired with the selected AssetInfo as new value on every combo action; the old value
     * passed is always null, so Component.firePropertyChange never suppresses it as unchanged.
     */
    public static final String PROP_ASSET = "lisa.asset";

    /**
     * Placeholder carrying the localized "none" name; used as the combo's prototype display value,
     * and treated as no selection by getAssetInfo and getRefAsset.
     */
    private static final AssetInfo NULL_ASSET_INFO;
    /**
     * URL given to the automatic entry; the renderer recognizes that entry by this URL string.
     */
    private static final String AUTOMATIC_URL = "AUTOMATIC";
    private static final ImageIcon ICON_EDIT;
    private static final ImageIcon ICON_ADD;

    private final JComboBox<AssetInfo> combo;
    private final MyBasicComboBoxRenderer comboCellRenderer;
    private AssetContext assetContext;
    /**
     * Built only when an automatic source is supplied, otherwise null. Other code compares it by
     * identity, so the same instance is re-added on every model rebuild.
     */
    private AssetInfo automaticAssetInfo;
    /**
     * Allowed types in priority order: a type's index drives sorting, and assets of the first type
     * show no type label in the renderer.
     */
    private final List<String> types;
    /**
     * When true, the model starts with a null entry that renders as "none".
     */
    private final boolean nullable;
    /**
     * Sorts by the position of each type in types, then by AssetInfo natural order. Example: with
     * types ["a","b"], comparing a "b" asset to an "a" asset gives 1 - 0 = 1, so "a" assets come
     * first. A type missing from types has index -1 and sorts ahead of every listed type.
     */
    private final Comparator<AssetInfo> comparator = new Comparator<AssetInfo>() {
        @Override
        public int compare(AssetInfo o1, AssetInfo o2) {
            if (!o1.getType().equals(o2.getType()))
                return AssetSelector.this.types.indexOf(o1.getType()) - AssetSelector.this.types.indexOf(o2.getType());

            return o1.compareTo(o2);
        }
    };

    static {
        (NULL_ASSET_INFO = new AssetInfo()).setName(ModuleAsset.resources.get("asset.ui.AssetSelector.none", new String[0]));

        ICON_EDIT = ModuleAsset.resources.getIcon("asset.selector.edit.icon", new Object[0]);
        ICON_ADD = ModuleAsset.resources.getIcon("asset.selector.add.icon", new Object[0]);
    }

    public AssetSelector(AssetContext assetContext, String... types) {
        this(assetContext, false, null, types);
    }

    public AssetSelector(AssetContext assetContext, boolean nullable, String automaticSource, String... types) {
        super(new GridBagLayout());

        this.types = Arrays.asList(types);
        this.nullable = nullable;

        // Reports the baseline of a fixed-text label so the GridBag BASELINE_LEADING anchor can
        // line the combo up with its neighbors. It returns -1 for negative sizes, and the label is
        // created lazily once.
        combo = new JComboBox<AssetInfo>() {
            private LisaBaselineLabel baseline;

            public int getBaseline(int width, int height) {
                int ret = -1;

                if ((width >= 0) && (height >= 0)) {
                    if (baseline == null) {
                        baseline = new LisaBaselineLabel("Test", null, 2);
                    }

                    ret = baseline.getBaseline(width, height);
                }

                return ret;
            }
        };
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.weightx = 1.0D;
        gbc.anchor = GridBagConstraints.BASELINE_LEADING;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 2, 0, 0);

        if (automaticSource != null) {
            automaticAssetInfo = new AssetInfo();
            automaticAssetInfo.setUrl("AUTOMATIC");
            automaticAssetInfo.setName(ModuleAsset.resources.get("asset.ui.AssetSelector.automatic", new String[0]));
            automaticAssetInfo.setDescription(ModuleAsset.resources.get("asset.ui.AssetSelector.automatic.desc",
                    new String[]{automaticSource}));
        }

        comboCellRenderer = new MyBasicComboBoxRenderer();
        combo.setRenderer(comboCellRenderer);
        // Sizes the combo from the "none" placeholder instead of measuring every item.
        combo.setPrototypeDisplayValue(NULL_ASSET_INFO);
        ComboUtils.setupCombo(combo);
        combo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                AssetSelector.this.onComboStateChanged(e);
            }
        });

        combo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Child 0 of the combo gets the selected asset's name as its tooltip; a null
                // selection clears it.
                JComponent button = (JComponent) AssetSelector.this.combo.getComponent(0);
                button.setToolTipText(AssetSelector.this.combo.getSelectedItem() != null ? AssetUtils.getAssetName(assetContext, (AssetInfo) AssetSelector.this.combo.getSelectedItem()) : null);
            }
        });

        // Sets the same tooltip once up front, because no action has fired yet.
        JComponent button = (JComponent) combo.getComponent(0);
        button.setToolTipText(combo.getSelectedItem() != null ? AssetUtils.getAssetName(assetContext, (AssetInfo) combo.getSelectedItem()) : null);

        add(combo, gbc);
        // Fills the model and registers the database listener. This runs before the last action
        // listener is added, so the initial fill publishes no PROP_ASSET event.
        assetContextChanged(assetContext);

        gbc.weightx = 0.0D;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(0, 5, 0, 0);

        // Resolves the selected RefAsset through the current context and opens an editor window
        // near the button. A resolution failure shows an error dialog and stops. Nothing happens
        // for the none or automatic entries, because getRefAsset returns null for them.
        final JButton edit = ButtonManager.makeIconButton(ModuleAsset.resources.get("asset.selector.edit", new String[0]), ICON_EDIT);
        edit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                RefAsset<? extends C> refAsset = AssetSelector.this.getRefAsset();
                if (refAsset != null) {
                    Asset<? extends C> asset;
                    try {
                        asset = refAsset.getAsset(AssetSelector.this.assetContext);
                    } catch (LisaException e1) {
                        LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleAsset.resources.get("asset.selector.edit", new String[0]), e1.getMessage());

                        return;
                    }

                    new AssetEditorWindow().show((Window) SwingUtilities.getAncestorOfClass(Window.class, edit), AssetSelector.this.assetContext, asset,
                            edit.getLocationOnScreen());
                }
            }

        });
        add(edit, gbc);

        gbc.insets = new Insets(0, 5, 0, 5);

        // Shows a menu of asset classes limited to types. Choosing one creates a new instance and
        // opens it in an editor. If the editor reports a saved value, its info becomes the
        // selection.
        final JButton add = ButtonManager.makeIconButton(ModuleAsset.resources.get("asset.selector.add", new String[0]), ICON_ADD);
        add(add, gbc);

        add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AssetEditorUtils.showAssetClassMenu(AssetSelector.this.assetContext, add,
                        new AssetEditorUtils.SpecSelectAction<AssetClassEntry>() {
                            public void specSelected(AssetContext context, AssetClassEntry specEntry) {
                                Asset<?> asset;
                                try {
                                    asset = specEntry.newInstance();
                                } catch (LisaException e1) {
                                    LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleAsset.resources.get("asset.selector.add", new String[0]), e1.getMessage());

                                    return;
                                }
                                AssetEditorWindow assetEditor = new AssetEditorWindow();
                                assetEditor.show((Window) SwingUtilities.getAncestorOfClass(Window.class, add), context, asset,
                                        add.getLocationOnScreen());
                                Asset<?> savedAsset = (Asset<?>) assetEditor.getSavedValue();
                                if (savedAsset != null) {
                                    synchronized (combo) {
                                        // JComboBox ignores an item that is not in an uneditable
                                        // list, so this selects only if the saved info equals an
                                        // entry already in the model, for example one inserted by
                                        // assetAdded.
                                        AssetSelector.this.combo.setSelectedItem(savedAsset.getInfo());
                                    }
                                }

                            }
                        }, null, null, new HashSet<String>(AssetSelector.this.types));
            }
        });

        // Passes the panel's enabled state to the children. The edit button additionally needs a
        // real asset selected.
        addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("enabled".equals(evt.getPropertyName())) {
                    Boolean enabled = (Boolean) evt.getNewValue();
                    combo.setEnabled(enabled.booleanValue());
                    comboCellRenderer.setEnabled(enabled.booleanValue());
                    edit.setEnabled(enabled.booleanValue() && isRealAssetSelected());
                    add.setEnabled(enabled.booleanValue());
                }

            }
        });
        synchronized (combo) {
            // On every combo action this re-evaluates the edit button and publishes the new
            // selection.
            combo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    edit.setEnabled(isRealAssetSelected());
                    firePropertyChange("lisa.asset", null, combo.getSelectedItem());
                }
            });
        }
    }

    /**
     * Subclass hook called for every ItemEvent from the combo, both deselection and selection.
     */
    protected void onComboStateChanged(ItemEvent e) {
    }

    /**
     * Names are returned in model order, including the automatic entry's name.
     */
    public List<String> getAssetNames() {
        List<String> ret = new ArrayList<String>();
        for (int i = 0; i < this.combo.getItemCount(); i++) {
            ret.add(this.combo.getItemAt(i).getName());
        }

        return ret;
    }

    /**
     * Real means anything other than null or the automatic entry.
     */
    private boolean isRealAssetSelected() {
        synchronized (combo) {
            return (combo.getSelectedItem() != null) && (combo.getSelectedItem() != automaticAssetInfo);
        }
    }

    /**
     * Builds the selector from a spec. It is nullable unless the spec requires a value, offers an
     * automatic entry labelled with the autopopulate source's name when the spec has one, and
     * lists the spec's selectable types. It then picks the initial selection.
     */
    public AssetSelector(AssetContext assetContext, SpecAsset<C> spec, Asset<? extends C> asset) {
        this(assetContext, !spec.isRequiresValue(),
                spec.getAutopopulateSource() != null ? spec.getAutopopulateSource().getName() : null, spec
                .getSelectableTypes().toArray(new String[spec.getSelectableTypes().size()]));

        if (spec.isAutomatic()) {
            // If the spec has no autopopulate source, the field is null and this selects nothing.
            combo.setSelectedItem(AssetSelector.this.automaticAssetInfo);
        } else if (asset != null) {
            // Looks the asset up again by URL so the selected instance matches what the database
            // hands out to the model.
            AssetInfo originalInfo = AssetUtils.getAssetInfo(asset);
            AssetInfo info = assetContext.getAssetDatabase().getAssetInfo(assetContext, originalInfo.getUrl());

            combo.setSelectedItem(info);
            // The first setSelectedItem is ignored when the info is not in the list, for example
            // when its type is not selectable. In that case the info is appended and selected
            // again.
            if (((DefaultComboBoxModel<AssetInfo>) combo.getModel()).getIndexOf(info) < 0) {
                ((DefaultComboBoxModel<AssetInfo>) combo.getModel()).addElement(info);
                combo.setSelectedItem(info);
            }
        } else {
            // assetContextChanged may already have selected index 0. A required spec keeps the
            // first entry; otherwise the selection is cleared.
            if (spec.isRequiresValue() && (combo.getItemCount() > 0)) {
                combo.setSelectedIndex(0);
            } else {
                combo.setSelectedItem(null);
            }
        }
    }

    public void setSelectedAsset(Asset<? extends C> asset) {
        setSelectedAsset(AssetUtils.getAssetInfo(assetContext, asset));
    }

    public void setSelectedAsset(AssetInfo info) {
        combo.setSelectedItem(info);
    }

    public boolean isAutomaticSelected() {
        // The null check stops "null == null" from reporting automatic when there is no automatic
        // entry and nothing is selected.
        return (getAssetInfo() == automaticAssetInfo) && (automaticAssetInfo != null);
    }

    public RefAsset<? extends C> getRefAsset() {
        // Returns null for no selection, the none placeholder and the automatic entry; otherwise
        // it wraps the info in a new RefAsset.
        AssetInfo selectedItem = getAssetInfo();
        if ((selectedItem == null) || (selectedItem == NULL_ASSET_INFO) || (selectedItem == automaticAssetInfo)) {
            return null;
        }

        return new RefAsset<C>(selectedItem);
    }
    public AssetInfo getAssetInfo() {
        synchronized (combo) {
            AssetInfo selectedItem = (AssetInfo) combo.getSelectedItem();
            // Maps the none placeholder to null so callers see one "nothing selected" value.
            return selectedItem == NULL_ASSET_INFO ? null : selectedItem;
        }
    }

    /**
     * Searches the database rather than the combo, so it can find assets that are not listed. The
     * first name match wins, and it returns null when nothing matches.
     */
    public AssetInfo getAssetInfoByNameAndType(String name, String type) {
        AssetInfo assetInfo = null;
        synchronized (combo) {
            Collection<AssetInfo> assetInfos = assetContext.getAssetDatabase().listAssetsByType(assetContext, type);
            for (AssetInfo info : assetInfos) {
                if (info.getName().equals(name)) {
                    assetInfo = info;
                    break;
                }
            }
        }
        return assetInfo;
    }

    /**
     * Moves the listener registration from the old context's database to the new one, rebuilds the
     * model and restores the selection. newContext must not be null, because it is dereferenced at
     * once.
     */
    public void assetContextChanged(AssetContext newContext) {
        synchronized (combo) {
            if (assetContext != null) {
                assetContext.getAssetDatabase().removeListener(assetContext, this);
            }
            assetContext = newContext;
            assetContext.getAssetDatabase().addListener(assetContext, this);
            AssetInfo selectedItem = (AssetInfo) combo.getSelectedItem();
            DefaultComboBoxModel<AssetInfo> model = (DefaultComboBoxModel<AssetInfo>) combo.getModel();

            // Clearing the model also clears the selection, which is why it is captured above
            // first.
            model.removeAllElements();
            if (nullable) {
                model.addElement(null);
            }

            if (automaticAssetInfo != null) {
                model.addElement(automaticAssetInfo);
            }

            List<AssetInfo> assetInfos = new ArrayList<AssetInfo>(assetContext.getAssetDatabase().listAssetsByType(
                    assetContext, types.toArray(new String[types.size()])));

            Collections.sort(assetInfos, comparator);
            for (AssetInfo assetInfo : assetInfos) {
                model.addElement(assetInfo);
            }

            // Restore the previous selection by URL, since the model now holds fresh AssetInfo instances
            if (selectedItem == automaticAssetInfo) {
                combo.setSelectedItem(automaticAssetInfo);
            } else if ((selectedItem != null) && (selectedItem.getUrl() != null)) {
                String url = selectedItem.getUrl();
                for (AssetInfo assetInfo : assetInfos) {
                    if (url.equals(assetInfo.getUrl())) {
                        combo.setSelectedItem(assetInfo);
                        break;
                    }
                }
            }

            // Falls back to the first entry. For a nullable selector that entry is null, so the
            // selection stays empty.
            if ((combo.getSelectedItem() == null) && (model.getSize() > 0)) {
                combo.setSelectedIndex(0);
            }
        }
    }

    /**
     * Ignores types this selector does not list. It skips the null and automatic head entries and
     * inserts the new info before the first entry the comparator ranks higher; otherwise it
     * appends. Example: with types ["a","b"] and model [null, A1, B1], adding an "a" asset A2
     * finds compare(B1, A2) = 1 > 0 at index 2, so A2 goes between A1 and B1. URLs are not
     * checked, so duplicates are not prevented here.
     */
    public void assetAdded(AssetContext context, AssetInfo assetInfo) {
        if (!types.contains(assetInfo.getType())) {
            return;
        }
        synchronized (combo) {
            DefaultComboBoxModel<AssetInfo> model = (DefaultComboBoxModel<AssetInfo>) combo.getModel();
            for (int index = 0; index < model.getSize(); index++) {
                AssetInfo elementAt = model.getElementAt(index);

                if ((elementAt != null) && (elementAt != automaticAssetInfo)) {
                    if (comparator.compare(elementAt, assetInfo) > 0) {
                        model.insertElementAt(assetInfo, index);
                        return;
                    }
                }
            }

            model.addElement(assetInfo);
        }
    }

    /**
     * Removes the first entry with the same URL, then re-inserts the new info at its sorted
     * position, because its name may have changed. Removing the selected element makes
     * DefaultComboBoxModel move the selection to a neighbor, so the earlier selection is restored
     * by URL afterwards.
     */
    public void assetModified(AssetContext context, AssetInfo assetInfo) {
        if (!types.contains(assetInfo.getType())) {
            return;
        }
        synchronized (combo) {
            AssetInfo selectedItem = (AssetInfo) combo.getSelectedItem();
            DefaultComboBoxModel<AssetInfo> model = (DefaultComboBoxModel<AssetInfo>) combo.getModel();

            for (int index = 0; index < model.getSize(); index++) {
                if ((model.getElementAt(index) == null) || !assetInfo.getUrl().equals(model.getElementAt(index).getUrl())) {
                    continue;
                }

                model.removeElementAt(index);
                break;
            }

            assetAdded(context, assetInfo);

            if ((selectedItem != null) && (selectedItem.getUrl() != null) &&
                    (selectedItem.getUrl().equals(assetInfo.getUrl()))) {
                combo.setSelectedItem(assetInfo);
            }
        }
    }

    /**
     * A parameter change is handled as a change to the owning asset; parameterAssetInfo is not
     * used.
     */
    public void assetParameterModified(AssetContext context, AssetInfo assetInfo, AssetInfo parameterAssetInfo) {
        assetModified(context, assetInfo);
    }

    /**
     * Removes entries whose URL matches the deleted asset. If the removed entry was the selected
     * index before removal, the selection resets to the first entry rather than the neighbor that
     * DefaultComboBoxModel would pick.
     */
    public void assetDeleted(AssetContext context, AssetInfo assetInfo) {
        if (!types.contains(assetInfo.getType())) {
            return;
        }
        synchronized (combo) {
            DefaultComboBoxModel<AssetInfo> model = (DefaultComboBoxModel<AssetInfo>) combo.getModel();

            for (int index = 0; index < model.getSize(); index++) {
                if (model.getElementAt(index) != null) {
                    if (assetInfo.getUrl().equals(model.getElementAt(index).getUrl())) {
                        int selectedIndex = combo.getSelectedIndex();
                        model.removeElementAt(index);
                        if ((index == selectedIndex) && (model.getSize() > 0))
                            combo.setSelectedIndex(0);
                    }
                }
            }
        }
    }

    /**
     * Renders each entry as a name label on the left and a type label in the theme color on the
     * right.
     */
    private class MyBasicComboBoxRenderer extends JPanel implements ListCellRenderer<AssetInfo> {
        private final JLabel nameLabel = new MaxPreferredWidthLabel(350);
        private final JLabel typeLabel;
        /**
         * Cache of the last rendered instance and its computed name and type, compared by
         * identity. A modified asset arrives as a new AssetInfo, which forces a recompute.
         */
        private AssetInfo lastValue;
        private String cachedName;
        private String cachedType;
        private Color listForeground;

        public MyBasicComboBoxRenderer() {
            this.nameLabel.setHorizontalAlignment(SwingConstants.LEADING);
            this.typeLabel = new MaxPreferredWidthLabel(350);
            this.typeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
            this.typeLabel.setForeground(ClientUtils.generalThemeStart);
            setLayout(new GridBagLayout());
            add(this.nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 1.0D, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 4), 0,
                    0));
            add(this.typeLabel, new GridBagConstraints(1, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 4), 0,
                    0));
            addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("enabled".equals(evt.getPropertyName())) {
                        Boolean enabled = (Boolean) evt.getNewValue();
                        MyBasicComboBoxRenderer.this.nameLabel.setEnabled(enabled.booleanValue());
                        MyBasicComboBoxRenderer.this.typeLabel.setEnabled(enabled.booleanValue());
                    }

                }
            });
        }

        /**
         * Computes the name and type together. The type is null for the automatic entry and for
         * assets of the first listed type, so only secondary types get a label. getType returns
         * this cached type, so it must be called after getName for the same value.
         */
        private String getName(AssetInfo value) {
            if (this.lastValue != value) {
                this.cachedName = "AUTOMATIC".equals(value.getUrl()) ? ModuleAsset.resources.get("asset.ui.AssetSelector.automatic",
                        new String[0]) : AssetUtils.getAssetName(AssetSelector.this.assetContext, value);
                this.cachedType = "AUTOMATIC".equals(value.getUrl()) ? null : AssetSelector.this.types.get(0).equals(value
                        .getType()) ? null : AssetUtils.getAssetTypeName(AssetSelector.this.assetContext, value);
                this.lastValue = value;
            }
            return this.cachedName;
        }

        private String getType() {
            return this.cachedType;
        }

        /**
         * The superclass constructor can call this before the field initializers run, hence the
         * null check. If the color equals the list's normal foreground, the type label keeps the
         * theme color; any other color, such as the selection foreground, is applied to it too.
         */
        @Override public void setForeground(Color fg) {
            if (null != this.nameLabel) {
                this.nameLabel.setForeground(fg);
                if ((this.listForeground != null) && (this.listForeground.equals(fg))) {
                    this.typeLabel.setForeground(ClientUtils.generalThemeStart);
                } else {
                    this.typeLabel.setForeground(fg);
                }
            }
            super.setForeground(fg);
        }

        @Override
        public Component getListCellRendererComponent(JList list, AssetInfo value, int index, boolean isSelected, boolean cellHasFocus) {
            this.listForeground = list.getForeground();
            if (isSelected) {
                this.nameLabel.setForeground(list.getSelectionForeground());
                this.typeLabel.setForeground(list.getSelectionForeground());
                setBackground(list.getSelectionBackground());
            } else {
                this.nameLabel.setForeground(list.getForeground());
                this.typeLabel.setForeground(ClientUtils.generalThemeStart);
                setBackground(list.getBackground());
            }
            // Index -1 is the combo's own display area. Staying non-opaque there lets the combo's
            // background show through.
            setOpaque(index >= 0);
            this.nameLabel.setFont(list.getFont());
            this.typeLabel.setFont(list.getFont());
            // getName must run before getType on the next line, because the type comes from the
            // cache that getName fills.
            this.nameLabel.setText(value != null ? getName(value) : ModuleAsset.resources.get("asset.ui.AssetSelector.none", new String[0]));
            this.typeLabel.setText(value != null ? getType() : null);
            if ((value != null) && (value.getDescription() != null)) {
                AssetEditorUtils.setToolTip(this.nameLabel, value.getDescription());
                AssetEditorUtils.setToolTip(this.typeLabel, value.getDescription());
            } else {
                AssetEditorUtils.setToolTip(this.nameLabel, null);
                AssetEditorUtils.setToolTip(this.typeLabel, null);
            }
            return this;
        }
    }
}
