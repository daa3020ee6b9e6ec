package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.editor.AbstractSeleniumDlg;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.test.LisaException;

import java.util.List;

/**
 * Service that handles selenium operations.
 * Class instances are loaded from Glass Module, so the implementation of this service is in com.obvelor.lisa.glass.SeleniumHelperImpl. 
 *
 */
public interface SeleniumHelper extends ModuleHelper {

    @NonNls String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";

    /**
     * Loaded by name so that core code does not depend on the module that implements Selenium.
     */
    public static final String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.glass.SeleniumHelperImpl";
    
    public AbstractSeleniumDlg createSeleniumDlg(TestCaseEditor parent);
    
    /**
     * Throws LisaException when the list of Selenium browser types cannot be obtained.
     */
    public List<String> getAvailableSeBrowserTypes() throws LisaException;

}
