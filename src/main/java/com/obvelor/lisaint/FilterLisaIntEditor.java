/*
 * Edits a FilterLisaInt through its FilterController. The first display builds an optional base
 * info editor in the north and a ParameterPanel in the center, and adds technology checkboxes in
 * the south when the controller has no test node. displayCustom takes the technology keys out of
 * the controller's parameter list so the panel shows only the other settings; at test level it
 * keeps them in supportedTechPList and the checkboxes. save writes back the base editor, the panel
 * and then the checkbox states, so it depends on display having run first.
 */
package com.obvelor.lisaint;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.CECallback;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.FilterBaseInfoEditor;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ParameterPanel;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilterLisaIntEditor extends CustomEditor {

    @NonNls
    public static final String CLASS = "com.obvelor.lisaint.FilterLisaIntEditor";
    protected static Log log = LogFactory.getLog(FilterLisaIntEditor.class.getName());

    /**
     * True when the controller belongs to a test node; node-level editors neither show nor save
     * technology flags.
     */
    private boolean atNodeLevel;
    private FilterController fc; //our controller
    private TestNodeInfo ni; //null if we are not on a node
    private FilterBaseInfoEditor baseEd;
    private ParameterPanel customPanel;
    private JPanel pnlSupportedTechs;
    private JCheckBox[] chkTechArray;
    /**
     * Technology parameters taken out of the panel list by displayCustom; save updates them in
     * place.
     */
    private ParameterList supportedTechPList;

    private void setup() {
        // the passed in controller could either be for start/end or a node.
        fc = (FilterController) getController();
        ni = fc.getTestNode(); //will be null if it's a start/end test filter.
        atNodeLevel = (ni != null);

        FilterInterface fi = null;
        try {
            // A throwaway filter of the controller's type is made only to ask
            // supportsDynamicResponseToFilter; if creating it fails, fi stays null and the base
            // editor is still shown.
            fi = FilterBaseImpl.makeFilter(fc.getType(), null);
        } catch (Exception e) {
            if (log.isDebugEnabled()) log.debug("Failed to init a filter to setup editor view.");
        }
        if  ((null == fi) || (fi.supportsDynamicResponseToFilter())){
            baseEd = new FilterBaseInfoEditor(fc);
            add(baseEd, BorderLayout.NORTH);
        }

        customPanel = new ParameterPanel();
        customPanel.setBorder(Borders.createGroupBox(ModuleCore.resources.get("autogen.lisaint.FilterLisaIntEditor.str.0")));
        setLayout(new BorderLayout(0, 0));
        add(customPanel, BorderLayout.CENTER);

        if (!atNodeLevel) {
            setSupportedTechPanel();
        }
    }

    private void setSupportedTechPanel() {
        pnlSupportedTechs = new JPanel();
        pnlSupportedTechs.setBorder(Borders.createGroupBox(FilterLisaInt.SUPPORTED_TECH_GROUP_NAME));
        add(pnlSupportedTechs, BorderLayout.SOUTH);
        // Zero rows and four columns let the rows grow as needed, so the five checkboxes fill one
        // full row plus one box on a second row.
        pnlSupportedTechs.setLayout(new GridLayout(0, 4));
        chkTechArray = new JCheckBox[FilterLisaInt.SUPPORTED_TECHNOLOGIES.length];
        for (int i = 0; i < FilterLisaInt.SUPPORTED_TECHNOLOGIES.length; i++) {
            // Every box starts checked; displayCustom then sets each one from its stored flag when
            // that flag exists.
            chkTechArray[i] = new JCheckBox(FilterLisaInt.SUPPORTED_TECHNOLOGIES[i], true);
            pnlSupportedTechs.add(chkTechArray[i]);
        }

    }

    @Override
    public void display() {
        // customPanel stays null until setup runs, so setup runs only on the first display.
        if (customPanel == null)
            setup();

        if(baseEd != null){
            add(baseEd, BorderLayout.NORTH);
            baseEd.display();
        }

        displayCustom();
    }

    public void displayCustom(){
        ParameterList pList =  fc.getParameters();
        CECallback ce = new CECallback(fc.getEditorName(),
            this,
            fc.getTestCase(),
            fc.getTestNode(),
            pList);
        customPanel.setParameterPanelCallback(ce);

        supportedTechPList = new ParameterList();
        Parameter supportedTechParam = null;

        // At node level the technology keys are still removed from the panel list but are neither
        // shown nor kept.
        for (int i = 0; i < FilterLisaInt.SUPPORTED_TECHNOLOGIES.length; i++) {
            supportedTechParam = pList.getParameter(FilterLisaInt.SUPPORTED_TECH_KEYS[i]);
            if (supportedTechParam != null) {
                if (!atNodeLevel) {
                    chkTechArray[i].setSelected(Boolean.valueOf(supportedTechParam.getValue()));
                    supportedTechPList.addParameter(supportedTechParam);
                }
                pList.removeParameter(FilterLisaInt.SUPPORTED_TECH_KEYS[i]);
            }
        }

        customPanel.setParameterList(pList);
    }

    @Override
    public String isEditorValid() {
        if(baseEd != null){
	        String msg = baseEd.isEditorValid();
	        if (msg != null)
	            return msg;
        }
        if (customPanel != null)
            return customPanel.isEditorValid();
        else
            return null;
    }

    @Override
    public void save() {
        if(baseEd != null)
            baseEd.save();
        if (customPanel != null)
            customPanel.save();
        // For each technology, the controller's existing parameter takes the checkbox value; for
        // example, an unchecked EJB box sets techEjb to "false". If there is no such parameter,
        // the one from supportedTechPList or a new one is added.
        if (!atNodeLevel) {
            Parameter supportedTechParam = null;
            for (int i = 0; i < FilterLisaInt.SUPPORTED_TECHNOLOGIES.length; i++) {
                supportedTechParam = supportedTechPList.getParameter(FilterLisaInt.SUPPORTED_TECH_KEYS[i]);
                if (supportedTechParam != null) {
                    supportedTechParam.setValue(String.valueOf(chkTechArray[i].isSelected()));
                } else {
                    supportedTechParam = new Parameter(FilterLisaInt.SUPPORTED_TECH_KEYS[i], String.valueOf(chkTechArray[i].isSelected()));
                }
                if (fc.getParameters().containsKey(FilterLisaInt.SUPPORTED_TECH_KEYS[i]) &&
                    fc.getParameters().getParameter(FilterLisaInt.SUPPORTED_TECH_KEYS[i]) != null)
                    fc.getParameters().getParameter(FilterLisaInt.SUPPORTED_TECH_KEYS[i]).setValue(String.valueOf(chkTechArray[i].isSelected()));
                else
                    fc.getParameters().addParameter(supportedTechParam);
            }
        }
    }
}
