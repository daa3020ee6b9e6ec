package com.obvelor.lisa;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.TestCaseTypeData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The kinds of documents and their root elements: test case (TestCase), staging document (Run),
 * suite (Suite) and audit document (TestAudit).
 */
public final class DocTypes {

    /** the names of the kinds, used in messages */
    public static final String TESTDOCTYPE = ModuleCore.resources.get("doctypes.test");
    /**
     * These names are resolved once, when the class loads, in the locale ModuleCore.resources has
     * then.
     */
    public static final String RUNDOCTYPE = ModuleCore.resources.get("doctypes.run");
    public static final String SUITEDOCTYPE = ModuleCore.resources.get("doctypes.suite");
    public static final String AUDITDOCTYPE = ModuleCore.resources.get("doctypes.audit");

    @NonNls private static final String TEST_TAG = "TestCase";
    @NonNls private static final String RUN_TAG = "Run";
    @NonNls private static final String SUITE_TAG = "Suite";
    @NonNls private static final String AUDIT_TAG = "TestAudit";

    private DocTypes() {
    }

    /**
     * A null document, or one with no root element, gives null. Every check below then answers
     * false instead of throwing.
     */
    private static String rootTag(Document doc) {
        if (doc == null) {
            return null;
        }
        Element root = doc.getDocumentElement();
        return root == null ? null : root.getTagName();
    }

    public static boolean isValidTestCaseDoc(Document doc) {
        return TEST_TAG.equals(rootTag(doc));
    }

    /**
     * @return whether the document is of the given kind of test case (test case or model)
     */
    public static boolean isValidTestCaseDoc(Document doc, TestCaseTypeData.Type tcType) {
        // A null type, or one with no type data, falls back to the TestCase tag.
        TestCaseTypeData data = tcType == null ? null : TestCaseTypeData.getTestCaseTypeData(tcType);
        String tag = data == null ? TEST_TAG : data.getXmlDocTagName();
        return tag.equals(rootTag(doc));
    }

    public static boolean isValidRunDoc(Document doc) {
        return RUN_TAG.equals(rootTag(doc));
    }

    public static boolean isThisASuiteDoc(Document doc) {
        return SUITE_TAG.equals(rootTag(doc));
    }

    public static boolean isValidAuditDoc(Document doc) {
        return AUDIT_TAG.equals(rootTag(doc));
    }

    /**
     * @return the kind of the document, by its root element, or its root element name when it is
     *         of none of the known kinds
     */
    private static String getDocType(Document doc) {
        String tag = rootTag(doc);
        if (tag == null) {
            // Used when there is no document or no root element.
            return ModuleCore.resources.get("doctypes.unknown");
        }
        if (TEST_TAG.equals(tag)) {
            return TESTDOCTYPE;
        } else if (RUN_TAG.equals(tag)) {
            return RUNDOCTYPE;
        } else if (SUITE_TAG.equals(tag)) {
            return SUITEDOCTYPE;
        } else if (AUDIT_TAG.equals(tag)) {
            return AUDITDOCTYPE;
        }
        // An unknown root is reported by its own name, e.g. "Foo" for a document whose root is
        // Foo.
        return tag;
    }

    /**
     * @return the message telling that the document is not of the expected kind
     */
    public static String getWrongTypeMsg(Document doc, String expectedType) {
        // The kind found comes first and the expected kind second.
        return ModuleCore.resources.get("doctypes.wrongtype", getDocType(doc), expectedType);
    }
}
