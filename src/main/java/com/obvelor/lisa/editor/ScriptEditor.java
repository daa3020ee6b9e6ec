package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.test.ScriptProperties;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.OnceShowingCallback;
import com.smardec.asc.table.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceListener;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A panel that combines some test execution information with a script editor
 * panel.  If the test exec is set, this editor will provide access to the
 * scope's defined objects in the script.
 */
public class ScriptEditor
extends JPanel
{

    /** cat. */
    protected static Log cat = LogFactory.getLog(ScriptEditor.class);   
    
    /** The script properties used to build the scope. */
    private final ScriptProperties copyProps;
    
    /** The test exec model. */
    private TestExec testExec;
    
    /** The script editor panel. */
    private NetBeansEditorPanel editor;
    
    /** The table model for the script's objects. */
    private ScopeObjectTableModel model;
    
    /** A panel showing scripted objects in use. */
    private BrandedTable availObjects;
    

    /**
     * Script editor which contains available object view.
     *
     * @param testExec required to show available object view
     */
    public ScriptEditor(TestExec testExec)
    {
        this(testExec, EditorType.BEANSHELL, ScriptProperties.DEFAULT);
    }

    /**
     * Script editor which contains available object view.
     *
     * @param testExec required to show available object view
     */
    public ScriptEditor(TestExec testExec, EditorType type, ScriptProperties copyProps)
    {
        this.testExec = testExec;
        this.copyProps = copyProps;
        setup(type);
    }

    /**
     * Set up the configuration panels.
     */
    private void setup(EditorType type)
    {
        // ----- setup editor
        editor = new NetBeansEditorPanel(type);
        editor.setEditable(true);
     
        // ---- setup table model

        BrandedTableHandler bth = new BrandedTableHandler() {
            public void addRow(JTable currentOfTable) { }
            public void delRow(JTable currentOfTable) { }
            public void moveRowUp(JTable currentOfTable) { }
            public void moveRowDown(JTable currentOfTable) { }
            public void dblClick(JTable onTable, int row, int col)
            {
                if (row < 0)
                {
                    return;
                }
                copyPasteFromRow(row);
            }
        };

        model = new ScopeObjectTableModel(copyProps);
        // The scope model is wrapped in a sorted model, so view row indexes are read back through
        // the table rather than the raw model.
        availObjects = new BrandedTable(new SortedTableModel(model), false, ModuleCore.resources.get("autogen.editor.ScriptEditor.str.0"), false);
        availObjects.setBth(bth);
        availObjects.render(true);
        availObjects.getTable().setToolTipText(ModuleCore.resources.get("autogen.editor.ScriptEditor.str.1"));

        // ...final panel
        final JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editor, availObjects);
        // The divider is set once the panel is showing; before layout a pixel location would not
        // hold.
        OnceShowingCallback.addOnceShowingCallback(this, new GenericEventSink.Listener() {
            public void eventReceipt(Object event)
            {
                // 550 pixels from the left goes to the editor, the rest to the object list.
                jsp.setDividerLocation(550);
            }
        });

        setLayout(new BorderLayout());
        add(jsp, BorderLayout.CENTER);

        // ---- setup drag and drop of object names into the script editor
        DragSource dragSource = new DragSource();

        DragSourceListener		srcListener = new DragSourceAdapter(){/* empty */};
        DragGestureListener		dragGestureListener = new DragGestureListener()
		{
        	// The dragged text is column 0, the object name, of the selected row; the recognizer
        	// only starts on ACTION_COPY gestures.
        	public void dragGestureRecognized(DragGestureEvent dge)
        	{
                 StringSelection text = new StringSelection((String) availObjects.getTable().
                     getValueAt(availObjects.getTable().getSelectedRow(),0));
                 dragSource.startDrag(dge, DragSource.DefaultMoveDrop, text, srcListener);
             }
        };
        
        dragSource.createDefaultDragGestureRecognizer(
        	availObjects.getTable(), DnDConstants.ACTION_COPY, dragGestureListener);
    }
    
    /**
     * Take the variable from the other side, and put it into the editor. 
     */
    private void copyPasteFromRow(int row)
    {
        // Inserts at the caret rather than replacing the selection.
        String s = (String) availObjects.getTable().getValueAt(row, 0);
        int offset = editor.getCaretPosition();
        try
        {
            editor.getDocument().insertString(offset, s, null);
            editor.grabFocus();
        }
        catch (Exception ex)
        {
            cat.debug("Couldn't put it in: " + ex.getMessage(), ex);
        }
    }

    /**
     * Return the test exec.
     *
     * @return the test exec or null if not set
     */
    public TestExec getTestExec()
    {
        return testExec;
    }

    /**
     * Set the test exec in use in the editor.
     *
     * @param testExec the new test exec
     */
    public void setTestExec(TestExec testExec)
    {
    	// Null is refused here, although the constructor accepts a null testExec.
    	if (testExec == null)
    		throw new NullPointerException("testExec");

        this.testExec = testExec;
    }

    /**
     * Set the script text.
     *
     * @param script the script to set 
     */
    public void setScript(String script)
    {
        editor.setText(script);
        // Setting the script also rebuilds the scope list from the current test exec.
        model.refresh(testExec);
    }

    /**
     * Get the script text.
     *
     * @return the script text
     */
    public String getScript()
    {
        return editor.getText();
    }

    /**
     * Return the underlying editor component.
     *
     * @return the editor component in use
     */
    public Component getEditorComponent()
    {
    	return editor;
    }
}
