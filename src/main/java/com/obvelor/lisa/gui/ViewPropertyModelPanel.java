/*
 * Shows the properties that ViewPropertyModel supplies for an editor in a read-only sorted table,
 * and lets the selected property name be inserted into another text field. The category combo box
 * and refresh button sit in a separate title panel, which callers get from getPropertyTitlePanel.
 * A focus listener on the whole application records the last focused component outside this panel
 * with LisaFrame. The Add button is enabled only while a table row is selected and that recorded
 * component is a visible, enabled, editable text component.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.ViewPropertyModel;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.util.ParameterList;
import com.obvelor.util.ParametersTableModel;
import com.obvelor.util.module.ModuleITKOUtils;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.FlatCombo;
import com.smardec.asc.table.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lists properties by category and lets the selected property be pasted
 * into the last focused editable text component.
 */
public class ViewPropertyModelPanel extends JPanel 
{
    private static final Log log = LogFactory.getLog( ViewPropertyModelPanel.class);
    private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);

    @NonNls public static final String copyrightNotice = "Copyright 2014 Example Vendor Ltd.  All rights reserved";

    /**
     * Set on every part of this panel; the focus listener compares against this same literal to
     * ignore focus moving into the panel, so a rename must change both.
     */
    public static final String COMPONENT_NAME = "PropertiesComponent";
    
    protected static final int TAB_INDEX_PROPERTIES = 0;
    protected static final int TAB_INDEX_PATTERNS	= 1;

    protected JButton btnAdd;
    protected BrandedTable stateTable;
    /**
     * Empty fallback list that the table is pointed at when the model returns null; it is cleared
     * first so no old rows remain.
     */
    protected ParameterList state = new ParameterList();
    protected ParametersTableModel pm = new ParametersTableModel(state);
    private ViewPropertyModel propertyModel;

	private static final long serialVersionUID = 1L;
    private ClientUtils.LisaPlainTitlePanel propertyTitle;
    /**
     * Passed to the property model on every load and refresh; null when the no-argument
     * constructor is used.
     */
    private Component currModelEditor = null;
    
    /**
     * Basic constructor.
     * 
     * @param modelEditor
     *            the editor whose properties are shown, may be null.
     */
    public ViewPropertyModelPanel(@Nullable Component modelEditor) 
    {
        currModelEditor = modelEditor;
        
        // act as the "Model" in a MVC paradigm by controlling data retrieval
        // from model
        propertyModel = new ViewPropertyModel();
        
        // propertyModel must exist before this call, because setup reads its categories and
        // properties.
        setup();
    }

    /**
     * Basic constructor.
     */
    public ViewPropertyModelPanel() {
        this(null);
    }

    /**
     * Replaces the table contents with the model's list for the current category; a null result
     * empties the table.
     */
    private void loadProperties() {
    	// Obtain properties from property model
	    ParameterList paramlist = propertyModel.getProperties(currModelEditor);
	    // Populate the table
	    if (paramlist != null) {
	    	pm.setParameters(paramlist);
	    }
	    else {
	    	// Reset the parameter list
	    	state.clear();
	    	pm.setParameters(state);
	    }
    }
    
    private void setup() {
        // set the size of the panel
        setMinimumSize(new Dimension(450, 0));
        setPreferredSize(new Dimension(450, 0));
        
        setLayout(new BorderLayout());

        //setup the table
        JPanel pnlProps = new JPanel(new BorderLayout());
        pnlProps.setName(COMPONENT_NAME);
        
        // set up title panel
        setupPropertyTitle();
       
        // configure the table
        pm.setEditable(false);
        // The table shows pm through a sorting wrapper, so view row indices can differ from pm's;
        // getSelectedValue therefore reads through the view table.
        SortedTableModel sortedTableModel = new SortedTableModel(pm);
        stateTable = new BrandedTable(sortedTableModel, true, null, true);
        stateTable.getScrollPane().setBorder(BorderFactory.createEmptyBorder());
        stateTable.setName(COMPONENT_NAME);
        stateTable.getButtonPanel().setButtonsVisible(false);
        stateTable.getTable().getTableHeader().setReorderingAllowed(true);
        stateTable.getTable().setName(COMPONENT_NAME);
        stateTable.getButtonPanel().setName(COMPONENT_NAME);
        stateTable.getButtonPanel().setComponentName(COMPONENT_NAME);
        loadProperties();
        
        pnlProps.add(stateTable, BorderLayout.CENTER);
        
        stateTable.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        stateTable.getTable().setColumnSelectionAllowed(false);
        stateTable.getTable().setRowSelectionAllowed(true);
        stateTable.getTable().setFocusable(true);
        stateTable.disablePopupMenu();
        add(pnlProps, BorderLayout.CENTER);
        
        btnAdd = new JButton(ModuleLegacy.resources.get("common.add.b"));
        // Starts disabled; the focus listener and the row selection listener turn it on and off
        // afterwards.
        btnAdd.setEnabled(false);
        btnAdd.setName(COMPONENT_NAME);
        btnAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// This is the component recorded by trackComponentChanges; buttons are never
				// recorded, so clicking Add does not replace the target.
				Component reqPasteComp = LisaFrame.getMe().getLastFocusedComponent();
				if (reqPasteComp == null)
				{
		            //show warning message
					LisaGuiPanel.errorMsg(ViewPropertyModelPanel.this, ModuleLegacy.resources.get("gui.vpwdlg.title"), 
                                          ModuleLegacy.resources.get("gui.vpwdlg.paste.errMsg"));
					return;
				}
				// Repeats the enablement checks, since the focus target or the selection may have
				// changed since the button was enabled.
				if (!(isRowSelected() && isValidPasteComponent(reqPasteComp)))
				{
					return;
				}
				else
				{
					// The cast holds because isValidPasteComponent has just confirmed a
					// JTextComponent.
					JTextComponent textComp = (JTextComponent) reqPasteComp;
					if (textComp.isEditable())
					{
						String value = getSelectedValue();
						// getSelectedValue returns "" when no row is selected; in that case the
						// button is switched off instead of inserting nothing.
						if(value == null || value.length()==0)
						{
							btnAdd.setEnabled(false);
							return;
						}
						NetBeansEditorPanel nbEditor = (NetBeansEditorPanel) SwingUtilities.getAncestorOfClass(NetBeansEditorPanel.class, textComp);
						StringSelection newcontents ;
						// BeanShell editors take the plain name, others the {{...}} reference
						if(nbEditor!= null 
								&& nbEditor.getEditorType() == EditorType.BEANSHELL)
						{
							newcontents = new StringSelection(value);
						}
						else
						{
							// For example, a selected property FOO is inserted as {{FOO}} here,
							// and as plain FOO in a BeanShell editor.
							newcontents = new StringSelection("{{" + value + "}}");
						}
						// Inserts through the component's TransferHandler, the same path a
						// clipboard paste takes, instead of setting the text directly.
						textComp.getTransferHandler().importData(textComp, newcontents);
					}	
					else
					{
						return;
						}
				}
				
			}
		});
        JPanel addButtonPane = new JPanel();
        addButtonPane.add(btnAdd);
        add(addButtonPane,BorderLayout.SOUTH);
        
        // Repaint the whole container
        SwingMisc.repaintContainer(this);

        // Track focus changes to remember the last focused component
        trackComponentChanges();
        
        // Update the enablement of the property window menu item
        setPropWindowItemEnable();
        
        //Listen to the row selection of property table to enable the add button
        setupPropTableListener();
    }
    
    /**
     * Registers on the current KeyboardFocusManager, so it sees focus changes in every window, not
     * just this panel.
     */
    private void trackComponentChanges() {
        KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        focusManager.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if ("focusOwner".equals(e.getPropertyName())) {
                	Component comp = (Component) e.getNewValue(); 
                	// Buttons are skipped so that pressing Add does not make the button itself the
                	// paste target.
                	if (comp != null && comp instanceof JComponent
                			&& !(comp instanceof JButton))
                	{
                		String compName = comp.getName();
                		// A component named PropertiesComponent, or one whose parent has that
                		// name, belongs to this panel; ignoring it keeps a click on the table from
                		// replacing the target.
                		if (!("PropertiesComponent".equalsIgnoreCase(compName) || "PropertiesComponent".equalsIgnoreCase(comp.getParent().getName())))
                		{
                			LisaFrame.getMe().setFocusedComponent(comp);
                			updateAddButtonEnablement(comp);
                		}
                	}
                }
            }
        });
    }
    
    /**
     * Builds the title panel but does not add it to this panel; whoever places it calls
     * getPropertyTitlePanel.
     */
    public void setupPropertyTitle()
    {
    	propertyTitle = new ClientUtils.LisaPlainTitlePanel(ModuleCore.resources.get("autogen.ViewPropertyModelDialog.str.0"));
    	FlatCombo propertyCategoryComboBox = new FlatCombo( propertyModel.getPropertyCategories(), ModuleITKOUtils.resources.getIcon("autogen.gui.ViewPropertyModelPanel.FlatCombo.str.0"));
    	propertyCategoryComboBox.setName(COMPONENT_NAME);
    	propertyCategoryComboBox.addActionListener( new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			FlatCombo jcmbType = (FlatCombo) e.getSource();
    			// The combo's selected index becomes the model's category, and the table is
    			// reloaded for that category at once.
    			propertyModel.setPropertyCategoryIdx( jcmbType.getSelectedIndex());
    			loadProperties();
    		}
    	});
    	
    	// Set the label text on the combo box to a bold font
    	propertyCategoryComboBox.setLabelFont(new Font("SansSerif", Font.BOLD, 12));
    	
    	JButton refreshButton = ButtonManager.makeIconButton( ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.3"),
	                              					ModuleLegacy.resources.getIcon("icon.web20.reload"), "refresh");
	                              					
    	refreshButton.addActionListener(new RefreshPropertyActionListener());
    	
    	// Attach the combo box to the title
    	propertyTitle.setName(COMPONENT_NAME);
    	propertyTitle.setComponent(propertyCategoryComboBox, BorderLayout.CENTER);
    	propertyTitle.setRightComponent(refreshButton);
    }
    
    public JPanel getPropertyTitlePanel()
    {
    	return propertyTitle;
    }
    
    /**
     * Handles the refresh button. It has the same null handling as loadProperties but calls
     * refreshProperties, so the model recomputes the list.
     */
    private class RefreshPropertyActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			
			ParameterList paramlist = propertyModel.refreshProperties(currModelEditor);
			// Populate the table
			if (paramlist != null) {
				pm.setParameters(paramlist);
			}
			else {
				// Reset the parameter list
				state.clear();
				pm.setParameters(state);
			}
		}
    	
    }
  
    private void setupPropTableListener()
    {
    	stateTable.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// A selection change only affects the row half of the check, so the last recorded
				// focus target is reused.
				updateAddButtonEnablement(LisaFrame.getMe().getLastFocusedComponent());
			}
			});
    }
    private void updateAddButtonEnablement(Component pasteComp)
    {
    	btnAdd.setEnabled(isRowSelected() && isValidPasteComponent(pasteComp));
    }
    /**
     * Returns false for null, for non-text components, and for hidden, disabled or read-only text
     * components.
     */
    public boolean isValidPasteComponent(Component pasteComponent)
    {
    	boolean isValid = false;
    	if (pasteComponent != null
    			&& pasteComponent instanceof JTextComponent
				&& pasteComponent.isVisible()
				&& pasteComponent.isEnabled())
		{
			JTextComponent textComp = (JTextComponent) pasteComponent;
			if (textComp.isEditable())
			{
				isValid = true;
			}
		}
    	return isValid;
    }
    /**
     * Static, so it can be called without a panel; it enables the property window menu item when a
     * test case editor is showing or the selected control panel tab is a service image editor.
     */
    public static void setPropWindowItemEnable()
    {
    	GuiMenuBar.setEnablePropWindowItem((TestCaseEditor.getShowingInstance() != null 
    										|| VSE_HELPER.isServiceImageEditor(LisaFrame.getLisaMainPanel().getControlPanel().getSelectedComponent())));
    }
    
    protected boolean isRowSelected()
    {
    	boolean isSelected = false;
    	// getSelectedRow returns -1 when nothing is selected.
    	isSelected = stateTable.getTable().getSelectedRow()>-1;
    	return isSelected;
    }
    
    protected String getSelectedValue()
    {
    	// Stays "" when no row is selected, which the Add handler treats as nothing to insert.
    	String value="";
    	int selectedRow = stateTable.getTable().getSelectedRow();
    	if (selectedRow > -1)
    	{
    		// Model column 0 holds the property name; the cast assumes that column always contains
    		// strings.
    		value= (String)stateTable.getTable().getValueAt(selectedRow, stateTable.getTable().convertColumnIndexToView(0));
    	}
    	return value;
    }

}
