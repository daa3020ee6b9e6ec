/*
 * Renders a SuiteInfo as a short string holding its name and id, as one link in a chain of
 * converters that passes any other object to its successor.
 */
package com.obvelor.lisa.testing;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.helpers.NullToStringConverter;
import com.obvelor.util.helpers.ObjectToStringConverter;
import com.obvelor.util.helpers.ToStringConverter;

/**
 * SuiteInfo implementation of the StringConverterSPI
 */
public class SuiteInfoToStringConverter extends ToStringConverter {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    public SuiteInfoToStringConverter(ToStringConverter successor) {
        super(successor);
    }


    /**
     * Builds the chain in order: this converter, then the null handler, then the generic object
     * handler with no further successor.
     */
    public static SuiteInfoToStringConverter buildSuiteInfoConverter() {
        return new SuiteInfoToStringConverter(new NullToStringConverter(new ObjectToStringConverter(null)));
    }

    /**
     * @see com.obvelor.util.helpers.ToStringConverter#isHandler(java.lang.Object)
     */
    @Override
    protected boolean isHandler(Object obj) {
        // Claims only non-null SuiteInfo instances; everything else goes down the chain.
        return obj == null ? false : obj instanceof SuiteInfo;
    }

    /**
     * @see ToStringConverter#toStringBuilder(java.lang.Object, StringBuilder)
     */
    @Override
    protected StringBuilder toStringBuilder(Object obj, StringBuilder sb) {
        // For example, a suite named Smoke with id 42 yields {Suite  name:Smoke id:42}, with two
        // spaces after Suite because both appended pieces carry one.
        SuiteInfo si = (SuiteInfo)obj;
        sb.append("{Suite "); //$NON-NLS-1$
        sb.append(" name:").append(si.getName()); //$NON-NLS-1$
        sb.append(" id:").append(si.getId()); //$NON-NLS-1$
        sb.append("}"); //$NON-NLS-1$
        
        return sb;
}
}
