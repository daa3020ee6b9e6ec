package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provide a simple dropdown box.
 */
public class ListDropdown extends BaselinePanel {
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.ListDropdown");
    /**
     * Name of the control
     */
    private String title;
    
    /**
     * Callback interface
     */
    private NodeDropdownCallback caller;
    
    /**
     * Items to display in combo box
     */
    protected List items;

    /**
     * The combo box
     */
    protected JComboBox cb;

    /**
     * Data model
     */
    protected DefaultComboBoxModel model;

    /**
     * Background color (if any) to use (null if none)
     */
    private Color bgColor = null;

    /**
     * Empty value indicator
     */
    private String emptyObject = "";

    /**
     * Whether to allow a blank entry
     */
    private boolean allowEmpty = false;
    
	/**
	 * Marker entry that may appear in the item list. It is shown as a horizontal rule and can
	 * never stay selected.
	 */
	protected static final String SEPARATOR = ModuleCore.resources.get("autogen.util.swing.PrefillCombo.str.0");
	

    /**
     * Constructor
     * @param title String
     * @param caller NodeDropdownCallback
     */
	public ListDropdown (String title, NodeDropdownCallback caller) {
		this.title = title;
		this.caller = caller;
		setup();
	}

    /**
     * Constructor
     * @param title String
     * @param caller NodeDropdownCallback
     * @param backGroundColor Color
     */
	public ListDropdown (String title, NodeDropdownCallback caller, Color backGroundColor) {
		this.title = title;
		this.caller = caller;
		this.bgColor = backGroundColor;
		setup();
	}

    /**
     * Set up method
     */
	private void setup() {
		// The label and combo sit in one row at the NORTH edge, so extra height given to this
		// panel stays empty instead of stretching the combo.
		setLayout(new BorderLayout(0,0));
		JPanel p = null;
		if (title != null) {
			p = new BaselinePanel(new GridBagLayout());
			p.add (new LisaLabel(title), new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.BASELINE_LEADING,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		} else {
			p = new BaselinePanel(new BorderLayout(0,0));
		}
		p.setOpaque(false);
	    model = new DefaultComboBoxModel();
	    cb = new JComboBox(model);
	    // A fixed prototype lets the combo size itself without measuring every entry. Its
	    // preferred width therefore does not grow with long items.
	    cb.setPrototypeDisplayValue ("Test");
	    cb.setRenderer(new MyComboBoxRenderer());
	    cb.addItemListener (new MyComboBoxListener());
		if (title != null) {
			p.add(cb, new GridBagConstraints (1,0,1,1,1.0,0.0,GridBagConstraints.BASELINE_LEADING,GridBagConstraints.HORIZONTAL,new Insets (0,5,0,0),0,0));
		} else {
			p.add(cb, BorderLayout.CENTER);
		}
		add(p, BorderLayout.NORTH);
	}
	
	/**
	 * Get the combo box
	 * @return JComboBox
	 */
	public JComboBox getComboBox() {return cb;}
	
	/**
	 * Get the title
	 * @return String
	 */
	public String getTitle() {return title;}
    
    /**
     * Set whether to allow empty selection
     * @param allowEmpty boolean
     */
    public void setAllowEmpty(boolean allowEmpty) {this.allowEmpty = allowEmpty;}
    
    /**
     * Determine whether an empty selection is allowed
     * @return boolean
     */
    public boolean getAllowEmpty() {return allowEmpty;}
	
    /**
     * Sets the list of objects to populate the control with
     * @param items List
     */
	public void setList(List items) {
		this.items = items;
		refresh();
	}

	/**
	 * Gets the current list of items
	 * @return List
	 */
	public List getList() {return items;}
	
	/**
	 * Gets the currently selected index
	 * @return int
	 */
	public int getCurrentIndex() {return cb.getSelectedIndex();}

	/**
	 * Get the current element (as a String)
	 * @return String
	 */
    public String getCurrElement() {
    	// The model holds the strings returned by the callback's makeLE, or SEPARATOR, or the
    	// empty marker, so this cast holds for those entries.
    	String s = (String) cb.getSelectedItem();
		return s;
	}
	
	/**
	 * Set the current element
	 * @param item String
	 * @return boolean
	 */
	public boolean setCurrElement(String item) {
        try {
            int i = -1;
			// An unknown item falls back to index 0 when the model has entries and still returns
			// true. On an empty model nothing is selected and it also returns true.
			if ((i = model.getIndexOf(item)) == -1) {
				cat.debug ("Could not find the item " + item + " so we have reset to the top of the list.");
				if (model.getSize() > 0) i = 0;
			}
			if (i >= 0) cb.setSelectedIndex(i);
			return true;
        }
        catch(Exception ex) {
        	cat.debug("Problem setting current element to " + item, ex);
			// When selection throws, reset to the top so the combo is not left mid-change. Only
			// this path returns false.
			if (model.getSize() > 0) cb.setSelectedIndex(0);
        }
		return false;
	}

	/**
	 * Update the contained combo box to reflect the contained list
	 */
	public void refresh() {
		// Remember the selection before clearing, because removeAllElements fires events and drops
		// it. It is restored by display string at the end.
		String c = (String) cb.getSelectedItem();
		model.removeAllElements();
		if (items == null) return; // Not initialized
		for (int i = 0; i < items.size(); i++) {
			Object o = items.get(i);
			// Null entries are skipped. The listener maps a model index back to items by skipping
			// the same nulls.
			if (o == null) continue;
			if (SEPARATOR.equals(o)) {
				model.addElement(SEPARATOR);
				continue;
			}
			model.addElement(caller.makeLE(o));
		}
        // add the "Empty" value if we have allow empty selected
        if (allowEmpty) model.addElement(emptyObject);
		if (c != null) setCurrElement(c);
	}
	
	/**
	 * Handles changes in combobox selection
	 */
	class MyComboBoxListener implements ItemListener {
		/**
		 * Last item reported as DESELECTED. Swing sends DESELECTED for the old item before
		 * SELECTED for the new one, so this holds the value to return to.
		 */
		Object prevSelection;
		
		/**
		 * Handles the state change event
		 * @param e ItemEvent
		 */
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.DESELECTED) {
				prevSelection = e.getItem();
				return;
			}
			if (cb.getSelectedIndex() == -1) return;
			// Choosing the separator snaps back to the previous item. The nested SELECTED event
			// for prevSelection then goes through the normal path.
			if (e.getItem().equals(SEPARATOR)) {
				cb.setSelectedItem(prevSelection);
				return;
			}
            Object item = null;
            // if empty, return the value to the callback method
            if (e.getItem().equals(emptyObject)) {
            	// The callback receives "" rather than null for the blank entry, so receivers can
            	// tell it apart from "no item".
            	item = "";
            } else {
	    		if (cb.getSelectedIndex() >= 0){
			        // The combo index counts only the non-null items, since refresh skips nulls.
			        int n = cb.getSelectedIndex();
			        for (int j = 0; j < items.size(); j++) {
			            if (items.get(j) == null) continue;
			            if (n-- == 0) {
			                item = items.get(j);
			                break;
			            }
			        }
		        }
            }	            
		    caller.newItemSelected(item); 
		    if (item != null){
			    cb.setToolTipText(item.toString());
		    }		            
        }
	}
  
	/**
	 * Renderer for the combo box
	 */
	class MyComboBoxRenderer extends BasicComboBoxRenderer {
		JSeparator separator;
  

		/**
		 * Constructor
		 */
		public MyComboBoxRenderer() {
			super();
			setOpaque(true);
			separator = new JSeparator(JSeparator.HORIZONTAL);
		}
  
    /**
     * Return component that is to be rendered.
     * @param list JList
     * @param value Object
     * @param index int
     * @param isSelected boolean
     * @param cellHasFocus boolean
     * @return Component
     */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if (value != null) {
				// Separator rows render as a JSeparator, not as text.
				if (value.toString().equals(SEPARATOR)) return separator;
			} 
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		    if (isSelected) {
				if (-1 < index) {
					setBackground(list.getSelectionBackground());
					setForeground(java.awt.Color.white);
					list.setToolTipText ((String)list.getSelectedValue());
				}
			}
			setFont(list.getFont());
			// Casting the selected value to String relies on the model holding only strings.
			setToolTipText ((String) list.getSelectedValue());
			setText((value == null) ? "" : value.toString());
			return this;
		}
	}
}
