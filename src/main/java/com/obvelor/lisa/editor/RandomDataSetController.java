/*
 * Data set controller that asks for a compact editor and writes its settings as three child tags,
 * type, length and prefix, read from the inherited parameter list.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

/**
 * A one row config dataset editor
 */
public final class RandomDataSetController extends DataSetController {

    @com.obvelor.lisa.annotations.NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Company.  All rights reserved";
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.RandomDataSetController";

    @Override
    public boolean isEditorCompact() {
        return true;
    }

    @Override
    public void writeSubXML(PrintWriter ps) {
        // With no parameter list nothing is written; a missing key passes whatever get returns
        // straight to the tag writer.
        ParameterList plist = super.getParameters();
        if (plist != null) {
            String sType = plist.get("type");
            String sLength = plist.get("length");
            String sPrefix = plist.get("prefix");

            XMLUtils.streamTagAndChild(ps, "type", sType);
            XMLUtils.streamTagAndChild(ps, "length", sLength);
            XMLUtils.streamTagAndChild(ps, "prefix", sPrefix);
        }
    }
}
