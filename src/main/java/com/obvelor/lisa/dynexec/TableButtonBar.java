package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGradientPanel;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

/**
 * <code>TableButtonBar</code> is a panel that contains the buttons and find pattern editor
 * for a branded table editor.  
 */
public class TableButtonBar extends LisaGradientPanel implements ActionListener{
  /**
   * Any of the four actions may be null; a null action leaves its button disabled and its click
   * ignored.
   */
  private Action addAction, delAction, upAction, downAction;
  private JButton add, del, up, down;  
  /**
   * Icons are static and loaded once, on the first bar built; later bars reuse them.
   */
  private static Icon addIcon, delIcon, upIcon, downIcon;
  private PropertyChangeListener addPCL, delPCL, upPCL, downPCL;
  private Component findSeparator;
  private JLabel findLabel;
  private JTextField find;
  


  /**
   * Create a new TableButtonBar
   * 
   * @param addAction action to add a new entry
   * @param delAction action to delete an entry
   * @param upAction action to move an entry up one spot
   * @param downAction action to move an entry down one spot
   * @param wantFind <code>true</code> if you want the find box, otherwise, false
   */
  public TableButtonBar(
     Action addAction,
     Action delAction,
     Action upAction,
     Action downAction,
     boolean wantFind) {
         
    this.addAction = addAction;
    this.delAction = delAction;
    this.upAction = upAction;
    this.downAction = downAction;
    
    setup(wantFind);
  }


  
  /**
   * Listeners are registered before the buttons exist; this holds up only while actions fire no
   * property change until the buttons are assigned further down.
   */
  private void setup(boolean wantFind) {
  	  if (addAction != null) {
      // Keeps the add button's enabled state in step with the action; the setter reuses this same
      // listener when the action is replaced.
      addPCL = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent pce) {
          add.setEnabled(addAction.isEnabled());
        }
      };
      
      addAction.addPropertyChangeListener(addPCL);
	  }
  	
  	  if (delAction != null) {
      delPCL = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent pce) {
          del.setEnabled(delAction.isEnabled());
        }
      };
      
      delAction.addPropertyChangeListener(delPCL);
	  }
  	
  	  if (upAction != null) {
      upPCL = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent pce) {
          up.setEnabled(upAction.isEnabled());
        }
      };
      
      upAction.addPropertyChangeListener(upPCL);
	  }
  	
  	  if (downAction != null) {
      downPCL = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent pce) {
          down.setEnabled(downAction.isEnabled());
        }
      };
      
      downAction.addPropertyChangeListener(downPCL);
	  }
  	
    // Only addIcon is checked, since all four icons are always loaded together.
    if (addIcon == null) {
      addIcon = ModuleLegacy.resources.getIcon("icon.plus-light");
      delIcon = ModuleLegacy.resources.getIcon("icon.trash");
      upIcon = ModuleLegacy.resources.getIcon("icon.move-up");
      downIcon = ModuleLegacy.resources.getIcon("icon.move-down");
    }
    
    String addTT = ModuleLegacy.resources.get("brandedtable.add");
    String delTT = ModuleLegacy.resources.get("brandedtable.delTT");
    String upTT = ModuleLegacy.resources.get("brandedtable.upTT");
    String downTT = ModuleLegacy.resources.get("brandedtable.downTT");
    
	// Buttons route clicks back to actionPerformed by the command strings "add", "delete",
	// "moveup" and "movedown", so those strings must match the ones tested there.
	add = ButtonManager.makeIconButton(addTT,addIcon,"add",this);
	
	if (addAction != null) {
		add.setEnabled(addAction.isEnabled());
	}
	else {
		add.setEnabled(false);
	}

	del = ButtonManager.makeIconButton(delTT,delIcon,"delete",this);

	if (delAction != null) {
	    del.setEnabled(delAction.isEnabled());
	}
	else {
		del.setEnabled(false);
	}

	up = ButtonManager.makeIconButton(upTT,upIcon,"moveup",this);

	if (upAction != null) {
		up.setEnabled(upAction.isEnabled());
	}
	else {
		up.setEnabled(false);
	}
	
	down = ButtonManager.makeIconButton(downTT, downIcon, "movedown", this);

	if (downAction != null) {
		down.setEnabled(downAction.isEnabled());
	}
	else {
		down.setEnabled(false);
	}

    // The find widgets are always built, even when wantFind is false, so addFindListener,
    // setComponentName and removeFind never see a null field.
    findSeparator = Box.createHorizontalStrut(16);
    findLabel = new JLabel(ModuleCore.resources.get("autogen.dynexec.TableButtonBar.str.3"));
    find = new JTextField(12);
    
    setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
    
    // Order on screen is add, up, down, delete, each spaced by a 4 pixel strut, then the optional
    // find group after a 16 pixel gap.
    add(add);
    add(Box.createHorizontalStrut(4));
    add(up);
    add(Box.createHorizontalStrut(4));
    add(down);
    add(Box.createHorizontalStrut(4));
    add(del);
    
    if (wantFind) {
      add(findSeparator);
      add(findLabel);
      add(Box.createHorizontalStrut(4));
      add(find);
    }
  }
  
  /**
   * Works even when the find box was not added, since the text field always exists.
   */
  void addFindListener(DocumentListener dl) {
  	find.getDocument().addDocumentListener(dl);
  }

  /**
   * Set the component name of the find box - only useful internally in assigning validation failure component
   * @param s name to set to
   */
  public void setComponentName(String s) {
  	if ((find != null) && (s != null)) {
  		find.setName(s);
  	}
  }
  
  /**
   * Set the action to take when the user adds something new
   * 
   * @param a action to take
   */
  public void setAddAction(Action a) {
  	// The old action's listener is detached first so a replaced action can no longer toggle this
  	// button.
  	if (addAction != null)
		addAction.removePropertyChangeListener(addPCL);  
  	
  	addAction=a;
  	
  	if (addAction == null) {
  		add.setEnabled(false);
  	}
  	else {
	  	// The add listener is built here if no add action was given to the constructor.
	  	if (addPCL == null) {
	  		addPCL = new PropertyChangeListener() {
	  			public void propertyChange(PropertyChangeEvent pce) {
	  				add.setEnabled(addAction.isEnabled());
	  			}
	  		};
	  	}
	  	addAction.addPropertyChangeListener(addPCL);
  		add.setEnabled(a.isEnabled());
  	}
  }
  
  
  /**
   * Set the action to take when the user deletes something
   * 
   * @param a action to take
   */
  public void setDelAction(Action a) {
  	if (delAction != null)
		delAction.removePropertyChangeListener(delPCL);  
  	
  	delAction=a;
  	
  	if (delAction == null) {
  		del.setEnabled(false);
  	}
  	else {
       // The delete listener is built here if no delete action was given to the constructor.
       if (delPCL == null) {
       	delPCL = new PropertyChangeListener() {
       		public void propertyChange(PropertyChangeEvent pce) {
       			del.setEnabled(delAction.isEnabled());
       		}
       	};
       }
       delAction.addPropertyChangeListener(delPCL);
       del.setEnabled(a.isEnabled());
  	}
  }
    
  
  /**
   * Set the action to take when the user moves an entry up
   * 
   * @param a action to take
   */
  public void setUpAction(Action a) {
  	if (upAction != null)
		upAction.removePropertyChangeListener(upPCL);  
  	
  	upAction=a;
  	
  	if (upAction == null) {
  		up.setEnabled(false);
  	}  	
  	else {
  		// The up listener is built here if no up action was given to the constructor.
  		if (upPCL == null) {
  			upPCL = new PropertyChangeListener() {
  				public void propertyChange(PropertyChangeEvent pce) {
  					up.setEnabled(upAction.isEnabled());
  				}
  			};
  		}
  		upAction.addPropertyChangeListener(upPCL);
  		up.setEnabled(a.isEnabled());  		
  	}  	  	  	
  }
  

  /**
   * Set the action to take when the user moves an entry down
   * 
   * @param a action to take
   */
  public void setDownAction(Action a) {
  	if (downAction != null)
		downAction.removePropertyChangeListener(downPCL);  
  	
  	downAction=a;
  	
  	if (downAction == null) {
  		down.setEnabled(false);
  	}  	
  	else {
  		// The down listener is built here if no down action was given to the constructor.
  		if (downPCL == null) {
  			downPCL = new PropertyChangeListener() {
  				public void propertyChange(PropertyChangeEvent pce) {
  					down.setEnabled(downAction.isEnabled());
  				}
  			};
  		}
  		downAction.addPropertyChangeListener(downPCL);
  		down.setEnabled(a.isEnabled());  		
  	}  	  	  	
  }
  
  
  /**
   * Add a button to the panel
   * 
   * @param c component to add
   */
  public void addButton(Component c) {
  	add(c);
  }
  

  /**
   * Set the icon to display for add
   * 
   * @param i icon
   */    
  public void setAddIcon(Icon i) {
  	add.setIcon(i);
  }


  /**
   * Set the icon to display for delete 
   * 
   * @param i icon
   */      
  public void setDelIcon(Icon i) {
  	del.setIcon(i);
  }  
  
  
  /**
   * Set the icon to display for move up
   * 
   * @param i icon
   */        
  public void setUpIcon(Icon i) {
  	up.setIcon(i);
  }
  

  /**
   * Set the icon to display for move down
   * 
   * @param i icon
   */          
  public void setDownIcon(Icon i) {
  	down.setIcon(i);
  }
  
  
  /**
   * Set the tooltip for add
   * 
   * @param s tool tip
   */
  public void setAddTT(String s) {
  	add.setToolTipText(s);
  }
  
  
  /**
   * Set the tool tip for delete
   * 
   * @param s tool tip
   */  
  public void setDelTT(String s) {
  	del.setToolTipText(s);
  }  
  
  
  /**
   * Set the tool tip for move up
   * 
   * @param s tool tip
   */    
  public void setUpTT(String s) {
  	up.setToolTipText(s);
  }
  
  
  /**
   * Set the tool tip for down
   * 
   * @param s tool tip
   */      
  public void setDownTT(String s) {
  	down.setToolTipText(s);
  }  
    
  
  
  /** 
   * Implementation of ActionListener
   * 
   * @param e action event
   */
  public void actionPerformed(ActionEvent e) {
    // Commands are compared ignoring case; an unknown command or a null action does nothing.
    if (e==null)
      return;

    String s = e.getActionCommand();
    
    if ("add".equalsIgnoreCase(s)) {
      if (addAction != null)
        addAction.actionPerformed(e);      
    }
    else if ("delete".equalsIgnoreCase(s)) {
      if (delAction != null)
        delAction.actionPerformed(e);      
    }
    else if ("moveup".equalsIgnoreCase(s)) {
      if (upAction != null)
        upAction.actionPerformed(e);      
    }
    else if ("movedown".equalsIgnoreCase(s)) {
      if (downAction != null)
        downAction.actionPerformed(e);      
    }                
  }
  
  
  /**
   * Disable the up/down buttons
   */
  public void disableOrdering() {
  	// Only the buttons change; a later property change on the action may enable them again.
  	up.setEnabled(false);
  	down.setEnabled(false);
  }

  /**
   * Remove the up/down buttons
   */
  public void removeOrdering() {
  	// A button is removed only when its action is non-null, so a button built without an action
  	// stays in the panel. The action's listener is detached.
  	if (upAction != null) {
  		upAction.removePropertyChangeListener(upPCL);
  		upAction = null;
  		remove(up);
  	}

  	if (downAction != null) {
  		downAction.removePropertyChangeListener(downPCL);
  		downAction = null;
  		remove(down);
  	}
  }
  

  /**
   * Remove the up/down/del/add buttons
   */
  public void removeAddUpDownDel() {
  	removeOrdering();
  	
  	if (addAction != null) {
  		addAction.removePropertyChangeListener(addPCL);
  		addAction = null;
  		remove(add);
  	}
  	
  	if (delAction != null) {
  		delAction.removePropertyChangeListener(delPCL);
  		delAction = null;
  		remove(del);
  	}
  }
  
  /**
   * Remove the find text box
   */
  public void removeFind() {
    // Safe to call when the find box was never added; removing an absent component does nothing.
    remove(findSeparator);
    remove(findLabel);
    remove(find);
  }
  
  /**
   * Intercepted so that a parent BrandedTable gets a crossverify call.
   */
  public void setEnabled(boolean b) {
  	// After the panel's own state changes, a BrandedTable parent is asked to re-check itself.
  	super.setEnabled(b);
  	
  	if (getParent() instanceof BrandedTable)
  	  ((BrandedTable)getParent()).crossVerify();
  }
  
  /**
   * Set the visibility of the add,del,up,down buttons
   * @param b true if visible, false if not
   */
  public void setButtonsVisible(boolean b) {
  	add.setVisible(b);
  	del.setVisible(b);
  	up.setVisible(b);
  	down.setVisible(b);
  }

  /**
   * Set the visible up,down buttons
   * @param b - true if visible, false if not
   */
  public void setOrderingVisible(boolean b) {
  	down.setVisible(b);
  	up.setVisible(b);  
  }
  
}
