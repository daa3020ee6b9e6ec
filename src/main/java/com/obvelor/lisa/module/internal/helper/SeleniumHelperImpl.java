package com.obvelor.lisa.module.internal.helper;

import com.obvelor.lisa.core.helpers.SeleniumHelper;
import com.obvelor.lisa.editor.AbstractSeleniumDlg;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The core module's answers to the Selenium questions of the model editor. The Selenium dialog
 * drives a browser through the Selenium module, which is not part of this build: there is no such
 * dialog (null).
 */
public class SeleniumHelperImpl implements SeleniumHelper {

    private static final Log log = LogFactory.getLog(SeleniumHelperImpl.class);

    public AbstractSeleniumDlg createSeleniumDlg(TestCaseEditor parent) {
        log.warn("The Selenium dialog cannot open: the Selenium module is not installed");
        return null;
    }

    /** @return the browser types named by lisa.selenium.browsers (comma separated) */
    public List<String> getAvailableSeBrowserTypes() throws LisaException {
        List<String> result = new ArrayList<String>();
        for (String b : StrUtil.safeString(Environment.getProperty("lisa.selenium.browsers")).split(",")) {
            if (b.trim().length() > 0) {
                result.add(b.trim());
            }
        }
        return result;
    }
}
