/*
 * Shows a spec's allowed map keys in a non-editable combo box and writes the chosen key back into
 * the spec. When the spec does not require a value, model index 0 holds a null "none" entry and
 * every key sits one index later, an offset that both update methods apply. The constructor fills
 * the combo once from the source map. Afterwards updateComboKey renames one entry and updateCombo
 * replaces the whole key list, each trying to keep the user's selection. hasChanged compares the
 * selection against the spec's stored value and updatePayload commits it.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.editor.AbstractEditorPluginState;
import com.obvelor.util.swing.controls.ComboUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.MutableComboBoxModel;

public class SpecMapKeySelectorPlugin extends AbstractEditorPluginState
{
    private JComboBox<String> combo;
    private final SpecMapKeyPayload spec;

    public SpecMapKeySelectorPlugin(final AssetContext assetContext, final SpecMapKeyPayload spec, final String selectedValue)
    {
        super(assetContext);

        this.spec = spec;

        combo = new JComboBox<String>();
        ComboUtils.setupCombo(combo);
        combo.setEditable(false);
        if (!spec.isRequiresValue())
        {
            // The null item stands for no value; the prototype display value sizes the combo to
            // fit the localized none label.
            combo.addItem(null);
            combo.setPrototypeDisplayValue(ModuleAsset.resources.get("asset.ui.AssetSelector.none", new String[0]));
        }

        boolean selected = false;
        for (final String key : spec.getSourceMap().getKeys())
        {
            combo.addItem(key);
            if (key.equals(selectedValue))
            {
                combo.setSelectedItem(selectedValue);
                selected = true;
            }
        }

        // When the stored value is not among the keys, the first item is chosen: the null entry
        // for an optional spec, otherwise the first key.
        if (!selected && combo.getItemCount() > 0)
        {
            combo.setSelectedIndex(0);
        }
    }

    @Override
    protected void registerFireChange()
    {
        // Every action event reaches fireChange, including those that programmatic selection in
        // the update methods can raise once this listener is registered.
        combo.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                fireChange();
            }
        });
    }

    public void updateComboKey(final int index, final String oldKey, final String newKey)
    {
        final MutableComboBoxModel<String> model = (MutableComboBoxModel<String>) combo.getModel();

        // index counts source map keys, so an optional spec shifts it past the null entry; for
        // example index 2 becomes model index 3.
        int modelStart = spec.isRequiresValue() ? 0 : 1;
        int modelIndex = modelStart + index;
        if (modelIndex >= model.getSize())
        {
            return;
        }

        // A rename whose old key no longer matches the entry at that position is stale and is
        // ignored.
        if (oldKey == null ? model.getElementAt(modelIndex) != null : !oldKey.equals(model.getElementAt(modelIndex)))
        {
            return;
        }

        // Removing the entry can move or clear the selection, so the index is saved and restored
        // after the replacement.
        final int selectedIndex = combo.getSelectedIndex();

        model.removeElementAt(modelIndex);
        model.insertElementAt(newKey, modelIndex);

        combo.setSelectedIndex(selectedIndex);
    }

    public void updateCombo(final List<String> keys)
    {
        final int originalSelectedIndex = combo.getSelectedIndex();
        final Object originalSelectedItem = combo.getSelectedItem();

        final MutableComboBoxModel<String> model = (MutableComboBoxModel<String>) combo.getModel();
        final int originalSize = model.getSize();
        int keyIndex = 0;
        int modelStart = spec.isRequiresValue() ? 0 : 1;
        int modelIndex = modelStart;
        // With an unchanged key count, entries are overwritten in place only where they differ.
        // Otherwise everything after the null entry is cleared and the new keys are appended.
        if (originalSize - modelStart == keys.size())
        {
            while (keyIndex < keys.size())
            {
                final String key = keys.get(keyIndex);
                final String modelKey = model.getElementAt(modelIndex);

                if (!key.equals(modelKey))
                {
                    model.removeElementAt(modelIndex);
                    model.insertElementAt(key, modelIndex);
                }

                keyIndex++;
                modelIndex++;
            }
        }
        else
        {
            while (model.getSize() > modelStart)
            {
                model.removeElementAt(modelStart);
            }
            for (final String key : keys)
            {
                model.addElement(key);
            }
        }

        // Selection is restored in this order: the same index if it still holds the same item,
        // then the same item wherever it moved, then, for an unchanged count, the same index as a
        // renamed entry. For [null, a, b] with b selected and new keys [b, a], index 2 now holds
        // a, the search finds b at 1, and 1 is selected.
        boolean selected = false;
        if (originalSelectedItem == null ? model.getElementAt(originalSelectedIndex) == null : originalSelectedItem
                .equals(model.getElementAt(originalSelectedIndex)))
        {
            combo.setSelectedIndex(originalSelectedIndex);
            selected = true;
        }

        if (!selected)
        {
            for (int i = 0; i < model.getSize(); i++)
            {
                if (originalSelectedItem == null ? model.getElementAt(i) == null : originalSelectedItem.equals(model.getElementAt(i)))
                {
                    combo.setSelectedIndex(i);
                    selected = true;
                    break;
                }
            }
        }
        if (!selected && originalSize - modelStart == keys.size())
        {
            combo.setSelectedIndex(originalSelectedIndex);
            selected = true;
        }

        // otherwise just pick the first item
        if (!selected && combo.getItemCount() > 0)
        {
            combo.setSelectedIndex(0);
        }
    }

    public String getValue()
    {
        return (String) combo.getSelectedItem();
    }

    public JComponent getComponent()
    {
        return combo;
    }

    public boolean hasChanged()
    {
        final String original = spec.getValueInstance();
        final String current = getValue();
        // Null-safe comparison, so null on both sides counts as unchanged.
        return original != null ? !original.equals(current) : current != null;
    }

    public void updatePayload()
    {
        // Commits the selection; the none entry stores null.
        spec.setValueInstance(getValue());
    }
}
