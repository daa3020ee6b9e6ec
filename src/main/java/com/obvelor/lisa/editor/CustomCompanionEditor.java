package com.obvelor.lisa.editor;

/**
 * Base class for custom companion editors.
 */
public abstract class CustomCompanionEditor extends CustomEditor {
    /**
     * Kept fixed so serialized instances stay compatible.
     */
    static final long serialVersionUID = -2789326821343425245L;

    /*
     * Sets the test case and companion controller for this editor.
     */
    protected abstract void setCompanionInfo(TestCaseInfo tcase, CompanionController ctrl);

    /**
     * Each companion editor supplies its own help text.
     */
    public abstract String getHelpString();

}
