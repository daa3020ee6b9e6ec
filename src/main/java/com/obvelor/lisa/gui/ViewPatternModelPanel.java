/*
 * Swing panel that shows built-in and custom string generator patterns in two tables split
 * vertically, previews the selected row, and inserts it into whichever text component last held
 * keyboard focus outside the panel. A global focus listener records that target, ignoring this
 * panel's own components, which all carry COMPONENT_NAME. Selection listeners on both tables
 * recompute whether the Add button is enabled. Clicking a row in one table clears the other's
 * selection, so getSelectedValue can decide which table to read. Custom rows live in a list that
 * the add, delete, refresh and save actions all work on.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.ViewPatternModel;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.dynexec.BrandedTableHandlerAdapter;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StringGeneratorPattern;
import com.obvelor.util.module.ModuleITKOUtils;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.text.StringGenerator;
import com.smardec.asc.table.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ViewPatternModelPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	@NonNls
	final public static String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";
	/**
	 * Every component built here gets this name so the focus listener can tell them apart from
	 * real paste targets and skip them.
	 */
	private static final String COMPONENT_NAME = "PropertiesComponent";
	
	private static final Log log = LogFactory.getLog(ViewPatternModelPanel.class);

    /**
     * Initial split divider position in pixels, which sizes the built-in table above the custom
     * one.
     */
    private static final int INITIAL_DIVIDER = 335;
    
    protected JButton btnAdd;

	protected BrandedTable tblBuiltinPatterns;
	protected BrandedTable tblCustomPatterns;
	protected OkCancelPanel okcp = null;
    private JSplitPane spPatterns;
    private JTextField txtExample;
    private JTextField txtExp;
    private ClientUtils.LisaPlainTitlePanel patternTitle;
    
    public ViewPatternModelPanel(){
    	super(new BorderLayout());
    	setup();
    }
    
    private void setup(){

    	// The title panel is built but not added here; a container can fetch it through
    	// getPatternTitlePanel.
    	setupPatternsTitle();
    	setName(COMPONENT_NAME);
    	// Builds both tables and the two preview fields, which the listeners registered at the end
    	// of setup refer to.
    	add(getPatternsPanel(), BorderLayout.CENTER);
    	

    	// The button starts disabled and is switched on only by updateAddButtonEnablement or off
    	// by the paste path when there is nothing to paste.
    	btnAdd = new JButton(ModuleLegacy.resources.get("common.add.b", new String[] {}));
    	btnAdd.setEnabled(false);
    	btnAdd.setName(COMPONENT_NAME);
    	btnAdd.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				//save custom pattern rows before pasting
				ViewPatternModel.saveCustomPatterns(null);
			    // The stored component is whatever trackComponentChanges last recorded, so it is
			    // normally a field outside this panel; null means nothing has been recorded yet.
			    Component reqPasteComp = LisaFrame.getMe().getLastFocusedComponent();
			    if (reqPasteComp == null) {
			        LisaGuiPanel.errorMsg(ViewPatternModelPanel.this, ModuleLegacy.resources.get("gui.vpwdlg.title", new String[0]),
			            ModuleLegacy.resources.get("gui.vpwdlg.paste.errMsg", new String[0]));
			        return;
			    }
			    if (!isValidPasteComponent())
			        return; //nothing to paste value into anyway.
					
			    // The cast holds because isValidPasteComponent has just confirmed that the last
			    // focused component is a JTextComponent.
			    JTextComponent textComp = (JTextComponent) reqPasteComp;

			    //If the last focused component is still present, ensure it's still editable/updateable
			    if (!textComp.isEditable())
			        return; //do nothing if component is not-editable
			    
			    // An empty result means either that no row is selected or that the pattern failed
			    // to generate, and in both cases nothing is inserted.
			    String value = getSelectedValue();
			    if (value == null || value.length() == 0) {
			        btnAdd.setEnabled(false);
			        return; // do nothing.
			    }

			    // If beanshell, use plain string; otherwise wrap the value in property braces
			    NetBeansEditorPanel nbEditor = (NetBeansEditorPanel) SwingUtilities
			        .getAncestorOfClass(NetBeansEditorPanel.class, textComp);

			    StringSelection newcontents;
			    // For a row named SSN with a pattern written as \d{3}, the value is =[:SSN:
			    // \d{3}]; a beanshell editor receives it unchanged, while any other text component
			    // receives {{=[:SSN: \d{3}]}}.
			    if ((nbEditor != null) && (nbEditor.getEditorType() == EditorType.BEANSHELL)) {
			        newcontents = new StringSelection(value);
			    } else {
			        newcontents = new StringSelection("{{" + value + "}}");
			    }

			    //use the magic of the existing transfer handler.
			    textComp.getTransferHandler().importData(textComp, newcontents);
			}	                        
		});

    	JPanel addButtonPane = new JPanel();
    	addButtonPane.add(btnAdd);
    	add(addButtonPane, BorderLayout.SOUTH);

    	trackComponentChanges();
    	
    	addSelectionListenersToTables();
    	// add listener to pattern tables
    	setupPatternTableListener();
    }
    
    
    /**
     * The listener is registered on the application-wide focus manager, so it sees focus moving in
     * every window, not only in this panel.
     */
    private void trackComponentChanges() {
    	KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
	    focusManager.addPropertyChangeListener(new PropertyChangeListener() {
	        public void propertyChange(PropertyChangeEvent e) {
	            if ("focusOwner".equals(e.getPropertyName())) {
	            
	            	Component comp = (Component)e.getNewValue();
	            	// When focus goes to null or to a non-Swing component, for example when focus
	            	// leaves the application, the previous target is kept so that Add still works
	            	// afterwards.
	            	if (comp == null || !(comp instanceof JComponent)){
	            		//leave the focused component as previous so that the add will still work.
	            		return;
	            	}
	            	// Buttons are skipped so that pressing Add, or any other button, does not
	            	// replace the paste target.
	            	if(comp instanceof JButton){
	            		return;
	            	}
	            	String compName = comp.getName();
	            	// Only the component itself and its direct parent are checked for the panel
	            	// name; components nested deeper inside this panel would still be recorded.
	            	if (COMPONENT_NAME.equalsIgnoreCase(compName) || COMPONENT_NAME.equalsIgnoreCase(comp.getParent().getName())) {
	            		return;
	            	}
	            	// The focused component is stored before enablement is recomputed, because
	            	// isValidPasteComponent reads the stored value.
	            	LisaFrame.getMe().setFocusedComponent(comp);
	            	updateAddButtonEnablement();
	            }
	        }
	    });
    }
	
	/**
	 * Creates the title panel for the component
	 */
	public void setupPatternsTitle() {
		patternTitle = new ClientUtils.LisaPlainTitlePanel(ModuleCore.resources.get("autogen.ViewPropertyModelDialog.str.1", new String[] {}));
		patternTitle.setName(COMPONENT_NAME);
		
		Icon INFO_ICON = ModuleITKOUtils.resources.getIcon("autogen.util.swing.controls.Tray.str.13", new Object[] {});
		
		JButton infoButton = ButtonManager.makeIconButton(ViewPatternModel.PATTERN_HELPER_TEXT, INFO_ICON, "information");

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttonPanel.add(infoButton);
		patternTitle.setRightComponent(buttonPanel);
	}
	
	/**
	 * Get the title panel
	 * @return JPanel
	 */
	public JPanel getPatternTitlePanel(){
		return patternTitle;
	}

    private void updateAddButtonEnablement() {
    	
    	// Both conditions are needed: a selected row in either table and a usable target;
    	// editability is checked only when Add is actually pressed.
    	btnAdd.setEnabled(isRowSelected() && isValidPasteComponent());
    }
    
    /**
     * Returns true only for a non-null JTextComponent that is both visible and enabled.
     */
    public boolean isValidPasteComponent(){
    	boolean isValid = false;
    
    	Component pasteComponent = LisaFrame.getMe().getLastFocusedComponent();
    
    	if(pasteComponent != null){
    		isValid = (pasteComponent instanceof JTextComponent
    				&& pasteComponent.isVisible() && pasteComponent.isEnabled());
    	}
    	
    	return isValid;
    }
	

    // queries the selected row for the selected table & returns its text value
    // in the textual form used for pasting
    protected String getSelectedValue() {
        String value = "";

        // If the built-in table has a selection it wins; otherwise the custom table is chosen even
        // when it has no selection, and the row check below catches that case.
        BrandedTable selectedTable =  (tblBuiltinPatterns.getTable().getSelectedRow() > -1 ? tblBuiltinPatterns : tblCustomPatterns);
        selectedTable.setName(COMPONENT_NAME);
        
        int selectedRow = selectedTable.getTable().getSelectedRow();
        if (selectedRow < 0) {
            btnAdd.setEnabled(false);
            return value;
        }

        // Column 0 holds the pattern name and column 1 the pattern text; the same layout is
        // assumed by every reader method below.
        String pattern = selectedTable.getTable().getValueAt(selectedRow, 1).toString();

        try {
        	// The generated string is thrown away; generating once only proves that the pattern is
        	// valid, and a PatternSyntaxException shows its message and yields an empty value.
        	new StringGenerator(pattern).generate();
        } catch (PatternSyntaxException e) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("gui.vpwdlg.title", new String[0]), e.getMessage());
            return value;
        }

        // Result format is =[:name: pattern], which the Add action pastes raw or wraps in braces.
        StringBuilder builder = new StringBuilder();
        builder.append("=[:").append(selectedTable.getTable().getValueAt(selectedRow, 0))
             .append(": ");
        builder.append(selectedTable.getTable().getValueAt(selectedRow, 1))
             .append("]");
        value = builder.toString();

        return value;
    }
    
    /**
     * Each click handler clears the other table's selection first, so isRowSelected and
     * getSelectedValue see at most one clicked selection, and then fills the read-only preview
     * fields.
     */
    private void addSelectionListenersToTables() {
    	tblBuiltinPatterns.getTable().addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				tblCustomPatterns.getTable().getSelectionModel().clearSelection();
    			// Built-in examples are computed from the name and the pattern, while custom
    			// examples below use the pattern alone.
    			String example = getBuiltInPatternExample(tblBuiltinPatterns);
    			txtExample.setText(example);
    			txtExp.setText(getSelectedExpression(tblBuiltinPatterns));
			}
		});
    	
    	tblCustomPatterns.getTable().addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				tblBuiltinPatterns.getTable().getSelectionModel().clearSelection();
    			String example = getPatternExample(tblCustomPatterns);
				txtExample.setText(example);
    			// Moves the caret to the start so the beginning of a long example stays in view.
    			txtExample.setCaretPosition(0);
    			txtExp.setText(getSelectedExpression(tblCustomPatterns));
			}
		});
    }

    /**
     * Selection changes, including the clearSelection calls made by the click handlers, keep the
     * Add button in step with the current selection.
     */
    private void setupPatternTableListener(){
    	
    	tblBuiltinPatterns.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override public void valueChanged(ListSelectionEvent e) {
				updateAddButtonEnablement();
			}
		});
    	
    	tblCustomPatterns.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override public void valueChanged(ListSelectionEvent e) {
				updateAddButtonEnablement();
			}
		});
    	
    }
    
 	/**
 	 * Returns an empty string when nothing is selected; otherwise it reads the pattern from column
 	 * 1 of the table's model at the selected row.
 	 */
 	private String getPatternExample(BrandedTable bTable) {
 		int row = bTable.getTable().getSelectedRow();
 		if (row < 0){
 			return "";
 		}
 		
 		TableModel model = bTable.getTable().getModel();
 		
 		String pattern = model.getValueAt(row, 1).toString();
 		return ViewPatternModel.getPatternExample(pattern);
 	}
 	
	/**
	 * Builds the expression shown in the preview field from the selected row's name and pattern,
	 * or returns an empty string with no selection.
	 */
	private String getSelectedExpression(BrandedTable bTable) {
 		int row = bTable.getTable().getSelectedRow();
 		if (row < 0){
 			return "";
 		}
 		
 		TableModel model = bTable.getTable().getModel();
 		
 		String name  = model.getValueAt(row, 0).toString();
 		String pattern = model.getValueAt(row, 1).toString();
 		return ViewPatternModel.getSelectedExpression(name, pattern);
 	}
	
 	/**
 	 * Same lookup as getPatternExample, but it also passes the name, which the built-in example
 	 * computation takes.
 	 */
 	private String getBuiltInPatternExample(BrandedTable bTable) {
 		int row = bTable.getTable().getSelectedRow();
 		if (row < 0){
 			return "";
 		}
 		
 		TableModel model = bTable.getTable().getModel();
 		
 		String name  = model.getValueAt(row, 0).toString();
 		String pattern = model.getValueAt(row, 1).toString();
 		return ViewPatternModel.getBuiltInPatternExample(name, pattern);
 	}
    
    // returns whether a row is selected in either table
    protected boolean isRowSelected() {
        return (tblBuiltinPatterns.getTable().getSelectedRow() > -1
            || tblCustomPatterns.getTable().getSelectedRow() > -1);
    }

    /**
     * Lays out the split pane of both tables with a centered strip underneath holding the
     * non-editable example and expression fields.
     */
    private JPanel getPatternsPanel(){
        JPanel pnlPatterns = new JPanel(new BorderLayout());
        pnlPatterns.setName(COMPONENT_NAME);
        JPanel pnlBuiltinPatterns = getBuiltinPatternsPanel();
        JPanel pnlCustomPatterns = getCustomPatternsPanel();

        spPatterns = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pnlBuiltinPatterns,
    			pnlCustomPatterns);
    	spPatterns.setDividerLocation(INITIAL_DIVIDER);
    	spPatterns.setName(COMPONENT_NAME);
    	spPatterns.setBorder(BorderFactory.createEmptyBorder());
    	spPatterns.setContinuousLayout(true);
    	pnlPatterns.add(spPatterns, BorderLayout.CENTER);

    	//Add the example pane
        JPanel pnlExample = new JPanel(new FlowLayout(FlowLayout.CENTER));
        pnlExample.setName(COMPONENT_NAME );
        pnlExample.add(new JLabel(ModuleCore.resources.get("autogen.ViewPropertyModelDialog.str.3", new String[] {})));
        txtExample = new JTextField(16);
        txtExample.setName(COMPONENT_NAME );
        txtExample.setEditable(false);
        txtExample.setToolTipText(ModuleCore.resources.get("autogen.ViewPropertyModelDialog.str.4", new String[] {}));
        pnlExample.add(txtExample);
        pnlExample.add(new JLabel(ModuleCore.resources.get("autogen.ViewPropertyModelDialog.str.5", new String[] {})));
        txtExp = new JTextField(16);
        txtExp.setName(COMPONENT_NAME );
        txtExp.setEditable(false);
        txtExp.setToolTipText(ModuleCore.resources.get("autogen.ViewPropertyModelDialog.str.6", new String[] {}));
        pnlExample.add(txtExp);
        pnlPatterns.add(pnlExample, BorderLayout.SOUTH);

        return pnlPatterns;
    }

    private JPanel getBuiltinPatternsPanel() {
    	
    	 JPanel pnlBuiltinPatterns = new JPanel(new BorderLayout());
    	 pnlBuiltinPatterns.setName(COMPONENT_NAME);
         JPanel tp = ClientUtils.getTitlePanel(ModuleCore.resources.get("autogen.ViewPropertyModelDialog.str.7", new String[] {}));
         tp.setName(COMPONENT_NAME);
         pnlBuiltinPatterns.add(tp, BorderLayout.NORTH);
        
        // fall back to an empty list if the registry gives nothing
        List<StringGeneratorPattern> builtinPatterns =null;
    	try {
    		builtinPatterns = Environment.getTestRegistry().
    		    getBuiltInPatterns();
    		// A null registry result and a RemoteException both fall back to an empty list, so the
    		// built-in table is always created.
    		if(builtinPatterns == null){
    			log.warn("Received null from call to registry getBuiltInPatterns");
    			builtinPatterns = Collections.EMPTY_LIST;
    		}
    	} catch (RemoteException e) {
    		log.error("Unable to load builtinPatterns", e);
    		builtinPatterns = Collections.EMPTY_LIST;
    	} 
    	//build the table model
        PatternsTableModel tm = new PatternsTableModel(builtinPatterns, false);
        SortedTableModel sortedTableModel = new SortedTableModel(tm);
        
        tblBuiltinPatterns = new BrandedTable(sortedTableModel, true, null, true);
        tblBuiltinPatterns.setName(COMPONENT_NAME);
        tblBuiltinPatterns.getTable().setName(COMPONENT_NAME);
        tblBuiltinPatterns.getButtonPanel().setName(COMPONENT_NAME);
        tblBuiltinPatterns.getButtonPanel().setComponentName(COMPONENT_NAME);
        // The built-in table is read-only: its buttons are hidden, its add, delete and move
        // actions are disabled and its popup menu is turned off.
        tblBuiltinPatterns.getButtonPanel().setButtonsVisible(false);
        tblBuiltinPatterns.getUpAction().setEnabled(false);
        tblBuiltinPatterns.getDownAction().setEnabled(false);

        tblBuiltinPatterns.getAddAction().setEnabled(false);
        tblBuiltinPatterns.getDelAction().setEnabled(false);

        tblBuiltinPatterns.disablePopupMenu();
        tblBuiltinPatterns.getTable().getTableHeader().setReorderingAllowed(true);
        pnlBuiltinPatterns.add(tblBuiltinPatterns, BorderLayout.CENTER);

        tblBuiltinPatterns.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        tblBuiltinPatterns.getTable().setColumnSelectionAllowed(false);
        tblBuiltinPatterns.getTable().setRowSelectionAllowed(true);
        // Without focus the table cannot take keyboard focus from the text field that is meant to
        // receive the pasted pattern.
        tblBuiltinPatterns.getTable().setFocusable(false);
       

        tblBuiltinPatterns.getScrollPane().setBorder(BorderFactory.createEmptyBorder());
        
        return pnlBuiltinPatterns;
    }

    /**
     * The table, its handlers and the save and refresh actions are created only when at least one
     * custom pattern exists; otherwise the panel holds just the title bar with its refresh button,
     * and tblCustomPatterns is not assigned.
     */
    private JPanel getCustomPatternsPanel(){
    	 JPanel pnlCustomPatterns = new JPanel(new BorderLayout());
    	 pnlCustomPatterns.setName(COMPONENT_NAME);
        List<StringGeneratorPattern> customPatterns = ViewPatternModel.getCustomPatterns();

        BrandedTableHandler bth;
        JButton refreshButton = ButtonManager.makeIconButton(ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.3", new String[] {} ),
        		ModuleLegacy.resources.getIcon("icon.web20.reload", new Object[] {}), "refresh");
        refreshButton.setName(COMPONENT_NAME);
        JPanel tp = ClientUtils.getTitlePanel(ModuleCore.resources.get("autogen.ViewPropertyModelDialog.str.8", new String[] {}), refreshButton);
        tp.setName(COMPONENT_NAME);
        pnlCustomPatterns.add(tp, BorderLayout.NORTH);

        if ((customPatterns != null) && (customPatterns.size() > 0)) {
            final PatternsTableModel tm = new PatternsTableModel(customPatterns, true);

            SortedTableModel sortedTableModel = new SortedTableModel(tm);
            
            bth = new BrandedTableHandlerAdapter() {

			// Appends a blank pattern with empty name, pattern and third column to the shared list
			// and tells the model that all of its data changed.
			public void addRow(JTable table) {
                    customPatterns.add(new StringGeneratorPattern("", "", ""));
                    tm.fireTableDataChanged();
                }
                public void delRow(JTable table) {
                    // The selected view row is mapped to its row in the backing list before deleting.
                    int row = table.getSelectedRow();
                    // With no row selected, getSelectedRow returns -1 and nothing is removed.
                    if (row == -1) {
                        return;
                    }
                    customPatterns.remove(sortedTableModel.getRealRowIndex(row));
                    tm.fireTableDataChanged();

                }
            };

            tblCustomPatterns = new BrandedTable(bth, sortedTableModel, true, null);
            tblCustomPatterns.setName(COMPONENT_NAME);
            tblCustomPatterns.getTable().setName(COMPONENT_NAME);
            tblCustomPatterns.getButtonPanel().setName(COMPONENT_NAME);
            tblCustomPatterns.getButtonPanel().setComponentName(COMPONENT_NAME);

            // add row and delete row only enabled button for custom patterns.
            tblCustomPatterns.getAddAction().setEnabled(true);
            tblCustomPatterns.getDelAction().setEnabled(true);
            // Moving rows is disabled and the ordering controls are hidden, leaving only add,
            // delete and in-place editing.
            tblCustomPatterns.getUpAction().setEnabled(false);
            tblCustomPatterns.getDownAction().setEnabled(false);

            tblCustomPatterns.getButtonPanel().disableOrdering();
            tblCustomPatterns.getButtonPanel().setOrderingVisible(false);
            tblCustomPatterns.disableOrderingActions();
            tblCustomPatterns.getTable().getTableHeader().setReorderingAllowed(false);
            pnlCustomPatterns.add(tblCustomPatterns, BorderLayout.CENTER);

            tblCustomPatterns.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            tblCustomPatterns.getTable().setColumnSelectionAllowed(false);
            tblCustomPatterns.getTable().setRowSelectionAllowed(true);
            tblCustomPatterns.getTable().setFocusable(false);

            // Makes the cells editable in place, which is how a blank row added by addRow gets its
            // values.
            tblCustomPatterns.setEditable(true);

            // This must run after tblCustomPatterns is built, because the save button is appended
            // to that table's button panel.
            addSaveButtonToCustomPanel(tm);

            addRefreshButtonToCustomPanel(customPatterns, refreshButton, tm);
            
            tblCustomPatterns.getScrollPane().setBorder(BorderFactory.createEmptyBorder());

        }
        
        return pnlCustomPatterns;

    }

	/**
	 * The refresh listener is registered only here, so the refresh button does nothing when no
	 * custom table was built.
	 */
	private void addRefreshButtonToCustomPanel(
			final List<StringGeneratorPattern> customPatterns,
			JButton refreshButton, final PatternsTableModel tm) {
		refreshButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		// The reload is deferred to the event thread; it clears the same list the add and
        		// delete handlers change, refills it from ViewPatternModel.getCustomPatterns, and
        		// then redraws, so any unsaved edits in the list are discarded.
        		SwingUtilities.invokeLater(new Runnable() { 
        			public void run() {
        				customPatterns.clear(); 
        				customPatterns.addAll(ViewPatternModel.getCustomPatterns());
        				tm.fireTableDataChanged();
        			}
        		});
        	}
        });
	}

	/**
	 * Saves whatever the model currently holds; the caller always passes the model it has just
	 * created.
	 */
	private void addSaveButtonToCustomPanel(final PatternsTableModel tm) {
		JButton saveBtn = ButtonManager.makeIconButton(
				ModuleCore.resources.get("autogen.ViewPropertyModelDialog.str.9", new String[] {}),
                ModuleLegacy.resources.getIcon("icon.disk", new Object[] {}), null,
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                    	// The null branch would pass null to saveCustomPatterns, just as the Add
                    	// action does before pasting.
                    	ViewPatternModel.saveCustomPatterns(((tm != null) ?  tm.getAllPatterns() : null));
                    }
                });
		saveBtn.setName(COMPONENT_NAME);
        tblCustomPatterns.getButtonPanel().add(saveBtn);
	}
    
    /**
     * With a null model, rebuilds the patterns from the table's current model rows, reading
     * columns 0 to 2 in row order; otherwise it returns the model's own pattern list.
     */
    public List<StringGeneratorPattern> getCurrentCustomPatterns(PatternsTableModel tm){
    	TableModel model = tblCustomPatterns.getTable().getModel();
    	List<StringGeneratorPattern> list = null;
    	if(tm == null){
    		
    		int size = model.getRowCount();
    		list = new ArrayList<StringGeneratorPattern>(size);
            for (int i = 0; i < size; i++) {
                list.add(new StringGeneratorPattern(model.getValueAt(i, 0).toString(), model.getValueAt(i, 1).toString(), model.getValueAt(i, 2).toString()));
            }
            
    	}else{
    		list = (ArrayList<StringGeneratorPattern>) tm.getAllPatterns();
    	}
    	return list;
    }

}
