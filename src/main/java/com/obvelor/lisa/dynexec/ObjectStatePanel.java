package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.smardec.asc.table.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Dynamic execution state panel. Displays an interactive
 * property list of the state of a complex (non-base type) 
 * object in this test, with a button that applies setters
 * from the properties defined in this test. The value combo-box
 * contains all the defined properties in this test.
 */
public class ObjectStatePanel
    extends JPanel
{
    /**
     * If true, cb type editing is turned on (it's off by default).
     */
    static final boolean EXEC_FIELD_MODE =
        StrUtil.safeBooleanValue(System.getProperty("lisa.java.fieldmode"), false);

    static final String title = ModuleLegacy.resources.get("dynexec.objstate.objstatetitle");
    
    private TestCaseInfo testCaseInfo; 
    private TestExec testExec; 

    private BrandedTable stateTable;
    private ObjectStateTableModel model;

    public ObjectStatePanel(TestCaseInfo testCaseInfo)
    {
        this.testCaseInfo = testCaseInfo;
        if(testCaseInfo != null) {
            testExec = testCaseInfo.getTestExec();
        }
        setup();
    }
    
    public void setObject(ComplexObj o) throws DynExecEx {
        model.setObject(o);
    }

    public BrandedTable getTable()
    {
        return stateTable;
    }

    private void setup()
    {
        setLayout(new BorderLayout(0,0));
    	
        model = new ObjectStateTableModel(testExec);
        // The JTable shows the sorted wrapper, while the inner model is told about it so it can
        // map sorted rows to its own.
        SortedTableModel sortedTableModel = new SortedTableModel(model);
        model.setSortedTableModel(sortedTableModel);                
    	stateTable = new BrandedTable(model, false, title, false);
        stateTable.getAddAction().setEnabled(false);
        stateTable.getDelAction().setEnabled(false);
        stateTable.getUpAction().setEnabled(false);
        stateTable.getDownAction().setEnabled(false);
        // The model is replaced after render, so the sorted wrapper takes effect afterwards.
        stateTable.render(false);
        ITKOJTable jTable = stateTable.getTable(); 
        jTable.setModel(sortedTableModel);
        model.setJTable(jTable);
        StripedTableCellRenderer.installInTable(jTable, model);
        // The model itself acts as the mouse-motion listener on the table.
        jTable.addMouseMotionListener(model);
        
        JComboBox cb = new JComboBox(makeAllTheListEntries());
        cb.setEditable(true);
        // the value column gets the editable combo of property references
        SwingMisc.insertComboAsColumn(jTable, 2, cb);

        add(stateTable, BorderLayout.CENTER); 
        makeButtonPanel();
    }

    /**
     * Constructs the button that applies the setters from the
     * matching test properties.
     */
    private void makeButtonPanel() {
        JButton all = ButtonManager.makeIconButton(ModuleLegacy.resources.get("editor.apstate.autoapply"),
            ModuleLegacy.resources.getIcon("icon.multi-merge-left"), new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    applySettersFromState();
                }
        });
        
        JPanel buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.add(all);
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Build a list of all of the state variable keys.
     *  
     * @return an array with the table model's first values followed by
     * a {{key}} reference for each state variable
     */
    private String[] makeAllTheListEntries() {
        // Without a test case the fixed values are returned directly, not a copy.
        if(testCaseInfo == null) return ObjectStateTableModel.firstValues;

        ParameterList pl = testCaseInfo.getAllStateVariables();
        // Sized for the fixed first values plus one entry per state variable.
        List<String> all = new ArrayList<String>(pl.size() + ObjectStateTableModel.firstValues.length);
        all.addAll(Arrays.asList(ObjectStateTableModel.firstValues));
        for (int i = 0; i< pl.size(); i++) {
            Parameter p = pl.get(i); 
            // Entries are {{key}} property references, so picking one makes a property reference.
            all.add("{{" + p.getKey() + "}}");
        }
        return all.toArray(new String[all.size()]);
    }

    /**
     * Called when the user wishes to use set the various values 
     * for each entry that matches a setter based on it's type, from
     * the property that is the same as the next x in a setx method for
     * this class.
     * 
     */
    private void applySettersFromState() {
        List<DynObjectPropertyInfo> list = model.getAutoApplyEligibleEntries();
        if(list.size() == 0) {
            LisaGuiPanel.infoMsg(this, title, 
                ModuleCore.resources.get("autogen.dynexec.ObjectStatePanel.str.0"));
            return;
        } 
        StringBuffer whatWeDid = new StringBuffer(128);
        StringBuffer propertiesSet = new StringBuffer(128);
        boolean hit = false;
        for(DynObjectPropertyInfo dynObjectPropertyInfo: list) {
            // Assumes every eligible entry is a BeanPropCallObjInfo.
            BeanPropCallObjInfo prop = (BeanPropCallObjInfo)dynObjectPropertyInfo;
            String fn = prop.getFieldName();
            try {
                Object o = testExec.getStateObject(fn);
                // Only properties that currently hold a non-null state value are applied; the rest
                // are skipped without a message.
                if(o != null) {
                    // The setter gets the {{name}} reference, so the value is resolved from state
                    // at invocation.
                    prop.makeAndInvokeSetter(testExec, "{{" + fn + "}}"); 
                    if(hit) propertiesSet.append(", ");
                    propertiesSet.append(fn);
                    hit = true;
                }
            } catch(Throwable tw) {
                LisaGuiPanel.errorMsg(this, title, 
                    ModuleCore.resources.get("autogen.dynexec.ObjectStatePanel.str.2",
                    	new String[]{prop.getFieldName(), tw.getMessage()}), tw);
            }
        }
        if(hit) {
            whatWeDid.append(ModuleCore.resources.get("autogen.dynexec.ObjectStatePanel.str.1", new String[]{propertiesSet.toString()}));
            // Refreshed only when something was set.
            model.refresh();
        } else {
            whatWeDid.append(ModuleCore.resources.get("autogen.dynexec.ObjectStatePanel.str.3"));
        }
        LisaGuiPanel.infoMsg(this, title, whatWeDid.toString());
    }
}
