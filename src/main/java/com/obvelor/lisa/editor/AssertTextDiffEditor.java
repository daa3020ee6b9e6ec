/*
 * Editor for a text diff assertion that pairs the shared base info panel with a
 * TextExpressionEditor. display shows the text being diffed next to the stored param expression.
 * isEditorValid checks the base info before the expression editor, and save writes the expression
 * back to param. display must run first, because it sets the controller that the other methods
 * use.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.StrUtil;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A editor panel for a Assert Diff step.
 * 
 * The editor uses the TextExpressionEditor to supply its facility.
 *
 */
public class AssertTextDiffEditor extends BaseAssertionEditor {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.AssertTextDiffEditor";
    private static final long serialVersionUID = 1L;
    protected static Log cat = LogFactory.getLog(CLASS);
    private TestNodeInfo nodeInfo;
    private AssertControllerBase controller;

    private TextExpressionEditor tee;


    public void display() {
        controller = (AssertControllerBase)getController();
        nodeInfo = controller.getTestNode();
        // A ret that is empty once passed through safeString is reset to an empty string before it
        // is shown.
        if( StrUtil.isEmpty(StrUtil.safeString(nodeInfo.getRet())) ) {
            nodeInfo.setRet("");
        }

        // The layout is built once; later calls only refresh the contents.
        if(tee == null) {
            tee = new TextExpressionEditor(nodeInfo.getTestCaseInfo(), AssertTextDiffController.NAME, true);
            setLayout(new BorderLayout());
            add(getBaseInfoEditor(controller), BorderLayout.NORTH);
            add(tee, BorderLayout.CENTER);
            setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 6));
        }

        // When the controller names a property key, the text comes from that value in the test's
        // state; otherwise it comes from the node's ret.
        String propKey = controller.getValueToAssertPropKey();
        String text = null;
        if (! StrUtil.isEmpty(propKey)) {
            text = StrUtil.safeString(controller.getTestNode().getTestCaseInfo().getTestExec().getStateValue(propKey));
        }
        else {
            text = StrUtil.safeString(nodeInfo.getRet());
        }

        String expression = StrUtil.safeString(controller.getCustomParameters().getParameterValue("param"));
        tee.display(text, expression);

        getBaseInfoEditor(controller).display();
    }

    public String isEditorValid() {
        String msg = getBaseInfoEditor(controller).isEditorValid();
        if(msg != null) return msg;
        // The expression editor is consulted only once the base info passes.
        return tee.isEditorValid();
    }

    public void save() {
        getBaseInfoEditor(controller).save();
        String expression = tee.getExpression();
        controller.getCustomParameters().getParameter("param").setValue(expression);
    }
}
