/*
 * Runnable that performs one tail-file check on its own thread. The constructor copies the
 * assertion's timing strings unchanged and resolves state references in the file name and
 * expression, and run passes them all to FileWatcherAssertion.evaluateFile. The outcome goes back
 * through the test's state under a hidden key suffixed with fileToWatchKey: "true" when the
 * expression matched, "false" when it did not.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.test.TestExec;

class FileTailThread implements Runnable {
	private static org.apache.commons.logging.Log cat =
		org.apache.commons.logging.LogFactory.getLog(FileTailThread.class.getName());

	private TailFileAssertion assertion               = null;
    private String delayTime                          = null;
    private String timeBetweenChecks                  = null;
    private String timeout                            = null;
    private String fileToWatch                        = "";
    private String expression                         = "";
    private String fileToWatchKey                     = null;
    private TestExec currentTest                      = null;
    private boolean ignoreExistingContent;

    /**
     * File and expression are resolved here, so the state at construction decides them; the timing
     * strings are resolved later, inside evaluateFile.
     */
    public FileTailThread(TailFileAssertion assertion, TestExec currentTest, String fileToWatchKey, boolean ignoreExistingContent) {
    	 this.assertion  = assertion;
    	 delayTime        = assertion.getDelayTime();
    	 timeBetweenChecks = assertion.getTimeBetweenChecks();
    	 timeout           = assertion.getTimeout();
    	 fileToWatch       = currentTest.parseInState(assertion.getFileToWatch());
    	 expression        = currentTest.parseInState(assertion.getExpression());
    	 this.currentTest  = currentTest;
    	 this.fileToWatchKey = fileToWatchKey;
    	 this.ignoreExistingContent = ignoreExistingContent;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
    	 try {
    	   	// The assertion's own values list is passed, so the contents seen are written into it;
    	   	// evaluateFile synchronizes on that list.
    	   	boolean matchFound = FileWatcherAssertion.evaluateFile(this.currentTest, fileToWatch, expression, delayTime, timeout, timeBetweenChecks, null, assertion.getValues(), ignoreExistingContent);
             if (matchFound) {
                 currentTest.setStateValue("lisa.hidden.TailFile.FAIL.TEST" + fileToWatchKey, "true");
             }
             else {
                 currentTest.setStateValue("lisa.hidden.TailFile.FAIL.TEST" + fileToWatchKey, "false");
             }
         }
         catch (Exception e) {
        	 // Any exception, such as the file not existing, is only logged, and the state key is
        	 // then left unset.
        	 cat.error(e);
         }

    }


}
