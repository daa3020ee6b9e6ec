/*
 * Descriptive accessors for a test case: its name, documentation and paths.
 */
package com.obvelor.lisa.testing;

public interface LisaTestCase {
    String getLisaTestName();

    String getDocumentation();

    String getTestCasePath();

    String getStagingDocPath();

    String getSuitePath();
}
