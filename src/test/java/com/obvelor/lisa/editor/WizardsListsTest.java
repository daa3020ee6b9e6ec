package com.obvelor.lisa.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Abend;
import com.obvelor.lisa.test.AbortStep;
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.CompanionInterface;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.test.NormalEnd;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The lists of the editors' add menus, read from the shipped wizards.xml in LISA_HOME: steps,
 * filters, assertions, data sets and companions hold this tree's classes of their kind (as
 * typemap.properties names them), and each listed class loads as that kind.
 */
public class WizardsListsTest {

    @ClassRule
    public static final TemporaryFolder HOME = new TemporaryFolder();

    @BeforeClass
    public static void lisaHomeWithTheShippedFile() throws Exception {
        // the editors read LISA_HOME/wizards.xml once, when they load: LISA_HOME is set before
        try (InputStream in = WizardsListsTest.class.getResourceAsStream("/com/obvelor/lisa/files/wizards.xml")) {
            Files.copy(in, new File(HOME.getRoot(), "wizards.xml").toPath());
        }
        System.setProperty("LISA_HOME", HOME.getRoot().getPath());
    }

    @Test
    public void theListsHoldTheClassesOfTheTree() {
        Set<String> steps = tree("nodes");
        // the end steps belong to the step editor itself, no list offers them
        steps.removeAll(Arrays.asList(Abend.class.getName(), NormalEnd.class.getName(), AbortStep.class.getName()));
        assertEquals(steps, listed(StepInformation.getStepDetails()));
        // a step the file does not name lands under Custom: only the custom steps may be there
        assertEquals(new TreeSet<String>(Arrays.asList(Intersections.getNodesInCategory(StepInformation.CAT_STEP_CUST_NODES))),
                listed(Collections.singletonMap("", StepInformation.getStepDetails().get(ModuleCore.resources.get("lisa.step.category.custom")))));
        assertEquals(tree("filters"), listed(filters()));
        assertEquals(tree("asserts"), listed(AssertControllerBase.getAssertsDetails()));
        assertEquals(tree("datasets"), listed(DataSetController.getDataSetDetails()));
        assertEquals(tree("companions"), listed(CompanionController.getCompanionDetails()));
        assertNotNull("no property reader companion", CompanionController.getPropReaderInfo());
    }

    @Test
    public void eachListedClassLoadsAsItsKind() throws Exception {
        assertKind(TestNode.class, StepInformation.getStepDetails());
        assertKind(FilterInterface.class, filters());
        assertKind(Assertion.class, AssertControllerBase.getAssertsDetails());
        assertKind(DataSet.class, DataSetController.getDataSetDetails());
        assertKind(CompanionInterface.class, CompanionController.getCompanionDetails());
    }

    private static void assertKind(Class<?> kind, Map<String, List<FullTypeExplain>> lists) throws Exception {
        for (String type : listed(lists)) {
            assertTrue(type, kind.isAssignableFrom(Class.forName(type)));
        }
    }

    private static Map<String, List<FullTypeExplain>> filters() {
        Map<String, List<FullTypeExplain>> filters = new HashMap<String, List<FullTypeExplain>>(FilterController.getFiltersDetails());
        // the menu shows the Pathfinder filters only where that feature is licensed
        filters.put(FilterController.CAT_FILTER_PATHFINDER, FilterController.PathfinderFilters);
        return filters;
    }

    private static Set<String> tree(String kind) {
        return new TreeSet<String>(Arrays.asList(StrUtil.makeArrayFromCommas(Intersections.getTypeMap().getProperty(kind))));
    }

    private static Set<String> listed(Map<String, List<FullTypeExplain>> lists) {
        Set<String> types = new TreeSet<String>();
        for (List<FullTypeExplain> list : lists.values()) {
            for (FullTypeExplain fte : list) {
                types.add(fte.getType());
            }
        }
        return types;
    }
}
