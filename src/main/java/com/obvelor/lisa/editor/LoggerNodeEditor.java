/*
 * Edits the extended log text of the step behind this editor's LoggerNodeController in an editable
 * XML-typed NetBeans editor panel. display builds the panel lazily on its first call. It then
 * loads the step's extended log, or a resource default when that log is empty. isEditorValid
 * returns a message for empty text and null otherwise, and save writes the panel text back to the
 * step. Both of those use the panel, so display must have run before either is called.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.awt.Dimension;
import java.awt.GridLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoggerNodeEditor extends CustomEditor {
	/**
	 * the class
	 */
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.editor.LoggerNodeEditor";
	
	
    protected static Log cat = LogFactory.getLog(LoggerNodeEditor.CLASS);
    
    private LoggerNodeController ni;
    
    private NetBeansEditorPanel textEditorPanel;

    public LoggerNodeEditor() {
    	super();
	}

	// on demand instantiation of GUI elements... cause its usually not needed
    private void setup() {
        // getController() must return a LoggerNodeController, or this cast throws
        // ClassCastException.
        ni = (LoggerNodeController)getController();
        textEditorPanel = new NetBeansEditorPanel(EditorType.XML);
        textEditorPanel.setEditable(true);

        setLayout(new GridLayout(1,1));
        setPreferredSize(new Dimension(700,200));
        add(textEditorPanel);
    }

    public void display() {
        if (textEditorPanel == null) setup();
        String log = ni.getStep().getExtendedLog();
        if (StrUtil.isEmpty(log)) log = ModuleLegacy.resources.get("editor.lognoded.defaultlogtxt");
        textEditorPanel.setText(log);
    }

    public String isEditorValid() {
        if (textEditorPanel.getText().length() < 1) {
            return ModuleLegacy.resources.get("editor.lognoded.needlogMsg");
        }
        return null;
    }

    public void save() {
        ni.getStep().setExtendedLog(textEditorPanel.getText());
    }
}
