/*
 * A list editor that reports each deleted element back to its ArrayEditor when that element is a
 * DynObject.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.editor.ListEditor;

import java.awt.Component;

class ListEditorTrackDeletes extends ListEditor {
    ArrayEditor ae = null;

    public ListEditorTrackDeletes(ArrayEditor ae, String tit, Component editor) {
        super(ae, tit, editor);
        this.ae = ae;
    }

    protected void delElement() {
        // Captured before super.delElement() runs, so the element reported is the one removed.
        Object o = getCurrElement();
        super.delElement();
        if (o != null && o instanceof DynObject) {
            ae.deletedElement((DynObject) o);
        }
    }
}
