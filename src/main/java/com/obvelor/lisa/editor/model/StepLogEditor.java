package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.editor.TestNodeInfo;

/**
 * Version 2 of the log editor. Taken out and made simple as introduction of change management would prove to leak
 * memory.
 */
final class StepLogEditor extends MultiLineEditor implements StepEditor {
    // globals
    /** The test node info affected */
    private TestNodeInfo info;

    /**
     * CTOR
     */
    StepLogEditor() {
        // Focusing the log text shows log tips on the graph while it is being edited.
        addFocusListener(new StepTipper.LogTipper());
    }

    @Override
    public void display() {
        setText(info.getLog());
        super.display();
    }

    @Override
    public void save() {
        String text = getText().trim();
        // Blank or whitespace-only text is stored as null, not as an empty log.
        info.setLog(text.length() == 0 ? null : text);
    }

    /**
     * Set the item we want to edit
     *
     * @param step the item being edited
     */
    @Override
    public void setStepInfo(Step step) {
        info = step == null ? null : step.getInfo();
    }
}
