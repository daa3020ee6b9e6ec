/*
 * Keeps a stack of TestExec objects for each thread, stored as a thread property under a fixed
 * key, so nested executions can push, read and pop the current one. A push must come before a pop
 * or get for a value to be found; pop and get return null on an empty or absent stack. The getter
 * can fall back to the TestExec of the currently showing test case editor.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;

import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * Test execution helpers.
 *
 */
public final class TestExecHelper
{

    private static final Logger logger = Logger.getLogger(TestExecHelper.class);

    private TestExecHelper()
    {
        // no-op
    }

    /**
     * The thread-property key under which each thread's stack lives; push, pop and get all read
     * it, so changing it in one place would split them apart.
     */
    private static final String CURRENT_THREAD_CONTEXT_TEST_EXEC_STACK_KEY = "CurrentThreadContextTestExecStack";

    @SuppressWarnings("unchecked")
    public static void pushCurrentThreadContextTestExec(final TestExec testExec)
    {
        // Null is rejected, so pushes from here never put null on the stack, and a null from pop
        // or get means the stack was empty or absent.
        if (testExec == null)
        {
            throw new NullPointerException("testExec");
        }

        Stack<TestExec> testExecStack = (Stack<TestExec>) Environment.getThreadProperty(CURRENT_THREAD_CONTEXT_TEST_EXEC_STACK_KEY);
        if (testExecStack == null)
        {
            testExecStack = new Stack<TestExec>();
            // create the stack for this thread on first use
            Environment.setThreadProperty(CURRENT_THREAD_CONTEXT_TEST_EXEC_STACK_KEY, testExecStack);
        }

        // push the TestExec and return
        testExecStack.push(testExec);

        if (logger.isDebugEnabled())
        {
            logger.debug("pushCurrentThreadContextTestExec(): currentThread=" + Thread.currentThread().getName() + ", testExec=" + testExec + ", stackSize=" + testExecStack.size());
        }
    }

    @SuppressWarnings("unchecked")
    public static TestExec popCurrentThreadContextTestExec()
    {
        TestExec testExec = null;
        int stackSize = 0;
        // A missing or empty stack is not an error; pop then returns null and logs a size of 0.
        Stack<TestExec> testExecStack = (Stack<TestExec>) Environment.getThreadProperty(CURRENT_THREAD_CONTEXT_TEST_EXEC_STACK_KEY);
        if (testExecStack != null && !testExecStack.isEmpty())
        {
            testExec = testExecStack.pop();
            stackSize = testExecStack.size();
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("popCurrentThreadContextTestExec(): currentThread=" + Thread.currentThread().getName() + ", testExec=" + testExec + ", stackSize=" + stackSize);
        }

        return testExec;
    }

    @SuppressWarnings("unchecked")
    public static TestExec getCurrentThreadContextTestExec(final boolean includeCurrentTestCaseEditorTestExec)
    {
        TestExec testExec = null;
        int stackSize = 0;

        Stack<TestExec> testExecStack = (Stack<TestExec>) Environment.getThreadProperty(CURRENT_THREAD_CONTEXT_TEST_EXEC_STACK_KEY);
        if (testExecStack != null && !testExecStack.isEmpty())
        {
            // peek reads the top without removing it, so repeated calls return the same TestExec
            // until it is popped.
            testExec = testExecStack.peek();
            stackSize = testExecStack.size();
        }

        // The editor fallback is only tried when the thread has no stacked TestExec and the caller
        // asks for it; a stacked one always wins.
        if (testExec == null && includeCurrentTestCaseEditorTestExec)
        {
            testExec = getCurrentTestCaseEditorTestExec();
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("getCurrentThreadContextTestExec(): currentThread=" + Thread.currentThread().getName() + ", testExec=" + testExec + ", stackSize=" + stackSize);
        }

        return testExec;
    }

    /**
     * @return The TestExec of the currently showing test case editor.  Returns null if no editor is
     *         currently showing or if it has no test case info.
     */
    public static TestExec getCurrentTestCaseEditorTestExec()
    {
        TestExec testExec = null;
        // Any exception from the editor lookup is logged and swallowed, so the caller sees null
        // instead of a failure.
        try
        {
            TestCaseEditor testCaseEditor = TestCaseEditor.getShowingInstance();
            if (testCaseEditor != null)
            {
                TestCaseInfo testCaseInfo = testCaseEditor.getTestCaseInfo();
                if (testCaseInfo != null)
                {
                    testExec = testCaseInfo.getTestExec();
                }
            }
        }
        catch (Exception e)
        {
            // Just in case
            logger.error("Unexpected exception getting current TestExec.", e);
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("getCurrentTestExec(): testExec=" + testExec);
        }

        return testExec;
    }

}
