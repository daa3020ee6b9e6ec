/*
 * Edits one DynObject in one of three modes picked by radio buttons: null, the value of a named
 * property, or a value edited in the object's own Swing editor. setObject stores the object and
 * test node, builds a property-key combo from the test case's state variables and calls setup,
 * which lays out the mode buttons and class row; display then swaps the centre panel to match the
 * object's current mode. Radio clicks go through handleStateChange, which updates the object and
 * redisplays. Typing in the combo, nested-editor changes and mode changes all call save(true),
 * which saves, pushes an event to the object's sink, refreshes the execution tree and resets the
 * enclosing Call.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CEProperty;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.ParameterList;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.javadoc.JavaDocUtils;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//----------------------------------------------------------------------
/** editor for a DynObject value: either null, the value of a property,
 * or a value edited directly with the object's own editor.
 */
public class FullDynExecEditor extends DynObjectEditorBase implements PropertyChangeListener
{

   /**
    * Used to log failures while building the display name of the object's class.
    */
   private static Log cat =
      LogFactory.getLog("com.obvelor.lisa.dynexec.FullDynExecEditor");  
   
   /**
    * Every display path dereferences ourObj, so setObject must be given a non-null DynObject.
    */
   DynObject     ourObj;
   TestNodeInfo  tni;
   /**
    * Passed to getSwingEditor when the nested editor is built.
    */
   boolean       compact = false;

   JRadioButton nullRB  = new JRadioButton(ModuleLegacy.resources.get("dynexec.fulldee.nullRB"));
   JRadioButton propRB  = new JRadioButton(ModuleLegacy.resources.get("dynexec.fulldee.propvalRB"));
   JRadioButton editRB  = new JRadioButton(ModuleLegacy.resources.get("dynexec.fulldee.editvalRB"));
   JPanel         cEditor     = null;
   PrefillCombo   propKeyTF   = null;
   DynObjectEditorBase   dynEditor   = null; //NB: put fully built editor in this, and get from it.
   /**
    * Static, so the class chooser is created on the first "..." click and then shared by every
    * instance.
    */
   static ClasspathDlg cpdlg = null;
   private JPanel classPanel = null;
   private JTextField actClassTF = null;
   /**
    * The centre panel added last, kept so display can remove it before adding its replacement.
    */
   private JPanel lastEditor = null;
   /**
    * Fixed at construction; an empty array when there is no test node, so the combo then offers no
    * keys.
    */
   private String [] knownPropKeys = null;
   /**
    * The radio buttons are fields that outlive each setup call, so without this flag every rebuild
    * would add more listeners and one click would run handleStateChange several times.
    */
   private boolean rbListenersAdded = false;

   public FullDynExecEditor(TestNodeInfo tni, DynObject d)
   {
      // No tree panel is given, so save(true) from this editor never refreshes a tree or resets a
      // Call.
      this(tni, d, false, null);
   }

   private ExecutionTreePanel executionTreePanel;

   public FullDynExecEditor(TestNodeInfo tni, DynObject d, boolean compact, ExecutionTreePanel executionTreePanel)
   {
      this.executionTreePanel = executionTreePanel;
      this.compact = compact;

      if (tni == null)
    	  knownPropKeys = new String[0];
      else
      {
          // The known keys are the names of all state variables of the node's test case.
          ParameterList pl = tni.getTestCaseInfo().getAllStateVariables();
          knownPropKeys = pl.getKeyArray();
      }
      
      setObject(tni, d);
   }
   
   /**
    * A new combo is built on each call, so the DocumentListener that setup adds through
    * propListener is attached to a fresh combo.
    */
   public void setObject(TestNodeInfo tni, DynObject d)
   {
      ourObj = d;
      this.tni = tni;
      
      propKeyTF = CEProperty.makePropertyCombo(knownPropKeys);
      
      setup();
   }
   public DynObject getObject()
   {
      return ourObj;
   }
   private void setup()
   {
      // Clears the panel each time setup runs; the radio buttons get their listeners only once.
      removeAll();
      setLayout(new BorderLayout());
      
      // The group keeps at most one of the three modes selected at a time.
      ButtonGroup bg = new ButtonGroup();
      bg.add(nullRB);
      bg.add(propRB);
      bg.add(editRB);
      
      JPanel valueTypePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      valueTypePanel.add(nullRB);
      valueTypePanel.add(propRB);
      valueTypePanel.add(editRB);

      if(!rbListenersAdded)
      {
      rbListenersAdded = true;
      nullRB.addActionListener(
         new ActionListener()
         {
            public void actionPerformed(ActionEvent e) 
            {
               handleStateChange();
            }
         });

      propRB.addActionListener(
         new ActionListener()
         {
            public void actionPerformed(ActionEvent e) 
            {
               handleStateChange();
            }
         });
   
      editRB.addActionListener(
         new ActionListener()
         {
            public void actionPerformed(ActionEvent e) 
            {
               handleStateChange();
            }
         });
      }
   
      // When the combo loses focus, its current text is written to the object as the property
      // name.
      propKeyTF.addFocusListener(new FocusListener()
      {
		public void focusGained(FocusEvent e)
	    {
		}
		public void focusLost(FocusEvent e)
	    {
			if(ourObj != null){
		    	ourObj.setPropForValue(propKeyTF.getText());
			}
        }
      });
   
      classPanel = new JPanel(new GridBagLayout());
      actClassTF = new ITKOTextField(20);
      GridBagHelper.setCenterComponentBoundaries(actClassTF, 20, 40);
      JLabel actPrompt = new JLabel();
      actPrompt.setBackground(ClientUtils.LIGHT_BLUE);
      // An editable object gets an editable class field that syncs on focus loss plus a "..."
      // chooser button; otherwise the class name is shown read-only.
      if(ourObj.isCurrentlyEditable())
      {
          actPrompt.setText(ModuleLegacy.resources.get("dynexec.fulldee.baseclass"));
          actPrompt.setText(ModuleLegacy.resources.get("dynexec.fulldee.usetype"));
    	  actClassTF.addFocusListener(new FocusAdapter()
          {
             public void focusLost(FocusEvent e)
             {
                synchNameToDynObj();
             }
          });
    	  JButton cpbtn = new JButton(" ... ");
    		 
    	  cpbtn.setBorder(BorderFactory.createEtchedBorder());
    	  cpbtn.setBorder(BorderFactory.createEtchedBorder());
    	  cpbtn.addActionListener(new ActionListener()
    	  {
    		  public void actionPerformed(ActionEvent e)
    		  {
    			  classNameDotDotDotClicked();
    		  }
	      });
          GridBagHelper.addRow2GB(classPanel, actPrompt, actClassTF, cpbtn);
      }
      else
      {
          actPrompt.setText(ModuleLegacy.resources.get("dynexec.fulldee.classname"));
          actClassTF.setEditable(false);
          GridBagHelper.addRow2GB(classPanel, actPrompt, actClassTF);
      }
      JPanel top = new JPanel(new GridLayout(2, 1));
      top.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("dynexec.fulldee.valuetypeT"), 0, 0, 0, 0));
      top.add(valueTypePanel);
      top.add(classPanel);
      add(top, BorderLayout.NORTH);
      // display sets the combo text before propListener attaches the DocumentListener, so that
      // initial setText does not trigger a save.
      display();
      propListener();
   }

    private void propListener()
    {
        propKeyTF.addDocumentListener(new DocumentListener() 
        {

            public void changedUpdate(DocumentEvent e) 
            {
            	save(true);
            }

            public void insertUpdate(DocumentEvent e) 
            {
            	save(true);
            }

            public void removeUpdate(DocumentEvent e) 
            {
            	save(true);            }
        });
	}

	/**
	 * The object's state is tested in this order: property mode first, then null, otherwise the
	 * nested value editor; the matching radio button is selected to mirror it.
	 */
	private void display()
   {
      if(cEditor != null)
      {
         remove(cEditor);
         cEditor = null;
      }
      dynEditor = null;

      if(ourObj.isPropForValue())
      {
         propRB.setSelected(true);
         classPanel.setVisible(false);
         cEditor = new JPanel(new GridBagLayout());
         propKeyTF.setText(ourObj.getPropForValue() == null ? "" : ourObj.getPropForValue());

         if (tni != null)
             CEProperty.refreshList(propKeyTF, tni.getTestCaseInfo());

         Component c = propKeyTF.getComponent();
         Dimension d = c.getPreferredSize();
         int labelWidth = new JLabel(ModuleLegacy.resources.get("dynexec.fulldee.propkey")).getPreferredSize().width;
         // Caps the combo width to the panel width minus two label widths; e.g. preferred 300,
         // panel 400, label 60 gives 280. Before layout the panel width is 0, the result is
         // negative, and the preferred size is left alone.
         d.width = StrictMath.min(d.width, getWidth() - labelWidth * 2);
         if(d.width > 0)
        	 c.setPreferredSize(d);
         cEditor.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("dynexec.fulldee.propvalRB")));
         GridBagHelper.addRow2GB(cEditor, ModuleLegacy.resources.get("dynexec.fulldee.propkey"), c);
      }
      else 
      if(ourObj.isNull())
      {
         nullRB.setSelected(true);
         classPanel.setVisible(false);
         cEditor = new JPanel(new BorderLayout());
         JLabel msg = null;
         
         // When the object cannot be edited, the edit button is hidden and the message asks for a
         // tree selection first.
         if(ourObj.isPotentiallyEditable() )
         {
            msg = new JLabel(ModuleLegacy.resources.get("dynexec.fulldee.objisnullL"), SwingConstants.CENTER);
            editRB.setVisible(true);
         }
         else
         {
            msg = new JLabel(ModuleLegacy.resources.get("dynexec.fulldee.selectintreefirstL"), SwingConstants.CENTER);
            editRB.setVisible(false);
         }
         cEditor.add(msg, BorderLayout.CENTER);
      }
      else
      {
         editRB.setSelected(true);

         if(dynEditor != null)
            dynEditor.removePropertyChangeListener(this);

         // The nested editor is rebuilt on each display and reports edits through its "DynObject"
         // property, which reaches propertyChange and so save(true).
         dynEditor = ourObj.getSwingEditor(compact);
         dynEditor.setObject(tni, ourObj);
         dynEditor.addPropertyChangeListener("DynObject", this);
         cEditor = new JPanel(new BorderLayout());

         try
         {
            // A class name that cannot be resolved is only logged, so the nested editor is still
            // shown.
            actClassTF.setText(JavaDocUtils.getNiceClassName(ourObj.getValueClass()));
         }
         catch(Exception ex)
         {
             cat.error( DynObject.explainException(ex), ex);
         }
         classPanel.setVisible(true);
         cEditor.add(dynEditor, BorderLayout.CENTER);

      }

      if(lastEditor != null)
          remove(lastEditor);
      add(cEditor, BorderLayout.CENTER);
      lastEditor = cEditor;

      // Decides the class row's final visibility, replacing what the branches above set: it shows
      // only for composite objects.
      classPanel.setVisible(ourObj.isComposite());
      SwingMisc.repaintContainer(this);
   }
   /**
    * A null or empty name is ignored; otherwise the field is updated, the object rebuilt for that
    * class and the panel redisplayed.
    */
   public void setNewClass(String name)
   {
	   if(name == null || name.length() == 0){
		   return;  // user canceled?
	   }

	   actClassTF.setText(name);
	   synchNameToDynObj();
	   display();
   }
   protected void classNameDotDotDotClicked()
   {
	   String nc = getNewClassName();
	   setNewClass(nc);
   }

   protected String getNewClassName()
   {
      if(cpdlg == null)
      {
         cpdlg = ClasspathDlg.makeClasspathDlg(this,
            ClasspathFilter.getClassFilter());
      }
      return cpdlg.getClassFromUser();
   }
   /**
    * Converts the field's display name to a real class name; if it is unchanged nothing happens,
    * and empty text restores the object's current name. Otherwise the class is loaded and
    * initialised through the environment's class loader, a fresh DynObject of it supplies the new
    * value, and any failure is shown in an error dialog.
    */
   private void synchNameToDynObj()
   {
      try
      {
         String nc = actClassTF.getText();
         nc = JavaDocUtils.niceNameToRealName(nc);
         String oc = ourObj.getClassName();

         if(nc.equals(oc)  && ourObj != null)
         {
            return;
         }
         
         if(nc.length() == 0)
         {
            if(oc.length() > 0)
            {
               nc = oc;  // restore original name
               actClassTF.setText(nc);
            }
            else
            {
               return; // nothing to restore
            }
         }

         if(ourObj != null && ourObj.getClassName() != null && ourObj.getClassName().equals(nc))
         {
            // no change... do nothing!
         }
         else
         {
            ClassLoader cl = Environment.getClassLoader();
            Class it = Class.forName(nc, true, cl);
            DynObject nd = DynObject.makeDynObjectOf(it, tni, this);
            ourObj.setValue(nd.getValue());
         }
         
         dynEditor.setObject(tni, ourObj);
         
      }
      catch (Exception ex)
      {
          LisaGuiPanel.errorMsg(this, title,ModuleLegacy.resources.get("dynexec.fulldee.badmakedynobjMsg"), ex);
      }
   }

   /**
    * Picking edit mode for an interface type is refused with a message, and display resets the
    * buttons from the unchanged object.
    */
   private void handleStateChange()
   {
      // decide what type of thing is in here and shuffle stuff
      // appropriately
      boolean isNull = nullRB.isSelected();
      boolean isProp = propRB.isSelected();

      if(ourObj.isInterface() && editRB.isSelected())
      {
         LisaGuiPanel.errorMsg(this, title,
            ModuleLegacy.resources.get("dynexec.fulldee.settypeMsg"));
         display();
      }
      else
      {
         ourObj.setNull(isNull);
         // The property name is kept only in property mode; any other mode clears it to null.
         ourObj.setPropForValue(isProp ? propKeyTF.getText() : null);

         display();

         if(ourObj.getEventSink() != null)
         {
            ourObj.getEventSink().pushEvent(this);
         }
         save(true);
      }
   }

	/**
	 * Saves without refreshing the execution tree or resetting any Call.
	 */
	public void save()
	   {
	      save(false);
	   }
	   
	   /**
	    * The nested editor, when present, takes precedence; otherwise in property mode the combo
	    * text is stored as the property name.
	    */
	   private void save(boolean refresh)
	   {
	      if(dynEditor != null)
	      {
	      	dynEditor.save();
	      }
	      else 
	      if(propRB.isSelected())
	      {
	         ourObj.setPropForValue(propKeyTF.getText());
	      }
	      if(ourObj.getEventSink() != null)
	         ourObj.getEventSink().pushEvent(this);
	      
	      // refresh now that there are child nodes possibly
	      if (refresh && executionTreePanel != null)
	      {
	         // The refresh comes first, as children may have changed; then the walk starts at the
	         // current node itself and climbs to the first CallTN, whose Call is reset as
	         // uncalled.
	         executionTreePanel.refresh();

	         // mark the enclosing call as not yet called
	         TreeNode currentNode = executionTreePanel.getCurrentNode();
	         
	         if (currentNode != null)
	         {
	            do
	            {
	               if (currentNode instanceof CallTN)
	               {
	                  CallTN top = (CallTN)currentNode;
	                  Call c = (Call)top.getUserObject();
	                  c.resetAsUnCalled();
	                  break;
	               }
	               currentNode = currentNode.getParent();
	            }
	            while (currentNode != null);
	         }
	      }
	   }

   @Override
   public String isEditorValid()
   {
      // Null means valid. Null mode is always valid; property mode needs a non-empty key.
      if(nullRB.isSelected())
         return null;
      else if(propRB.isSelected())
      {
         // The combo is first reset from the object's stored key, so only a key already saved to
         // the object counts here.
         propKeyTF.setText(ourObj.getPropForValue() == null ? "" : ourObj.getPropForValue());
         if(propKeyTF.getText().length() == 0)
            return ModuleLegacy.resources.get("dynexec.fulldee.needpropkeyMsg");
      }
      return null;
   }

   /**
    * Any property event from the nested editor triggers a save with a tree refresh.
    */
   public void propertyChange(PropertyChangeEvent evt)
   {
      save(true);
   }
   
}
