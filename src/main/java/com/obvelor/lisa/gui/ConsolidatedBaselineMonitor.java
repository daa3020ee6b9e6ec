/*
 * Shows a live table of a large-data dataset's rows while a test runs over them. It marks which
 * row is running and how each row ended, and lets the user enable or disable rows, accept an
 * actual response as the new expected one, undo and redo those choices, raise a defect, and write
 * the choices back to the data file. The constructor locates the dataset file and its
 * expected-response column, builds the UI, then registers for filtered test events. Those events
 * move currentRow and fill per-row ExecutionResult objects, which the diff panel shows for the
 * selected row. Pending choices live in enabledEdits and updatedExpected, change only through
 * undoable commands posted to undoSupport, and reach the file only through saveEverything, which
 * then reopens it.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.TestMariBuilder;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.DataSetImpl;
import com.obvelor.lisa.test.LargeDataDataSet;
import com.obvelor.lisa.test.LargeDataTableFile;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.testing.suitemon.BaselineDefectIntegration;
import com.obvelor.lisa.testing.suitemon.ExecutionResult;
import com.obvelor.lisa.testing.suitemon.UpdateExpectedWithActualCommand;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.components.BandedTable;
import com.obvelor.util.swing.controls.CompoundIcon;
import com.obvelor.util.text.RegexUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import org.w3c.dom.Element;

public final class ConsolidatedBaselineMonitor extends JPanel implements TestEventListener, ListSelectionListener, ActionListener
{
    private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);
    
    @NonNls private static final String EXPECTED_RESPONSE     = "expected_result";
    /**
     * Column names such as "step1.response.2.payload" also count as expected-response columns; the
     * pattern needs at least one character before ".response", then digits, then ".payload".
     */
    @NonNls private static final Pattern MSG_EXPECTED_RESPONSE = RegexUtil.getPattern(".+\\.response\\.\\d+\\.payload");
    
    /**
     * Each status value is also an index into STATUS_ICONS, so the two orders must stay in step:
     * IDLE 0 grey, RUNNING 1 arrow on green, COMPLETE 2 green, FAILED 3 red, ABORT 4 orange,
     * UPDATED 5 yellow.
     */
    private static final byte IDLE = 0, RUNNING = 1, COMPLETE = 2, FAILED = 3, ABORT = 4, UPDATED = 5;   

    private static final Icon ARROW_ICON  = ModuleCore.resources.getIcon("gui.ConsolidatedBaselineMonitor.arrow.icon");
    private static final Icon GREY_ICON   = ModuleCore.resources.getIcon("gui.ConsolidatedBaselineMonitor.grey.icon");
    private static final Icon GREEN_ICON  = ModuleCore.resources.getIcon("gui.ConsolidatedBaselineMonitor.green.icon");
    private static final Icon RED_ICON    = ModuleCore.resources.getIcon("gui.ConsolidatedBaselineMonitor.red.icon");
    private static final Icon ORANGE_ICON = ModuleCore.resources.getIcon("gui.ConsolidatedBaselineMonitor.orange.icon");
    /**
     * The running icon stacks the arrow over the green icon on the Z axis, so a running row looks
     * like a completed one with an arrow on top.
     */
    private static final Icon RUNNING_ICON= new CompoundIcon(CompoundIcon.Axis.Z_AXIS, new Icon[] { GREEN_ICON, ARROW_ICON });
    private static final Icon YELLOW_ICON = ModuleCore.resources.getIcon("gui.ConsolidatedBaselineMonitor.yellow.icon");
    
    private static final Icon[] STATUS_ICONS = 
        {
        GREY_ICON, RUNNING_ICON, GREEN_ICON, RED_ICON, ORANGE_ICON, YELLOW_ICON
        };
    
    // test event ids this monitor listens for
    private static final int[] EVENTS_WE_CARE_ABOUT = 
        {
        22, 16, 20, 23, 25, 50, 58, 5
        };
    
    /**
     * Built from the ids above and passed when registering with the coordinator, so testEvent is
     * only called for these event ids.
     */
    private static final int[] BASELINE_EVENT_FILTER = TestEvent.makeFilterGetOnly(EVENTS_WE_CARE_ABOUT);
    
    @NonNls private static final String KEY_PREFIX = "gui.ConsolidatedBaselineMonitor.";
    @NonNls private static final String TEXT_SUFFIX = ".text";
    @NonNls private static final String ICON_SUFFIX = ".icon";
    @NonNls private static final String TIP_SUFFIX  = ".tip";
    
    @NonNls private static final String ENABLE_CMD = "enable", DISABLE_CMD = "disable", UPDATE_CMD = "update", 
        UNDO_CMD   = "undo", REDO_CMD = "redo", SAVE_CMD = "save", DEFECT_CMD = "defect";

    /**
     * Resource text whose brace placeholder marks where a 1-based row number appears in
     * data-set-read event messages.
     */
    private static final String ROW_PATTERN = ModuleCore.resources.get("autogen.test.DataSetManager.str.11");
    
    private static final String ROW_PATTERN_START, ROW_PATTERN_END;
    
    /**
     * Splits the pattern around its first brace placeholder. If the text were "Reading row {0}
     * now", START would be "Reading row " and END " now". The text needs a '{' and a later '}' for
     * both substrings to exist.
     */
    static
        {
        int p = ROW_PATTERN.indexOf('{'), q = ROW_PATTERN.indexOf('}', p);
        
        ROW_PATTERN_START = ROW_PATTERN.substring(0, p);
        ROW_PATTERN_END = ROW_PATTERN.substring(q+1);
        }
    
    
    /**
     * Supplies the coordinator, the model archive and its refresh, all of which saveEverything
     * uses.
     */
    private TestRunPanel owner;
    private Path          path;      // we keep the path in order to reopen the file for reading after an update
    private LargeDataTableFile tableFile;
    /**
     * Index of the expected-response column in the file; the table hides it, and -1 means no file
     * is open.
     */
    private int           expectedResultColumn;
    /**
     * One entry per file row, always holding one of the status constants above.
     */
    private byte[]        status;
    /**
     * Stays -1 until a data-set-read event names a row; LargeDataModel.setStatus ignores every
     * change while it is out of range.
     */
    private int           currentRow;
    private LargeDataModel model;
    private JTable        table;
    private ExecutionResultDiffPanel diffPanel;
    private UndoManager   undoManager;
    private UndoableEditSupport undoSupport;
    private JButton enable, disable, update, undo, redo, save, defect;
    // results: these store the results of executions
    private Map<Integer,ExecutionResult> results;
    // enabled edits: rows that have had their enabled state set since the last save
    private Map<Integer,Boolean> enabledEdits;
    // updated expecteds: these cause the actuals to replace the expecteds in the file
    private BitSet        updatedExpected;
    private BaselineDefectIntegration defectIntegration;
    
    /**
     * Throws IllegalArgumentException from verifyTestCase when no usable large-data file is found,
     * before any listener is registered.
     */
    public ConsolidatedBaselineMonitor(TestRunPanel owner, Coordinator c, TestCase testCase) throws TestDefException, IOException
        {
        // check the assumptions about this test case
        verifyTestCase(testCase);
        // set up the class variables
        this.owner         = owner;
        // verifyTestCase must run first: it opens tableFile, whose row count sizes status and
        // updatedExpected.
        status             = new byte[tableFile.getRowCount()];
        currentRow         = -1;
        // The diff panel must exist before setupUI, which places it in the split pane.
        diffPanel          = new ExecutionResultDiffPanel(new XMLDiffOptionsPropertyChangeListener());
        results            = new TreeMap<Integer,ExecutionResult>();
        updatedExpected    = new BitSet(status.length);
        enabledEdits       = new TreeMap<Integer,Boolean>();
        defectIntegration  = new BaselineDefectIntegration(this);
        undoManager        = new UndoManager();
        undoSupport        = new UndoableEditSupport();
        
        // IDLE is 0, which a new byte array already holds; the fill keeps the starting state
        // explicit if the constant values change.
        Arrays.fill(status, IDLE);

        // now we can lay out the GUI safely
        setupUI();
        // set up for undo/redo
        UndoableEditListener uel = new UndoableEditListener() {
            // Every posted edit, enable toggles, expected updates and diff-option changes alike,
            // goes into undoManager, then the buttons and diff panel are redrawn so undo and redo
            // show the new names.
            public void undoableEditHappened(UndoableEditEvent evt) 
                {
                UndoableEdit edit = evt.getEdit();

                undoManager.addEdit(edit);
                refreshUndoRedo();
                }
            };
        undoSupport.addUndoableEditListener(uel);
        // get in to hear about what happens
        c.addTestEventListener(this, BASELINE_EVENT_FILTER);
        // give the undo/redo buttons the right names
        refreshUndoRedo();
        }
    
    /**
     * Sets tableFile, path and expectedResultColumn from the first qualifying dataset. It throws
     * when the test case has no local data sets or when none qualifies.
     */
    private void verifyTestCase(TestCase testCase) throws TestDefException, IOException
        {
        if (testCase.getLocalDataSetElements().size() == 0)
            throw new IllegalArgumentException(ModuleCore.resources.get("gui.ConsolidatedBaselineMonitor.cant.monitor"));

        // Only the first node's data-set names are examined; data sets used by other nodes are
        // never tried.
        TestNode node = testCase.getNodes().values().iterator().next();
        TestExec testExec = ProjectUtils.createTestExec();
        
        expectedResultColumn = -1;

        for (String dataSetName : node.getDataSets())
            {
            Element element = testCase.getLocalDataSetElements().get(dataSetName);
            
            if (element == null)
                continue;
            
            // The element's type attribute must equal the LargeDataDataSet class name exactly, or
            // the data set is skipped.
            if (!LargeDataDataSet.class.getName().equals(element.getAttribute("type")))
                continue;
            
            // The fresh TestExec lets parseInState resolve the stored file name against its state
            // before the path is built.
            LargeDataDataSet dataSet = (LargeDataDataSet) DataSetImpl.makeLocalDataSet(element, testExec);
            
            path = Paths.get(testExec.parseInState(dataSet.getFileName()));
            
            // Missing or unreadable files are skipped. tableFile is still null here, because every
            // earlier candidate either broke the loop or was closed by cleanup.
            if (!Files.isRegularFile(path) || !Files.isReadable(path))
                continue;
                
                // must have a table file with an expected response field; the first one found is used
                expectedResultColumn = -1;
                tableFile = new LargeDataTableFile(path.toString());
                // Stops at the first matching column, so a file with several expected-response
                // columns uses the leftmost.
                for (int loop = 0; loop < tableFile.getColumnCount() && expectedResultColumn < 0; loop++)
                    {
                    String columnName = tableFile.getColumnName(loop);
    
                    if (EXPECTED_RESPONSE.equalsIgnoreCase(columnName) || MSG_EXPECTED_RESPONSE.matcher(columnName).matches())
                        {
                        expectedResultColumn = loop;
                        }
                    }
                
                if (expectedResultColumn >= 0)
                    break;
                
                // A file without an expected column is closed and tableFile set to null, so a null
                // after the loop means nothing qualified.
                cleanup();
            }
        
        if (tableFile == null)
            throw new IllegalArgumentException(ModuleCore.resources.get("gui.ConsolidatedBaselineMonitor.cant.monitor"));
        }
    
    private void setupUI()
        {
        setLayout(new BorderLayout());
        // The model field is assigned inline so status updates and repaints go to the same model
        // the table shows.
        table   = new BandedTable(model = new LargeDataModel());
        enable  = createButton(ENABLE_CMD);
        disable = createButton(DISABLE_CMD);
        update  = createButton(UPDATE_CMD);
        undo    = createButton(UNDO_CMD);
        redo    = createButton(REDO_CMD);
        save    = createButton(SAVE_CMD);
        defect  = createButton(DEFECT_CMD);

        table.setColumnSelectionAllowed(false);
        // Single selection, because every button acts on the one row getSelectedRow returns.
        table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(this);
        // Automatic column resizing is off so that SwingMisc.autoResize can size the columns to
        // their content.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        JPanel buttonBar = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(table), diffPanel);
        
        buttonBar.add(enable);
        buttonBar.add(disable);
        buttonBar.add(update);
        buttonBar.add(undo);
        buttonBar.add(redo);
        buttonBar.add(save);
        buttonBar.add(defect);
        
        add(split, BorderLayout.CENTER);
        add(buttonBar, BorderLayout.SOUTH);
        
        SwingMisc.autoResize(table);
        }
    
    private JButton createButton(String name)
        {
        // With name "save" the keys are "gui.ConsolidatedBaselineMonitor.save.text", ".icon" and
        // ".tip"; the same name is what actionPerformed switches on.
        String textKey = KEY_PREFIX + name + TEXT_SUFFIX, 
               iconNameKey = KEY_PREFIX + name + ICON_SUFFIX,
               tipKey = KEY_PREFIX + name + TIP_SUFFIX;
        JButton button = ButtonManager.makeIconButton(ModuleCore.resources.get(tipKey), ModuleCore.resources.getIcon(iconNameKey), name);
        
        button.setText(ModuleCore.resources.get(textKey));
        button.addActionListener(this);
        
        return button;
        }
    
    /**
     * Can be called from any thread. Off the event dispatch thread it re-queues itself with
     * invokeLater, so the Swing components are only touched on that thread.
     */
    public void refreshUndoRedo()
        {
        if (SwingUtilities.isEventDispatchThread())
            {
            // update the diff panel
            updateDiffPanel();
            // update all of the buttons
            updateButtons();
            // update the state of the undo/redo buttons
            undo.setText(undoManager.getUndoPresentationName());
            undo.setEnabled(undoManager.canUndo());
            redo.setText(undoManager.getRedoPresentationName());
            redo.setEnabled(undoManager.canRedo());
            }
        else
            SwingUtilities.invokeLater(new Runnable(){public void run(){refreshUndoRedo();}});
        }

    /**
     * Enable and disable need a finished row. Update needs a FAILED row whose expected value has
     * not already been replaced. Save follows the undo history, and defect follows whether the
     * defect integration is active.
     */
    private void updateButtons()
        {
        int selected = table.getSelectedRow();
        
        if (selected >= 0)
            {
            boolean executed = isExecuted(selected);
            boolean canEnable = !isRowEnabled(selected) && executed, canDisable = isRowEnabled(selected) && executed;
            boolean failed = (status[selected] == FAILED) && executed;

            enable.setEnabled(canEnable);
            disable.setEnabled(canDisable);
            // Blocking a second update on the same row stops duplicate commands from stacking in
            // the undo history.
            update.setEnabled(failed && !updatedExpected.get(selected));
            // Save is offered only while there is something to undo. saveEverything discards the
            // history, which greys the button out again.
            save.setEnabled(undoManager.canUndo());
            defect.setEnabled(defectIntegration.isActive());
            }
        else
            {
            enable.setEnabled(false);
            disable.setEnabled(false);
            update.setEnabled(false);
            save.setEnabled(false);
            defect.setEnabled(false);
            }
        }
    
    private void updateDiffPanel()
        {
        int row = table.getSelectedRow();
        ExecutionResult result = getResults(row);
        // When nothing is selected, row is -1, getResults returns null and the short-circuit keeps
        // status[-1] from being read.
        boolean noSelection = row < 0, waiting = noSelection || status[row] == IDLE || status[row] == RUNNING;
        
        diffPanel.updateDiffViewer(result, noSelection, waiting);
        }
    
    /**
     * Each event updates the ExecutionResult of currentRow and sets its row status, then refreshes
     * the UI through the event thread.
     */
    public void testEvent(TestEvent event) throws Exception
        {
        switch (event.getEventId())
            {
            case TestEvent.EVENT_TESTENDED:
                // if the current row is still running, mark it complete
                if (currentRow >= 0 && status[currentRow] == RUNNING)
                    {
                    // no longer active
                    getCurrentResults().setActive(false);
                    model.setStatus(currentRow, COMPLETE);
                    }
                refreshUndoRedo();
                break;
            case TestEvent.EVENT_ERROR:
                // The error text becomes the row's test result and the row turns FAILED, which
                // makes the update button available.
                if (currentRow >= 0)
                {
                ExecutionResult diffResult = getCurrentResults();
                diffResult.setTestResult(event.getLongDesc());
                diffResult.setActive(false);
                model.setStatus(currentRow, FAILED);
                refreshUndoRedo();
                }
                break;
            case TestEvent.EVENT_NODEMSG:
                // Node messages are told apart by how their short description ends. The first kind
                // marks an XML assertion, the second carries the actual response, and the third
                // carries text-assertion parameters.
                if (event.getShortDesc()
                 .endsWith(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.3")))
                    {
                    ExecutionResult diffResult = getCurrentResults();
                    diffResult.setStepName(event.getStepName());
                    diffResult.setAssertionType(ExecutionResult.AssertionType.XML);
                    }
                else
                if (event.getShortDesc()
                    .endsWith(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.4")))
                    {
                    ExecutionResult diffResult = getCurrentResults();
                    diffResult.setActual(event.getLongDesc());
                    }
                else
                if (event.getShortDesc()
                    .endsWith(ModuleCore.resources.get("autogen.test.AssertDiffEngine.str.0.suffix").substring(4))
              || event.getShortDesc()
                    .endsWith(ModuleCore.resources.get("autogen.test.AssertDiffEngine.str.0.suffix.deprecated").substring(4)))
                    {
                    ExecutionResult diffResult = getCurrentResults();
                    diffResult.setParams(event.getLongDesc());
                    diffResult.setStepName(event.getStepName());
                    diffResult.setAssertionType(ExecutionResult.AssertionType.TEXT);
                    }
                break;
            case TestEvent.EVENT_DATA_SET_READ:
                handleDataSetReadEvent(event.getLongDesc());
                break;
            default:
                break;
            }

        // if the test has blown up, we have to update the results and not leave them 'active'
        if (TestEvent.isAbortErrorEventID(event.getEventId()) && event.getEventId() != TestEvent.EVENT_ERROR && currentRow >= 0)
            {
            ExecutionResult result = getCurrentResults();
            result.setAbortText(event.getLongDesc());
            result.setActive(false);
            model.setStatus(currentRow, ABORT);
            refreshUndoRedo();
            }
        }

    /**
     * For a message containing START, then "3", then END, the text between is parsed and row 2
     * becomes current. The previously running row is marked COMPLETE first, so only one row shows
     * as running.
     */
    private void handleDataSetReadEvent(String desc)
        {
        desc = StrUtil.getMsgOnlyInEvent(desc);
        
        int p = desc.indexOf(ROW_PATTERN_START);
        
        if (p >= 0)
            {
            p += ROW_PATTERN_START.length();
            
            int q = desc.indexOf(ROW_PATTERN_END, p);
            
            try
                {
                // Messages number rows from 1, the table from 0; a message naming row 0 gives -1
                // and the range check drops it.
                int row = Integer.parseInt(desc.substring(p, q))-1;
                
                if (row >= 0 && row < status.length)
                    {
                    // if the old state was running, mark it complete
                    if (currentRow >= 0 && status[currentRow] == RUNNING)
                        {
                        getCurrentResults().setActive(false);
                        model.setStatus(currentRow, COMPLETE);
                        }
                    currentRow = row;
                    // the new row is now running
                    getCurrentResults().setActive(true);
                    model.setStatus(row, RUNNING);
                    refreshUndoRedo();
                    }
                }
            catch (NumberFormatException nfe) { /* end the method */ }
            }
        }
    
    private ExecutionResult getCurrentResults()
        {
        return getResults(currentRow);
        }

    /**
     * Creates each row's result on first use and caches it, so the events for a run all add to one
     * object, and the diff panel and save code later read that same object. Row -1 yields null.
     */
    private ExecutionResult getResults(final int row)
        {
        if (row < 0)
            return null;

        Integer key = Integer.valueOf(row);
        ExecutionResult result = results.get(key);

        if (result == null)
            {
            // The expected value is read live from tableFile unless the row's updatedExpected bit
            // is set. It is also taken from the result itself when that read throws IOException.
            result = new ExecutionResult(){public String getExpected()
                    {
                    if (!updatedExpected.get(row))
                        try
                            {
                            return tableFile.getCellValue(row, expectedResultColumn);
                            }
                        catch (IOException e)
                            { /* handled below */ }

                    return super.getExpected();
                    }};

            results.put(key, result);
            }

        return result;
        }

    /**
     * Closes the file and resets the column; with tableFile null the model reports zero rows.
     */
    public void cleanup()
        {
        if (tableFile != null)
            {
            tableFile.close();
            tableFile = null;
            expectedResultColumn = -1;
            }
        }
    
    public void valueChanged(ListSelectionEvent evt)
        {
        // Ignores intermediate selection events so the diff panel and buttons update once per
        // final selection.
        if (!evt.getValueIsAdjusting())
            {
            updateDiffPanel();
            updateButtons();
            }
        }

    /**
     * A pending edit overrides the file, so the checkbox shows unsaved choices before they are
     * written.
     */
    private boolean isRowEnabled(int row)
        {
        Boolean edited = enabledEdits.get(row);
        
        return edited == null ? getStoredEnabledState(row) : edited.booleanValue();
        }
    
    private boolean getStoredEnabledState(int row)
        {
        // A row whose stored state cannot be read counts as disabled.
        try
            {
            return tableFile.isEnabled(row);
            }
        catch (IOException ioe)
            {
            return false;
            }
        }
    
    /**
     * Drops edits that match the file. Disabling then re-enabling a row that is enabled on disk
     * leaves an entry of true, which is removed here so save does not rewrite it.
     */
    private void removeRedundantEnabledEdits()
        {
        for (Iterator<Map.Entry<Integer,Boolean>> i = enabledEdits.entrySet().iterator(); i.hasNext(); )
            {
            Map.Entry<Integer,Boolean> entry = i.next();
            boolean real = getStoredEnabledState(entry.getKey().intValue()), cached = entry.getValue().booleanValue();
            
            if (real == cached)
                i.remove();
            }
        }
    
    /**
     * UPDATED, ABORT, FAILED and COMPLETE all count as executed; only IDLE and RUNNING do not.
     */
    private boolean isExecuted(int row)
        {
        return status[row] != IDLE && status[row] != RUNNING;
        }
    
    /**
     * Every command, including undo, redo and save, is ignored while no row is selected.
     */
    public void actionPerformed(ActionEvent evt)
        {
        int selected = table.getSelectedRow();
        
        if (selected >= 0)
            {
            switch (evt.getActionCommand())
                {
                case ENABLE_CMD:
                    setEnabledState(selected, true);
                    break;
                case DISABLE_CMD:
                    setEnabledState(selected, false);
                    break;
                case UPDATE_CMD:
                    updateExpectedWithActual(selected);
                    break;
                case UNDO_CMD:
                    undoManager.undo();
                    break;
                case REDO_CMD:
                    undoManager.redo();
                    break;
                case SAVE_CMD:
                    saveEverything();
                    break;
                case DEFECT_CMD:
                    raiseDefect(selected);
                    break;
                default:
                    break;
                }

            refreshUndoRedo();
            }
        }
    
    /**
     * Does nothing when the row is already in the wanted state. The command is executed before it
     * is posted, so the listener records an edit whose change is already in enabledEdits.
     */
    private void setEnabledState(int selected, boolean state)
        {
        if (isRowEnabled(selected) != state)
            {
            EnabledEditCommand cmd = new EnabledEditCommand(selected, state);
        
            cmd.execute();
            undoSupport.postEdit(cmd);
            table.repaint();
            }
        }
    
    private void updateExpectedWithActual(int selected)
        {
        // A row whose expected value is already replaced is left alone, even if the button was
        // somehow enabled.
        if (updatedExpected.get(selected))
            return;

        ExecutionResult result = getResults(selected);
        UpdateExpectedWithActualCommand cmd = new UpdateExpectedWithActualCommand(result)
            {
            // Undo clears the bit first, so getExpected reads the file again, and returns the row
            // to FAILED before the parent undo runs.
            @Override public void undo() throws CannotUndoException
                {
                updatedExpected.clear(selected);
                model.setStatus(selected, FAILED);
                super.undo();
                }

            @Override public void redo() throws CannotRedoException
                {
                updatedExpected.set(selected);
                model.setStatus(selected, UPDATED);
                super.redo();
                }
            };

        // The command runs, then the row turns UPDATED and its bit is set, so getExpected stops
        // reading the file for it. Posting last adds the edit to the undo history.
        cmd.execute();
        model.setStatus(selected, UPDATED);
        updatedExpected.set(selected);
        undoSupport.postEdit(cmd);
        }
    
    /**
     * The order matters. Redundant edits are pruned first. The save is refused while the owning
     * test is open in an editor. Edits are committed, and the file is then reopened from path so
     * later reads see the new contents. A failed commit keeps the edits and the undo history.
     */
    private void saveEverything()
        {
        removeRedundantEnabledEdits();
        // first of all, if the test that owns this set is active in an editor, we can't save
        try
            {
            // The test is only identified when the coordinator holds exactly one TestCase.
            // Otherwise thisTestId stays null, no editor matches and the save goes ahead.
            List<?> allTests = owner.getC().getAllTests();
            String  thisTestId = null;
            
            // get the ID of the current test
            if (allTests.size() == 1 && allTests.get(0) instanceof TestCase)
                thisTestId = ((TestCase) allTests.get(0)).getId();
            
            // see if there's an open editor for it
            for (Component tab : LisaFrame.getLisaMainPanel().getControlPanel().getComponents()) 
                if (tab instanceof TestCaseEditor)
                    {
                    TestCaseEditor editor = (TestCaseEditor) tab;
                    
                    if (editor.getTestCaseInfo().getId().equals(thisTestId))
                        {
                        LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("project.testcase.open.title"), ModuleLegacy.resources.get("project.testcase.open.error.message"));
                        return;
                        }
                    }
            }
        catch (RemoteException ignore)
            {
            // A remote failure while checking editors is printed and the save carries on.
            ignore.printStackTrace();
            }
        
        // only do stuff if there's something to do
        if (enabledEdits.size() > 0 || !updatedExpected.isEmpty())
            {
            // The file must be in edit mode before setEnabled and setCellValue are called.
            tableFile.setEditMode();
            // commit the enabled states and the updated expecteds
            for (Map.Entry<Integer,Boolean> entry : enabledEdits.entrySet())
                tableFile.setEnabled(entry.getKey().intValue(), entry.getValue().booleanValue());

            // Walks every set bit. Each row's getExpected now returns the result's own value, so
            // that value is what is written into the expected column.
            for (int row = updatedExpected.nextSetBit(0); row >= 0; row = updatedExpected.nextSetBit(row+1))
                {
                ExecutionResult result = getResults(row);
                
                tableFile.setCellValue(result.getExpected(), row, expectedResultColumn);
                }

            try
                {
                // The file is closed and reopened from path so that the getExpected overrides and
                // the table read the committed contents.
                tableFile.commitEdits(null, null, null);
                tableFile.close();
                tableFile = new LargeDataTableFile(path.toString());
                }
            catch (IOException ioe)
                { // this is unexpected, so we report it
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(), 
                         ModuleCore.resources.get("gui.ConsolidatedBaselineMonitor.error.title"), 
                         ModuleCore.resources.get("gui.ConsolidatedBaselineMonitor.error"), 
                         ioe);
                // The edits and undo history are kept for the next save. The file is reopened as it
                // is on disk, so that save can put it into edit mode again.
                tableFile.close();
                try
                    {
                    tableFile = new LargeDataTableFile(path.toString());
                    }
                catch (IOException ignore)
                    {
                    ignore.printStackTrace();
                    }
                return;
                }
            
            // Only the exact value "true" rebuilds the archive; any other value, or none, just
            // asks the owner to refresh its model archive.
            String isQuickStaged = owner.getMAR().getMARInfo().getDeploymentParameter("IsQuickStaged");
            // have to create new MAR to reflect saved dataset and stage that to server
        	if (isQuickStaged != null && isQuickStaged.equals("true"))
        	{
        		owner.setMAR(refreshQuickTestMAR(owner.getMAR()));
        	} else
        	{
        		// refresh the run document
        		owner.refreshModelArchive();
        	}
            }
        // clean up
        updatedExpected.clear();
        // Also runs when there was nothing to write. Discarding the history stops undo from
        // reaching edits already written to the file.
        enabledEdits.clear();
        diffPanel.saveConfiguration();
        undoManager.discardAllEdits();
        }
    
    
    private void raiseDefect(int selected)
        {
        // The cached result for the row, with its step, actual and assertion details, is what the
        // defect integration receives.
        ExecutionResult result = getResults(selected);
        
        defectIntegration.raiseAsDefect(result);
        }
    
    /**
     * Builds a new archive from the current one's deployment parameters. On any failure it prints
     * the exception, refreshes the owner's archive and returns that one instead.
     */
    public ModelArchive refreshQuickTestMAR(ModelArchive MAR) {
    	ModelArchive newMAR;
    	ModelArchiveInfo newMari;
    	ModelArchiveInfo marInfo = MAR.getMARInfo();
        Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
		try {
			// The test case path joins the project's absolute path and the PrimaryAsset parameter
			// with "/". The configuration comes from the Configuration parameter, and the staging
			// document comes from a new StartQuickTestPanel.
			newMari = TestMariBuilder.newBuilder() 
				.testCase(project.getAbsoluteProjectPath() + "/" + marInfo.getDeploymentParameter("PrimaryAsset"))
				.configFile(marInfo.getDeploymentParameter("Configuration")) 
				.stagingDoc(new StartQuickTestPanel().getRunDoc(), project.getName())
				.build();
			newMAR = new ModelArchive(project, newMari);
			return newMAR;
		} catch (Exception e) {
			e.printStackTrace();
		}
		owner.refreshModelArchive();
		return owner.getMAR();
    }
    
    /**
     * Column 0 shows the status icon, column 1 the enabled checkbox, and the rest show the file's
     * columns without the expected-response column.
     */
    @SuppressWarnings("serial")
    private final class LargeDataModel extends AbstractTableModel
        {
        
        void setStatus(int row, byte value)
            {
        	// only update status once a row is being tracked
        	if (currentRow >= 0 && currentRow < status.length)
        		{
                status[row] = value;
                // let everyone know
                fireTableCellUpdated(row, 0);
        		}
            }

        public int getRowCount()
            {
            // No rows while no file is open, for example after cleanup or between a failed reopen
            // and the next save.
            return tableFile == null ? 0 : tableFile.getRowCount();
            }

        public int getColumnCount()
            {
            // Two added columns minus the hidden expected column: a file with 4 columns gives 5
            // table columns.
            return tableFile.getColumnCount()+1;
            }

        public String getColumnName(int column)
            {
            switch (column)
                {
                case 0: return " ";
                case 1: return ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.DataModel.str.0");
                default: return tableFile.getColumnName(adjust(column));
                }
            }
        
        /**
         * Maps a table column to a file column while skipping the hidden one. With
         * expectedResultColumn 1, table column 2 maps to file 0, column 3 to 1 and then 2, and
         * column 4 to 2 and then 3.
         */
        private int adjust(int column)
            {
            column -= 2;
            if (column >= expectedResultColumn)
                column++;
            return column;
            }
        
        public Class<?> getColumnClass(int column)
            {
            switch (column)
                {
                case 0:  return Icon.class;
                case 1:  return Boolean.class;
                default: return String.class;
                }
            }

        public Object getValueAt(int row, int column)
            {
            try
                {
                switch (column)
                    {
                    // A disabled row shows no status icon at all, whatever it ran.
                    case 0:  return isRowEnabled(row)
                                 ? STATUS_ICONS[status[row]]
                                 : null;
                    case 1:  return isRowEnabled(row) ? Boolean.TRUE : Boolean.FALSE;
                    default: return tableFile.getCellValue(row, adjust(column));
                    }
                }
            catch (Throwable throwable)
                { // fall through
                }

            return null;
            }

        public boolean isCellEditable(int row, int column)
            {
            return column == 1;
            }

        /**
         * Checkbox clicks go through setEnabledState, so they become undoable edits like the
         * enable and disable buttons.
         */
        public void setValueAt(Object value, int row, int column)
            {
            if (column == 1)
                {
                boolean state = Boolean.TRUE.equals(value);
                
                setEnabledState(row, state);
                fireTableCellUpdated(row, column);
                refreshUndoRedo();
                }
            }

        } // LargeDataModel
    
    /**
     * Undoable change to one row's pending enabled state in enabledEdits; the file itself is
     * untouched until save.
     */
    private final class EnabledEditCommand extends AbstractUndoableEdit
        {
        private Integer row;
        private boolean value;
        
        EnabledEditCommand(int row, boolean value)
            {
            this.row   = Integer.valueOf(row);
            this.value = value;
            }
        
        void execute()
            {
            enabledEdits.put(row, value ? Boolean.TRUE : Boolean.FALSE);
            }
        
        /**
         * Undo writes the opposite value rather than removing the entry;
         * removeRedundantEnabledEdits drops such leftovers at save time.
         */
        public void undo()
            {
            enabledEdits.put(row, value ? Boolean.FALSE : Boolean.TRUE);
            }
        
        public void redo()
            {
            execute();
            }
        
        /**
         * Both always report true, so only UndoManager's position in its edit list decides what
         * can be undone or redone.
         */
        public boolean canUndo()
            {
            return true;
            }
        
        public boolean canRedo()
            {
            return true;
            }
        }

    // this is a listener on property changes from the element options panel; if the user has changed 
    // something they want, we show what they'd like to have seen all along.
    private final class XMLDiffOptionsPropertyChangeListener implements PropertyChangeListener
        {
        /**
         * Hands the change over with undoSupport, whose listener feeds undoManager, so option
         * changes join the same undo history.
         */
        public void propertyChange(PropertyChangeEvent evt)
            {
            // if there's no selection, save time and effort: skip it
            if (table.getSelectedRow() < 0)
                return;
            // Add the edit to the diff panel
            WSXML_HELPER2.executeXmlDiffOptionsChangeCommand(diffPanel, evt.getPropertyName(), evt.getOldValue(), evt.getNewValue(), undoSupport);
            }
        } // XMLDiffOptionsPropertyChangeListener
    
    } // ConsolidatedBaselineMonitor
