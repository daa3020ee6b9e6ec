package com.obvelor.lisa.utils;

import com.obvelor.lisa.DocTypes;
import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Controller for the sub testcase node.
 */
public class ExecSubProcessController extends StepDelegateController<ExecSubProcessNode> {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.utils.ExecSubProcessController";

    /**
     * Log target
     */
    protected static Log cat = LogFactory.getLog(CLASS);

    public static final String NAME = ModuleLegacy.resources.get("editor.subp.title");

    /**
     * Attribute keys
     */
    @NonNls
    static final String SUB_TESTCASE = "subtc.tc";
    @NonNls
    static final String SUB_PARAMETERS = "subtc.init";
    @NonNls
    static final String SUB_RESULTS = "subtc.rs";
    @NonNls
    static final String SUB_WORKFLOW = "subtc.wf";
    static final String LAST_FILE_KEY = "subtc.last";

    @Override
    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.exectcnode");
    }

    @Override
    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.exectcnode.lg");
    }

    /**
     * Create a new ExecSubProcessNode.
     */
    @Override
    protected ExecSubProcessNode createImpl() {
        ExecSubProcessNode n = new ExecSubProcessNode();
        // The think spec and quiet flag are copied from the new node's defaults onto the owning
        // test node, so the two start out in agreement.
        getTestNode().setThinkSpec(n.getThink());
        getTestNode().setQuiet(n.isQuiet());
        return n;
    }

    /**
     * @see com.obvelor.lisa.editor.Controller#getHelpString()
     */
    @Override
    public String getHelpString() {
        return ModuleLegacy.resources.get("editor.subp.help");
    }

    @Override
    public Collection<FullTypeExplain> getFavoriteFilters() {
        return FilterController.otherFavorites;
    }

    /**
     * @see com.obvelor.lisa.editor.ComponentController#getEditorName()
     */
    @Override
    public String getEditorName() {
        return NAME;
    }

    /**
     * @see com.obvelor.lisa.StepDelegateController#subFillPropsSet(java.util.Collection)
     */
    @Override
    public void subFillPropsSet(Collection c) {
        ExecSubProcessNode n = getStep();
        // Reload only if the file changed. When the sub test case cannot be opened, the property
        // set stays unfilled.
        refreshSubTest(false, n.getTcFile());
        if (getSubTestCase() == null) {
            return;
        }
        super.subFillPropsSet(c);
    }

    /**
     * Inspect the sub test case to be executed.
     * <p>
     * Given some other objects must be updated in here as a result.
     * <p>
     * An attempt will be made to re-use existing information from an attribute called
     * <code>LAST_FILE_KEY</code> unless this method is invoked with a refresh request.
     */
    public void refreshSubTest(boolean force, String tcFile) {
        if (force) {
            // Forcing drops the cached document and result list so the file is reopened.
            // SUB_PARAMETERS is kept, and setSubTestCase clears it anyway.
            removeAttribute(SUB_TESTCASE);
            removeAttribute(SUB_RESULTS);
        }

        if (StrUtil.isEmpty(tcFile)) {
            return;
        }

        String last = (String) getAttribute(LAST_FILE_KEY);
        // Property references in the file name are expanded first, so the cache compares expanded
        // paths.
        String f = getTestNode().getTestCaseInfo().getTestExec().parseInState(tcFile);

        // Skips reopening when the same expanded file is already loaded.
        if (getAttribute(SUB_TESTCASE) != null && last != null && last.equals(f)) {
            return;
        }

        TestCaseDocument subTestCase;
        try {
            subTestCase = TestCase.openTestCaseDoc(f);
            // An invalid document returns early, leaving any previously loaded sub test case in
            // place.
            if (!DocTypes.isValidTestCaseDoc(subTestCase.getDoc())) {
                cat.error(DocTypes.getWrongTypeMsg(subTestCase.getDoc(), DocTypes.TESTDOCTYPE));
                return;
            }
        } catch (Exception e) {
            cat.info("Could not open the given test case: " + f, e);
            setSubTestCase(null);
            return;
        }

        setSubTestCase(subTestCase);

        // LAST_FILE_KEY is recorded only after a successful load, so a failed path is retried on
        // the next refresh.
        putTransientAttribute(LAST_FILE_KEY, f);
    }

    /**
     * Find and return the documentation string stored in the sub test case.
     */
    public String getSubTestDoco() {
        TestCaseDocument doc = getSubTestCase();
        if (doc == null) {
            return ModuleCore.resources.get("autogen.utils.ExecSubProcessController.str.5");
        }
        Element docRoot = doc.getDoc().getDocumentElement();
        return StrUtil.safeString(XMLUtils.findChildGetItsText(docRoot, "Documentation"));
    }

    /**
     * Return a List containing sub test case configurations
     */
    public List getSubTestConfigurations() {
        TestCaseDocument doc = getSubTestCase();
        if (doc == null) {
            return null;
        }
        Element docRoot = doc.getDoc().getDocumentElement();
        return Configuration.loadConfigurations(docRoot);
    }

    /**
     * Find and return the {@link TestCaseDocument} stored in the sub test case.
     */
    public TestCaseDocument getSubTestCase() {
        return (TestCaseDocument) getAttribute(SUB_TESTCASE);
    }

    public void setSubTestCase(TestCaseDocument tc) {
        // The parameter lists are cleared in place rather than replaced, so holders of the
        // existing lists see the new contents. A null tc leaves both lists empty and the workflow
        // flag false.
        putTransientAttribute(SUB_TESTCASE, tc);
        ParameterList init = getRequiredParams();
        init.clear();
        ParameterList res = getAllPropertiesSet();
        res.clear();
        boolean wf = false;
        if (tc != null) {
            // Fills both lists from the document and reports whether the sub test case is a
            // workflow.
            wf = TestCase.fillInitAndResultState(tc.getDoc().getDocumentElement(), init, res);
        }
        setSubWorkflow(wf);
    }

    /**
     * Fetch (and init if need be) the ParameterList for the sub test case initial state properties.
     */
    public ParameterList getRequiredParams() {
        ParameterList req = (ParameterList) getAttribute(SUB_PARAMETERS);
        if (req == null) {
            // Created lazily and stored as a persistent attribute, unlike the transient
            // SUB_TESTCASE.
            putAttribute(SUB_PARAMETERS, req = new ParameterList(false));
        }
        return req;
    }

    /**
     * Fetch (and init if need be) the ParameterList for the sub test case final state properties.
     */
    public ParameterList getAllPropertiesSet() {
        ParameterList res = (ParameterList) getAttribute(SUB_RESULTS);
        if (res == null) {
            putAttribute(SUB_RESULTS, res = new ParameterList(false));
        }
        return res;
    }

    /**
     * Test to see if the current sub test case is a workflow or not.
     */
    public boolean isSubAWorkflow() {
        Boolean b = (Boolean) getAttribute(SUB_WORKFLOW);
        if (b == null) {
            return false;
        }
        return b.booleanValue();
    }

    /**
     * Set the sub test case to workflow state or not.
     */
    public void setSubWorkflow(boolean b) {
        putAttribute(SUB_WORKFLOW, (b ? Boolean.TRUE : Boolean.FALSE));
    }

    /**
     * Fill out the master list of properties that will be picked off and put on the sub test case return node.
     */
    public ParameterList getPropertiesWanted() {
        ExecSubProcessNode n = getStep();
        ParameterList wanted = new ParameterList(false);
        ParameterList pl = getAllPropertiesSet();
        // keep only the saved properties that the sub test case still sets
        for (Iterator i = n.getSaveProps().iterator(); i.hasNext();) {
            String prop = (String) i.next();
            Parameter p = pl.getParameter(prop);
            if (p != null) {
                wanted.addParameter(p);
            }
        }
        return wanted;
    }

    /**
     * Check if the workflow is valid
     */
    public boolean validWorkflow() {
        return getSubTestCase() != null;
    }

}
