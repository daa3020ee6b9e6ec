/*
 * Swing editor for a timestamp filter's settings: date pattern, offset, and pre/post processing
 * flags with their property keys, all kept as string parameters in the FilterController's
 * ParameterList. display() runs setup() once, which takes the controller and test node and decides
 * whether a FilterBaseInfoEditor and FilterResultsEditor are built. It then calls displayCustom(),
 * which builds the attribute panel the first time and reloads widget values from the parameters on
 * every call. isEditorValid() checks the widgets, and save() writes each one back, creating any
 * parameter not yet present. With no test node, display shows only a message and save returns at
 * once.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CEProperty;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.FilterBaseInfoEditor;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.FilterResultsEditor;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrDateUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A custom editor for a {@link TimeStampFilter}.
 */
public class TimeStampFilterEditor extends CustomEditor {

    @NonNls
	public static final String CLASS = "com.obvelor.lisa.test.TimeStampFilterEditor";
    
    /** Our Log */
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.editor.TimeStampFilterEditor");

    // set when there is no test node; display and save then do nothing
    private boolean dontWork;

    // data
    private FilterController controller;
    /**
     * Test node from the controller; null sets dontWork, and its test case info supplies the
     * choices for both property combos.
     */
    private TestNodeInfo ni;
    /**
     * Re-read from the controller on each displayCustom call, not cached across calls.
     */
    private ParameterList params;

    /**
     * Null when the probe filter reports no dynamic response support; resultsEd is then never
     * created, so every use of either field is guarded.
     */
    private FilterBaseInfoEditor baseEd;
    private FilterResultsEditor resultsEd;

    // ui widgets
    private PrefillCombo preKeyTF;
    private PrefillCombo postKeyTF;
    private JComboBox datePatternTF;
    private JTextField offsetTF;
    private JCheckBox preProcessCB;
    private JCheckBox postProcessCB;
    /**
     * Also serves as the built-once flag for displayCustom: non-null means all widget fields are
     * already set.
     */
    private JPanel panelAttribs;
    
    /**
     * Construct
     */
    public TimeStampFilterEditor() {
        super();
    }

    /**
     * Initializes the controller, the test node info and the sub-editors
     */
    private void setup() {
        // Cast assumes the base class was given a FilterController; any other controller type
        // throws ClassCastException here.
        controller = (FilterController) getController();
        ni = controller.getTestNode();
        dontWork = (ni == null);

        // note that this filter can be null
        FilterInterface fi = null;
        try {
            // A throwaway filter of the controller's type is made only to ask
            // supportsDynamicResponseToFilter; any failure leaves fi null.
            fi = FilterBaseImpl.makeFilter(controller.getType(), null);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to init a filter to setup editor view.");
            }
        }

        // A null fi still gets a base editor: no filter gives an editor, a filter that supports
        // dynamic response gives an editor, and only a filter that does not gives null.
        baseEd = fi != null && !fi.supportsDynamicResponseToFilter() ? null : new FilterBaseInfoEditor(controller);
        if (baseEd != null) {
            // Both gaining and losing focus push the typed property key to the controller and
            // refresh the values below.
            baseEd.getPropKeyTF().addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                    handleSelectChangeFromPropKey();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    handleSelectChangeFromPropKey();
                }
                
            });
            
            baseEd.getPropKeyTF().addItemListener(new ItemListener(){
               // handles change to property combo
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Swing also fires DESELECTED for the previous item, so filtering on SELECTED
                    // gives one refresh per change instead of two.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        handleSelectChangeFromPropKey();
                    }
                }
            });
        }

        if (baseEd != null) {
            resultsEd = new FilterResultsEditor();
            baseEd.setResultsEditor(resultsEd);
        }

        // put everything directly on us
        setLayout(new BorderLayout(0,0));
        setBorder(BorderFactory.createEmptyBorder(6,6,0,6));
    }

    /**
     * Called from the base class when it's time to create the display
     */   
    @Override
    public void display() {
        // A null controller means setup has not run yet, so repeated display calls do not rebuild
        // the sub-editors or listeners.
        if (controller == null) {
            setup();
        }

        // In this state no widgets are created, so isEditorValid and save must test dontWork
        // before touching any widget field.
        if (dontWork) {
            add(
                new JLabel(ModuleLegacy.resources.get("editor.fpobe.noglobal")),
                BorderLayout.CENTER
            );
            return;
        }

        // this may get changed as props combo gets selected
        if (baseEd != null) {
            add(baseEd, BorderLayout.NORTH);
            baseEd.display();
        }

        displayCustom();
    }

    /**
     * redoes just this part of display
     */
    public void displayCustom() {
        // try and get existing data...
        params = controller.getParameters();

        // Widgets are built only once; later calls from handleSelectChangeFromPropKey just refresh
        // values, so panels are never added twice.
        if (panelAttribs == null) {
            //Create the processing and pattern panels.
            JPanel post = new JPanel(new GridLayout(1, 1, 0, 0));
            JPanel pre = new JPanel(new GridLayout(1, 1, 0, 0));
            JPanel datePattern = new JPanel(new GridLayout(1, 1, 0, 0));
            JPanel offset = new JPanel(new GridLayout(1, 1, 0, 0));

            //Create the property panels.
            JPanel postPropName = new JPanel(new GridLayout(1, 1, 0, 0));
            JPanel prePropName = new JPanel(new GridLayout(1, 1, 0, 0));

            // GridLayout with a fixed row count adds columns as needed, so the label and checkbox
            // sit side by side; the BorderLayout.NORTH constraint is ignored by GridLayout.
            post.add(new JLabel(TimeStampFilter.POST_PROC_PARAM_DESC + " ", SwingConstants.LEFT));
            postProcessCB = new JCheckBox();
            postProcessCB.setSelected(false);
            post.add(postProcessCB, BorderLayout.NORTH);

            //Create the Pre processing checkbox
            pre.add(new JLabel(TimeStampFilter.PRE_PROC_PARAM_DESC + " ", SwingConstants.LEFT));
            preProcessCB = new JCheckBox();
            preProcessCB.setSelected(false);
            pre.add(preProcessCB, BorderLayout.NORTH);

            //Display the post property label.
            postPropName.add(new JLabel(TimeStampFilter.PROP_POST_PARAM_DESC + " ", SwingConstants.LEFT));
            postKeyTF = CEProperty.makePropertyCombo(ni.getTestCaseInfo());
            postKeyTF.setText("");
            postPropName.add(postKeyTF.getComponent(), BorderLayout.NORTH);

            //Display the pre property label.
            prePropName.add(new JLabel(TimeStampFilter.PROP_PRE_PARAM_DESC + " ", SwingConstants.LEFT));
            preKeyTF = CEProperty.makePropertyCombo(ni.getTestCaseInfo());
            preKeyTF.setText("");
            prePropName.add(preKeyTF.getComponent(), BorderLayout.NORTH);

            //Display the date pattern
            datePattern.add(new JLabel(TimeStampFilter.DATE_PATTERN_LABEL + " ", SwingConstants.LEFT));
            
            // If a datePattern parameter exists with a String array type, the pattern list is
            // taken from its type instead of date_pattern_defaults.
            Parameter temp = params.getParameter("datePattern");
            // A stored datePattern parameter may carry a String array of choices in its type slot,
            // which then replaces the default list.
            if (temp != null && temp.getType() instanceof String[]) {
                // The stored parameter's type holds the String array of pattern choices.
                datePatternTF = new JComboBox((String[])temp.getType()); 
            } else {
                datePatternTF = new JComboBox(TimeStampFilter.date_pattern_defaults); 
            }
            
            
            datePatternTF.setBackground(Color.white);
            datePatternTF.setSize(preKeyTF.getComponent().getPreferredSize());
            // Editable, so a pattern not in the list can be typed; getSelectedItem then returns
            // the typed string.
            datePatternTF.setEditable(true);
            datePatternTF.setToolTipText(ModuleCore.resources.get("autogen.test.TimeStampFilterEditor.str.0"));
            datePattern.add(datePatternTF, BorderLayout.NORTH);

            //Display timestamp offset
            offset.add(new JLabel(TimeStampFilter.OFFSET_PARAM_DESC + " ", SwingConstants.LEFT));
            temp = params.getParameter("Offset");
            // Offset defaults to "0" when no parameter exists yet.
            offsetTF = new JTextField((temp == null) ? "0" : temp.getValue());

            offsetTF.setBackground(Color.white);
            offsetTF.setSize(preKeyTF.getComponent().getPreferredSize());
            offsetTF.setEditable(true);
            offset.add(offsetTF, BorderLayout.NORTH);
            offsetTF.setToolTipText(ModuleCore.resources.get("autogen.test.TimeStampFilterEditor.str.1"));

            //Add the items to the grid.
            JPanel pkPanel = new JPanel(new GridLayout(6, 1));

            pkPanel.add(datePattern);
            pkPanel.add(offset);
            pkPanel.add(pre);
            pkPanel.add(prePropName);
            pkPanel.add(post);
            pkPanel.add(postPropName);

            panelAttribs = new JPanel(new BorderLayout());

            panelAttribs.add(pkPanel, BorderLayout.NORTH);

            panelAttribs.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("editor.resultparamed.attribsT")));

            if (resultsEd != null) {
                JSplitPane customMainSP = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, panelAttribs, resultsEd);
                customMainSP.setDividerSize(6);
                // Divider is placed 400 pixels above the editor's current height, so a 700-pixel
                // editor puts it at 300.
                customMainSP.setDividerLocation(this.getHeight() - 400);

                customMainSP.setOneTouchExpandable(true);
                customMainSP.setResizeWeight(0.50);

                customMainSP.setRightComponent(resultsEd);
                add(customMainSP, BorderLayout.CENTER);
            } else {
                add(panelAttribs, BorderLayout.CENTER);
            }
        }

        // update existing data

        // re-get, the parameters may have changed
        params = controller.getParameters();

        // set state
        Parameter temp = params.getParameter("post");
        // Only the exact string "true" checks the box; any other value or a missing parameter
        // clears it.
        if ((null != temp) && (temp.getValue().equals("true"))) {
            postProcessCB.setSelected(true);
        } else {
            postProcessCB.setSelected(false);
        }
        temp = params.getParameter("pre");
        if ((null != temp) && (temp.getValue().equals("true"))) {
            preProcessCB.setSelected(true);
        } else {
            preProcessCB.setSelected(false);
        }
        temp = params.getParameter("datePattern");
        // A missing parameter leaves the widget's current content untouched rather than clearing
        // it.
        if (null != temp) {
            datePatternTF.setSelectedItem(temp.getValue());
        }
        temp = params.getParameter("postprop");
        if (null != temp) {
            postKeyTF.setText(temp.getValue());
        }
        temp = params.getParameter("preprop");
        if (null != temp) {
            preKeyTF.setText(temp.getValue());
        }
        temp = params.getParameter("Offset");
        if (null != temp) {
            offsetTF.setText(temp.getValue());
        }        
    }

    /**
     * Actually deal with validation logic
     */
    @Override
    public String isEditorValid() {
        if (dontWork) {
            // Same message that display shows when there is no test node.
            return ModuleLegacy.resources.get("editor.fpobe.noglobal");
        }

        String msg;
        
        // first look at base parameters
        msg = baseEd != null ? baseEd.isEditorValid() : null;
        if (msg != null) {
            return msg;
        }
        // validate post-processing options
        if (postProcessCB.isSelected()) {
            String preProp = postKeyTF.getText();
            // With post-processing checked, an empty post property key is rejected.
            if (null == preProp | preProp.length() == 0) {
                return ModuleLegacy.resources.get("test.fts.needPostPropKey");
            }
        }
        // validate pre-processing options
        if (preProcessCB.isSelected()) {
            String postProp = preKeyTF.getText();
            // With pre-processing checked, an empty pre property key is rejected.
            if (null == postProp | postProp.length() == 0) {
                return ModuleLegacy.resources.get("test.fts.needPrePropKey");
            }
        }

        String offset = offsetTF.getText();
        // An empty offset passes; otherwise it passes when TestExec.hasState accepts it or
        // StrDateUtils.stringToMillis parses it to a non-null value.
        if (!StrUtil.isEmpty(offset)) {
            if (!TestExec.hasState(offset)) {
                if (StrDateUtils.stringToMillis(offset) == null) {
                    return ModuleCore.resources.get("autogen.test.TimeStampFilterEditor.str.3");
                }
            }
        }
        
        //TODO see if resultsEd needs validation
        
        return null;
    }
    
    /**
     * Saves the editor values into the controller's parameters
     */
    @Override
    public void save() {
        if (dontWork) {
            return;
        }

        if (baseEd != null) {
            // Base settings are saved before this editor's own parameters.
            baseEd.save();
        }

        String tempKey;
        Parameter parameter;

        // Each widget is written under a fixed key that displayCustom reads back. An existing
        // parameter is updated in place; otherwise one is added with its description, key, value
        // and String type.
        tempKey = preKeyTF.getText();
        parameter = controller.getParameters().getParameter("preprop");
        if (parameter == null) {
            parameter = new Parameter(TimeStampFilter.PROP_PRE_PARAM_DESC, "preprop", tempKey, String.class);
            controller.getParameters().addParameter(parameter);
        } else {
            parameter.setValue(tempKey);
        }

        tempKey = postKeyTF.getText();
        parameter = controller.getParameters().getParameter("postprop");
        if (parameter == null) {
            parameter = new Parameter(TimeStampFilter.PROP_POST_PARAM_DESC, "postprop", tempKey, String.class);
            controller.getParameters().addParameter(parameter);
        } else {
            parameter.setValue(tempKey);
        }

        // The cast holds because both list entries and typed text are strings.
        tempKey = (String) datePatternTF.getSelectedItem();
        parameter = controller.getParameters().getParameter("datePattern");
        if (parameter == null) {
            parameter = new Parameter(TimeStampFilter.DATE_PATTERN_LABEL, "datePattern", tempKey, String.class);
            controller.getParameters().addParameter(parameter);
        } else {
            parameter.setValue(tempKey);
        }
        
        tempKey = offsetTF.getText();
        parameter = controller.getParameters().getParameter("Offset");
        if (parameter == null) {
            parameter = new Parameter(TimeStampFilter.OFFSET_PARAM_DESC, "Offset", tempKey, String.class);
            controller.getParameters().addParameter(parameter);
        } else {
            parameter.setValue(tempKey);
        }

        // Flags are stored as the strings "true" or "false", which is what displayCustom's
        // equals("true") test expects.
        tempKey = preProcessCB.isSelected() ? "true" : "false";
        parameter = controller.getParameters().getParameter("pre");
        if (parameter == null) {
            parameter = new Parameter(TimeStampFilter.PRE_PROC_PARAM_DESC, "pre", tempKey, String.class);
            controller.getParameters().addParameter(parameter);
        } else {
            parameter.setValue(tempKey);
        }

        tempKey = postProcessCB.isSelected() ? "true" : "false";
        parameter = controller.getParameters().getParameter("post");
        if (parameter == null) {
            parameter = new Parameter(TimeStampFilter.POST_PROC_PARAM_DESC, "post", tempKey, String.class);
            controller.getParameters().addParameter(parameter);
        } else {
            parameter.setValue(tempKey);
        }

        //TODO see if resultsEd needs saving
    }

    // handles changes to key property combo
    private void handleSelectChangeFromPropKey() {
        // baseEd is non-null here because the listeners calling this method are only registered
        // when the base editor exists. Widgets already exist, so displayCustom only reloads
        // values.
        controller.setValueToFilterPropKey(baseEd.getPropKeyTF().getText());
        displayCustom();
    }
}
