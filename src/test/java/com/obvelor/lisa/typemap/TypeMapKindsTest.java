/*
 * Opens kinds.tst into the editor model with TestCaseInfo.createTestCase and createTestCaseInfo,
 * then finds the step named "say hello". Its assertions and filter, and the test's data sets and
 * companions, are checked for the controller types the type map gives them. A type missing from
 * the map would stop the test case from opening, so this test would fail before it reaches any
 * assertion.
 */
package com.obvelor.lisa.typemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.CounterDataSetController;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.util.StreamHelp;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A test case whose assertions, filter, data set and companion are core test objects opens into
 * the editor model the way TestCaseEditor.openTC does: each object needs its entry in the
 * editors' type map, or the whole test case fails to open.
 */
public class TypeMapKindsTest {

    @Test
    public void coreAssertionsFiltersDataSetsAndCompanionsOpenInTheEditor() throws Exception {
        // The resource is turned into a file path because both the opener and createTestCase take
        // a path.
        String tst = new File(getClass().getResource("kinds.tst").toURI()).getPath();
        TestCaseTypeData tctData = TestCaseTypeData.getTestCaseTypeData(TestCaseTypeData.Type.TEST_CASE);
        TestCase tc;
        try (InputStream in = StreamHelp.fileOpenerWithInfo(tst).getStream()) {
            tc = TestCaseInfo.createTestCase(in, tst, tctData);
        }
        TestCaseInfo info = TestCaseInfo.createTestCaseInfo(tc);

        TestNodeInfo step = null;
        // If two nodes share the name, the last one wins; if none has it, step stays null and the
        // next loop throws.
        for (TestNodeInfo ni : info.getNodes()) {
            if ("say hello".equals(ni.getName())) {
                step = ni;
            }
        }
        List<String> asserts = new ArrayList<String>();
        for (Controller c : step.getAssertions()) {
            asserts.add(((AssertControllerBase) c).getType());
        }
        // Assertion types are listed in the order the step holds them: the regex check before the
        // contains check.
        assertEquals("[com.obvelor.lisa.test.CheckResultRegEx, com.obvelor.lisa.test.CheckResultContains]",
                asserts.toString());

        assertEquals(1, step.getFilters().size());
        assertEquals("com.obvelor.lisa.test.FilterScanJSForURLToken",
                ((FilterController) step.getFilters().get(0)).getType());
        // Data sets and companions belong to the whole test case, so they are read from info and
        // not from the step.
        assertEquals(1, info.dataSets.size());
        assertTrue(info.dataSets.get(0) instanceof CounterDataSetController);
        assertEquals(1, info.companions.size());
        assertTrue(info.companions.get(0) instanceof CompanionController);
    }
}
