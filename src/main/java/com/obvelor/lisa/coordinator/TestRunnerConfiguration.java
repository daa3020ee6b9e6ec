/*
 * Holds the settings for one test run: a model archive or a staging and test document pair, the
 * registry and coordinator to use, the lab, the credentials, the report path and the update
 * interval. The constructor seeds the staging document and update interval defaults, the setters
 * overwrite fields one by one, and isExecSingleConfigValid checks whether the resulting
 * combination can be run.
 */
package com.obvelor.lisa.coordinator;

/**
 * Used by Test Runner
 *
 *
 */
public class TestRunnerConfiguration
{
    /**
     * This static field is not final, and the constructor copies it, so changing it affects only
     * configurations built afterwards.
     */
    static public int DEFAULT_TEST_UPDATE_INTERVAL = 1;
    /**
     * Because this default is non-null, a new configuration needs only a test document to pass the
     * document check, unless the staging document is set to null.
     */
    public static final String DEFAULT_STAGING_DOCUMENT = "com.obvelor.lisa.files.1user1cycle.stg";

    private String marFile;
    private String stagingDocument;
    private String testDocument;
    private String configFile;
    private String testRegistryName;
    private String coordinatorServerName;
    private String suiteFile;
    private TestRegistry testRegistry;
    private boolean autoStart;
    private int testUpdateInterval;
    private String pluginClassName;
    private String htmlReportPath;

    /**
     * Lab name starts as "Default", while user and password start as null until set.
     */
    private String labName = "Default";
    private String user;
    private String password;
    
    public TestRunnerConfiguration()
    {
        this.stagingDocument = DEFAULT_STAGING_DOCUMENT;
        testUpdateInterval = DEFAULT_TEST_UPDATE_INTERVAL;
    }

    public String getMarFile() { return marFile; }

    public void setMarFile(String marFile) { this.marFile = marFile; }
    
    public String getStagingDocument()
    {
        return stagingDocument;
    }
    
    public void setStagingDocument(String stagingDocument)
    {
        this.stagingDocument = stagingDocument;
    }
    
    public String getTestDocument()
    {
        return testDocument;
    }
    
    public void setTestDocument(String testDocument)
    {
        this.testDocument = testDocument;
    }
    
    public String getConfigFile()
    {
        return configFile;
    }

    public void setConfigFile(String configFile)
    {
        this.configFile = configFile;
    }
    
    public String getTestRegistryName()
    {
        return testRegistryName;
    }
    
    public void setTestRegistryName(String testRegistryName)
    {
        this.testRegistryName = testRegistryName;
    }
    
    public String getCoordinatorServerName()
    {
        return coordinatorServerName;
    }

    public String getPluginClassName() {
        return pluginClassName;
    }

    public void setPluginClassName(String pluginClassName) {
        this.pluginClassName = pluginClassName;
    }

    public void setCoordinatorServerName(String coordinatorServerName)
    {
        this.coordinatorServerName = coordinatorServerName;
    }

    public String getSuiteFile()
    {
        return suiteFile;
    }
    
    public void setSuiteFile(String suiteFile)
    {
        this.suiteFile = suiteFile;
    }
    
    public TestRegistry getTestRegistry()
    {
        return this.testRegistry;
    }
    
    public void setTestRegistry(TestRegistry testRegistry)
    {
        this.testRegistry = testRegistry;
    }

    /**
     * Returns false until setAutoStart(true) is called, since the field is never initialised.
     */
    public boolean getAutoStart()
    {
        return this.autoStart;
    }
    
    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    /**
     * The value is stored as given, with no check, so zero or negative intervals are kept.
     */
    public void setTestUpdateInterval(int testUpdateInterval) {
        this.testUpdateInterval = testUpdateInterval;
    }

    public int getTestUpdateInterval() {
        return testUpdateInterval;
    }

    public void setHtmlReportPath(String htmlReportPath) {
        this.htmlReportPath = htmlReportPath;
    }
    
    public String getHtmlReportPath() {
        return htmlReportPath;
    }
    
    /**
     * Example: coordinator "c1" with no registry gives false even when a mar file is set; no
     * coordinator, a mar file set and no test document gives true; no coordinator, no mar file,
     * the default staging document and no test document gives false.
     */
    public boolean isExecSingleConfigValid() {
        // a coordinator needs a registry
        if (getCoordinatorServerName() != null) {
            if (getTestRegistry() == null) {
                return false;
            }
        }
    
        // A mar file alone is enough, so the staging and test documents are not checked on this
        // path.
        if (getMarFile() != null) {
            return true;
        }
        
        if (getStagingDocument() == null || getTestDocument() == null) {
            return false;
        }
        return true;
    }

    public void setLabName(String labName) {
        this.labName = labName;
    }

    public String getLabName() {
        return labName;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
