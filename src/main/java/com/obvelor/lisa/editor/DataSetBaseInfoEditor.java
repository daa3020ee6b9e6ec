/*
 * Swing panel that edits a data set's base settings held by a DataSetController: its name, the
 * local and random flags, a maximum item count for random mode, and what happens at the end of the
 * data (start over or run a step). The widgets are created on the first display(), which copies
 * controller fields into them. Listeners and save() write the values back and fire
 * "ObjectNameProperty" and "StepReferenceProperty" changes only when the name or end step really
 * changes. The test button saves the controller, creates the DataSet class named by the
 * controller's type, fetches one record inside a processing dialog and shows it with encrypted
 * values masked. Name and step-reference events from the model refresh the widgets without writing
 * back.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.model.ModelEditor;
import com.obvelor.lisa.editor.model.ObjectNameChangeListener;
import com.obvelor.lisa.editor.model.StepReferenceChangeListener;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.NamedObject;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Receives renamed-object and changed-step-reference notifications so the panel can refresh itself
 * from the controller.
 */
public class DataSetBaseInfoEditor
        extends JPanel
        implements ObjectNameChangeListener, StepReferenceChangeListener {

    /**
     * Logger for configuration-property problems and for validation or execution warnings that do
     * not block the user.
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.DataSetBaseInfoEditor");

    /**
     * Dialog title shared by the error, info and processing dialogs, resolved once when the class
     * loads.
     */
    private static final String title = ModuleLegacy.resources.get("editor.dataset.title");

    /**
     * Test case owning the controller. It supplies the steps for the dropdown, the TestExec state
     * the data set reads, and the sibling data sets checked for duplicate names.
     */
    private TestCaseInfo testCaseInfo;

    private DataSetController dataSetController;
    /**
     * Holds all editor widgets and is the panel's only child, which setEditorVisible relies on
     * when it counts components.
     */
    private JPanel content;
    private JTextField nameTextField;
    private JButton nameUpdate;
    private JCheckBox localCheckBox;
    private JRadioButton atEndRestartRadioButton;
    private JRadioButton atEndExecuteStepRadioButton;
    private NodeListDropdown atEndExecuteStepDropdown;
    /**
     * Protected and nullable: replaceTestButton removes it and sets it to null.
     */
    protected JButton testButton;
    private JLabel maxItemLabel;
    private JTextField maxItemsTextField;
    private JCheckBox randomCheckBox;

    /**
     * True while the dropdown is filled or reset from the controller, so its action listener does
     * not treat that as a user edit and call saveAtEndStep.
     */
    private boolean atEndIsAdjusting;

    /**
     * Picks the compact or normal layout expression from the controller and adds the content panel
     * at once; the widgets inside it are not created until display() runs.
     */
    public DataSetBaseInfoEditor(DataSetController dataSetController) {
        super(new GridLayout(1, 1));
        content = new JPanel(new ExpressionLayout(dataSetController.isEditorCompact() ?
                                                          "BasicDataSetEditorCompact" : "BasicDataSetEditor"));
        this.dataSetController = dataSetController;
        testCaseInfo = dataSetController.getTestCase();
        add(content);
    }

    /**
     * Creates every widget, registers it under the layout name the ExpressionLayout expects, and
     * wires the listeners. display() calls it once and uses a null nameTextField to tell that it
     * has not run yet.
     */
    private void initComponents() {
        boolean compact = dataSetController.isEditorCompact();

        nameTextField = new JTextField(24);
        nameUpdate = ButtonManager.makeIconButton("",
                                                  ModuleCore.resources.getIcon("autogen.editor.model.BasicStepInfoEditor.str.18"),
                                                  "updateName");
        // Hidden until checkNameAgainstGenerated finds that the field differs from the generated
        // name.
        nameUpdate.setVisible(false);
        nameUpdate.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                // Restores a generated name made unique among existing names and stores it. The
                // name is then marked as calculated so later changes can regenerate it, and the
                // button hides itself.
                setNameTF(dataSetController.createUniqueName(dataSetController.generateName()));
                saveName();
                dataSetController.setNameType(NamedObject.NameType.CALCULATED_NAME);
                nameUpdate.setVisible(false);
            }
        });
        // Every edit re-checks the text, so the regenerate button appears as soon as the typed
        // text stops matching the generated name.
        nameTextField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
			public void insertUpdate(DocumentEvent e) {
                checkNameAgainstGenerated();
            }

            @Override
			public void removeUpdate(DocumentEvent e) {
                checkNameAgainstGenerated();
            }

            @Override
			public void changedUpdate(DocumentEvent e) {
                checkNameAgainstGenerated();
            }
        });
        localCheckBox = new JCheckBox(ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.4"));
        atEndRestartRadioButton = new JRadioButton(ModuleCore.resources.get("autogen.editor.DataSetBaseInfoEditor.str.2"));
        atEndExecuteStepRadioButton = new JRadioButton(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.4"));
        atEndExecuteStepDropdown = new NodeListDropdown(true, true, false);
        testButton = new JButton(ModuleCore.resources.get("autogen.editor.DataSetBaseInfoEditor.str.3"));
        randomCheckBox = new JCheckBox(ModuleCore.resources.get("autogen.editor.DataSetBaseInfoEditor.str.4"));
        randomCheckBox.setToolTipText(ModuleCore.resources.get("autogen.editor.DataSetBaseInfoEditor.str.5"));
        maxItemLabel = new JLabel(compact ?
                                          ModuleCore.resources.get("autogen.editor.DataSetBaseInfoEditor.str.6") :
                                          ModuleCore.resources.get("autogen.editor.DataSetBaseInfoEditor.str.7"), JLabel.RIGHT);
        maxItemLabel.setEnabled(false);
        maxItemsTextField = new JTextField(4);
        maxItemsTextField.setEnabled(false);
        testButton.setToolTipText(ModuleLegacy.resources.get("editor.dataset.testhep"));

        // The group makes the two end-of-data choices mutually exclusive.
        ButtonGroup group = new ButtonGroup();
        group.add(atEndRestartRadioButton);
        group.add(atEndExecuteStepRadioButton);

        content.add("nameLabel",
                    new JLabel(ModuleCore.resources.get("autogen.editor.DataSetBaseInfoEditor.str.8"), JLabel.RIGHT));
        content.add("name", nameTextField);
        content.add("nameUpdate", nameUpdate);
        content.add("local", localCheckBox);
        content.add("random", randomCheckBox);
        content.add("maxRecsLabel", maxItemLabel);
        content.add("maxRecs", maxItemsTextField);
        content.add("atEndLabel",
                    new JLabel(compact ?
                                       ModuleCore.resources.get("autogen.editor.DataSetBaseInfoEditor.str.14") :
                                       ModuleCore.resources.get("autogen.editor.DataSetBaseInfoEditor.str.15"),
                               JLabel.RIGHT));
        content.add("startOver", atEndRestartRadioButton);
        content.add("execute", atEndExecuteStepRadioButton);
        content.add("stepList", atEndExecuteStepDropdown);
        content.add("test", testButton);

        nameTextField.addFocusListener(new FocusAdapter() {
            @Override
			public void focusLost(FocusEvent event) {
                // if the user changed the name -- from the existing and from the generated one
                // -- then we stop generating new names
                if (!dataSetController.getName().equals(nameTextField.getText().trim())) {
                    // The user-defined type stays even if saveName below rejects an empty or
                    // duplicate name and keeps the old one.
                    dataSetController.setNameType(NamedObject.NameType.USER_DEFINED_NAME);
                }
                saveName();
            }
        });
        localCheckBox.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent event) {
                // The panel must sit inside a ModelEditor when this fires, since
                // getAncestorOfClass returns null otherwise; the graph is rebuilt right after the
                // flag is stored on the controller.
                ModelEditor modelEditor =
                        (ModelEditor) SwingUtilities.getAncestorOfClass(ModelEditor.class, DataSetBaseInfoEditor.this);
                dataSetController.local = localCheckBox.isSelected();
                modelEditor.rebuildGraph();
            }
        });
        ActionListener radioHandler = new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent event) {
            	// Choosing start over clears the step dropdown; choosing execute leaves it alone
            	// until the user picks a step.
            	if (atEndRestartRadioButton.isSelected()) {        		
                    atEndExecuteStepDropdown.setCurrElement("");
                }
            }
        };

        atEndExecuteStepDropdown.getComboBox().addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent event) {
                // Picking any non-empty step also selects the execute radio button, keeping the
                // dropdown and the radios consistent.
                if (!StrUtil.isEmpty(atEndExecuteStepDropdown.getCurrentNodeName())) {
                    atEndExecuteStepRadioButton.setSelected(true);
                }
                // Skipped while display() or stepReferenceChanged fills the dropdown from the
                // controller.
                if (!atEndIsAdjusting) {
                    saveAtEndStep();
                }
            }
        });
        atEndRestartRadioButton.addActionListener(radioHandler);
        atEndExecuteStepRadioButton.addActionListener(radioHandler);
        randomCheckBox.addItemListener(new ItemListener() {
            @Override
			public void itemStateChanged(ItemEvent e) {
                // Random mode enables the maximum-items field and forces start over. It also
                // disables the execute-step radio and dropdown, so no step can be chosen while
                // random is on.
                maxItemLabel.setEnabled(randomCheckBox.isSelected());
                maxItemsTextField.setEnabled(randomCheckBox.isSelected());
                if (randomCheckBox.isSelected()) {
                    atEndRestartRadioButton.setSelected(true);
                    atEndExecuteStepDropdown.setCurrElement("");
                }
                atEndExecuteStepRadioButton.setEnabled(!randomCheckBox.isSelected());
                atEndExecuteStepDropdown.getComboBox().setEnabled(!randomCheckBox.isSelected());
            }
        });

        testButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent event) {
                testAndSave();
            }
        });
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }

    /**
     * Shows or hides the editor by attaching or detaching the content panel. The count checks stop
     * repeated calls from adding it twice or removing it when it is absent.
     */
    public void setEditorVisible(boolean state) {
        if (state) {
            if (getComponentCount() == 0) {
                add(content);
            }
        } else {
            if (getComponentCount() > 0) {
                remove(content);
            }
        }
    }

    /**
     * Returns a resource message for the first failing check, or null when all pass. The checks
     * run in order: duplicate name, empty name, execute chosen without a step, then random mode
     * needing a positive whole number, so "0", "-3" or "abc" fail and "5" passes.
     */
    public String isEditorValid() {

        //check for unique name
        if (isDuplicate()) {
            return ModuleLegacy.resources.get("editor.dataset.errMsg");
        }

        //make sure the name is not empty
        if (nameTextField.getText().length() < 1) {
            return ModuleLegacy.resources.get("editor.dataset.neednameMsg");
        }
        if (atEndExecuteStepRadioButton.isSelected() && (StrUtil.isEmpty(atEndExecuteStepDropdown.getCurrentNodeName()))) {
            return ModuleLegacy.resources.get("editor.dataset.needExecNodeMsg");
        }
        if (randomCheckBox.isSelected()) {
            boolean good = false;
            try {
                int i = Integer.parseInt(maxItemsTextField.getText());
                good = i > 0;
            } catch (Exception ex) {
                good = false;
            }
            if (!good) {
                return ModuleLegacy.resources.get("editor.randseted.needmax");
            }
        }

        // A failing data set test is only logged and does not make the editor invalid.
        try {
            validateDataSet();
        } catch (Exception ex) {
            cat.warn(ModuleLegacy.resources.get("editor.dataset.badtestMsg") + " " + ex.getMessage(), ex);
            // well, maybe they have some variable that is not defined...
        }
        return null;
    }

    /**
     * Returns at once for a deleted controller. Otherwise it saves the controller so the data set
     * is built from current values, loads the class named by the controller's type through the
     * environment class loader, and validates it against the TestExec's serializable state, or an
     * empty map when there is no TestExec.
     */
    void validateDataSet() throws Exception {
        if (dataSetController.isDeleted()) {
            return;
        }

        // make sure its updated
        dataSetController.save();

        DataSet ds =
                (DataSet) Environment.getClassLoader().loadClass(dataSetController.getType()).newInstance();
        ds.setName(dataSetController.getName());
        ds.initialize(dataSetController.getParameters(), testCaseInfo.getTestExec());
        TestExec testExec = testCaseInfo.getTestExec();
        ds.validateData(testExec != null ? testExec.getAllSerializableState() : Collections.EMPTY_MAP);
    }

    /**
     * Trims the field text and compares it with the element name of every other data set in the
     * test case. The current controller is skipped by equals, so keeping its own name never counts
     * as a duplicate.
     */
    public boolean isDuplicate() {
        String newName = nameTextField.getText().trim();
        // make sure that the name is unique
        for (Controller step : testCaseInfo.dataSets) {
            if (step.equals(dataSetController) == false) {
                if (newName.equals(step.getElementName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setNameTF(String name) {
        nameTextField.setText(name);
        checkNameAgainstGenerated();
    }

    /**
     * Reduces the field text with ControllerBase.getBaseCalculatedNameFromUniqueName and compares
     * the result with a freshly generated name. Any difference shows the regenerate button, with
     * the generated name in its tooltip.
     */
    private void checkNameAgainstGenerated() {
        // check to see if the name is generated or user-typed
        String generatedName = dataSetController.generateName();
        if (!ControllerBase.getBaseCalculatedNameFromUniqueName(nameTextField.getText()).equals(generatedName)) {
            nameUpdate.setVisible(true);
            nameUpdate.setToolTipText(ModuleCore.resources.get("autogen.editor.model.BasicStepInfoEditor.str.17",
                                                               generatedName));
        } else {
            nameUpdate.setVisible(false);
        }
    }

    /**
     * Must run before save or any other method that reads the widgets, because they are created
     * here on the first call.
     */
    public void display() {
        if (null == nameTextField) {
            initComponents();
        }

        setNameTF(dataSetController.name);

        localCheckBox.setSelected(dataSetController.local);
        randomCheckBox.setSelected(dataSetController.random);
        maxItemsTextField.setText(dataSetController.dsMaxItems.toString());

        // The flag brackets the filling of the dropdown, so selection changes made here do not
        // write back to the controller.
        atEndIsAdjusting = true;
        atEndExecuteStepDropdown.setList(testCaseInfo.getNodes());
        atEndExecuteStepDropdown.setPreferredSize(new Dimension(150, 20));

        if (!StrUtil.isEmpty(dataSetController.atend)) {
            atEndExecuteStepDropdown.setCurrentNodeName(dataSetController.atend);
        } else {
            atEndExecuteStepDropdown.setCurrentNodeName("");
        }
        atEndIsAdjusting = false;

        // The radios are set after the dropdown, from whether the stored end step is empty.
        atEndRestartRadioButton.setSelected(StrUtil.isEmpty(dataSetController.atend));
        atEndExecuteStepRadioButton.setSelected(!StrUtil.isEmpty(dataSetController.atend));
    }

    /**
     * Copies every widget value into the controller, then notifies all nodes. The maximum is kept
     * only in random mode. An unparsable entry falls back to the 0 passed to safeIntValue, and
     * non-random mode also stores 0. A null end step is stored as "".
     */
    public void save() {
        saveName();
        saveAtEndStep();
        dataSetController.local = localCheckBox.isSelected();
        dataSetController.random = randomCheckBox.isSelected();
        dataSetController.dsMaxItems = randomCheckBox.isSelected() ? StrUtil.safeIntValue(maxItemsTextField.getText(), 0) : 0;
        if (dataSetController.atend == null) {
        	dataSetController.atend = "";
        }
        testCaseInfo.pushAllNodesAnEvent(dataSetController);
    }

    /**
     * An empty or duplicate name falls back to the old one, so nothing changes. A real change is
     * stored, followed by doPropertyCleanUp, then announced as "ObjectNameProperty" with the old
     * and new names.
     */
    private void saveName() {
        String oldName = dataSetController.getName();
        String newName = nameTextField.getText().trim();
        if ((newName.length() == 0) || isDuplicate()) {
            newName = oldName;
        }
        if (!newName.equals(oldName)) {
            dataSetController.setName(newName);
            dataSetController.doPropertyCleanUp();
            firePropertyChange("ObjectNameProperty", oldName, newName);
        }
    }

    /**
     * Fires only on a real change and treats null and "" as the same empty value. For example,
     * null to "" does nothing, "" to "step1" fires, and "step1" to "" or null fires.
     */
    private void saveAtEndStep() {
        String oldAtEnd = dataSetController.atend;
        String newAtEnd = atEndExecuteStepDropdown.getCurrentNodeName();
        if ((StrUtil.isEmpty(oldAtEnd) && !StrUtil.isEmpty(newAtEnd)) ||
                (!StrUtil.isEmpty(oldAtEnd) && !oldAtEnd.equals(newAtEnd))) {
            dataSetController.atend = newAtEnd;
            firePropertyChange("StepReferenceProperty", oldAtEnd, newAtEnd);
        }
    }

    /**
     * Refreshes the field only when the renamed controller is this one; setNameTF also re-checks
     * the regenerate button.
     */
    @Override
    public void objectNameChanged(String oldName, Controller controller) {
        if (dataSetController.equals(controller)) {
            setNameTF(dataSetController.getElementName());
        }
    }

    /**
     * Reloads the dropdown from the controller's stored end step under atEndIsAdjusting, so the
     * refresh is not saved back.
     */
    @Override
    public void stepReferenceChanged(StepConnection connection, String newTargetStep) {
        // If this is one of our registered steps, and the data set name changed,
        // make sure we stay in sync
        if (connection.getType() == StepConnectionType.DATA_SET && connection.getSourceObject().equals(dataSetController.getElementName())) {
            atEndIsAdjusting = true;
            atEndExecuteStepDropdown.setCurrentNodeName(dataSetController.atend);
            atEndIsAdjusting = false;
        }
    }

    /**
     * Returns a message naming the referenced properties that have no value, or null. Local data
     * sets and those with no referenced properties skip the check. A property counts as defined if
     * it is a JVM system property or appears in the gathered config. For example, referenced A and
     * B with only B in the config gives a message naming A.
     */
    private String checkForBadProps() {
        if (dataSetController.local) {
            return null;
        }
        Collection c = dataSetController.getPropertiesReferenced();
        if ((c == null) || (c.size() == 0)) {
            return null;
        }
        // Starts from a fixed ParameterList spec, and config properties are added on top of it.
        ParameterList config =
                new ParameterList("LISA_TC_PATH&LISA_TC_URL&LISA_USER&LISA_HOST&LISA_RELATIVE_PROJ_ROOT&LISA_PROJ_ROOT&LISA_PROJ_NAME&LISA_RELATIVE_PROJ_NAME");

        try {
            if (dataSetController.getTestCase().getConfig() != null) {
                // When the active config is not the project default, the default config's
                // properties are added first and then the active config's, both read with the
                // launch state.
                if (!dataSetController.getTestCase().getConfig().isProjectDefault() &&
                        dataSetController.getTestCase().getDefaultConfig() != null) {
                    config.addAll(dataSetController.getTestCase().getDefaultConfig()
                                          .getProps(dataSetController.getTestCase().getLaunchState()),
                                  false);
                }
                config.addAll(dataSetController.getTestCase().getConfig()
                                      .getProps(dataSetController.getTestCase().getLaunchState()),
                              false);
            }
        } catch (Exception e) {
            // A config that fails to load is only logged, and the check goes on with whatever was
            // added before the failure.
            cat.warn("Problem loading config properties: " + e.getMessage(), e);
        }

        boolean hasEm = false;
        StringBuffer naughtyList = new StringBuffer(128);
        Iterator i = c.iterator();
        while (i.hasNext()) {
            String prop = (String) i.next();
            // if its not in the JVM's properties and not in the config list
            if ((System.getProperty(prop) == null) && ((config == null) || (!config.containsKey(prop)))) {
                // Names are joined with ", " and no trailing separator.
                if (hasEm) {
                    naughtyList.append(", ");
                }
                naughtyList.append(prop);
                hasEm = true;
            }
        }
        if (hasEm) {
            return ModuleLegacy.resources.get("editor.dataset.badprops1") + " " + naughtyList.toString() +
                    ModuleLegacy.resources.get("editor.dataset.badprops2");
        }

        return null;
    }

    /**
     * Validation comes from the controller. A message stops the test with an error dialog;
     * otherwise the data set runs with dialogs shown, and any failure is reported together with
     * the exception.
     */
    protected void testAndSave() {
        String msg = dataSetController.isEditorValid();
        if (msg != null) {
            LisaGuiPanel.errorMsg(this, title, msg);
            return;
        }

        // ok, lets try it
        try {
            executeDataSet(false);
        } catch (Exception ex) {
            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("editor.dataset.badtestMsg") + " " + ex.getMessage(), ex);
        }
    }

    // testing...
    public void executeDataSet(final boolean quiet) throws Exception {
        // Returns at once for a deleted controller. Otherwise it saves the controller and warns
        // about undefined properties, logged when quiet and shown otherwise. It then builds and
        // initializes the data set and fetches a record inside a cancellable processing dialog.
        // Cancelling calls cancelProcessing; any other failure is shown as an info message even
        // when quiet.
        if (dataSetController.isDeleted()) {
            return;
        }

        // make sure its updated
        dataSetController.save();

        // check for environment vars that might not have data
        String badmsg = checkForBadProps();
        if (badmsg != null) {
            if (quiet) {
                cat.warn(badmsg);
            } else {
                showInfoMsg(badmsg);
            }
        }

        final DataSet ds =
                (DataSet) Environment.getClassLoader().loadClass(dataSetController.getType()).newInstance();

        ds.setName(dataSetController.getName());
        ds.initialize(dataSetController.getParameters(), testCaseInfo.getTestExec());

        try {
            LisaGuiPanel.doProcessingDialog(title, this,
                                            ModuleCore.resources.get("autogen.editor.DataSetBaseInfoEditor.str.22"),
                                            new ProcessingCallback() {
                                                @Override
						public void doCallback(Object o) throws Throwable {
                                                    processRecord(ds, quiet);
                                                }
                                            }, true);
        } catch (ProcessingDialogCancelledException pce) {
            ds.cancelProcessing();
        } catch (Throwable e) {
            showInfoMsg(e.getMessage());
        }
    }

    /**
     * Reads one record against the current test state and shows it with each key ending in "_enc"
     * cut to its base and valued "*****", so "pwd_enc" appears as pwd=*****. Every key must be a
     * String for the casts. Unless cancelled, the raw record becomes the controller's sample
     * properties.
     */
    @SuppressWarnings("unchecked")
	private void processRecord(DataSet ds, boolean quiet) throws Exception {
        TestExec testExec = testCaseInfo.getTestExec();
        // A null record is treated as empty.
        Map ht = ds.getRecord(testExec != null ? testExec.getAllSerializableState() : Collections.EMPTY_MAP);
        if (ht == null) {
	        ht = new HashMap();
        }
        Map<Object, Object> htDisp = new LinkedHashMap<>(); // Map of all the values, with encrypted ones scrubbed
        for (Object key : ht.keySet()) {
            if (((String) key).endsWith("_enc")) {
                String newKey = ((String) key).substring(0, ((String) key).lastIndexOf("_enc"));
                htDisp.put(newKey, "*****");
            } else {
                htDisp.put(key, ht.get(key));
            }
        }
        // Nothing is shown in quiet mode or after the data set was cancelled.
        if (!quiet) {
            if (!ds.isCanceled()) {
                showInfoMsg(ModuleCore.resources.get("autogen.editor.DataSetBaseInfoEditor.str.21",
                                                     StrUtil.safeString(htDisp)));
            }
        }
        // if canceled, dont do this
        if (!ds.isCanceled()) {
            // The raw record, encrypted keys included, is copied into a new map for the
            // controller.
            HashMap add = new HashMap();
            add.putAll(ht);
            dataSetController.setSampleProps(add);
            // force the default stuff!
            testCaseInfo.refreshInitStateIntoTestExec();
            // A second record is read against the refreshed state. It is this record's keys, not
            // the first one's, that decide which state entries are removed below.
            TestExec testExec2 = testCaseInfo.getTestExec();
            Map ht2 = ds.getRecord(testExec2 != null ? testExec2.getAllSerializableState() : Collections.EMPTY_MAP);
            if (ht2 == null) {
	            ht2 = new HashMap();
            }
            // drop the plain-name state entries of encrypted keys from the test state
            for (Object key : ht2.keySet()) {
                if (((String) key).endsWith("_enc")) {
                    String delKey = ((String) key).substring(0, ((String) key).lastIndexOf("_enc"));
                    System.err.println("Removing " + delKey);
                    testCaseInfo.getTestExec().removeState(delKey);
                }
            }
        }
    }

    /**
     * Removes the built-in test button if it is still present and sets it to null. The given
     * component is then added with an ExpressionLayout expression that places it relative to the
     * component named "execute".
     */
    public void replaceTestButton(Component c) {
        if (testButton != null) {
            content.remove(testButton);
            testButton = null;
        }
        content.add(c, "y = execute.by + 4; x = 1");
    }

    /**
     * All info messages share the class title.
     */
    private void showInfoMsg(String msg) {
        LisaGuiPanel.infoMsg(this, title, msg);
    }

}
