/*
 * Shows a test case as pretty-printed XML in a read-only XML editor panel inside the enclosing
 * test case editor. It only displays XML: the Controller and CustomEditor methods mostly return
 * null, false or do nothing, so it never reports changes or errors. setEditorTarget must supply
 * the test case before display() is called. display() queues refresh() on the Swing event thread,
 * and refresh() first asks the owning TestCaseEditor to save pending view edits, then writes the
 * test case's XML into the panel.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.awt.BorderLayout;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Collection;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TCXmlEditor extends CustomEditor implements Controller {
   @NonNls public static final String CLASS = "com.obvelor.lisa.editor.TCXmlEditor";
   protected static Log cat = LogFactory.getLog(CLASS);

   private static final String title = ModuleLegacy.resources.get("editor.tcxml.titleMsg");
   private NetBeansEditorPanel editor = null;
   private TestCaseInfo tc = null;
   private boolean edited = false;
   private TestCaseEditor TCE = null;
   private String lastErrorMessage;

   /**
    * setup() creates the panel as editable, so the panel is switched to read-only here, after
    * setup() has run.
    */
   public TCXmlEditor(TestCaseEditor tce) {
      TCE = tce;
      setup();
      edited = false;
      editor.setEditable(false);
   }
   public Intersections getIntersections()  { return null; }
   /**
    * Stores the test case that refresh() will serialize and registers this object as its own
    * controller; the node argument is ignored.
    */
   public void setEditorTarget(TestCaseInfo tc, TestNodeInfo node) { this.tc = tc; edited=false; setController(this); }
   public TestNodeInfo getTestNode() { return null; }
   public void migrate(Object testCaseObj) {}
   public void setType(String type) {}
   public ControllerFactory getControllerFactory() { return null; }
   public void writeXML(PrintWriter pw) {}

    /**
     * Get the printable name of this editor.
     * This value is used to construct the title of the MDI window, for example.
     *
     * @return The name of the editor.
     */
    public String getEditorName() {
        // The resource title names the plain test case type; convertTCString swaps that wording
        // for the current document type's display name, such as the VS model name.
        String convertTitle = TCE.getTestCaseInfo().getTestCaseTypeData().convertTCString(title);
        return convertTitle;
    }

    public String getDisplayName() {
        return TCE.getTestCaseInfo().getTestCaseTypeData().convertTCString(title);
    }

   public boolean isRenamingAllowed() { return false; }
   public String getElementName() { return (tc==null)?"":tc.name; }
   public void renameElement(String newName) {}
   public CustomEditor makeEditor() { return this; }
   public CustomEditor showEditor() { display(); return this; }
   public Collection getPropertiesReferenced() { return null; }
   public Collection getPropertiesSet() { return null; }

   public String getHelpString() {
      return ModuleLegacy.resources.get("gui.help.editor.xmlsrc");
   }

   private void setup() {
      setLayout(new BorderLayout());
      editor = new NetBeansEditorPanel(EditorType.XML);
      editor.setEditable(true);
      add(editor, BorderLayout.CENTER);
   }

   /**
    * Runs refresh() later on the event dispatch thread, so Swing components are updated there
    * whatever thread calls showEditor().
    */
   public void display() {
      SwingUtilities.invokeLater(new Runnable() { public void run() { refresh(); } });
   }

   public void refresh() {
      ByteArrayOutputStream bos = null;
      try {
          // Pending edits in the other views are saved first so the XML written below includes
          // them.
          TCE.saveViewChanges();
          StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(4096, null);
          // If no target has been set, tc is null and this throws a NullPointerException, which
          // the catch below only logs.
          tc.writeXML(bw.getPW());
          editor.setText(XMLUtils.xmlPrettyFormatter(bw.close()));
          // Scrolls back to the start of the document after the whole text is replaced.
          editor.setCaretPosition(0);
          edited = false;
      } catch (Exception ex) {
         cat.error(ModuleLegacy.resources.get("editor.tcxml.baddisplay"), ex);
      } finally {
         if (bos != null) try { bos.close(); } catch (Exception ioe) {}
      }
   }

   public boolean hasChanged() { return edited; }
   /**
    * Never finds an error: it clears the last message and always returns null, so
    * isInInvalidState() is always false.
    */
   public String isEditorValid() {
       lastErrorMessage = null;
       return null;
   }
   public boolean isInInvalidState() { return isEditorValid()!=null; }
   public void save() {}
   public boolean confirmDelete() { return false; }
   public void objectDeleted() {}
   public void gatherStepConnections(Collection<StepConnection> stepConnections) { }
    public String getLastErrorMessage() {
        return lastErrorMessage;
    }
}
