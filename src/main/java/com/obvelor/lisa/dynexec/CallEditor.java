/*
 * Builds a Swing panel for editing and running one Call, showing a table of its parameters, its
 * return type, a field naming the property that stores the return value and, when a TestNodeInfo
 * is given, exception-assertion controls. Widget changes are written back into the Call on focus
 * loss or on actions, and the settingUp flag keeps those writes from firing while setup() fills in
 * the initial values. invoke() runs the call through invokeRaw(), which first copies the field
 * values and checks that the assertion fields are set together, then validates the call. It next
 * executes any earlier calls on the same target object that have not run, offers to run child
 * calls, and finally executes the call itself under a progress dialog or a busy cursor.
 * Control-clicks in the table open a class picker, a complex-object editor or a selection in the
 * execution tree, and each model change refreshes that tree.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CEProperty;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.NeedJarPanel;
import com.obvelor.lisa.test.CheckResultRegEx;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.javadoc.JavaDocUtils;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.omg.CORBA.UserException;

/**
 * The Call editor is used in Java Call nodes as well as the Dynamic Call tree
 * for editing the various calls that can be made and for stepping through
 * methods.
 */
public class CallEditor extends JPanel implements TableModelListener {

    /**
     * Logger used for the hint messages in saveAssert and for notes about cancelled runs.
     */
    protected static Log cat = LogFactory.getLog(CallEditor.class.getName());

    /**
     * Title shared by every info, error and question dialog this panel shows.
     */
    public static final String title = ModuleLegacy.resources.get("dynexec.callEditor.title");

    /**
     * Passed as the parent component when the class picker dialog is created.
     */
    private CallEditor me = this;

    /**
     * The call being edited and executed; each widget reads its initial value from it and writes
     * edits back to it.
     */
    Call call;
    /**
     * Passed to ParamsTableModel to decide whether the value column is shown.
     */
    private boolean showValueColumn;

    /**
     * Table model over the call's parameters; this panel listens to it so that edits can refresh
     * the execution tree.
     */
    private ParamsTableModel model;
    private BrandedTable table;
    /**
     * Holds the property key for the return value; invokeRaw stores an empty entry as a null key.
     */
    private JTextField resPropTF;

    /**
     * Hint label describing the current exact and assert-true combination; it exists only when tni
     * is present.
     */
    private JLabel assertRegExL;
    /**
     * The assertion widgets are always created because saveAssert and invokeRaw read them, but
     * they are only added to the panel when tni is present.
     */
    private JTextField assertRegExTF;
    private JCheckBox assertTrueCB;
    private JCheckBox exactCB;
    private NodeListDropdown assertNodeDD = null;

    /**
     * When null, no assertion controls are laid out, the value column keeps its default editor,
     * and execution gets a null TestExec.
     */
    private TestNodeInfo tni = null;                       // incase we have the node available to pull stuff from

    /**
     * Property combo installed on column 5 by prepTable; it exists only when tni is present, which
     * refreshPropCombos relies on.
     */
    private PrefillCombo valueCombo;

    /**
     * When set, control-clicks on the value column select the parameter in this tree instead of
     * opening an editor, and model changes refresh it.
     */
    ExecutionTreePanel execTree = null;


    /**
     * Chooses between running calls inside a cancellable processing dialog and running them
     * directly under a busy cursor.
     */
    private boolean progDialogs = false;


    /**
     * True only while setup() runs, so listener events fired while the widgets are filled in do
     * not overwrite the call's assertion data.
     */
    private boolean settingUp = false;


    //--------------------------------------------------

    public CallEditor(Call call, TestNodeInfo tni) {
        // Defaults to showing the values column and having no execution tree.
        this(call, tni, true);
    }

    public CallEditor(Call call, TestNodeInfo tni, boolean showValuesColumn) {
        this(call, tni, null, showValuesColumn);
    }

    /**
     * setup() runs last because it reads every field assigned before it.
     */
    public CallEditor(Call call, TestNodeInfo tni, ExecutionTreePanel etp, boolean showValuesColumn) {
        this.call = call;
        this.tni = tni;
        this.showValueColumn = showValuesColumn;
        this.execTree = etp;
        setup();
    }


    /**
     * Turns on the use of progress dialogs for the execution of the call itself
     * and the prior steps as necessary. This ensures that Swing has the correct
     * gui event queue for the UI to remain responsive.
     * @param b boolean
     */
    public void setProgressDialogsOn(boolean b) {
        this.progDialogs = b;
    }

    /**
     * Whether progress dialogs are used for the execution.
     * @return boolean
     */
    public boolean areProgressDialgsOn() {
        return this.progDialogs;
    }

    //--------------------------------------------------

    public JTable getTable() {
        return table.getTable();
    }

    /**
     * Creates all the widgets
     */
    private void setup() {
        // Set inside try/finally so the flag is cleared even if building a widget throws.
        this.settingUp = true;
        try {

            setLayout(new BorderLayout(0, 0));
            JPanel body = new JPanel(new BorderLayout(0, 0));

            // setup the table
            if (model != null) {
                // Detaches this listener from any earlier model before a new one is built.
                model.removeTableModelListener(this);
            }
            model = new ParamsTableModel(tni, this, call, this.showValueColumn);
            model.addTableModelListener(this);
            table = new BrandedTable(model, false, ModuleLegacy.resources.get("dynexec.callEditor.params"), false);
            table.render(false);
            // Installs the check-box editors on columns 3 and 4, the property combo on column 5
            // and the control-click listener.
            prepTable(table.getTable());
            table.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

            // size some colunns
            SwingMisc.resizeTableColumnWidth(table.getTable(), 0, true);
            SwingMisc.resizeTableColumnWidth(table.getTable(), 2, true);
            SwingMisc.resizeTableColumnToFit(table.getTable(), 3, ParamsTableModel.COL_NAMES[3]);
            SwingMisc.resizeTableColumnToFit(table.getTable(), 4, ParamsTableModel.COL_NAMES[4]);

            // The table is built in every case, so invokeRaw can end cell editing on it, but it is
            // only displayed when the call has parameters.
            if (call.getNumParameters() > 0) {
                body.add(table, BorderLayout.CENTER);
            } else {
                // no parameters, show a message instead of the table
                JTextArea text = new JTextArea(ModuleLegacy.resources.get("dynexec.callEditor.noparamsL"));
                text.setEditable(false);
                text.setLineWrap(true);
                text.setBackground(ClientUtils.getSystemWindowBgColor());
                text.setColumns(40);
                JScrollPane jsp = new JScrollPane(text);
                jsp.setBorder(BorderFactory.createEmptyBorder());
                jsp.setBackground(ClientUtils.getSystemWindowBgColor());
                body.add(jsp, BorderLayout.CENTER);
                body.setBorder(Borders.createGroupBox(null));
            }


            // --- south

            JPanel resPropPane = new JPanel(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.WEST;
            // make the return type
            resPropPane.add(new JLabel(ModuleLegacy.resources.get("dynexec.callEditor.returnType")), constraints);
            resPropPane.add(Box.createHorizontalStrut(5), constraints);
            // The same text is used for the tooltip so that a long class name that gets clipped
            // can still be read.
            JLabel returnTypeLabel = new JLabel(getRetLabel());
            returnTypeLabel.setToolTipText(getRetLabel());
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            resPropPane.add(returnTypeLabel, constraints);
            // The fill is reset so that the labels and struts added next keep their natural size.
            constraints.fill = GridBagConstraints.NONE;
            resPropPane.add(Box.createVerticalStrut(13), constraints);


            // property to store the return value in
            resPropTF = new ITKOTextField(ClientUtils.FW_LARGE);
            // Starts from the call's current key; the edited value is written back when focus
            // leaves the field.
            resPropTF.setText(call.getReturnPropKey());
            resPropTF.addFocusListener(new FocusAdapter() {

                public void focusLost(FocusEvent ev) {
                    call.setReturnPropKey(resPropTF.getText());
                }
            });
            constraints.gridwidth = 1;
            resPropPane.add(new JLabel(ModuleLegacy.resources.get("dynexec.callEditor.save2prop")), constraints);
            resPropPane.add(Box.createHorizontalStrut(5), constraints);
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            resPropPane.add(resPropTF, constraints);
            constraints.fill = GridBagConstraints.NONE;
            resPropPane.add(Box.createVerticalStrut(13), constraints);



            // the exception assertions
            assertRegExTF = new ITKOTextField(10);
            assertRegExTF.addFocusListener(new FocusAdapter() {

                public void focusLost(FocusEvent ev) {
                    saveAssert();
                }
            });
            assertTrueCB = new JCheckBox(ModuleLegacy.resources.get("dynexec.callEditor.assertTrue"));
            assertTrueCB.setToolTipText(ModuleLegacy.resources.get("dynexec.callEditor.assertTrueTT"));
            assertTrueCB.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    saveAssert();
                }
            });
            exactCB = new JCheckBox(ModuleLegacy.resources.get("dynexec.callEditor.exact"));
            exactCB.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));                // make more spacefriendly
            exactCB.setToolTipText(ModuleLegacy.resources.get("dynexec.callEditor.exactTT"));
            exactCB.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    saveAssert();
                }
            });
            assertNodeDD = new NodeListDropdown(true, true);
            assertNodeDD.getComboBox().addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    saveAssert();
                }
            });

            // pull the LISAScript assert stuff from the call(if we can)
            if (tni != null) {
                // A null regex is shown as empty; the exact marker is stripped for display and
                // carried by exactCB instead, and saveAssert adds it back when saving.
                String ex = StrUtil.safeString(call.getAssertRegEx());
                boolean isexact = CheckResultRegEx.isExact(ex);
                if (isexact) {
                    ex = CheckResultRegEx.stripExact(ex);
                }
                assertRegExTF.setText(ex);
                assertTrueCB.setSelected(call.isAssertTrue());
                exactCB.setSelected(isexact);
                // Offers the nodes of the enclosing test case as targets for the assertion.
                assertNodeDD.setList(tni.getTestCaseInfo().getNodes());

                // The label has to exist before setAssertTypeLabel, which skips updating it while
                // it is null.
                assertRegExL = new JLabel("", JLabel.LEFT);     // placeholder
                setAssertTypeLabel();
                constraints.gridwidth = 1;
                resPropPane.add(assertRegExL, constraints);
                resPropPane.add(Box.createHorizontalStrut(5), constraints);
                constraints.gridwidth = GridBagConstraints.REMAINDER;

                constraints.fill = GridBagConstraints.HORIZONTAL;
                resPropPane.add(assertRegExTF, constraints);
                constraints.fill = GridBagConstraints.NONE;
                resPropPane.add(Box.createVerticalStrut(13), constraints);

                // Any listener event fired by these setters reaches saveAssert while settingUp is
                // still true, so nothing is written back.
                assertNodeDD.setCurrentNodeName(call.getAssertThenNode());
                JPanel exactTrueCheckBoxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                exactTrueCheckBoxPanel.add(exactCB);
                exactTrueCheckBoxPanel.add(Box.createHorizontalStrut(5));
                exactTrueCheckBoxPanel.add(assertTrueCB);
                constraints.gridwidth = 1;
                resPropPane.add(exactTrueCheckBoxPanel, constraints);
                resPropPane.add(Box.createHorizontalStrut(5), constraints);
                constraints.gridwidth = GridBagConstraints.REMAINDER;

                constraints.fill = GridBagConstraints.HORIZONTAL;
                resPropPane.add(assertNodeDD, constraints);

            }
            // ---------------------


            // some glue to fill out the extra north space
            constraints.fill = GridBagConstraints.BOTH;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.weightx = 1.0D;
            constraints.weighty = 1.0D;
            resPropPane.add(Box.createVerticalStrut(0), constraints);

            resPropPane.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("dynexec.callEditor.status-resT")));
            // -------------------

            body.add(resPropPane, BorderLayout.SOUTH);

            add(body, BorderLayout.CENTER);
        } finally {
            this.settingUp = false;
        }
    }

    /**
     * What type this thing returns (or void).
     * @return String
     */
    private String getRetLabel() {
        // A missing call or a null return class is treated as void and shows the void message.
        if (call == null || call.getReturnClass() == null) {
            return ModuleLegacy.resources.get("dynexec.callEditor.voidreturnMsg");
        }
        return JavaDocUtils.getNiceClassName(call.getReturnClass());
    }

    /**
     * Will show up UI messages if silent is false and things are b0rked on call
     * validation.
     * @param silent boolean
     * @return boolean
     */
    private boolean validateCall(boolean silent) {
        try {
            // Validation failures arrive as exceptions and always show an error dialog, whatever
            // the value of silent.
            call.validateCall();
            ComplexObj target = (ComplexObj) call.getTargetObject();
            if (target == null || target.getValue() == null) {
                if (!silent) {
                    // When the target has no value, the message shown depends on whether the
                    // target object has a constructor set.
                    if (target.getConstructor() != null) {
                        LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("dynexec.callEditor.targetisnullMsg"));
                    } else {
                        LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("dynexec.callEditor.targetisnullbutctorMsg"));
                    }
                }
                return false;
            }
        } catch (Exception ex) {
            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("dynexec.callEditor.notvalidMsg"), ex);
            return false;
        }
        return true;
    }

    /**
     * This will save the assertion stuff we are capable or at least mostly
     * capable of.
     */
    private void saveAssert() {
        // if we are just setting things during setup, don't even try to save
        if (settingUp) {
            // Blocks writes triggered by setup() filling in initial widget values.
            return;
        }
        // For safety
        if (this.assertRegExTF == null) {
            return;
        }
        // The hint label is updated first so it follows each check-box change even when no regex
        // is entered.
        setAssertTypeLabel();
        String ex = this.assertRegExTF.getText();
        if (this.exactCB.isSelected()) {
            // The stored regex carries the exact marker, while the text field shows it without the
            // marker.
            ex = CheckResultRegEx.addExactExpression(ex);
        }
        this.call.setAssertRegEx(ex);
        this.call.setAssertThenNode(this.assertNodeDD.getCurrentNodeName());
        this.call.setAssertTrue(this.assertTrueCB.isSelected());

        // Only the field lengths are compared here; whatever was typed has already been stored in
        // the call above.
        int reg = this.call.getAssertRegEx().length();
        int then = this.call.getAssertThenNode() == null ? 0 : this.call.getAssertThenNode().length();
        // With both the regex and the node empty, no assertion is configured and no hint is
        // logged.
        if (reg == 0 && then == 0) {
            return;
        }
        // When only one of the two is filled in, a hint is logged for the missing one unless the
        // user is still in that control; for example, with a regex entered and the node combo
        // unfocused, the select-node hint is logged.
        if (reg == 0 && !assertRegExTF.hasFocus()) {
            cat.info(ModuleLegacy.resources.get("dynexec.callEditor.provideregex"));
        }
        if (then == 0 && !assertNodeDD.getComboBox().hasFocus()) {
            cat.info(ModuleLegacy.resources.get("dynexec.callEditor.selectnode"));
        }
    }

    /**
     * resets the little label that hints towards your exception assertion
     * activities.
     */
    private void setAssertTypeLabel() {
        String msg;
        // Each of the four combinations of exact and assert-true maps to its own resource message.
        if (this.exactCB.isSelected() && this.assertTrueCB.isSelected()) {
            msg = ModuleLegacy.resources.get("dynexec.callEditor.EyesTyes");
        } else if (!this.exactCB.isSelected() && this.assertTrueCB.isSelected()) {
            msg = ModuleLegacy.resources.get("dynexec.callEditor.EnoTyes");
        } else if (this.exactCB.isSelected() && !this.assertTrueCB.isSelected()) {
            msg = ModuleLegacy.resources.get("dynexec.callEditor.EyesTno");
        } else {
            msg = ModuleLegacy.resources.get("dynexec.callEditor.EnoTno");
        }
        if (this.assertRegExL != null) {
            this.assertRegExL.setText(msg);
        }
    }

    /**
     * Does the actual executing of the call and actually everything else above
     * it.
     */
    public void invoke() {
        try {
            // Any DynExecEx from invokeRaw, including an exception rethrown from the call itself,
            // ends up in the handler below.
            invokeRaw();                    // inner carefulness
        } catch (DynExecEx ex) {
            // see if we need to ask for help cuz of classpath
            if (Utilities.isClasspathIssue(ex)) {

                String cls = Utilities.parseForClassString(ex);
                boolean tryAgain = NeedJarPanel.doDialog(this, title, ModuleCore.resources.get("autogen.dynexec.CallEditor.str.0"), "", cls);
                if (tryAgain && call.getEventSink() != null) {
                    call.getEventSink().pushEvent("reset");
                    return;
                }
            }
            // Invocation errors get a target-exception prefix; for a CORBA UserException, every
            // public field of the caught exception is also listed as a name = value line.
            if (ex instanceof InvocationEx) {
                StringBuffer msg = new StringBuffer(ModuleLegacy.resources.get("dynexec.callEditor.targetEx")).append(" ").append(ex.getMessage());
                Throwable caught = ex.getCaught();
                if (caught instanceof UserException) {
                    msg.append("\n").append("\n").append(ModuleCore.resources.get("autogen.dynexec.CallEditor.str.1")).append(caught.getClass().getName()).append("\n");
                    Field[] fields = caught.getClass().getFields();
                    for (int i = 0; i < fields.length; i++) {
                        Field field = fields[i];
                        try {
                            Object o = field.get(caught);
                            msg.append("  ").append(field.getName()).append(" = ").append(o).append("\n");
                        } catch (IllegalAccessException e) {
                            // An unreadable field is noted by its name only, and the listing
                            // continues with the next field.
                            msg.append(ModuleCore.resources.get("autogen.dynexec.CallEditor.str.2")).append(field.getName());
                        }
                    }
                }

                LisaGuiPanel.errorMsg(this, title, msg.toString(), ex);
            } else {
                LisaGuiPanel.errorMsg(this, title, ex.getMessage(), ex);
            }
        }
    }

    public void invokeRaw() throws InvocationEx, DynExecEx {

        // do some snagging of internal data
        call.setReturnPropKey(resPropTF.getText().length() == 0 ? null : resPropTF.getText());
        String regEx = assertRegExTF.getText();
        String then = assertNodeDD.getCurrentNodeName();
        if (then == null) {
            then = "";
        }
        // The regex and the node must be either both set or both blank; for example, regex "x"
        // with no node shows an error and nothing is executed.
        if ((regEx.length() == 0 && then.length() > 0) || (regEx.length() > 0 && then.length() == 0)) {
            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("dynexec.callEditor.setbothorblankMsg"));
            return;
        }
        // Runs after settingUp has been cleared, so the current assertion values are written into
        // the call.
        saveAssert();

        // then make sure its legal
        if (!validateCall(false)) {
            return;
        }

        // and make sure the last edit field actually has the value stored
        SwingMisc.endTableCellEditing(table.getTable());

        // make all parent calls
        final TestExec ts = tni == null ? null
                : tni.getTestCaseInfo().getTestExec();
        // Set when the user cancels a processing dialog; the call is reset as uncalled and is not
        // executed.
        boolean canIt = false;
        // Earlier calls on the same target only run when at least one of them has not been made
        // yet.
        if (!areAllAboveCallsMade()) {
            if (progDialogs) {
                try {
                    LisaGuiPanel.doProcessingDialog(title, this, ModuleLegacy.resources.get("dynexec.callEditor.execpriormsg"),
                            new ProcessingCallback() {
                        public void doCallback(final Object source) throws Throwable {
                            executePriorCalls(ts);
                        }
                    },
                            true);
                } catch (ProcessingDialogCancelledException pce) {
                    canIt = true;
                    call.resetAsUnCalled();
                    cat.info(ModuleLegacy.resources.get("dynexec.callEditor.cancelled"));
                } catch (DynExecEx dex) {
                    // A DynExecEx is rethrown unchanged so that invoke can still detect classpath
                    // problems; any other Throwable is wrapped in a DynExecEx.
                    throw dex;
                } catch (Throwable tw) {
                    throw new DynExecEx(ModuleLegacy.resources.get("dynexec.callEditor.ex") + " " + tw.getMessage(), tw);
                }
            } else {
                try {
                    // The busy cursor is cleared in finally, so it is reset even when a prior call
                    // throws.
                    LisaFrame.getMe().setBusyCursor(true);
                    executePriorCalls(ts);
                } finally {
                    LisaFrame.getMe().setBusyCursor(false);
                }
            }
        }


        // make all the children
        if (!call.areChildCallsMade()) {
            // Child calls are only run if the user agrees; if they decline, the call is executed
            // without them.
            boolean execAll = LisaGuiPanel.askYesNo(this, title,
                    ModuleLegacy.resources.get("calle.notallexecuted.ask"));
            if (execAll) {
                // Uses the same test exec as the other steps, which is null without a test node.
                call.makeAllChildCalls(ts);
            }
        }



        // go ahead and call the method
        if (!canIt && progDialogs) {
            try {
                LisaGuiPanel.doProcessingDialog(title, this, ModuleLegacy.resources.get("dynexec.callEditor.execmsg"),
                        new ProcessingCallback() {
                    public void doCallback(final Object source) throws Throwable {
                        // The made flag is cleared just before executing, inside the dialog
                        // callback and in the direct branch alike.
                        call.setIsCallMade(false);
                        call.execute(ts);
                    }
                },
                        true);
            } catch (ProcessingDialogCancelledException pce) {
                canIt = true;
                call.resetAsUnCalled();
                cat.info(ModuleLegacy.resources.get("dynexec.callEditor.cancelled"));
            } catch (DynExecEx dex) {
                // be sure to throw dynexec other wise any of the dynexec
                // catches (such as the classpath getter) will fail to work if
                // the progress dialogs are in used.
                throw dex;
            } catch (Throwable tw) {
                throw new DynExecEx(ModuleLegacy.resources.get("dynexec.callEditor.ex") + " " + tw.getMessage(), tw);
            }
        } else if (!canIt) {
            try {
                LisaFrame.getMe().setBusyCursor(true);
                call.setIsCallMade(false);
                call.execute(ts);
            } finally {
                LisaFrame.getMe().setBusyCursor(false);
            }
        }
        if (canIt) {
            return;     // well its canceled so quitean
        }


        // rethrow the exception the call itself threw
        if (call.didCallThrowEx()) {
            throw call.getCallEx();
        }
    }

    /**
     * Makes the setter calls on the target object and executes all the calls
     * on it that come before this call.
     * @param ts TestExec
     * @throws DynExecEx
     */
    private void executePriorCalls(TestExec ts) throws DynExecEx {
        // Setter calls on the target run first, then the calls listed before this one, in list
        // order.
        ComplexObj co = (ComplexObj) call.getTargetObject();
        co.makeAllSetterCalls(ts);
        for (int i = 0; i < co.getCalls().size(); i++) {
            Call c = co.getCalls().get(i);
            // This call is matched by identity, and the scan stops there; if it is not in the
            // list, every listed call is executed.
            if (c == call) {
                break;      // just make the ones up to here
            }
            c.execute(ts);
        }
    }

    /**
     * returns true if all calls above this call have been made.
     * @return boolean
     */
    private boolean areAllAboveCallsMade() {
        // Scans the same prefix of the target's call list as executePriorCalls; for calls [a, b,
        // this] with b not made, it returns false, and it returns true when this call comes first.
        ComplexObj co = (ComplexObj) call.getTargetObject();
        for (int i = 0; i < co.getCalls().size(); i++) {
            Call c = co.getCalls().get(i);
            if (c == call) {
                break;
            }
            if (!c.isCallMade()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the editors of the various columns, turning the value column into
     * a property combo when the test case is available.
     * @param tbl JTable
     */
    public void prepTable(JTable tbl) {
        // set the correct editors
        TableColumnModel cm = tbl.getColumnModel();
        TableColumn col;

        // Columns 3 and 4 hold boolean flags and are edited with check boxes.
        col = cm.getColumn(3);
        col.setCellEditor(new DefaultCellEditor(new JCheckBox()));

        col = cm.getColumn(4);
        col.setCellEditor(new DefaultCellEditor(new JCheckBox()));

        if (tni != null) {
            // Column 5 becomes a property combo filled from the test case; without a test node it
            // keeps the default editor.
            valueCombo = CEProperty.setTableColumnAsPropCombo(tbl, 5, tni.getTestCaseInfo(), false, true);
        }


        // add the custom pop up listener
        tbl.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                doPopup(e);
            }
        });
        tbl.setToolTipText(ModuleLegacy.resources.get("dynexec.callEditor.table"));
    }

    /**
     * Handles control-clicks in the table cells.
     * @param e MouseEvent
     */
    private void doPopup(MouseEvent e) {
        // Only presses with control held go further; column 2 opens the class picker and column 5
        // opens the tree selection or the complex editor.
        if (!e.isControlDown() || (e.getModifiers() & MouseEvent.BUTTON1_DOWN_MASK) != 0) {
            return;
        }

        JTable tbl = (JTable) e.getSource();
        int col = tbl.columnAtPoint(e.getPoint());
        if (col == 2) {
            launchClassPathGetter(e);
        } else if (col == 5) {
            if (execTree != null) {
                selectThisParamInTree(e);
            } else {
                launchComplexEditor(e);
            }
        }
    }
    /**
     * The class picker dialog; it is created fresh for each prompt and cleared after the user
     * answers.
     */
    private ClasspathDlg cpdlg = null;

    /**
     * Lets the user pick a class for the param that is compatible with the
     * declared parameter type.
     * @param e MouseEvent
     */
    private void launchClassPathGetter(MouseEvent e) {
        try {
            JTable t = (JTable) e.getSource();
            int row = t.rowAtPoint(e.getPoint());
            String className = null;
            // Makes sure the row has a parameter object before its declared type is read.
            model.ensureWeHaveOne(row);
            Class paramClass = call.getParameterType(row);
            cpdlg = null;
            // Keeps prompting until the user picks a class compatible with the parameter type or
            // cancels, which returns null.
            while (true) {
                if (cpdlg == null) {
                    cpdlg = ClasspathDlg.makeClasspathDlg(me, ClasspathFilter.getClassFilter());
                }
                className = cpdlg.getClassFromUser();
                cpdlg = null;
                if (className != null) {
                    // load the class with the environment's class loader
                    Class typ = Class.forName(className, true, Environment.getClassLoader());
                    if (Utilities.areClassesCompatible(paramClass, typ)) {
                        // Only a compatible class reaches the model; an incompatible one shows
                        // both type names and the user is prompted again.
                        model.figureOutTypeChange(row, className);
                        break;
                    }
                    LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get(
                            "dynexec.callEditor.todoMsg",
                            new String[]{className, JavaDocUtils.getNiceClassName(paramClass)}));
                } else {
                    break;
                }
            }
        } catch (Throwable ex) {
            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("dynexec.callEditor.prepErrorMsg"), ex);
        }
    }

    /**
     * Launches the "proper" editor for a complex param.
     * @param e MouseEvent
     */
    private void launchComplexEditor(MouseEvent e) {
        try {
            JTable t = (JTable) e.getSource();
            int row = t.rowAtPoint(e.getPoint());

            model.ensureWeHaveOne(row);
            DynObject d = call.getParameter(row);
            // Simple values are edited directly in the table and interfaces need a concrete class
            // first, so only the remaining objects open the dialog editor.
            if (d.isSimple()) {
                LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("dynexec.callEditor.directEditMsg"));
            } else if (d.isInterface()) {
                LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("dynexec.callEditor.needContreteClassMsg"));
            } else {
                DynObjectEditorBase.editInDialog(this, d, tni);
            }
        } catch (Exception ex) {
            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("dynexec.callEditor.propErrorEditMsg"), ex);
        }
    }

    private void selectThisParamInTree(MouseEvent e) {
        try {
            JTable t = (JTable) e.getSource();
            int row = t.rowAtPoint(e.getPoint());

            model.ensureWeHaveOne(row);
            DynObject d = call.getParameter(row);
            // Interface-typed parameters have no concrete object, so they cannot be selected in
            // the tree.
            if (d.isInterface()) {
                LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("dynexec.callEditor.needConcreteMsg"));
            } else {
                this.execTree.setCurrentTarget(d);
            }
        } catch (Exception ex) {
            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("dynexec.callEditor.prepCOEditerrorMsg"), ex);
        }
    }


    /**
     * Returns the call we represent
     * @return Call
     */
    public Call getCall() {
        return call;
    }

    /**
     * Refreshes the parameter table model.
     */
    public void refresh() {
        // Delegates to the model, which fires the table events that refresh the execution tree.
        model.refresh();
    }

    /**
     * Refreshes the property list of the value column combo.
     */
    public void refreshPropCombos() {
        // The combo exists only when a test node is present, so nothing is refreshed without one.
        if (tni != null) {
            CEProperty.refreshList(valueCombo, tni.getTestCaseInfo());
        }
    }

    /**
     * This can really only be an edit
     * @see javax.swing.table.TableModel#addTableModelListener(TableModelListener)
     */
    public void tableChanged(TableModelEvent tableModelEvent) {
        // Every model event refreshes the execution tree so it shows the new parameter values.
        if (execTree != null) {
            execTree.refresh();    // refresh the tree for the propset values
        }
    }
}
