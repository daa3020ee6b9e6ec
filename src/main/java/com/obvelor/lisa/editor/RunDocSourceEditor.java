/*
 * Read-only XML view of a run document: display serializes the held RunInfo through writeXML into
 * an XML editor panel. The first display that gets past the null and validity checks registers a
 * change listener on the parent JTabbedPane. After that, every tab switch calls display again, but
 * the view re-renders only while this panel is the selected tab. Nothing is written back:
 * validateEditor returns null and save does nothing.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RunDocSourceEditor extends RunDocEditorPanel
{
    protected static Log cat = LogFactory.getLog(RunDocSourceEditor.class);
    
    private NetBeansEditorPanel runEditor; 
    RunInfo                 ri          = null;
    RunDocSourceEditor   me;
    /**
     * False until the first display has run installChangeListener; while false, display renders
     * even when this tab is not selected.
     */
    boolean installed;
    public RunDocSourceEditor (RunDocEditor rde)
    {
        this.rde = rde;
        me = this;
        setup();
    }
    public void setRunInfo   ( RunInfo ri ) { this.ri = ri; }
    public void display()
    {
        if ( ri == null )
            return;
        
        // only refresh while this tab is selected, once the listener is installed
        Container c = getParent();
        if ( c instanceof JTabbedPane )
        {
            JTabbedPane jt = (JTabbedPane)c;
            if ( !jt.getSelectedComponent().equals( this ) && installed )
                return;
        }
        
        //Refresh View
        try {
            // When the owning RunDocEditor returns a message, it is logged at info and the view
            // keeps its previous text; the listener is not installed on this path.
            String msg = rde.isEditorValid();
            if (msg != null)
            {
                cat.info("Could not refresh source view due to error " + msg);
                return;
            }
            // The XML is written into an in-memory buffer, and the text returned by close()
            // becomes the editor content.
            StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter ( 2048, null); 
            ri.writeXML(bw.getPW());
            runEditor.setText(bw.close());
            // Moves the caret back to the start so each refresh shows the top of the document.
            runEditor.setCaretPosition(0);
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("editor.rundocsource.badshowxml", new String[0]), ex);
        }
        // Installing once keeps repeated display calls from stacking listeners on the tabbed pane.
        if (!installed) {
            installChangeListener();
            installed = true;
        }
        
    }
    public String validateEditor() { return null; }
    public void save() { }

    public void setup() {
        this.setLayout(new BorderLayout());
        this.setBorder(BorderFactory.createEtchedBorder());
        JPanel tp = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("editor.rundocsource.xmlsourceL", new String[0]) + " ");
        this.add( tp, BorderLayout.NORTH );
        
        JPanel holder = new JPanel(new BorderLayout());
        
        runEditor = new NetBeansEditorPanel(EditorType.XML);
        // The view is display-only; the XML cannot be edited here.
        runEditor.setEditable(false);
        holder.add(runEditor, BorderLayout.CENTER);
        
        this.add(holder,BorderLayout.CENTER);
        
    }
    
    /**
     * Adds a listener only when the parent is a JTabbedPane. display still marks installed as true
     * either way, so this is never retried.
     */
    public void installChangeListener() {
        Container c = getParent();
        if ( c instanceof JTabbedPane )
        {
            JTabbedPane jt = (JTabbedPane)c;
            jt.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Calls display on every tab change; display itself skips the render unless
                    // this panel is the selected tab.
                    me.display();
                }
                
            });
            
        }
    }
    
    
    public String toString() { return ModuleLegacy.resources.get("editor.runeditor.sourceview", new String[0]); }
}
