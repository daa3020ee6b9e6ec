package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.AbstractMobileRecorder;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;

import java.awt.Frame;
import java.io.File;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Every mobile-specific type used by core code is reached through this interface, whose
 * implementation comes from the mobile module.
 */
public interface MobileHelper extends ModuleHelper {

	// The class instance is loaded from a specific module
    public static final String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.mobile.helpers.MobileHelperImpl";

    /**
     * This is the key under which the web driver is kept in the test state.
     */
    public static final String WEB_DRIVER_STATE_KEY = "_webDriver";

    /**
     * The name is looked up from the core resource bundle when the interface is initialized, so
     * the core module's resources must be available by then.
     */
    @NonNls public static final String APPIUM_WEB_ELEMENT_NODE = ModuleCore.resources.get("com.obvelor.lisa.mobile.appium.WebElementNode.name", new String[0]);

    /**
    * Creates a MobileRecorder with various input arguments.
    *
    * @param frame the Container that the Mobile Recorder will be a part of
    * @param testEditor TestCaseEditor that owns this MobileRecorder
    * @return a MobileRecorder
    */
    public AbstractMobileRecorder createMobileRecorder(Frame frame, TestCaseEditor testEditor);

    /*
     * Generates steps from the the preselected test.
     *
     * @param editor the test case that will have steps added to it
     */
    public void generateMobileSteps(TestCaseEditor editor);

    /**
     * Get a mapping between device IDs and their information
     * @return The device IDs mapped to their information
     */
    public Map<String, MobileDeviceInfo> getAttachedMobileDevices();

    /**
     * Start the Appium AppCrawler process.
     * @return true if it was able to go into crawler mode.
     */
    public boolean startAppCrawler(JFrame frame);

    /**
     * Stop AppCrawler.
     */
    public void stopAppCrawler();

    /**
     * Get the number of visited pages.
     *
     * @return an int representing he number of visited pages.
     */
    public int getVisitedPages();

    /**
     * Get the file extension for stored appcrawler files.
     *
     * @return the extension to use.
     */
    public String getGraphFileExtension();

    /**
     * Check if a test is a mobile test.
     * @param testCase The test to check.
     * @return true if the test is a mobile test. Otherwise false.
     */
    public boolean isMobileTest(TestCase testCase);

    /**
     * verify that the file is a file that contents Mobile Tests
     * @param String suiteFile
     * @return true if it is a valid mobile suite file
     */
    public boolean isMobileSuiteFile(String suiteFile);

    /**
     * verify that a specific file is a test file that contains mobile test
     * @param File testFile
     * @return true if it is a valid mobile test file
     */
    public boolean isMobileTestFile(File testFile);

    /**
     * These two overloads mirror the two ways a capacity validator can be staged.
     */
    public MobileCapacityValidatorHelper createCapacityValidator(String plan, ModelArchive model);
    public MobileCapacityValidatorHelper createCapacityValidator(Project project, File planFile);

    /**
     * Returns whether the given model archive holds a mobile test.
     */
    public boolean isMobileArchive(ModelArchive model);

    /**
     * Import and merge mobile test files from other project folder when source control is enabled.
     * @param importFile
     */
	public void mergeTests(File importFile);

}
