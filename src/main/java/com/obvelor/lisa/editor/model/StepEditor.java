/*
 * Editor contract that adds a way to bind the editor to a step.
 */
package com.obvelor.lisa.editor.model;

public interface StepEditor extends Editor {

	void setStepInfo(Step step);
}
