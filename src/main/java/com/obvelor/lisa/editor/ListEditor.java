package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a generic list editor so we can edit simple lists of things.
 */
public class ListEditor extends JPanel {
	/**
	 * Backing list and display model are kept index-aligned: entry i of listModel is always
	 * leh.makeLE of element i.
	 */
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.ListEditor");
    /*****************************************************************************
     * Internal members
     */

    /**
     * Whether selection events are currently ignored
     */
    private boolean ignoreEvents = false;

    /**
     * Name of this list
     */
    protected String name;

    /**
     * Handler to use to deal with elements
     */
    protected ListEditorHandler leh;

    /**
     * The elements in this list
     */
    private List elements;

    /**
     * Currently selected element
     */
    private int currSelection = -1;

    protected Component editor;
	protected Component east;
    protected JList list;
    protected DefaultListModel listModel;
    protected JButton refresh;
    protected JButton revert;
    protected JButton del;
    protected JButton sav;
    protected JButton add;
    protected JButton up;
    protected JButton down;

    /**
     * Whether to allow deleting the last element
     */
    private boolean allowEmpty = true;
    
    /****************************************************************************
     * Ctor
     */

	public ListEditor(ListEditorHandler leh, String name, Component editor) {
		this.leh = leh;
		this.editor = editor;
		this.name = name;
		setup();
	}

	public ListEditor(ListEditorHandler leh, String name, Component editor, Component east) {
		this.leh = leh;
		this.editor = editor;
		this.name = name;
		this.east = east;
		setup();
	}
     
    /**
     * Make the revert button visible
     */
    public void makeRevertVisible() {
    	revert.setVisible(true);
    }
    
    /**
     * Make the refresh button visible
     */
    public void makeRefreshVisible() {
    	refresh.setVisible(true);
    }

    /**
     * Set visibility of add button
     * @param v boolean
     */
    public void setAddVisible(boolean v) {add.setVisible(v);}
    
    /**
     * Set visibility of delete button
     * @param v boolean
     */
    public void setDelVisible(boolean v) {del.setVisible(v);}
    
    /**
     * Set visibility of save button
     * @param v boolean
     */
    public void setSaveVisible(boolean v) {sav.setVisible(v);}
    
    /**
     * Set visibility of up button
     * @param v boolean
     */
    public void setUpVisible(boolean v) {up.setVisible(v);}
    
    /**
     * Set visibility of down button
     * @param v boolean
     */
    public void setDownVisible(boolean v) {down.setVisible(v);}

	/**
	 * Set cell renderer
	 * @param renderer ListCellRenderer
	 */
	public void addListCellRenderer(ListCellRenderer renderer) {
		if (list != null) list.setCellRenderer(renderer);
	}

	/**
	 * Add focus listener
	 * @param listener FocusListener
	 */
	public void addFocusListener(FocusListener listener) {
        if (list == null) {
			super.addFocusListener(listener);
		} else {
			list.addFocusListener(listener);
        }
    }
    
	/**
	 * Remove focus listener
	 * @param listener FocusListener
	 */
	public void removeFocusListener(FocusListener listener) {
        if (list == null) {
			super.removeFocusListener(listener);
		} else {
			list.removeFocusListener(listener);
        }
    }

    /**
     * Determine whether an empty list is allowed on delete
     * @return boolean
     */
    public boolean isAllowEmpty() {return allowEmpty;}

    /**
     * Set whether to allow deletes to leave the list empty
     * @param allowEmpty boolean
     */
    public void setAllowEmpty(boolean allowEmpty) {this.allowEmpty = allowEmpty;}

    /****************************************************************************
     * Set up the user interface
     */
    private void setup() {
        setLayout(new BorderLayout());
        JPanel tp = (JPanel) ClientUtils.makeTitleLabel(name);
		// Same colour as the button bar so header and footer match.
		tp.setBackground(new Color(152,173,212));
        if (east != null) tp.add(east, BorderLayout.EAST);
        add(tp, BorderLayout.NORTH);

        list = new JList(listModel = new DefaultListModel());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane jp = new JScrollPane(list);
        add(jp, BorderLayout.CENTER);
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
            	handleSelectChange(e);
            }
        });
        
        JPanel buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
		buttons.setBackground(new Color(152,173,212));
		buttons.add(add = ButtonManager.makeIconButton (ModuleLegacy.resources.get("editor.listed.add"),
										ModuleLegacy.resources.getIcon("icon.plus-light"),
										new ActionListener() {
			public void actionPerformed(ActionEvent e) {addAction();}
		}));
		buttons.add (refresh = ButtonManager.makeIconButton (ModuleLegacy.resources.get("editor.listed.refresh"),
										ModuleLegacy.resources.getIcon("icon.reset"),
										new ActionListener() {
			public void actionPerformed(ActionEvent e) {refresh();}
		}));
		buttons.add (revert = ButtonManager.makeIconButton (ModuleLegacy.resources.get("editor.listed.revert"),
										ModuleLegacy.resources.getIcon("icon.undo"),
										new ActionListener() {
			public void actionPerformed(ActionEvent e) {revert();}
		}));
		buttons.add (sav = ButtonManager.makeIconButton (ModuleLegacy.resources.get("editor.listed.save"),
										ModuleLegacy.resources.getIcon("icon.disk"),
										new ActionListener() {
			public void actionPerformed(ActionEvent e) {save(true);}
		}));
		buttons.add(up = ButtonManager.makeIconButton (ModuleLegacy.resources.get("editor.listed.up"),
										ModuleLegacy.resources.getIcon("icon.move-up"),
										new ActionListener() {
			public void actionPerformed(ActionEvent e) {moveElement(true);}
		}));
		buttons.add(down = ButtonManager.makeIconButton (ModuleLegacy.resources.get("editor.listed.down"),
										ModuleLegacy.resources.getIcon("icon.move-down"),
										new ActionListener() {
			public void actionPerformed(ActionEvent e) {moveElement(false);}
		}));
		buttons.add(del = ButtonManager.makeIconButton (ModuleLegacy.resources.get("editor.listed.del"),
										ModuleLegacy.resources.getIcon("icon.trash"),
										new ActionListener() {
			public void actionPerformed(ActionEvent e) {delElement();}
		}));
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Handle the valueChanged event
     */
    private void handleSelectChange(ListSelectionEvent e) {
		final ListSelectionEvent evt = e;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The work is deferred so the list selection has settled first. Events raised
				// while updateList or the revert below runs are dropped through ignoreEvents.
				if (ignoreEvents || list.getSelectedIndex() == currSelection) {
					return;
				}
				if (evt.getFirstIndex() == -1) {
					return;
				}
				if (cat.isDebugEnabled()) cat.debug("Got a valueChange and currSelect is " + currSelection);
				// Leaving an item saves it first. A failed save puts the selection back so invalid
				// edits are not lost. With one element there is nowhere else to go, so no save is
				// attempted.
				if (currSelection != -1 && elements.size() > 1) {
					if (! save(false)) {
						if (cat.isDebugEnabled()) cat.debug("Save failed, should set back.");
						ignoreEvents = true;
						list.setSelectedIndex(currSelection);
						ignoreEvents = false;
						return;		
					} else {
						if (cat.isDebugEnabled()) cat.debug("Saved returned true");
					}
				}
				if (cat.isDebugEnabled()) cat.debug("Selected value changed from " +
												currSelection + " to " + list.getSelectedIndex());			
				currSelection = list.getSelectedIndex();
				display();
			}
		});
	}

	/**
	 * Default refresh action
	 */
	public void refresh() {updateList();}
	
	/**
	 * Default revert action
	 */
	public void revert() {display();}
    
    /**
     * Save the current item, if any, then add a new one
     */
	protected void addAction() {
		// A new element is added only after the one being edited validates and saves.
		if (currSelection != -1) if (! save(false)) return; 
		addElement();
	}

    /**
     * Set the list of things (unordered) to edit
     * @param col Vector
     */
	public void setList(Vector col) {
		// The caller's collection is kept and changed in place by add, delete and move, not
		// copied.
		elements = col;
		if (elements.size() > 0) {
			currSelection = 0;
		} else {
			currSelection = -1;
		}
		updateList();
      	display();
	}

    /**
     * Set the list of things (unordered) to edit
     * @param col List
     */
	public void setList(List col) {
		elements = col;
		if (elements.size() > 0) {
			currSelection = 0;
		} else {
			currSelection = -1;
		}
		updateList();
      	display();
	}

    /**
     * Get the current item selected for edit
     * @return Object
     */
	public Object getCurrElement() {
		if (currSelection < 0) return null;
		// Guards against a stale index after the elements list shrinks.
		if (currSelection > elements.size() - 1) return null;
		return elements.get(currSelection);
	}
	
	/**
	 * Get an element from the list by its index
	 * @param i int
	 * @return Object
	 */
	public Object getElementAtIndex (int i) {
        Object o;
		// Locks on the list object itself. This only excludes other code that synchronizes on the
		// same list.
		synchronized (elements) {
            o = elements.get(i);
        }
		return o;
	} 

    /**
     * Set the current item selected for edit
     */
	public void setCurrentElement(Object o) {
        int index = elements.indexOf(o);
        if (index == -1) return;
		// Selection goes by display string. If two elements render the same, the first match is
		// selected.
		list.setSelectedValue(leh.makeLE(o), true);
	}

    /**
     * Save the current item in edit, return success
     * @return boolean
     */
	public boolean save() {return save(true);}

    /**
     * Save the current item in edit, return success
     * @param andDisplay boolean
     * @return boolean
     */
    public boolean save(boolean andDisplay) {
		Object o = getCurrElement();
		// With nothing selected, save reports failure. Callers such as addAction treat this as a
		// reason to stop.
		if (o == null) return false;
		String s = leh.isEditorValid();
		if (s != null) {
			LisaGuiPanel.errorMsg(this, name, s);
			if (cat.isDebugEnabled()) cat.debug("Returning false");
			return false;
		}

		leh.saveFromEditor(o);
		if (andDisplay) display();
		// Refreshes the row label, because the save may have changed the display name.
		listModel.setElementAt(leh.makeLE(o), elements.indexOf(o));
		return true;
	}
    
    /**
     * Display the selected element in the edit area, if there is one
     * otherwise hide the editor panel
     */
    public void display() {
        Object o = getCurrElement();
        if (o != null) {
			if(controlVisable) editor.setVisible(true);
            listModel.set(currSelection, leh.makeLE(o));
            leh.displayInEditor(o);
        }
        else if (mustShowSomething && elements.size() > 0) {
            currSelection = 0;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    display();
                }
            });
        }
        else if(controlVisable) {
            editor.setVisible(false);
        }
    }

    /**
     * Set whether an element must always be shown when the list is not empty
     * @param b boolean
     */
    public void setMustShowSomething(boolean b) {mustShowSomething = b;}

    private boolean mustShowSomething;
	private boolean controlVisable = true;
	
	public void setControlVisable(boolean b) {
		controlVisable = b;
	}
    
    /**
     * Add a new item to the list
     */
    protected void addElement() {
		Object o = leh.newOne();
		if (o == null) return;
        addElement(o);
    }

	/**
	 * Add a known item to the list
	 * @param o Object
	 */
	public void addElement(Object o) {
		elements.add(o);
		listModel.addElement(leh.makeLE(o));
		// The new element becomes selected. updateList then rebuilds the whole model, so the
		// addElement just above is replaced.
		currSelection = elements.size() - 1;
		updateList();
		display();
	}

    /**
     * Get the number of elements in the list
     * @return int
     */
    public int numElements() {
    	if (elements == null) return 0;
        return elements.size();
    }

    /**
     * Remove the current item from the list
     */
	protected void delElement() {
		Object o = getCurrElement();
		if (o == null) return;

        int index = elements.indexOf(o);

        // if not allowed delete option, we check if list contains only one element
        int length = elements.size();
        // When allowEmpty is false, deleting the only element is refused with a message.
        if ((length == 1 ) && (!isAllowEmpty())) {
            String strErrMsg =
				ModuleLegacy.resources.get ("lisa.editor.DeleteNotAllowedMsg");
	        String strConfiguration =
				ModuleLegacy.resources.get ("lisa.editor.ConfigurationMessage");
            LisaGuiPanel.errorMsg(this, strConfiguration, strErrMsg);
            return;
		}

		if (index < 0) return;
		
		elements.remove(o);
		listModel.removeElementAt(index);
		// Selection moves to the previous row. If row 0 was deleted and rows remain, the new first
		// row is selected. With none left it becomes -1, for example index 0 of 1 gives -1.
		currSelection = index - 1;
		if (index == 0 && elements.size() > 0) currSelection++;
		list.setSelectedIndex(currSelection);
		display();
	}

    /**
     * Move an item up or down in the list
     * @param up boolean
     */
	protected void moveElement(boolean up) {
		Object o = getCurrElement();
		if (o == null) return;
		int curPos = elements.indexOf(o);

		if (up) {
			// Already at the edge, so there is nothing to swap.
			if (curPos == 0) {
				return;
			}
		} else {
			if (curPos == elements.size() - 1) {
				return;
			}
		}

		if (cat.isDebugEnabled()) cat.debug("Moving element " + o.toString());

		int newPos;
		if (up) {
			newPos = curPos - 1;
		} else {
			newPos = curPos + 1;
		}
		
		Object displaced = elements.get(newPos);
		elements.set(newPos, o);
		elements.set(curPos, displaced);

		// Swap the rows in both lists so they stay index-aligned. Only the moved item's label is
		// rebuilt.
		Object leDisplaced = listModel.get(newPos);
		listModel.setElementAt(leh.makeLE(o), newPos);
		listModel.setElementAt(leDisplaced, curPos);
		currSelection = newPos;
		list.setSelectedIndex(currSelection);
		display();
	}

    /**
     * Update the UI list from the internal list of elements
     */
    public void updateList() {
        // Clearing and refilling the model fires selection events, and these must not trigger the
        // save-on-leave logic.
        ignoreEvents = true;
		listModel.clear();
		Iterator it = elements.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			listModel.addElement(leh.makeLE(o));
		}
		if (elements.size() > 0) {
			if (currSelection == -1) {
				currSelection = 0;
			} else {
				// Clamp the selection to the last index after the list shrinks, for example index
				// 5 with 3 elements becomes 2.
				if (currSelection >= elements.size()) {
					currSelection = elements.size() - 1;
				} 
			}
            list.getSelectionModel().setSelectionInterval(currSelection, currSelection);
		}
        ignoreEvents = false;
    }

}
