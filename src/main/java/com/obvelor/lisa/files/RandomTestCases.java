/*
 * Defines a JUnit 3 test class of one hundred no-argument test methods whose outcomes are fixed by
 * their bodies alone. Before each test, setUp pauses for 250 milliseconds. 55 methods call fail
 * with the message under the resource key ending in str.0, test 9 throws a RuntimeException with
 * the message under the key ending in str.1, and the other 44 have empty bodies and pass. Messages
 * come from ModuleCore.resources with an empty argument array, so nothing is substituted into
 * them.
 */
package com.obvelor.lisa.files;

import com.obvelor.lisa.core.ModuleCore;

import junit.framework.TestCase;

/**
 * JUnit 3 runs every public void method whose name starts with test, on a fresh instance, and
 * calls setUp before each one. There is no tearDown and no field, so no state passes between
 * tests.
 */
public class RandomTestCases extends TestCase {
    /**
     * Prepare
     */
    public void setUp() {
        // do a little sleep
        try {
            // This delay runs once per test, so a run of all 100 methods sleeps at least 100 × 250
            // = 25,000 ms. An interrupt only cuts the current pause short, the exception is
            // swallowed, and the test still runs.
            Thread.sleep(250);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * fail throws AssertionFailedError, which JUnit 3 records as a failure rather than an error.
     * The message is looked up at run time, so editing the resource text under this key changes
     * the reported message of all 55 failing tests at once.
     */
    public void testRandomTest0() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest1() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest2() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest3() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    /**
     * An empty test completes without throwing and so counts as a pass, though it still pays the
     * 250 ms setUp delay.
     */
    public void testRandomTest4() {
    }

    public void testRandomTest5() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    /**
     * Tests 6 and 7 are consecutive passes. Each result depends only on its own body, so the order
     * in which JUnit runs the methods does not change any outcome.
     */
    public void testRandomTest6() {
    }

    public void testRandomTest7() {
    }

    public void testRandomTest8() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest9() {
        // Test 9 is the only method that throws something other than an assertion error. JUnit 3
        // reports this RuntimeException as an error, so a run counts 55 failures and 1 error, and
        // this is the only use of the key ending in str.1.
        throw new RuntimeException(ModuleCore.resources.get("autogen.files.RandomTestCases.str.1", new String[0])); //$NON-NLS-1$
    }

    /**
     * From test 10 on, every non-empty body again calls fail with the str.0 message, so test 9 is
     * the single break in that pattern.
     */
    public void testRandomTest10() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest11() {
    }

    public void testRandomTest12() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest13() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest14() {
    }

    public void testRandomTest15() {
    }

    public void testRandomTest16() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest17() {
    }

    public void testRandomTest18() {
    }

    public void testRandomTest19() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest20() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest21() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest22() {
    }

    public void testRandomTest23() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest24() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest25() {
    }

    public void testRandomTest26() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest27() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest28() {
    }

    public void testRandomTest29() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest30() {
    }

    /**
     * Passes and failures alternate irregularly, so the status of a given test number can only be
     * read from its body. Test 31 fails, and tests 32 and 33 pass.
     */
    public void testRandomTest31() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest32() {
    }

    public void testRandomTest33() {
    }

    public void testRandomTest34() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest35() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest36() {
    }

    public void testRandomTest37() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest38() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest39() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest40() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest41() {
    }

    public void testRandomTest42() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest43() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    /**
     * Tests 44 through 48 are the longest run of empty, passing methods, five in a row.
     */
    public void testRandomTest44() {
    }

    public void testRandomTest45() {
    }

    public void testRandomTest46() {
    }

    public void testRandomTest47() {
    }

    public void testRandomTest48() {
    }

    /**
     * Tests 49, 50 and 51 fail in a row, right after the five empty tests 44 to 48.
     */
    public void testRandomTest49() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest50() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest51() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest52() {
    }

    public void testRandomTest53() {
    }

    public void testRandomTest54() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest55() {
    }

    public void testRandomTest56() {
    }

    public void testRandomTest57() {
    }

    public void testRandomTest58() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest59() {
    }

    public void testRandomTest60() {
    }

    public void testRandomTest61() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest62() {
    }

    public void testRandomTest63() {
    }

    /**
     * Tests 64 through 70 are the longest run of failing methods, seven in a row, each with the
     * same str.0 message.
     */
    public void testRandomTest64() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest65() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest66() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest67() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest68() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest69() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest70() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest71() {
    }

    public void testRandomTest72() {
    }

    public void testRandomTest73() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest74() {
    }

    public void testRandomTest75() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest76() {
    }

    public void testRandomTest77() {
    }

    public void testRandomTest78() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest79() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest80() {
    }

    public void testRandomTest81() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest82() {
    }

    public void testRandomTest83() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    /**
     * Tests 83, 84 and 85 fail in succession, and test 86 then passes.
     */
    public void testRandomTest84() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest85() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest86() {
    }

    public void testRandomTest87() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest88() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest89() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest90() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest91() {
    }

    public void testRandomTest92() {
    }

    public void testRandomTest93() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest94() {
    }

    public void testRandomTest95() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    public void testRandomTest96() {
    }

    public void testRandomTest97() {
    }

    /**
     * Test 98 is the last failing method in the class, while its neighbours 96, 97 and 99 pass.
     */
    public void testRandomTest98() {
        fail(ModuleCore.resources.get("autogen.files.RandomTestCases.str.0", new String[0])); //$NON-NLS-1$
    }

    /**
     * The last method, test 99, is empty, so the class ends on a passing test. A new test added
     * here needs the test prefix and a public void no-argument signature for JUnit 3 to pick it
     * up.
     */
    public void testRandomTest99() {
    }
}
