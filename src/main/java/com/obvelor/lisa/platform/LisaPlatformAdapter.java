/*
 * Singleton that finds editors shown in the LISA main panel by their class. getCurrentEditor and
 * getCurrentTestCaseEditor both delegate to getCurrentEditorComponent, which checks only the
 * active app panel. closeTestCaseEditor and getAllTestNodesBeingEdited instead walk every
 * component of the control panel and pick out TestCaseEditor instances.
 */
package com.obvelor.lisa.platform;

import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaMainPanel;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class LisaPlatformAdapter implements IPlatformAdapter {
    private static final Logger log = Logger.getLogger( "com.obvelor.lisa.platform.LisaPlatformAdapter" );
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static LisaPlatformAdapter instance = new LisaPlatformAdapter(); 
    	
    private LisaPlatformAdapter() {
    }
    
    public static LisaPlatformAdapter getInstance() {
        return instance;
    }
    
    /**
     * Returns null when the active panel is not a TestCaseEditor.
     */
    public TestCaseEditor getCurrentTestCaseEditor(LisaMainPanel master) {
    	return getCurrentEditorComponent(master, TestCaseEditor.class);
    }
    
    
    public <T> T getCurrentEditor(LisaMainPanel master, Class<T> editorClass) {
    	return getCurrentEditorComponent(master, editorClass);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.platform.IPlatformAdapter#getCurrentEditorComponent()
     */
    @SuppressWarnings("unchecked")
    public <T> T getCurrentEditorComponent(LisaMainPanel master, Class<T> editorClass) {
        // Expects a non-null active panel, because its class is read on the next line.
        final Component c = master.getCurrentActiveAppPanel();
        // isAssignableFrom also accepts subclasses, so a panel whose class extends TestCaseEditor
        // is returned for TestCaseEditor.class.
        return editorClass.isAssignableFrom( c.getClass()) ? (T) c : null;
    }

    /**
     * @param tcFile
     * @see com.obvelor.lisa.platform.IPlatformAdapter#closeTestCaseEditor()
     */
    public void closeTestCaseEditor( final String tcFile, final LisaMainPanel master ) {
        final IControlPanel controlPanel = master.getControlPanel();
        for (final Component c : controlPanel.getComponents()) {
            if (c instanceof TestCaseEditor) {
                final TestCaseEditor testCaseEditor = (TestCaseEditor) c;
                // Exact string match; every editor with that file name is closed, not only the
                // first.
                if (testCaseEditor.getTCFileName().equals(tcFile)) {
                    testCaseEditor.closePanel(true);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.platform.IPlatformAdapter#displayReportViewer()
     */
    public void displayReportViewer(final LisaMainPanel master) {
        master.makeReportViewer();
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.platform.IPlatformAdapter#getAllTestNodesBeingEdited()
     */
    public Set< String > getAllTestNodesBeingEdited( LisaMainPanel master ) {
        // A set, so a node name shown in two editors appears once; entries that are not
        // TestNodeInfo are skipped.
        final Set< String > nodeNamesSet = new HashSet< String >();
        
        final IControlPanel controlPanel = master.getControlPanel();
        for (final Component c : controlPanel.getComponents()) {
            if (c instanceof TestCaseEditor) {
                final TestCaseEditor tce = (TestCaseEditor) c;
                for (final Object o : tce.getTestCaseInfo().getNodes4TCTreeRenderrer()) {
                    if (o instanceof TestNodeInfo) {
                        final TestNodeInfo ni = (TestNodeInfo) o;
                        nodeNamesSet.add(ni.getName());
                    }
                }
            }
        }
        return nodeNamesSet;
    }
}
