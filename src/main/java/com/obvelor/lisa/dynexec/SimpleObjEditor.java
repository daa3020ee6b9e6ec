/*
 * Edits a simple literal object through a single text field. setObject casts the object to
 * SimpleObj, builds the field and its listeners once, and fills the field from the object's
 * current typed value. Each document change and each focus loss calls save, which passes the text
 * to the object's setValue and fires a "DynObject" property change with the old and new typed
 * values. The main method opens a test frame that edits an Integer object.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is an editor for a literal object.
 */
public class SimpleObjEditor extends DynObjectEditorBase
{

   /////////////////////////////////////////////////////////////////////////
   // ATTRIBUTE: cat
   /////////////////////////////////////////////////////////////////////////

   /** Logger handle */
   private static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.SimpleObjEditor"); //$NON-NLS-1$

   /** This is the object being edited */
   SimpleObj ourObj = null;

   /** This is the text field for the value of a simple object */
   JTextField valueTF; // value

   /**
    * Construct new empty SimpleObjEditor
    */
   public SimpleObjEditor()
   {
      super();
      // With no object, save returns at once until setObject supplies one.
      ourObj = null;
      setup();
   }

   /**
    * Construct new SimpleObjEditor for the given object
    */
   public SimpleObjEditor(DynObject ourObj)
   {
      super();
      setObject(null, ourObj);
   }

   /**
    * Method setObject
    *
    * @param d
    */
   public void setObject(TestNodeInfo tni, DynObject d)
   {
      try {
         // If the object is not a SimpleObj, the cast throws, the catch logs it, and ourObj keeps
         // its earlier object.
         ourObj = (SimpleObj) d;
         setup();
         // Setting the text fires the document listener, so save runs and writes the shown text
         // back into the object.
         if (ourObj != null && ourObj.getValue() != null)
            valueTF.setText(ourObj.getValue().toString());
         else
            valueTF.setText("");
      }
      catch (Exception ex) {
         cat.error(ModuleLegacy.resources.get("dynexec.simpobjed.badvalset", new String[0]), ex); //$NON-NLS-1$
      }
   }

   /**
    * Method getObject
    */
   public DynObject getObject()
   {
      return ourObj;
   }

   /**
    * Method setup
    *
    */
   private void setup()
   {
      // setObject calls setup every time, so this guard keeps the listeners from being added more
      // than once.
      if (valueTF != null)
         return;

      removeAll();
      setLayout(new GridBagLayout());
      setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("dynexec.simpobjed.simpvalueT", new String[0]))); //$NON-NLS-1$
      valueTF = new ITKOTextField(30);
      GridBagHelper.addRow2GB(this, ModuleLegacy.resources.get("dynexec.simpobjed.value", new String[0]), valueTF); //$NON-NLS-1$
      valueTF.addFocusListener(new FocusAdapter() {
         public void focusLost(FocusEvent e)
         {
            save();
         }
      });
      // Every keystroke saves: typing "12" into an Integer editor stores 1 and then 12, and text
      // that cannot be converted, such as a lone "-", leaves the typed value null until the text
      // parses.
      valueTF.getDocument().addDocumentListener(new DocumentListener() {
         public void changedUpdate(DocumentEvent e)
         {
            save();
         }

         public void insertUpdate(DocumentEvent e)
         {
            save();
         }

         public void removeUpdate(DocumentEvent e)
         {
            save();
         }
      });
   }

   public String isEditorValid()
   {
      return null; // no verification done
   }

   public void save()
   {
      if (ourObj == null)
         return;
      try {
         Object oldValue = ourObj.getValue();
         ourObj.setValue(valueTF.getText());
         Object newValue = ourObj.getValue();
         // In other cases the change event is fired, and Swing itself skips notifying listeners
         // when the old and new values are equal and non-null.
         if (oldValue == null && newValue == null)
            return; // both are null, so nothing changed
         firePropertyChange("DynObject", oldValue, newValue); // inform listener of a change //$NON-NLS-1$
      }
      catch (DynExecEx dynExecEx) {
         cat.error("An unexpected exception occurred.", dynExecEx); //$NON-NLS-1$
      }
   }

   @NonNls
   public static void main(String args[])
   {
      try {
         final JFrame frame = new JFrame("SimpleEditor tester");
         frame.setSize(300, 200);

         SimpleObj co = (SimpleObj) DynObject.makeDynObjectOf(Integer.class);
         final SimpleObjEditor coe = new SimpleObjEditor(co);

         frame.getContentPane().add(coe, "Center");
         final SimpleObj coCalced = co;

         JButton toStringButton = new JButton("toString");
         toStringButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
               // The text is saved first so that the dialog shows the value currently typed in the
               // field.
               coe.save();
               JOptionPane.showMessageDialog(frame, coCalced.toString());
            }
         });

         frame.getContentPane().add(toStringButton, "South");
         frame.setVisible(true);
      }
      catch (Throwable tw) {
         tw.printStackTrace();
      }
   }

}
