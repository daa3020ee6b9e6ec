/*
 * A read-only DynObject editor that only shows a not-supported label; it returns no object,
 * reports no validation message and ignores save and null requests.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestNodeInfo;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * Aggregator for all read-only DynObjects Editors.
 */
public class NoEditDynObjEditor 
    extends com.obvelor.lisa.dynexec.DynObjectEditorBase 
{
    public void setObject(TestNodeInfo tni, DynObject d) 
    {
        // Both arguments are ignored, and each call adds another label.
        setLayout(new BorderLayout());
        add(new JLabel(ModuleLegacy.resources.get("dynexec.noeddynobjed.notsupportedL")), BorderLayout.CENTER);
    }

    public DynObject getObject() 
    {
        return null;
    }

	public String isEditorValid() {
		return null;
	}

    public void save() 
    {
        
    }

    public void toggleValueNull(boolean on) {
        // empty
    }

    public void makeValueNull() {
        // empty
    }
}
