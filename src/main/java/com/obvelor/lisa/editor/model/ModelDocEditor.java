/*
 * Edits a TestCaseInfo's documentation text: display loads it and returns the caret to the start;
 * save stores the trimmed text, or null when blank.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.editor.TestCaseInfo;

final class ModelDocEditor extends MultiLineEditor {

    private TestCaseInfo testCaseInfo;

    ModelDocEditor(TestCaseInfo tci) {
        testCaseInfo = tci;
    }

    public void display() {
        setText(testCaseInfo.getDocs());
        super.display();
    }

    public void save() {
        String t = getText().trim();
        testCaseInfo.setDocs(t.length() == 0 ? null : t);
    }
}
