package com.obvelor.lisa.junit;

import java.io.PrintStream;

import junit.framework.TestResult;

/**
 * The JUnit text printer, with the summary print made callable from the LISA JUnit step and
 * editor, which run the suite themselves and then print the result into their response buffer.
 */
public class ResultPrinter extends junit.textui.ResultPrinter {

    public ResultPrinter(PrintStream writer) {
        super(writer);
    }

    /**
     * Print the run time, the errors, the failures and the closing summary of a finished run.
     */
    public synchronized void print(TestResult result, long runTime) {
        // The same order as the text runner's summary. runTime is in milliseconds, as junit's
        // printHeader formats it.
        printHeader(runTime);
        printErrors(result);
        printFailures(result);
        printFooter(result);
    }
}
