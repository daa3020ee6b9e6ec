package com.obvelor.lisa.module.internal.helper;

import com.obvelor.lisa.core.helpers.MobileCapacityValidatorHelper;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.editor.AbstractMobileRecorder;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;

import java.awt.Frame;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the mobile module, which is not part of this build: the devices, the Appium steps,
 * the mobile recorder and the app crawler belong to it and to the devices attached to a host. So
 * this machine has no attached mobile devices, no test, suite, file or archive is a mobile one,
 * and there is no recorder (null) and no crawler. Capacity validators are the core's own
 * ({@link MobileCapacityValidatorHelperImpl}).
 */
public class MobileHelperImpl implements MobileHelper {

    private static final Log log = LogFactory.getLog(MobileHelperImpl.class);

    public AbstractMobileRecorder createMobileRecorder(Frame frame, TestCaseEditor testEditor) {
        log.warn("Mobile tests cannot be recorded: the mobile module is not installed");
        // Callers get null and must check for it before recording.
        return null;
    }

    public void generateMobileSteps(TestCaseEditor editor) {
        log.warn("Mobile steps cannot be generated: the mobile module is not installed");
    }

    /** @return no devices */
    public Map<String, MobileDeviceInfo> getAttachedMobileDevices() {
        // A new map on each call, so a caller adding to it changes no later answer.
        return new HashMap<String, MobileDeviceInfo>();
    }

    public boolean startAppCrawler(JFrame frame) {
        log.warn("The app crawler cannot start: the mobile module is not installed");
        return false;
    }

    /**
     * Nothing to stop, since startAppCrawler never starts one.
     */
    public void stopAppCrawler() {
    }

    public int getVisitedPages() {
        return 0;
    }

    public String getGraphFileExtension() {
        // No graph files exist without a crawler, so there is no extension (null).
        return null;
    }

    public boolean isMobileTest(TestCase testCase) {
        return false;
    }

    public boolean isMobileSuiteFile(String suiteFile) {
        return false;
    }

    public boolean isMobileTestFile(File testFile) {
        return false;
    }

    public MobileCapacityValidatorHelper createCapacityValidator(String plan, ModelArchive model) {
        // A new validator on each call. It ignores the staging info and asks for one device of any
        // kind.
        return new MobileCapacityValidatorHelperImpl().setStagingInfo(plan, model);
    }

    public MobileCapacityValidatorHelper createCapacityValidator(Project project, File planFile) {
        return new MobileCapacityValidatorHelperImpl().setStagingInfo(project, planFile);
    }

    public boolean isMobileArchive(ModelArchive model) {
        return false;
    }

    public void mergeTests(File importFile) {
        // Nothing is read from the file; only the warning is logged.
        log.warn("Mobile tests in " + importFile + " cannot be merged: the mobile module is not installed");
    }
}
