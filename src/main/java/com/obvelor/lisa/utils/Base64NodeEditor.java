/*
 * Editor panel for the Base64 file step that previews the encoding of the chosen file. tryLoad
 * reads the filename field and rejects an empty name. It then resolves state references in the
 * name through the test executor and encodes the file. The encoded text becomes the node's return
 * value, and the result view is refreshed. If a property key is filled in, a second encoding is
 * also written into test state under that key.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.AbstractFileNodeController;
import com.obvelor.lisa.editor.FileNodeEditor;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.Base64;
import com.obvelor.util.StrUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** An editor for the base64node. */
public class Base64NodeEditor extends FileNodeEditor {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.utils.Base64NodeEditor";
    private static Log LOG = LogFactory.getLog("com.obvelor.lisa.editor.Base64NodeEditor");

    public Base64NodeEditor() {
        super(false);
    }

    protected void tryLoad() {
        String fn = fileTF.getText();
        // An empty filename shows an error dialog and returns before the node's return value or
        // the state are touched.
        if (StrUtil.isEmpty(fn)) {
            LisaGuiPanel.errorMsg(this, AbstractFileNodeController.NAME,
                    ModuleCore.resources.get("autogen.utils.Base64NodeEditor.str.0"));
            return;
        }
        // State references in the typed path are expanded first, so the file actually read is the
        // resolved path.
        fn = ni.getTestCaseInfo().getTestExec().parseInState(fn);

        String s;
        try {
            // The preview uses ENCODE while the state value below uses DONT_BREAK_LINES, matching
            // what loadFile returns at run time; the file is read twice when a key is set.
            s = StrUtil.safeString(Base64Node.encodeFile(fn, Base64.ENCODE));
            ni.setRet(s);
            // Pushes the node info back into the result view so the new return value is shown.
            rv.setNodeInfo(ni.getTestCaseInfo(), ni);
            String key = propKeyTF.getText();
            // Test state is written only when a key is typed; a blank key leaves the state
            // unchanged.
            if (!StrUtil.isEmpty(key)) {
                s = StrUtil.safeString(Base64Node.encodeFile(fn, Base64.DONT_BREAK_LINES));
                ni.getTestCaseInfo().getTestExec().setStateValue(key, s, false);
            }
        } catch (Exception e) {
            // Any failure from reading or encoding is shown with the exception message, and the
            // earlier preview is left as it was.
            LisaGuiPanel.errorMsg(this, AbstractFileNodeController.NAME,
                    ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.4", e.getMessage()), e);
        }
    }

    public String toString() {
        // The label shows the node's "Loc" attribute.
        return ModuleCore.resources.get("autogen.utils.Base64NodeEditor.str.1", ni.getAttribute("Loc"));
    }
}
