package com.obvelor.util.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.util.swing.controls.CharsetComboBox;
import com.obvelor.util.test.Assertion;
import com.obvelor.util.test.FilterInterface;

import java.nio.charset.Charset;

/**
 * The services of the test engine that the utility module uses without depending on it.
 */
public interface UtilsHelper extends ModuleHelper {

    /**
     * Tries to detect the encoding of a file, with dialogs parented by the combo box.
     *
     * @return the detected charset, the default charset when none is detected, or null when
     * detection failed with an error
     */
    Charset tryDetect(CharsetComboBox comboBox, String fileName);

    /**
     * @return true if the assertion is a script that sleeps, and so should be ignored
     */
    boolean ignoreSleepingAssertByScript(Assertion assertion);

    /**
     * Appends a warning to sb when the filter is not thread safe.
     */
    void isFilterInterfaceThreadSafe(FilterInterface f, StringBuilder sb);

    /**
     * @return the input as a state integer, or def
     */
    int convertStateInt(Object input, int def);
}
