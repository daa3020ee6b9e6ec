/*
 * Mutable holder for the outcome of one test step. It holds the step name, the expected and actual
 * text, the parameters, a result line, the test path, an active flag, the assertion kind and the
 * abort text. It does no validation: the strings start as null and the flag starts false.
 */
package com.obvelor.lisa.testing.suitemon;

public class ExecutionResult{
    private String stepName;
    private String expected;
    private String actual;
    private String params;
    private String testResult;
    private String testPath;
    /**
     * Starts false until set, and is flipped by IgnoreTestCommand to match its runner.
     */
    private boolean isActive;
    private AssertionType assertionType;
    private String abortText;
    
    /**
     * Says whether expected and actual are compared as XML or as plain text.
     */
    public enum AssertionType{
       XML,TEXT
    }
    
    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getExpected() {
        return expected;
    }

    public void setExpected(String expected) {
        this.expected = expected;
    }

    public String getActual() {
        return actual;
    }

    public void setActual(String actual) {
        this.actual = actual;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getTestResult() {
        return testResult;
    }

    public void setTestResult(String line) {
        this.testResult = line;
    }

    public void setAssertionType(AssertionType assertionType) {
        this.assertionType = assertionType;
    }

    public AssertionType getAssertionType() {
        return assertionType;
    }

    public void setTestPath(String testPath) {
        this.testPath = testPath;
    }

    public String getTestPath() {
        return testPath;
    }
    public void setActive(boolean isActive){
        this.isActive=isActive;
    }
    public boolean isActive(){
        return isActive;
    }

    public String getAbortText() {
        return abortText;
    }

    public void setAbortText(String abortText) {
        this.abortText = abortText;
    }
}
