/*
 * Expands {{name}} references in a state-holding test executor: each test builds a fresh executor
 * with makeSimpleTestExec, fills its state with setStateValue and checks what parseInState or
 * parseInStateControlNesting returns. The tests cover nested expansion, unknown names, expressions
 * and a property that names itself.
 */
package com.obvelor.lisa.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.test.TestExec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The {{property}} substitution every step and every command-line value goes through
 * (TestExec.parseInState).
 */
public class PropertySubstitutionTest {

    @BeforeClass
    public static void home() throws Exception {
        // Runs once before any test in the class, so every executor is made after the shared
        // fixture home is set up.
        RunnerFixture.home();
    }

    @Test
    public void propertiesAreSubstitutedAndNested() {
        TestExec ts = TestExec.makeSimpleTestExec();
        ts.setStateValue("host", "localhost");
        ts.setStateValue("port", "8080");
        // This value holds two more properties, so reading url means a second pass of
        // substitution.
        ts.setStateValue("url", "http://{{host}}:{{port}}/x");
        // The value of this property is itself a property name, used by the {{{{which}}}} case.
        ts.setStateValue("which", "port");

        // a value holding properties is expanded in turn
        assertEquals("GET http://localhost:8080/x", ts.parseInState("GET {{url}}"));
        // a property name built from another property
        assertEquals("8080", ts.parseInState("{{{{which}}}}"));
        // an unknown property is left as written
        assertEquals("{{nobody}} at localhost", ts.parseInState("{{nobody}} at {{host}}"));
        // an expression
        assertEquals("3", ts.parseInState("{{=1+2}}"));
    }

    @Test
    public void aPropertyThatNamesItselfStopsAtTheNestingLimit() {
        TestExec ts = TestExec.makeSimpleTestExec();
        // Every expansion of loop yields one more "a" followed by {{loop}} again, so expansion can
        // only end at the nesting limit.
        ts.setStateValue("loop", "a{{loop}}");
        String s = ts.parseInState("{{loop}}");
        assertTrue(s, s.startsWith("aaa") && s.endsWith("{{loop}}"));
        // The number of leading "a"s equals the number of expansions, so the first "{{" sits at
        // that index; after three expansions the string is "aaa{{loop}}" and the index is 3.
        int as = s.indexOf("{{");
        assertTrue("depth " + as, as > 1 && as <= TestExec.MAX_DEPTH + 1);
    }

    @Test
    public void nestingControlLeavesNestedValuesAsWritten() {
        TestExec ts = TestExec.makeSimpleTestExec();
        ts.setStateValue("host", "localhost");
        ts.setStateValue("url", "http://{{host}}/x");
        // With nesting off, the value of url is returned as stored; with nesting on, its {{host}}
        // is expanded too.
        assertEquals("http://{{host}}/x", ts.parseInStateControlNesting("{{url}}", false));
        assertEquals("http://localhost/x", ts.parseInStateControlNesting("{{url}}", true));
    }
}
