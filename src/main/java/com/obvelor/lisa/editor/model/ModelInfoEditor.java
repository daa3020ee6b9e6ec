/*
 * Builds the model-level inspector as collapsible TwistyEditor sections. In order: basic info,
 * configurations (only when the model has no project root), subprocess input, subprocess output,
 * companions, assertions, filters and documentation. One SelectionGroup joins the selection models
 * of the configuration, companion, assertion and filter lists. Saving runs every section's save,
 * then tells the enclosing TestCaseEditor about a possible name change and refreshes the initial
 * state held by the test exec. Dropped data and closed trays are routed to the matching list
 * editor by type.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.model.ccp.CCPHelper;
import com.obvelor.util.StrUtil;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

final class ModelInfoEditor extends Inspector {

    private static final Icon BASE_INFO_ICON = ModuleLegacy.resources.getIcon("model.editor.model.icon", new Object[0]);

    private static final Icon CONFIGURATIONS_ICON = ModuleLegacy.resources.getIcon("model.editor.model.configurations.icon", new Object[0]);

    private static final Icon SP_INPUT_ICON = ModuleLegacy.resources.getIcon("model.editor.model.input.icon", new Object[0]);

    private static final Icon SP_OUTPUT_ICON = ModuleLegacy.resources.getIcon("model.editor.model.output.icon", new Object[0]);

    private static final Icon DOC_ICON = ModuleLegacy.resources.getIcon("model.editor.model.doc.icon", new Object[0]);

    private static final Icon COMPANIONS_ICON = ModuleLegacy.resources.getIcon("model.editor.model.companions.icon", new Object[0]);

    private TestCaseInfo testCaseInfo;

    private BasicModelInfoEditor basicModelInfoEditor;

    private ConfigurationListEditor configurationsEditor;

    private CompanionsEditor companionsEditor;

    private AssertsEditor assertsEditor;

    private FiltersEditor filtersEditor;

    ModelInfoEditor(TestCaseInfo tci, CCPHelper cpHelper) {
        testCaseInfo = tci;
        SelectionGroup sGroup = new SelectionGroup();
        basicModelInfoEditor = new BasicModelInfoEditor(tci);
        companionsEditor = new CompanionsEditor(tci, cpHelper);
        assertsEditor = new AssertsEditor(sGroup, cpHelper, true);
        filtersEditor = new FiltersEditor(sGroup, cpHelper, true);
        // The assertion and filter lists start with the model's own assertions and filters.
        assertsEditor.setContainerInfo(null, tci.getAssertions());
        filtersEditor.setContainerInfo(null, tci.getFilters());
        String type = tci.getTestCaseTypeData().getDisplayName();
        String title = ModuleLegacy.resources.get("model.editor.model.info", new String[]{type});
        TwistyEditor infoTe = new TwistyEditor(BASE_INFO_ICON, title, basicModelInfoEditor);
        TwistyEditor inputTe = new TwistyEditor(SP_INPUT_ICON, ModuleLegacy.resources.get("model.editor.model.input", new String[0]), new SubprocessInputEditor(tci));
        TwistyEditor outputTe = new TwistyEditor(SP_OUTPUT_ICON, ModuleLegacy.resources.get("model.editor.model.output", new String[0]), new SubprocessOutputEditor(tci));
        TwistyEditor companionsTe = new TwistyEditor(COMPANIONS_ICON, ModuleLegacy.resources.get("model.editor.model.companions", new String[0]), companionsEditor);
        TwistyEditor assertsTe = new TwistyEditor(StepInfoEditor.ASSERTS_ICON, ModuleLegacy.resources.get("model.editor.model.assertions", new String[0]), assertsEditor);
        TwistyEditor filtersTe = new TwistyEditor(StepInfoEditor.FILTERS_ICON, ModuleLegacy.resources.get("model.editor.model.filters", new String[0]), filtersEditor);
        TwistyEditor docTe = new TwistyEditor(DOC_ICON, ModuleLegacy.resources.get("model.editor.model.doc", new String[0]), new ModelDocEditor(tci));
        // The basic info editor is given references to both subprocess sections.
        basicModelInfoEditor.setSubprocessTwisties(inputTe, outputTe);
        // Basic info always opens expanded; documentation opens expanded only when docs already
        // exist.
        infoTe.setExpanded(true);
        add(infoTe);
        // When a project root exists, configurationsEditor stays null. getConfigurationsEditor can
        // then return null, and trayClosed checks for that.
        if (tci.getProjectRoot() == null) {
            configurationsEditor = new ConfigurationListEditor(tci, cpHelper);
            TwistyEditor configurationsTe = new TwistyEditor(CONFIGURATIONS_ICON, ModuleLegacy.resources.get("model.editor.model.configurations", new String[0]), configurationsEditor);
            sGroup.add(configurationsEditor.getSelectionModel());
            add(configurationsTe);
        }
        add(inputTe);
        add(outputTe);
        add(companionsTe);
        add(assertsTe);
        add(filtersTe);
        add(docTe);
        if (!StrUtil.isEmpty(tci.getDocs())) {
            docTe.setExpanded(true);
        }
        sGroup.add(companionsEditor.getSelectionModel());
    }

    void resetModelName() {
        basicModelInfoEditor.resetModelName();
    }

    public void save() {
        // The editor must sit inside a TestCaseEditor, because tce is used without a null check.
        // The ancestor is looked up before the sections save.
        TestCaseEditor tce = (TestCaseEditor) SwingUtilities.getAncestorOfClass(TestCaseEditor.class, this);
        super.save();
        tce.noteNameChange();
        testCaseInfo.refreshInitStateIntoTestExec();
    }

    ConfigurationListEditor getConfigurationsEditor() {
        return (configurationsEditor);
    }

    /**
     * Only assertion and filter controllers are accepted; any other dropped data is ignored.
     */
    void forwardDropNotice(Object data, boolean fromModel) {
        if (data instanceof AssertControllerBase) {
            assertsEditor.drop(data, null, fromModel, false);
        } else if (data instanceof FilterController) {
            filtersEditor.drop(data, null, fromModel, false);
        }
    }

    /**
     * The first matching type wins, checked in the order companion, assertion, filter,
     * configuration.
     */
    void trayClosed(Controller c) {
        if (c instanceof CompanionController) {
            companionsEditor.trayClosed(c);
        } else if (c instanceof AssertControllerBase) {
            assertsEditor.trayClosed(c);
        } else if (c instanceof FilterController) {
            filtersEditor.trayClosed(c);
        } else if (c instanceof ConfigurationEditor && configurationsEditor != null) {
            configurationsEditor.trayClosed(c);
        }
    }
}
