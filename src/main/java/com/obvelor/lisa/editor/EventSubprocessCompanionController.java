/*
 * Builds the display label for an event subprocess companion from its type name and, when present,
 * the name its subprocess node generates.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.EventSubprocessCompanion;
import com.obvelor.lisa.utils.ExecSubProcessNode;
import com.obvelor.util.StrUtil;

public class EventSubprocessCompanionController extends CompanionController {

    @Override
    public String getDisplayName() {
        StringBuilder sb = new StringBuilder();
        sb.append(getTypeName());

        EventSubprocessCompanion evtSubproc = (EventSubprocessCompanion) getCustomParameters();
        // Without companion parameters or a subprocess, or with an empty generated name, the label
        // is the type name alone.
        if (evtSubproc != null) {
            ExecSubProcessNode subproc = evtSubproc.getSubproc();
            if (subproc != null) {
                String name = subproc.generateName();
                if (!StrUtil.isEmpty(name)) {
                    sb.append(" - ");
                    // A leading "Subprocess" is dropped so the label does not repeat it: type name
                    // T with generated name "SubprocessLogin" gives "T - Login".
                    if (name.startsWith("Subprocess")) {
                        name = name.substring("Subprocess".length());
                    }
                    sb.append(name);
                }
            }
        }

        return sb.toString();
    }

    public String getEditorUtilsType() {
        return "";
    }
}
