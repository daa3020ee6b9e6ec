/*
 * Edits the data sets attached to one step and keeps the test case's shared data-set list
 * consistent with the per-step lists. Adding a controller also registers it with the test case.
 * Deleting it, or dragging it out, removes it from its step and drops it from the test case only
 * when no node still holds it. Moves swap the same two positions in the test case list.
 * setStepInfo must run before any of these, because each one reads the stored step info.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.model.ccp.BaseCarrier;
import com.obvelor.lisa.editor.model.ccp.CCPHelper;
import com.obvelor.lisa.editor.model.ccp.DataFlavors;
import com.obvelor.lisa.editor.model.ccp.DataSetCarrier;

import java.awt.Point;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class DataSetsEditor extends ControllerListEditor implements StepEditor {
    /**
     * Loaded once when the class loads and shared by every instance.
     */
    private static final Map<String, List<FullTypeExplain>> TYPE_MAP = DataSetController.getDataSetDetails();

    private TestNodeInfo info;

    DataSetsEditor(SelectionGroup sg, CCPHelper ccpHelper) {
        super(
            "model.editor.dataset",
            null,
            EMPTY_CONTROLLER_LIST,
            true,
            true,
            "datasets",
            TYPE_MAP,
            ModuleLegacy.resources.get("model.editor.datasets.tips"),
            ccpHelper,
            DataFlavors.DataSetFlavor);
        // Registers this list's selection model with the caller's selection group.
        sg.add(getSelectionModel());
    }

    public void setStepInfo(Step step) {
        info = step.getInfo();
        // The editor works on the step's own dataSets list, not the test-case-wide one.
        setContainerInfo(info, info.dataSets);
    }

    public String isNameValid(String newName) {
        // Duplicates are checked against every data set in the test case, not just this step's.
        // Returns null when the name is free, otherwise the formatted duplicate-name message.
        if (EditorUtils.isNameUsed(info.getTestCaseInfo().dataSets, newName)) {
            return MessageFormat.format(ModuleLegacy.resources.get("model.editor.dup.name"), ModuleLegacy.resources
                    .get("model.editor.dataset").toLowerCase());
        }
        return null;
    }

    protected Controller addNewController(String command) {
        Controller controller = super.addNewController(command);
        // Skips registration when the test case already holds this controller, so no duplicate
        // entry appears.
        if (!info.getTestCaseInfo().dataSets.contains(controller)) {
            info.getTestCaseInfo().dataSets.add(controller);
        }
        return controller;
    }

    protected boolean deleteController(Controller controller) {
        boolean result = super.deleteController(controller);
        // The step and test case lists are cleaned up only when the base class reports a
        // successful delete.
        if (result) {
            deleteDataSet(info, controller);
        }
        return result;
    }

    protected BaseCarrier createCarrier(Controller controller) {
        return new DataSetCarrier((DataSetController) controller);
    }

    protected Controller unloadCarrier(BaseCarrier carrier, TestCaseInfo modelInfo, TestNodeInfo stepInfo) {
        return ((DataSetCarrier) carrier).getDataSet(modelInfo, stepInfo);
    }

    protected boolean isTypeAppropriate(Controller controller) {
        return controller instanceof DataSetController;
    }

    public void drop(Object object, Point p, boolean sameVM, boolean internal) {
        Controller controller = (Controller) object;
        // Detaches the dropped data set from the node it currently belongs to before the base
        // class inserts it here.
        deleteDataSet(controller.getTestNode(), controller);
        super.drop(object, p, sameVM, internal);
    }

    /**
     * Removes the data set from the given node, then scans every node of its test case. The test
     * case entry is removed only when no node still lists it, so a data set shared by other steps
     * survives.
     */
    static void deleteDataSet(TestNodeInfo info, Controller dataSet) {
        info.dataSets.remove(dataSet);
        boolean noLongerReferenced = true;
        for (TestNodeInfo tni : info.getTestCaseInfo().getNodes()) {
            if (tni.dataSets.contains(dataSet)) {
                noLongerReferenced = false;
                break;
            }
        }
        if (noLongerReferenced) {
            info.getTestCaseInfo().dataSets.remove(dataSet);
        }
    }

    protected void moveController(int delta, int selected) {
        super.moveController(delta, selected);

        // With selected 2 and delta -1, next is 1 and entries 2 and 1 swap. The guard skips the
        // swap when either index falls outside the test case list, for example when next equals
        // its size.
        int next = selected + delta;
        if (selected >= 0 && next >= 0 && next < info.getTestCaseInfo().dataSets.size()) {
            Collections.swap(info.getTestCaseInfo().dataSets, selected, next);
        }
    }
}
