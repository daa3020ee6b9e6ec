/*
 * Shows a titled panel for editing the script of a complex object and, when a test exec is
 * present, running that script against the object's current value. The constructor stores the test
 * exec and object, builds the components, then loads the object's script into the script editor.
 * Script edits go back into the object only when the editor component loses focus, and only when a
 * test exec is present. A run logs its result, and any failure is reported in an error dialog. The
 * nested viewer shows an object's script in a BeanShell-mode editor panel.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.ScriptEditor;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.ScriptExecHandler;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * GUI element for a single scripted interaction.
 */
public class ScriptedInteraction extends JPanel implements  FocusListener
{
   /**
    * Read-only viewer for the script of a complex object.
    */
   public static class Viewer extends NetBeansEditorPanel
   {
      /**
       * @param co the object whose script is shown
       */
      public Viewer(ComplexObj co)
      {
         // The text is set once at construction, so later changes to the object's script do not
         // appear in an open viewer.
         super(EditorType.BEANSHELL);
         setText(StrUtil.safeString(co.getScript()));
      }
   }

   /////////////////////////////////////////////////////////////////////////
   // ATTRIBUTE: cat
   /////////////////////////////////////////////////////////////////////////

   /** Logger handle */
   protected static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.ScriptedInteraction");

   /////////////////////////////////////////////////////////////////////////
   // ATTRIBUTE: ts
   /////////////////////////////////////////////////////////////////////////

   private TestExec ts = null;

   /////////////////////////////////////////////////////////////////////////
   // ATTRIBUTE: co
   /////////////////////////////////////////////////////////////////////////

   private ComplexObj co = null;

   /**
    * Created in setup and then used by execute, refresh and save, so none of those may run before
    * setup.
    */
   private ScriptEditor se = null;

   /////////////////////////////////////////////////////////////////////////
   // Constructor
   /////////////////////////////////////////////////////////////////////////

   /**
    * Construct new.
    * @param ts 
    * @param co 
    */
   public ScriptedInteraction(TestExec ts, ComplexObj co)
   {
      this.ts = ts;
      this.co = co;
      // setup must come before refresh, because refresh calls methods on the script editor that
      // setup creates.
      setup();
      refresh();
   }

   /////////////////////////////////////////////////////////////////////////
   // method: setup
   /////////////////////////////////////////////////////////////////////////

   /**
    * Method setup
    */
   private void setup()
   {
      se = new ScriptEditor(ts);
      // The listener is this panel, so focus leaving the editor component calls focusLost, which
      // saves the script into the object.
      se.getEditorComponent().addFocusListener(this);

      JButton exec = new JButton(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.4"));  //$NON-NLS-1$
      exec.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            execute();
         }
      });

      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
      // Without a test exec the button is never added, so execute can only be reached when a test
      // exec exists.
      if (ts != null)
         buttons.add(exec);

      setLayout(new BorderLayout());
      add(ClientUtils.makeTitleLabel( ModuleCore.resources.get("autogen.dynexec.ScriptedInteraction.str.0")), BorderLayout.NORTH);  //$NON-NLS-1$
      add(se, BorderLayout.CENTER);
      add(buttons, BorderLayout.SOUTH);
   }

   private void execute()
   {
      if (ts == null)
         return;
      try {
         // This runs the editor's current text rather than the object's stored script, so edits
         // that have not been saved by a focus change are still run.
         Object r = ScriptExecHandler.executeScript(ts, se.getScript(), co.getValue());
         if (r == null)
            cat.info("Script executed without a result."); //$NON-NLS-1$
         else {
            // This placeholder stays in the log message if the result's toString throws.
            String s = "<exception>"; //$NON-NLS-1$
            try {
               s = r.toString();
            }
            catch (Throwable tw) {
               cat.debug("Error getting toString of result", tw);  //$NON-NLS-1$
            }
            cat.info("Script executed. Result is " + s);  //$NON-NLS-1$
         }
      }
      catch (Throwable tw) {
         // Any Throwable from the script or the call is caught here and shown as a dialog on this
         // panel; nothing is rethrown to the button handler.
         LisaGuiPanel.errorMsg(this, CallEditor.title, LisaException.exceptionToString(ModuleCore.resources.get("autogen.dynexec.ScriptedInteraction.str.2"), ModuleCore.resources.get("autogen.dynexec.ScriptedInteraction.str.3"), tw.getMessage(),  //$NON-NLS-1$ //$NON-NLS-2$
               tw));
      }
   }

   /////////////////////////////////////////////////////////////////////////
   // method: refresh
   /////////////////////////////////////////////////////////////////////////

   /**
    * Method refresh
    */
   public void refresh()
   {
      String script = StrUtil.safeString(co.getScript());
      // The test exec is handed to the editor before the script text is set.
      se.setTestExec(ts);
      se.setScript(script);
   }

   public void save()
   {
      co.setScript(se.getScript());
   }

   // ======================================================================
   // FocusListener Methods
   // ======================================================================

   public void focusGained(FocusEvent focusEvent)
   {
      // Empty
   }

   public void focusLost(FocusEvent focusEvent)
   {
      // With a null test exec, focus loss stores nothing, so edits in the editor never reach the
      // object.
      if (ts != null)
         save();
   }

}
