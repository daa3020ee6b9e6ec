/*
 * ArrayEditor variant whose save, element-creation and element-deletion hooks are all no-ops,
 * including in its inner list editor.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.ListEditor;

import java.awt.Component;

public class PrimitiveArrayEditor extends ArrayEditor {
    public PrimitiveArrayEditor() {
        this(true);
    }

    public PrimitiveArrayEditor(boolean showObjEditor) {
        super(showObjEditor);
    }

    /**
     * Supplies the no-op list editor below, titled from resources and wrapping editorPanel.
     */
    protected ListEditor createListEditor() {
        return new DoNothingListEditor(this, ModuleLegacy.resources.get("arrayeditor.arelems"), this.editorPanel);
    }

    class DoNothingListEditor extends ListEditor {
        ArrayEditor ae = null;

        public DoNothingListEditor(ArrayEditor ae, String title, Component editor) {
            super(ae, title, editor);
            this.ae = ae;
        }

        protected void delElement() {
        }

        /**
         * Reports success without saving anything.
         */
        public boolean save(boolean andDisplay) {
            return true;
        }
    }

    public void save() {
    }

    /**
     * Returning null means no new element is produced.
     */
    public Object newOne() {
        return null;
    }

    public void saveFromEditor(Object o) {
    }

    public void deletedElement(DynObject d) {
    }
}
