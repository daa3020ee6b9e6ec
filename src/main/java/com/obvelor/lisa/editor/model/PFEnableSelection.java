/*
 * Two choices that pair a localized label with a Boolean. toString returns the label so lists
 * display it. setDisplayText changes the shared constant, so every user of that choice sees the
 * new label.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.core.ModuleCore;

public enum PFEnableSelection {
    TRUE(ModuleCore.resources.get("autogen.editor.RunDocBaseInfoEditor.PFEnable.true", new String[0]), true),
    FALSE(ModuleCore.resources.get("autogen.editor.RunDocBaseInfoEditor.PFEnable.false", new String[0]),false);

    String displayText;
    Boolean value;

    PFEnableSelection(String displayText, Boolean value) {
        this.displayText = displayText;
        this.value = value;
    }

    public String toString() {
        return displayText;
    }

    public Boolean getValue() {
        return value;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }
}
