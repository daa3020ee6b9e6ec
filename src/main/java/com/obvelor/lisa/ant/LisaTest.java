/*
 * Holds the five string settings (mar, mari, test, suite, stagingDoc) for one test run. They are
 * filled by the constructor or the setters, then normalized in place by setSafeArgs before use.
 * toString produces a localized description from the test value, or from the suite when no test is
 * set.
 */
package com.obvelor.lisa.ant;

import com.obvelor.lisa.core.ModuleCore;

public class LisaTest {
    private String mar;
    private String mari;
    private String test;
    private String suite;
    private String stagingDoc;
    
    public LisaTest() { }
    
    /**
     * The parameters come in a different order from the fields: mari first and mar last. Callers
     * must match this order, because every argument is a String and a swap would not be caught at
     * compile time.
     */
    public LisaTest(String mari, String suite, String test, String stagingDoc, String mar) {
        setMar(mar);
        setMari(mari);
        setTest(test);
        setSuite(suite);
        setStagingDoc(stagingDoc);
    }
    
    public String getMar() {
        return mar;
        
    }
    
    public void setMar(String mar) {
        this.mar = mar;
    }
    
    public String getMari() {
        return mari;
    }
    
    public void setMari(String mari) {
        this.mari = mari;
    }
    
    public String getTest() {
        return test;
    }
    
    public void setTest(String test) {
        this.test = test;
    }
    
    public String getSuite() {
        return suite;
    }
    
    public void setSuite(String suite) {
        this.suite = suite;
    }
    
    public String getStagingDoc() {
        return stagingDoc;
    }
    
    public void setStagingDoc(String stagingDoc) {
        this.stagingDoc = stagingDoc;
    }
    
    /**
     * Changes the fields in place. A null, empty or whitespace-only value becomes null. Any other
     * value is replaced by the task's safeArg result, so a second call runs safeArg again on
     * already processed values.
     */
    public void setSafeArgs(JUnitLisaTask junitLisaTask) {
        mar = isEmpty(mar) ? null : junitLisaTask.safeArg(mar);
        mari = isEmpty(mari) ? null : junitLisaTask.safeArg(mari);
        test = isEmpty(test) ? null : junitLisaTask.safeArg(test);
        suite = isEmpty(suite) ? null : junitLisaTask.safeArg(suite);
        stagingDoc = isEmpty(stagingDoc) ? null : junitLisaTask.safeArg(stagingDoc);
    }
    
    private static boolean isEmpty(String string) {
        return string == null || string.trim().length() == 0;
    }
    
    @Override
    public String toString() {
        // The test value wins whenever it is non-null. Otherwise the suite message is used, even
        // if suite is itself null.
        return (test != null
            ? ModuleCore.resources.get("autogen.ant.LisaTest.str.0", new String[]{test})
            : ModuleCore.resources.get("autogen.ant.LisaTest.str.1", new String[]{suite}));
    }
}
