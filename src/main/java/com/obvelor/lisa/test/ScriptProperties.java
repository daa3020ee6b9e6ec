/*
 * Lists the property-copy modes passed to script execution. Each constant carries a code text
 * equal to its own name and a display text taken from resources, which toString returns.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;

public enum ScriptProperties {
    TestExecPropsAndSystemProps ("TestExecPropsAndSystemProps", ModuleCore.resources.get("autogen.test.ScriptExecHandler.CopyProperties.str.0")),
    TestExecProps ("TestExecProps",ModuleCore.resources.get("autogen.test.ScriptExecHandler.CopyProperties.str.1")),
    TestExecObject ("TestExecObject", ModuleCore.resources.get("autogen.test.ScriptExecHandler.CopyProperties.str.2"));

    public static ScriptProperties DEFAULT;

    private String codeText, displayText;

    //if a different default is required, it can be set in the launch properties with this property
    static{
        // valueOf must match a constant name exactly (for example "TestExecProps"); an unknown
        // value throws IllegalArgumentException and fails initialization of the enum.
        DEFAULT = ScriptProperties.valueOf(System.getProperty("lisa.scripting.default.ScriptProperties", "TestExecPropsAndSystemProps"));
    }

    ScriptProperties(String codeText, String displayText) {
        this.codeText = codeText;
        this.displayText = displayText;
    }

    public String getCodeText() {
        return codeText;
    }

    @Override
    public String toString() {
        // Returns the display text, so values meant to be parsed back with valueOf must come from
        // getCodeText or name instead.
        return displayText;
    }
}
