/*
 * Swing editor for an ArrayObj. setObject casts the given DynObject, builds a FullDynExecEditor
 * around a fresh element of the array's element class, rebuilds the layout through setup, then
 * loads the size-property field and hands the element list to a list editor. That list editor is
 * created with this class as its handler, so newOne, makeLE, displayInEditor and saveFromEditor
 * connect it to the element editor. newOne and deletedElement schedule a later Swing pulse that
 * refreshes the array and pushes an element-added or element-removed event. With showObjEditor
 * false, no element editor is placed on screen, and save and isEditorValid skip it.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.ListEditor;
import com.obvelor.lisa.editor.ListEditorHandler;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.OnceShowingCallback;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArrayEditor extends DynObjectEditorBase implements ListEditorHandler {
   /**
    * Assigned only by setObject and null before that, which is why the focus listener and save
    * check it.
    */
   ArrayObj ourObj;
   TestNodeInfo tni = null;
   ListEditor le;
   JPanel editorPanel;
   /**
    * One element editor is reused for every element; displayInEditor points it at the element
    * chosen in the list.
    */
   FullDynExecEditor editor = null;
   private static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.ArrayEditor");
   JTextField propTF;
   /**
    * When false, setup adds only the list editor with no split pane, and the element editor is
    * neither saved nor validated.
    */
   private boolean showObjEditor = true;

   public ArrayEditor() {
      this.propTF = new ITKOTextField(10);
      this.showObjEditor = true;
   }

   public ArrayEditor(boolean showObjEditor) {
      this.propTF = new ITKOTextField(10);
      this.showObjEditor = showObjEditor;
   }

   /**
    * d must be an ArrayObj or the cast throws. The element editor is built before setup, and
    * setNewEditor then replaces the placeholder panel that setup put into editorPanel.
    */
   public void setObject(TestNodeInfo tni, DynObject d) {
      this.ourObj = (ArrayObj)d;
      this.tni = tni;
      // Starts the element editor on a blank element of the array's element class, created with no
      // node info and no owning editor.
      DynObject elementObj = DynObject.makeDynObjectOf(this.ourObj.getElementClass(), null, null);
      this.editor = new FullDynExecEditor(tni, elementObj);
      this.setup();
      this.setNewEditor(this.editor);
      // A null size property is shown as an empty field.
      this.propTF.setText(this.ourObj.getArraySizeProp() == null ? "" : this.ourObj.getArraySizeProp());
      // Passes the ArrayObj's own element list reference to the list editor.
      this.le.setList(this.ourObj.getArrayValues());
   }

   public DynObject getObject() {
      return this.ourObj;
   }

   /**
    * Remembers the component now inside editorPanel so the next swap can remove it first.
    */
   private JPanel lastEditor = null;

   private void setNewEditor(JPanel newEditor) {
      if (this.showObjEditor) {
         if (this.lastEditor != null) {
            this.editorPanel.remove(this.lastEditor);
         }

         this.editorPanel.add(newEditor, "Center");
         this.lastEditor = newEditor;
      }
   }

   /**
    * Built lazily on first use and reused on later calls.
    */
   private JPanel doSomethingPanel = null;

   private void setSelectSomethingEditor() {
      if (this.doSomethingPanel == null) {
         this.doSomethingPanel = new JPanel(new BorderLayout());
         this.doSomethingPanel.add(new JLabel(ModuleLegacy.resources.get("arrayeditor.selElementorPlusL", new String[0])), "Center");
         this.doSomethingPanel.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("arrayeditor.infoT", new String[0]), 0, 0, 0, 0));
      }

      this.setNewEditor(this.doSomethingPanel);
   }

   /**
    * removeAll comes first so that repeated setObject calls rebuild the component instead of
    * stacking new panels on the old ones. editorPanel is created before createListEditor because
    * the list editor receives it.
    */
   protected void setup() {
      this.removeAll();
      this.setLayout(new BorderLayout());
      JPanel top = new JPanel(new GridBagLayout());
      GridBagHelper.addRow2GB(top, ModuleLegacy.resources.get("arrayeditor.sizeInProp", new String[0]) + " ", this.propTF);
      this.add(top, "North");
      this.propTF.addFocusListener(new FocusListener() {
         public void focusGained(FocusEvent e) {
         }

         // Writes the size-property name back as soon as the field loses focus, so the value is
         // kept even if save is never called.
         public void focusLost(FocusEvent e) {
            if (ArrayEditor.this.ourObj != null) {
               ArrayEditor.this.ourObj.setArraySizeProp(ArrayEditor.this.propTF.getText());
            }

         }
      });
      this.editorPanel = new JPanel(new BorderLayout());
      this.le = this.createListEditor();
      if (this.showObjEditor) {
         this.setSelectSomethingEditor();
         final JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, this.le, this.editorPanel);
         jsp.setDividerSize(10);
         // A proportional divider location depends on the pane's current size, so 0.33 is applied
         // again once the component is first shown. The 0.5 below is set while the pane may not
         // yet have a size.
         OnceShowingCallback.addOnceShowingCallback(this, new GenericEventSink.Listener() {
            public void eventReceipt(Object event) {
               jsp.setDividerLocation(0.33D);
            }
         });
         this.add(jsp, "Center");
         jsp.setDividerLocation(0.5D);
      } else {
         this.add(this.le, "Center");
      }

   }

   /**
    * Overridable hook; the list editor gets this object as its handler and the shared editorPanel.
    */
   protected ListEditor createListEditor() {
      return new ListEditorTrackDeletes(this, ModuleLegacy.resources.get("arrayeditor.arelems", new String[0]), this.editorPanel);
   }

   /**
    * Saves the element editor only when it is on screen. The size property is always copied from
    * the field.
    */
   public void save() {
      if (this.editor != null && this.showObjEditor) {
         this.editor.save();
      }

      if (this.ourObj != null) {
         this.ourObj.setArraySizeProp(this.propTF.getText());
      }

   }

   /**
    * Returns null whenever no element editor is shown; otherwise it returns what the element
    * editor reports.
    */
   public String isEditorValid() {
      return this.editor != null && this.showObjEditor ? this.editor.isEditorValid() : null;
   }

   /**
    * Any exception, such as a non-DynObject argument, is logged and not rethrown, so a failed
    * selection leaves the editor showing its previous element.
    */
   public void displayInEditor(Object o) {
      try {
         DynObject d = (DynObject)o;
         this.editor.setObject(this.tni, d);
      } catch (Exception ex) {
         cat.error(ModuleLegacy.resources.get("arrayeditor.displayerror", new String[0]), ex);
      }

   }

   /**
    * Text for one list row: an empty string for null, otherwise the element's display string.
    */
   public String makeLE(Object o) {
      if (o == null) {
         return "";
      } else {
         DynObject d = (DynObject)o;
         return d.toDisplayString();
      }
   }

   /**
    * Returns null when no element can be made for the element class. A new element shares the
    * array's event sink. The event is deferred by a one-shot 1 ms Swing pulse, and getValue runs
    * first so the backing array is resized to the current element list before listeners hear of
    * the change.
    */
   public Object newOne() {
      final DynObject d = DynObject.makeDynObjectOf(this.ourObj.getElementClass(), this.tni, this);
      if (d == null) {
         return null;
      } else {
         d.setEventSink(this.ourObj.getEventSink());
         Pulse.addOneTimerSwing(1L, new PulseCallback() {
            public void pulse() {
               try {
                  ArrayEditor.this.ourObj.getValue();
                  ArrayEditor.this.ourObj.fireElementAddedEvent(d);
               } catch (DynExecEx dynExecEx) {
                  ArrayEditor.cat.debug("Error setting up to notify of new Array Element", dynExecEx);
               }

            }
         });
         return d;
      }
   }

   /**
    * The argument is ignored; the whole editor, including the size property, is saved.
    */
   public void saveFromEditor(Object o) {
      if (this.editor != null) {
         this.save();
      }
   }

   /**
    * Same deferred refresh-then-notify pattern as newOne, used for a removed element; it does
    * nothing when no array is loaded.
    */
   public void deletedElement(final DynObject d) {
      if (this.ourObj != null) {
         Pulse.addOneTimerSwing(1L, new PulseCallback() {
            public void pulse() {
               try {
                  ArrayEditor.this.ourObj.getValue();
                  ArrayEditor.this.ourObj.fireElementRemovedEvent(d);
               } catch (DynExecEx dynExecEx) {
                  ArrayEditor.cat.debug("Error setting up to notify of removed Array Element", dynExecEx);
               }

            }
         });
      }
   }
}
