/*
 * Edits a test node's custom Java class name and that class's parameter list. The UI is built
 * lazily by setup on the first display: a prefilled class combo, a "..." button that opens a
 * classpath chooser, and a parameter table. Picking a class loads it with Environment's class
 * loader, creates an instance as a CustJavaNodeInterface, stores its ParameterList on the node
 * under "CustJavaNode.parameters" and shows it. The class name is written to "CustJavaNode.class"
 * only in save. display must run before isEditorValid, save or toString, because their fields are
 * set in setup.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.test.CustJavaNodeInterface;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This node is the custom java node editor.
 */
public class CustJavaNodeEditor extends CustomEditor {
    public static final @NonNls String CLASS =
            "com.obvelor.lisa.editor.CustJavaNodeEditor";
    
    protected static Log cat =
            LogFactory.getLog(CustJavaNodeEditor.CLASS);
    
    /**
     * Taken from the controller in setup, so setController must be called before the first
     * display.
     */
    private TestNodeInfo ni;
    private ParametersJTablePanel paramPanel = null;
    private PrefillCombo classDropDown = null;
    private JButton dotdotdot = null;
    private ClasspathDlg cdlg = null;
    /**
     * Class whose parameters were last loaded by getParamsForType; stays null until the first
     * successful load.
     */
    private String paramsClass = null;
    
    //////////////////////////////////////////////////
    // local convenience
    private CustJavaNodeEditor me = this;
    
    /** default constructor */
    public CustJavaNodeEditor() {
    }
    
    private void setup() {
        ni = getController().getTestNode();
        JPanel base = new JPanel(new GridBagLayout());
        base.setBorder(
                Borders.createGroupBox(
                        ModuleLegacy.resources.get("editor.custjavanoded.basetitleT")
                        )
                );
        
        // The preference key is the runtime class name plus ".class", and getBuiltIns supplies the
        // initial entries.
        classDropDown = new PrefillCombo(this.getClass().getName() + '.' + "class",
                null, getBuiltIns(),
                LisaPrefs.getLisaPrefsObj(), true, null);
        
        dotdotdot = new JButton("  ...  ");
        dotdotdot.setBorder(BorderFactory.createEtchedBorder());
        dotdotdot.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cdlg = ClasspathDlg.makeClasspathDlg(me,
                        ClasspathFilter.getClassFilter());
                String s = cdlg.getClassFromUser();
                if(StrUtil.isEmpty(s))
                    return;
                // Skips reloading when three things hold: the chosen class equals the stored
                // class, the node already has parameters, and no other class's parameters were
                // loaded since. For example, with "a.B" stored, parameters present and paramsClass
                // null, picking "a.B" returns here and keeps the edited values.
                if(StrUtil.safeString(ni.getAttribute("CustJavaNode.class")).equals(s) &&
                        ni.getAttribute("CustJavaNode.parameters") != null &&
                        (paramsClass == null || paramsClass.equals(s))) {
                    return;
                }
                classDropDown.setText(s);
                getParamsForType(s);
            }
        });
        
        classDropDown.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // A selection change fires DESELECTED for the old item and SELECTED for the new
                // one, so only the second is handled.
                if(e.getStateChange() == ItemEvent.DESELECTED)
                    return;
                
                String s = classDropDown.getText();
                if(StrUtil.isEmpty(s))
                    return;
                
                // Same guard as the button handler, so re-selecting the stored class keeps its
                // edited parameters.
                if(StrUtil.safeString(ni.getAttribute("CustJavaNode.class")).equals(s) &&
                        ni.getAttribute("CustJavaNode.parameters") != null &&
                        (paramsClass == null || paramsClass.equals(s))) {
                    return;
                }
                getParamsForType(s);
            }
        });
        
        GridBagHelper.addRow2GB(base,
                new JLabel(ModuleLegacy.resources.get("editor.custjavanoded.classnameL") + ' '),
                classDropDown.getComponent(),
                dotdotdot);
        
        paramPanel = new ParametersJTablePanel(true);
        paramPanel.setBorder(
                Borders.createGroupBox(
                        ModuleLegacy.resources.get("editor.custjavanoded.paramsT")
                        )
                );
        
        paramPanel.setPopupCommandsEnabled(true);
        
        this.setLayout(new BorderLayout());
        this.add(base, BorderLayout.NORTH);
        this.add(paramPanel, BorderLayout.CENTER);
    }
    
    private String[] getBuiltIns() {
        // Splits the comma-separated value that Intersections aggregates for "simpleNodes" under
        // this key.
        return StrUtil.
                makeArrayFromCommas(Intersections.getAggregateListOfClasses("simpleNodes",
                "lisa.editor.custJavaNodeEditor.classes"));
    }
    
    private void getParamsForType(String className) {
        try {
            ParameterList pl = null;
            cat.debug("Getting params for class: " + className);
            // An empty name gives an empty ParameterList and loads no class.
            if(className.length() == 0) {
                pl = new ParameterList();
            }
            else {
                // The class needs a no-argument constructor that newInstance can call, and it must
                // implement CustJavaNodeInterface.
                Class c = Environment.getClassLoader().loadClass(className);
                CustJavaNodeInterface cjni =
                        (CustJavaNodeInterface) c.newInstance();
                pl = cjni.getParameters();
            }
            ni.putAttribute("CustJavaNode.parameters", pl);
            paramsClass = className;
            paramPanel.setParameters(pl);
        } catch(Throwable tw) {
            LisaGuiPanel.errorMsg(this, CustJavaNodeController.NAME,
                    ModuleLegacy.resources.get("editor.custjavanoded.getparamsfailedMsg") + ' ' +
                    className, tw);
        }
    }
    
    public void display() {
        if(paramPanel == null)
            setup();
        // Reloads both fields from the node each time, which replaces any unsaved text in the
        // combo.
        classDropDown.setText((String)ni.getAttribute("CustJavaNode.class"));
        paramPanel.setParameters((ParameterList)ni.getAttribute("CustJavaNode.parameters"));
    }
    
    public String isEditorValid() {
        // Only checks that the name is non-empty; the class is not loaded here.
        if(classDropDown.getText().length() < 1)
            return ModuleLegacy.resources.get("editor.custjavanoded.needclassnameMsg");
        return null;
    }
    
    public void save() {
        // Parameters were already stored on the node by getParamsForType, so only the class name
        // is written here, and then the combo is told to save its current entry.
        ni.putAttribute("CustJavaNode.class", classDropDown.getText());
        classDropDown.saveCurrentEntry();
    }
    
    public String toString() {
        return "CustJavaNode: " + ni.getAttribute("CustJavaNode.class");
    }
}
