/*
 * Edits an event subprocess step's sub test reference inside a companion's test case: it expands
 * the entered file path through the current test execution state, opens the referenced test case
 * document and fills the required-input and properties-set lists from it. The parent editor drives
 * these hooks; this class supplies the node, the companion's step list and state variables, and
 * lazily created parameter lists that are cleared and refilled on each refresh. Saving writes to
 * the node only after display has completed.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.DocTypes;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.utils.ExecSubProcessController;
import com.obvelor.lisa.utils.ExecSubProcessEditor;
import com.obvelor.lisa.utils.ExecSubProcessNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class EventSubProcessExecEditor extends ExecSubProcessEditor {

    private ExecSubProcessNode node;
    private CompanionController ci;
    private TestCaseDocument subTestCase;
    private ParameterList reqParams;
    private ParameterList allPropSet;

    /**
     * False while the parent display runs, so save calls made during that setup do not write back
     * to the node until display has finished.
     */
    private boolean initialized;

    // C O N S T R U C T O R
    EventSubProcessExecEditor(ExecSubProcessNode n, CompanionController c) {
        node = n;
        ci = c;
    }

    @Override
    protected void setup() {
        init();
    }

    @Override
    public void display() {
        initialized = false;
        super.display();
        initialized = true;
    }

    @Override
    protected void openSubProcess() {
        // File names may hold state property references, so they are expanded through the test
        // execution before the file is opened.
        String file = ci.getTestCaseInfo().getTestExec().parseInState(fileTF.getText());
        openSubProcessFile(file);
    }

    @Override
    public void save() {
        if(initialized) {
            saveToNode(node);
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + node.toString();
    }

    // private helper functions

    @Override
    protected void refreshSubTest(boolean force, String tcFile) {
        // An empty path leaves the current sub test and both parameter lists unchanged.
        if (StrUtil.isEmpty(tcFile)) {
            return;
        }

        String f = ci.getTestCaseInfo().getTestExec().parseInState(tcFile);
        try {
            subTestCase = TestCase.openTestCaseDoc(f);
            if (!DocTypes.isValidTestCaseDoc(subTestCase.getDoc())) {
                // A document of the wrong type is logged and cleared from subTestCase, so
                // validWorkflow reports false.
                cat.error(DocTypes.getWrongTypeMsg(subTestCase.getDoc(), DocTypes.TESTDOCTYPE));
                subTestCase = null;
                setSubTestCase(null);
                return;
            }
        } catch (Exception e) {
            // Opening threw before subTestCase was assigned, so subTestCase and the parameter
            // lists keep their earlier contents.
            cat.info("Could not open the given test case: " + f, e);
            return;
        }

        // Reached only for a valid test case document, which then refills the parameter lists.
        setSubTestCase(subTestCase);
    }

    private void setSubTestCase(TestCaseDocument tc) {
        // we will find all the variables that are missing from the current
        // execution context
        ParameterList init = getRequiredParams();
        // Both lists are cleared in place so the objects returned by the getters stay the same;
        // with a null test case they are left empty.
        init.clear();

        ParameterList res = getAllPropertiesSet();
        res.clear();

        boolean wf = false;

        if (tc != null) {
            // fill both in the same doc pass
            wf = TestCase.fillInitAndResultState(tc.getDoc().getDocumentElement(), init, res);
        }
    }

    @Override
    protected String getSubTestDoco() {
        // With no sub test opened a fixed resource message is returned; otherwise the text of the
        // root's Documentation child, passed through safeString.
        TestCaseDocument doc = subTestCase;
        if (doc == null) {
            return ModuleCore.resources.get("autogen.utils.ExecSubProcessController.str.5", new String[0]);
        }

        Element docRoot = doc.getDoc().getDocumentElement();
        return StrUtil.safeString(XMLUtils.findChildGetItsText(docRoot, "Documentation"));
    }

    @Override
    public ExecSubProcessNode getNode() {
        return node;
    }

    public void setNode(ExecSubProcessNode n) {
        node = n;
    }

    @Override
    protected List<TestNodeInfo> getOnFailList() {
        return ci.getTestCaseInfo().getNodes();
    }

    @Override
    protected ParameterList getRequiredParams() {
        if (reqParams == null) {
            // Created on first request and reused afterwards, so setSubTestCase and the parent
            // editor work on the same list.
            reqParams = new ParameterList(false);
        }
        return reqParams;
    }

    @Override
    protected ParameterList getAllStateVariables() {
        return ci.getTestCaseInfo().getAllStateVariables();
    }

    @Override
    protected ParameterList getAllPropertiesSet() {
        if (allPropSet == null) {
            allPropSet = new ParameterList(false);
        }
        return allPropSet;
    }

    @Override
    protected ParameterList getPropertiesWanted() {
        ParameterList wanted = new ParameterList(false);
        ParameterList pl = getAllPropertiesSet();

        // Keeps only the node's saved property names that the sub test sets; for example saved
        // props a and b, with only a in the set list, yield a list holding just a.
        Iterator<?> i = node.getSaveProps().iterator();
        while (i.hasNext()) {
            String prop = (String) i.next();
            Parameter p = pl.getParameter(prop);
            if (p != null) {
                wanted.addParameter(p);
            }
        }

        return wanted;
    }

    @Override
    protected String getEditorName() {
        return ExecSubProcessController.NAME;
    }

    @Override
    public boolean validWorkflow() {
        // True once a valid sub test document has been opened.
        return subTestCase != null;
    }
}
