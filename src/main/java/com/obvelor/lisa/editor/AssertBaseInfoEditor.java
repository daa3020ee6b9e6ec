package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.model.ObjectNameChangeListener;
import com.obvelor.lisa.editor.model.StepReferenceChangeListener;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.CheckResultHTTPHeaderField;
import com.obvelor.lisa.test.CheckResultHTTPResponseCode;
import com.obvelor.lisa.test.CheckResultMultiPropRegEx;
import com.obvelor.lisa.test.NamedObject;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.StringReader;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * This is the object used by the gui to deal with an assertion/result.
 * It takes care of the common portions, most notably the fields and
 * controls for the name, results to assert boolean, then step and log.
 */
public class AssertBaseInfoEditor extends JPanel implements ObjectNameChangeListener, StepReferenceChangeListener {
    // compact mode layout
    private final static String NAMEL_COMPACT = "name = 'nameL'; w = max(w, ifL.w, thenL.w, logL.w); h = max(h, name.h)";
    /**
     * In compact mode each label is as wide as the widest label, which lines up every field
     * column.
     */
    private final static String NAME_COMPACT = "name = 'name'; x = nameL.rx + 4; h = nameL.h; place: rx = parent.rx - nameUpdate.w - 4";
    private final static String NAME_UPDATE_COMPACT = "name = 'nameUpdate'; x = name.rx + 4; place: rx = parent.rx; y = name.y + ((nameL.h - h)/2)";
    private final static String IFL_COMPACT = "name = 'ifL'; y = nameL.by + 4; w = nameL.w; h = max(h, if.h)";
    private final static String IF_COMPACT = "name = 'if'; x = ifL.rx + 4; y = ifL.y; h = ifL.h; place: rx = parent.rx";
    private final static String THENL_COMPACT = "name = 'thenL'; y = ifL.by + 4; w = nameL.w; h = max(h, then.h)";
    private final static String THEN_COMPACT = "name = 'then'; x = thenL.rx + 4; y = thenL.y; h = thenL.h; place: rx = parent.rx";
    private final static String LOGL_COMPACT = "name = 'logL'; y = thenL.by + 4; w = nameL.w; h = max(h, log.h)";

    // only for large mode
    private final static String NAMEL_LARGE = "name = 'nameL'; w = max(w, logL.w); h = max(h, name.h, ifL.h, if.h, thenL.h, then.h)";
    /**
     * In large mode name, if and then share one row, and the name field stops 8 pixels short of
     * the if label with room left for the update button.
     */
    private final static String NAME_LARGE = "name = 'name'; x = nameL.rx + 4; h = nameL.h; place: rx = ifL.x - 8 - nameUpdate.w - 4";
    private final static String NAME_UPDATE_LARGE = "name = 'nameUpdate'; x = name.rx + 4; place: rx = ifL.x - 8; y = name.y + ((nameL.h - h)/2)";
    private final static String IFL_LARGE = "name = 'ifL'; h = nameL.h; size: x = name.rx + 8; place: x = if.x - w - 4";
    private final static String IF_LARGE = "name = 'if'; h = nameL.h; size: x = ifL.rx + 4; place: x = thenL.x - w - 4";
    private final static String THENL_LARGE = "name = 'thenL'; h = nameL.h; size: x = if.rx + 4; place: x = then.x - w - 4";
    private final static String THEN_LARGE = "name = 'then'; h = nameL.h; size: x = thenL.rx + 4; place: x = parent.rx - w";
    private final static String LOGL_LARGE = "name = 'logL'; y = nameL.by + 4; w = nameL.w; h = max(h, log.h)";

    // both
    private final static String LOG = "name = 'log'; x = logL.rx + 4; y = logL.y; h = logL.h; place: rx = parent.rx";

    /**
     * keeps the log for this class
     */
    protected static Log cat = LogFactory.getLog(AssertBaseInfoEditor.class.getName());

    private TestCaseInfo tc;
    private AssertControllerBase ri;
    private NodeListDropdown then;
    private JTextField nameTF;
    private JButton nameUpdate;
    private JTextField logTF;
    private JButton execAssertionB;
    private JComboBox assertList;

    // boolean to control 'hooking' of events while using setList of thenCombo
    private boolean thenIsAdjusting;

    private ActionListener testExecListener;

    /**
     * constructor
     * @param ri the controller for this kind of step
     */
    public AssertBaseInfoEditor(AssertControllerBase ri) {
        this.ri = ri;
        tc = ri.getTestCaseInfo();
        setup();
    }

    /**
     * constructor
     * @param ri the controller for this kind of step
     * @param listener the ActionListener to respond to a test exec event
     */
    public AssertBaseInfoEditor(AssertControllerBase ri, ActionListener listener) {
        testExecListener = listener;
        this.ri = ri;
        tc = ri.getTestCaseInfo();
        setup();
    }

    /**
     * do UI setup (defines and places objects for editing)
     */
    private void setup() {
        setLayout(new ExpressionLayout());

        String[] assertTitles = { ModuleCore.resources.get("autogen.editor.AssertBaseInfoEditor.str.0"),
                ModuleCore.resources.get("autogen.editor.AssertBaseInfoEditor.str.1") };

        boolean compact = ri.isEditorCompact();

        nameTF = new JTextField();
        nameUpdate = ButtonManager.makeIconButton("",
                ModuleCore.resources.getIcon("autogen.editor.model.BasicStepInfoEditor.str.18"), "updateName");
        nameUpdate.setVisible(false);
        nameUpdate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The generated name is made unique before it is saved, so saveName's duplicate
                // check does not fall back to the old name.
                nameTF.setText(ri.createUniqueName(ri.generateName()));
                saveName();
                ri.setNameType(NamedObject.NameType.CALCULATED_NAME);
                nameUpdate.setVisible(false);
            }
        });
        nameTF.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                checkNameAgainstGenerated();
            }

            public void removeUpdate(DocumentEvent e) {
                checkNameAgainstGenerated();
            }

            public void changedUpdate(DocumentEvent e) {
                checkNameAgainstGenerated();
            }

        });

        then = new NodeListDropdown(false, false);
        int currentWidth = then.getPreferredWidth();
        // At least 210 pixels, so that step names fit in the then dropdown.
        then.setPreferredWidth(Math.max(210, currentWidth));
        logTF = new ITKOTextField(25);
        assertList = new JComboBox(assertTitles);
        assertList.setSelectedItem(assertTitles[0]);

        // layout controls
        add(new JLabel(ModuleLegacy.resources.get("editor.resulted.nameL"), SwingConstants.RIGHT),
                compact ? NAMEL_COMPACT : NAMEL_LARGE);
        add(nameTF, compact ? NAME_COMPACT : NAME_LARGE);
        add(nameUpdate, compact ? NAME_UPDATE_COMPACT : NAME_UPDATE_LARGE);
        add(new JLabel(ModuleLegacy.resources.get("editor.resulted.ifL"), SwingConstants.RIGHT),
                compact ? IFL_COMPACT : IFL_LARGE);
        add(assertList, compact ? IF_COMPACT : IF_LARGE);
        add(new JLabel(ModuleLegacy.resources.get("editor.resulted.assertrueL"), SwingConstants.RIGHT),
                compact ? THENL_COMPACT : THENL_LARGE);
        add(then.getComboBox(), compact ? THEN_COMPACT : THEN_LARGE);
        add(new JLabel(ModuleLegacy.resources.get("editor.resulted.logL"), SwingConstants.RIGHT),
                compact ? LOGL_COMPACT : LOGL_LARGE);
        add(logTF, LOG);

        // add run assertion button (only if it supports design time execution)
        Assertion assertion = getAssertion();
        // The run button exists only when the assertion could be built and supports design time
        // execution, so execAssertionB stays null otherwise.
        if (null != assertion && assertion.supportsDesignTimeExecution()) {
            execAssertionB = new JButton(ModuleLegacy.resources.get("editor.assertbase.execAssertionButton"));
            add(execAssertionB, "name = 'run'; y = logL.by + 4; place: x = (parent.w - w) / 2");
            // A listener given to the constructor replaces the default executeAssertion handler.
            execAssertionB.addActionListener((testExecListener != null) ? testExecListener : new ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    executeAssertion();
                }
            });
        }

        // add listeners
        // focus listener: an edited name becomes user defined, then the name is saved
        nameTF.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                // Only a name that differs from the stored one marks the name as user defined;
                // focusing in and out without editing keeps a calculated name type.
                if (!ri.getName().equals(nameTF.getText().trim()))
					ri.setNameType(NamedObject.NameType.USER_DEFINED_NAME);
                saveName();
            }
        });

        // thencombo listener
        then.getComboBox().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (!thenIsAdjusting)
					saveThenStep();
            }
        });

        // Compact mode adds a small empty border: 2 pixels at the top and 4 on each side.
        if (compact)
			setBorder(BorderFactory.createEmptyBorder(2, 4, 0, 4));
    }

    protected void removeRunAssertButton() {
        // execAssertionB is null when setup did not create the run button.
        this.remove(execAssertionB);
    }

    /**
     * check to see if editor's state is valid.
     * @return a string with the error message, or null if no problem.
     */
    public String isEditorValid() {
        // An untrimmed length is checked here, so a name of only spaces passes, although saveName
        // later trims it and keeps the old name.
        if (nameTF.getText().length() < 1)
			return ModuleLegacy.resources.get("editor.resulted.neednameMsg");

        if (isDuplicate())
			return ModuleLegacy.resources.get("editor.assertion.errMsg");

        if (!then.isNodeValid())
			return ModuleLegacy.resources.get("editor.resulted.badthenMsg");

        return null;
    }

    /**
     * Whether another assertion of the same step (or test case) already uses the entered name.
     */
    public boolean isDuplicate() {
        // With no test node, the assertion is compared against the test case's assertion list;
        // otherwise it is compared against the results of its own node.
        List<Controller> asserts = (ri.getTestNode() == null) ? ri.getTestCaseInfo().getAssertions() : ri.getTestNode().results;
        String newName = nameTF.getText().trim();
        for (Controller controller : asserts) {
            // The controller being edited is skipped so that its current name is not reported as a
            // duplicate of itself.
            if (!controller.equals(ri) && newName.equals(controller.getElementName()))
				return true;
        }
        return false;
    }
    
    /**
     * show editor, by setting the UI objects up according to the state of the 
     * underlying object.
     */
    public void display() {
        // set dimension so it will hold default value
        Dimension fitsNameDimension = ComboUtils.getFitsStringDimension(ri.getName(), 10);
        // A minimum of 150 pixels stops a short name from making the field too narrow to edit.
        if (fitsNameDimension.width < 150)
			fitsNameDimension.width = 150;
        nameTF.setPreferredSize(fitsNameDimension);
        setNameTF(ri.getName());

        // set assert true dropdown
        if (ri.isAssertTrue()) {
            assertList.setSelectedIndex(0);
        } else {
            assertList.setSelectedIndex(1);
        }

        // set log
        logTF.setText(ri.getLog());

        // set then
        thenIsAdjusting = true;
        try {
            then.setList(tc.getNodes());
            then.setCurrentNodeName(ri.getThen());
        } finally {
            thenIsAdjusting = false;
        }
    }

    /**
     * Sets the name field and refreshes the update name button.
     */
    private void setNameTF(String name) {
        nameTF.setText(name);
        checkNameAgainstGenerated();
    }

    /**
     * Shows the update name button when the entered name differs from the generated one.
     */
    private void checkNameAgainstGenerated() {
        String generatedName = ri.generateName();
        // The entered text is reduced to its base calculated name first, so a name made unique
        // from the generated one still counts as matching and the button stays hidden.
        if (!ControllerBase.getBaseCalculatedNameFromUniqueName(nameTF.getText()).equals(generatedName)) {
            nameUpdate.setVisible(true);
            nameUpdate.setToolTipText(ModuleCore.resources.get("autogen.editor.model.BasicStepInfoEditor.str.17",
                    new String[]{generatedName}));
        } else {
            nameUpdate.setVisible(false);
        }
    }

    /**
     * save data from all request fields
     */
    public void save() {
        saveName();
        ri.setLog(logTF.getText());
        ri.setAssertTrue(isAssertTrue());
    }

    /**
     * Whether the first entry of the assert dropdown is selected.
     */
    public boolean isAssertTrue() {
        if (assertList.getSelectedIndex() == 0)
			return true;
		return false;
    }

    /**
     * save name associated with object (call renameElement).
     */
    private void saveName() {
        String oldName = ri.getName();
        String newName = nameTF.getText().trim();
        // An empty or duplicate name is dropped in favour of the old one, so the controller never
        // takes a blank name or one already used by a sibling assertion.
        if (newName.length() == 0 || isDuplicate())
			newName = oldName;
        // renameElement and the property change run only on a real change, so leaving the field
        // without editing fires nothing.
        if (!newName.equals(oldName)) {
            ri.renameElement(newName);
            firePropertyChange("ObjectNameProperty", oldName, newName);
        }
    }

    /**
     * store the then step
     */
    private void saveThenStep() {
        String oldThen = ri.getThen();
        String newThen = then.getCurrentNodeName();

        // A change is stored only when a then step appears where none was set, or a set one
        // differs. Going from empty to empty, or from null to "", leaves the controller unchanged.
        if ((StrUtil.isEmpty(oldThen) && !StrUtil.isEmpty(newThen)) || (!StrUtil.isEmpty(oldThen) && !oldThen.equals(newThen))) {
            ri.setThen(newThen);
            firePropertyChange("StepReferenceProperty", oldThen, newThen);
        }
    }

    /**
     * Refreshes the name field when this editor's controller was renamed.
     */
    public void objectNameChanged(String oldName, Controller controller) {
        if (ri.equals(controller)) // it was one of our steps
            setNameTF(ri.getElementName());
    }

    /**
     * Refreshes the then step when an assertion connection of this controller changed.
     */
    public void stepReferenceChanged(StepConnection connection, String newTargetStep) {
        // Only assertion connections whose source is this controller's current element name are
        // handled; a change to any other step's connection leaves the dropdown untouched.
        if (connection.getType() == StepConnectionType.ASSERTION && connection.getSourceObject().equals(ri.getElementName())) {
            // The flag keeps the combo's action listener from treating this programmatic selection
            // as a user edit and saving it back, which would fire another StepReferenceProperty
            // change.
            thenIsAdjusting = true;
            then.setCurrentNodeName(ri.getThen());
            thenIsAdjusting = false;
        }
    }

    /**
     * Get the assertion represented by this editor. Shows an error and returns null
     * if the assertion can't be created.
     * 
     * @return an assertion object, or null
     */
    private Assertion getAssertion() {
        try {
            if (ri == null)
				return null;
			// A null name is replaced by a placeholder because an assertion object is needed here
			// only to ask whether it supports design time execution.
			if (ri.getName() == null)
				return Assertion.makeResult(ri.getType(), "temp", ri.getLog(), ri.isAssertTrue(), ri.getThen());
			else
				return Assertion.makeResult(ri.getType(), ri.getName(), ri.getLog(), ri.isAssertTrue(), ri.getThen());
        } catch (Exception e) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("gui.assertbase.ui.exec.notsupported.title"), ModuleLegacy.resources
                    .get("gui.assertbase.ui.exec.notsupported.msg"), e);
            return null;
        }
    }

    /**
     * Execute this assertion, using the TestExecution object for this test case step.
     */
    protected void executeAssertion() {
        // check if can be executed
        if (ri.getTestNode() == null) {
            LisaGuiPanel.infoMsg(this, ModuleCore.resources.get("autogen.editor.AssertBaseInfoEditor.str.5"), ModuleCore.resources.get("autogen.editor.AssertBaseInfoEditor.str.6"));
            return;
        }
        String msg = isEditorValid();
        if (msg != null) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("gui.assertbase.ui.exec.notsupported.title"), msg);
            return;
        }
        // This editor's fields are saved before the controller's own editor is validated, so that
        // check sees the current name, log and assert flag.
        save();
        msg = ri.getEditor().isEditorValid();
        if (msg != null) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("gui.assertbase.ui.exec.notsupported.title"), msg);
            return;
        }
        // Execution needs a response recorded for this node by an earlier run; without one there
        // is nothing to assert against.
        if (ri.getTestCaseInfo().getTestExec().getNodeResponse(ri.getTestNode().getName()) == null) {
            LisaGuiPanel.infoMsg(this, ModuleCore.resources.get("autogen.editor.AssertBaseInfoEditor.str.5"), ModuleCore.resources.get("autogen.editor.AssertBaseInfoEditor.str.7"));
            return;
        }
        ri.getEditor().save();

        // Execute the assertion: serialize the controller to xml and read it back in
        // as a new assertion object
        try {
            // The controller is written to XML and parsed back, so the assertion that runs is
            // built from the saved state and not from the live editor objects.
            StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(128);
            XMLUtils.streamXMLHeader(bw.getPW());
            (ri).writeXML(bw.getPW());
            String xml = bw.close();
            Document document = XMLUtils.newXMLDocument(new InputSource(new StringReader(xml)));
            Assertion assertion = Assertion.resultFactory(document.getDocumentElement());

            Object res = null;
            res = tc.getTestExec().getNodeResponse(ri.getTestNode().getName());

            // header field, response code and multi-property regex assertions
            // run the current node again first
            if ((assertion instanceof CheckResultHTTPHeaderField) || (assertion instanceof CheckResultHTTPResponseCode) || (assertion instanceof CheckResultMultiPropRegEx)) {
                TestNode curNode = tc.getTestExec().getCurrentNode();
                if (curNode != null)
					curNode.executeNode(tc.getTestExec());
            }

            boolean result = assertion.execute(tc.getTestExec(), res);
            // invert if the assertTrue is set to false
            if (!ri.isAssertTrue())
				result = !result;
            LisaGuiPanel.infoMsg(this, ModuleLegacy.resources.get("gui.assertbase.ui.exec.notsupported.title"), ModuleLegacy.resources.get("gui.assertbase.ui.exec.assertionresult.msg") + result);
            String[] args = { ri.getType() };
            cat.info(ModuleLegacy.resources.get("gui.assertbase.ui.exec.fired", args));
        } catch (Exception e) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("gui.assertbase.ui.exec.notsupported.title"), ModuleLegacy.resources.get("gui.assertbase.ui.exec.notsupported.msg"), e);
        }
    }

    /**
     * Reloads the then step list after a step was renamed.
     */
    public void stepNameChanged(String oldName, String newName) {
        // Reloading the list and reselecting the stored then step must not count as a user choice,
        // so saveThenStep is suppressed while the flag is set.
        thenIsAdjusting = true;
        then.setList(tc.getNodes());
        then.setCurrentNodeName(ri.getThen());
        thenIsAdjusting = false;
    }
}
