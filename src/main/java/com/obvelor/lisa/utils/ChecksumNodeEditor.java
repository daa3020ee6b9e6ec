/*
 * Editor panel for the checksum step that previews the file's CRC32. tryLoad resolves state
 * references in the filename and computes the checksum through ChecksumNode.CheckSum. The result
 * is set as the node's return value and the result view is refreshed. If a property key is given,
 * the same string is also stored in test state under that key.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.FileNodeEditor;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.StrUtil;

/** An editor for the checksumnode. */
public class ChecksumNodeEditor extends FileNodeEditor {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.utils.ChecksumNodeEditor";

    public ChecksumNodeEditor() {
        super(false);
    }

    protected void tryLoad() {
        String fn = fileTF.getText();
        // Only a non-empty name is resolved; a null or empty name goes straight to CheckSum, and
        // any exception from that call ends up in the catch below.
        if (fn != null && fn.length() > 0) {
            fn = ni.getTestCaseInfo().getTestExec().parseInState(fn);
        }

        try {
            String s = StrUtil.safeString(ChecksumNode.CheckSum(fn));
            ni.setRet(s);
            rv.setNodeInfo(ni.getTestCaseInfo(), ni);
            String key = propKeyTF.getText();
            // The value stored in state is the exact string shown as the return value.
            if (!StrUtil.isEmpty(key)) {
                ni.getTestCaseInfo().getTestExec().setStateValue(key, s, false);
            }
        } catch (Exception e) {
            // Read failures are reported in a dialog with the exception message instead of being
            // thrown to the caller.
            LisaGuiPanel.errorMsg(this, ChecksumNodeController.NAME,
                    ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.4", e.getMessage()), e);
        }
    }

    public String toString() {
        return ModuleCore.resources.get("autogen.utils.ChecksumNodeEditor.str.0", ni.getAttribute("Loc"));
    }
}
