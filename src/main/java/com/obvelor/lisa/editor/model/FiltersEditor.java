/*
 * List editor for filters, bound either to one step's filter list or, when global is set, used for
 * filters of global scope. canBeAdded decides whether a filter type fits this editor's scope by
 * instantiating the type and asking it. Copy and paste go through FilterCarrier, and only
 * FilterController instances are accepted.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.model.ccp.BaseCarrier;
import com.obvelor.lisa.editor.model.ccp.CCPHelper;
import com.obvelor.lisa.editor.model.ccp.DataFlavors;
import com.obvelor.lisa.editor.model.ccp.FilterCarrier;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.FilterInterface;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class FiltersEditor extends ControllerListEditor implements StepEditor {
    private static final Log log = LogFactory.getLog(FiltersEditor.class);
    private static final Map<String, List<FullTypeExplain>> TYPE_MAP = FilterController.getFiltersDetails();
    /**
     * Fixed at construction; it decides which filter scope canBeAdded accepts.
     */
    private boolean global;

    FiltersEditor(SelectionGroup sg, CCPHelper ccpHelper, boolean global) {
        super(
            "model.editor.filter",
            null,
            EMPTY_CONTROLLER_LIST,
            true,
            false,
            "filters",
            TYPE_MAP,
            ModuleLegacy.resources.get("model.editor.filters.tips"),
            ccpHelper,
            DataFlavors.FilterFlavor);
        this.global = global;
        sg.add(getSelectionModel());
        // Only step-level editors get the focus tipper.
        if (!global) {
            addFocusListener(new StepTipper.FilterTipper());
        }
    }

    public void setStepInfo(Step step) {
        TestNodeInfo info = step.getInfo();
        setContainerInfo(info, info.filters);
    }

    public boolean canBeAdded(FullTypeExplain type) {
        try {
            // Loads and instantiates the type through the environment class loader. Any failure,
            // such as a missing class, an unusable constructor or a class that is not a
            // FilterInterface, is logged and the type is rejected.
            Class filterClass = Class.forName(type.getType(), true, Environment.getClassLoader());
            FilterInterface filter = (FilterInterface) filterClass.newInstance();
            // Global editors accept globally scoped filters; step editors accept locally scoped
            // ones.
            return global ? filter.isScopeGlobal() : filter.isScopeLocal();
        } catch (Throwable th) {
            log.error("Unable to load filter class " + type.getType(), th);
        }
        return false;
    }

    protected BaseCarrier createCarrier(Controller controller) {
        return new FilterCarrier((FilterController) controller);
    }

    protected Controller unloadCarrier(BaseCarrier carrier, TestCaseInfo modelInfo, TestNodeInfo stepInfo) {
        return ((FilterCarrier) carrier).getFilter(modelInfo, stepInfo);
    }

    protected boolean isTypeAppropriate(Controller controller) {
        return controller instanceof FilterController;
    }
}
