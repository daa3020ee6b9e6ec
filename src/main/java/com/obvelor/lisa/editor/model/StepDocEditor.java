/*
 * Edits a step's documentation in a multi-line editor: setStepInfo picks the step, display loads
 * its docs, and save writes trimmed text back, storing blank text as null.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.editor.TestNodeInfo;

final class StepDocEditor extends MultiLineEditor implements StepEditor {

	private TestNodeInfo info;

	public void display() {
		setText(info.getDocs());
		super.display();
	}

	public void save() {
		String text = getText().trim();
		info.setDocs(text.length() == 0 ? null : text);
	}

	public void setStepInfo(Step step) {
		info = step == null ? null : step.getInfo();
	}
}
