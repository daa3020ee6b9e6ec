/*
 * Keeps a set of list selection models mutually exclusive. Each added model is forced into single
 * selection and observed, and when one gains a selection every other member is cleared. Members
 * are held without duplicates, and clearSelection empties all of them.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.core.ModuleCore;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Provides selection coordination between list models of chained property
 * editors.
 */
final class SelectionGroup implements ListSelectionListener
{
    private List<ListSelectionModel> models = new ArrayList<ListSelectionModel>();
    
    void add(ListSelectionModel lsm)
    {
        // Null and already-added models are ignored, so the listener is never registered twice on
        // one model.
        if (lsm == null || models.contains(lsm))
        {
            return;
        }
        models.add(lsm);
        lsm.addListSelectionListener(this);
        if (lsm.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION)
        {
            lsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
    }

    void remove(ListSelectionModel lsm)
    {
        if (lsm == null || !models.contains(lsm))
        {
            return;
        }
        models.remove(lsm);
        lsm.removeListSelectionListener(this);
    }

    public void valueChanged(ListSelectionEvent e)
    {
        if (!e.getValueIsAdjusting())
        {
            Object src = e.getSource();
            // A JList source is mapped to its selection model so it can be matched against the
            // members.
            src = src instanceof JList ? ((JList) src).getSelectionModel() : src;

            if (!(src instanceof ListSelectionModel))
            {
                throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.editor.model.SelectionGroup.str.0", new String[0]));
            }

            final ListSelectionModel lsm = (ListSelectionModel) src;

            // Only a model that now has a selection clears the others. Any events those clears
            // fire come from models with no selection and stop at this check, so the change does
            // not cascade.
            if (lsm.getMinSelectionIndex() >= 0)
            {
                for (ListSelectionModel l : models)
                {
                    if (!l.equals(lsm))
                    {
                        l.clearSelection();
                    }
                }
            }
        }
    }

    void clearSelection()
    {
        for (ListSelectionModel l : models)
        {
            l.clearSelection();
        }
    }
}
