/*
 * Editor controller that writes the filter's settings as XML by passing its parameter list to
 * TimeStampFilter.writeXML, so both share one tag layout.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;

/**
 * Controller for {@link TimeStampFilter}.
 */
public class TimeStampFilterController extends FilterController {

    @NonNls public static final String CLASS = "com.obvelor.lisa.test.TimeStampFilterController";

    public void writeSubXML(PrintWriter os) {
        ParameterList pl = getParameters();
        TimeStampFilter.writeXML(os, pl);
    }
}
