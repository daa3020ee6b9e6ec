/*
 * Shows a RunInfo's documentation text in an editable XML-mode editor panel under a title. display
 * copies the text in and save copies it back, so setRunInfo must be called first.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class RunDocDocumentationEditor extends RunDocEditorPanel {

    NetBeansEditorPanel docoPanel;
    private RunInfo runInfo = null;

    public RunDocDocumentationEditor() {
        setup();
    }

    @Override
    public void setRunInfo(RunInfo ri) {
        runInfo = ri;
    }

    @Override
    public void display() {
        docoPanel.setText(runInfo.getDocumentation());
    }

    @Override
    public String validateEditor() {
        // There is nothing to check here, so any documentation text, including an empty one, is
        // accepted.
        return null;
    }

    @Override
    public void save() {
        updateModel();
    }

    public void updateModel() {
        runInfo.setDocumentation(docoPanel.getText());
    }

    private void setup() {
        setLayout(new BorderLayout());
        // Must be built in setup, which the constructor runs, before display or updateModel touch
        // it.
        docoPanel = new NetBeansEditorPanel(EditorType.XML);
        docoPanel.setEditable(true);
        JPanel title = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("testing.suiteed.tab.docs.title"));
        add(title, BorderLayout.NORTH);
        add(docoPanel, BorderLayout.CENTER);
    }

}
