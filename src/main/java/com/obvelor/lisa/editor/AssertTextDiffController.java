/*
 * Controller for a text diff assertion. It supplies the step's display name and help text from the
 * legacy resources, and it serializes the step by handing the stored param expression to
 * AssertDiffEngine.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.AssertDiffEngine;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;

/**
 * A controller for an Assert Diff step
 * 
 * The controller writes the step's diff expression to XML.
 *
 */
public class AssertTextDiffController extends DefaultAssertController {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.AssertTextDiffController";


    public static final String NAME = ModuleLegacy.resources.get("editor.asse.title");

    public String getHelpString() {
        return ModuleLegacy.resources.get("editor.asse.help");
    }

    public void writeSubXML(PrintWriter pw) {
        // Reads the same param key that AssertTextDiffEditor saves into.
        String expression = StrUtil.safeString(getCustomParameters().getParameterValue("param"));
        AssertDiffEngine.writeSubXML(pw, expression);
    }
}
