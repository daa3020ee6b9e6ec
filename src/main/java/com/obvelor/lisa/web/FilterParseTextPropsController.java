/*
 * Filter controller that reports which properties its parse-text expression sets and writes that
 * expression out as XML. getPropertiesSet and writeSubXML both read the same "param" parameter, so
 * the reported properties and the saved XML come from one value.
 */
package com.obvelor.lisa.web;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.test.FilterParseOutByExpression;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.util.Collection;

/**
 * Filter Parse Text Props Controller
 *
 */
public class FilterParseTextPropsController extends FilterController
{

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.web.FilterParseTextPropsController";

    @Override
    public Collection getPropertiesReferenced()
    {
        return super.getPropertiesReferenced();
    }

    @Override
    public Collection getPropertiesSet()
    {
        // The collection from super is extended in place and returned; an empty param, or one that
        // yields no strings, returns it unchanged.
        Collection c = super.getPropertiesSet();

        ParameterList pl = getParameters();

        String re = pl.getParameterValue("param");

        if (StrUtil.isEmpty(re))
            return (c);

        String strings[] = FilterParseOutByExpression.readParamsStr(re);

        if (strings == null || strings.length == 0)
            return (c);

        for (int i = 0; i < strings.length; i++)
        {
            String s = strings[i];
            // Adds to c the keys found in each parsed expression string.
            TestExec.getKeysFromString(c, s);
        }

        return (c);
    }

    @Override
    public void writeSubXML(PrintWriter ps)
    {
        ParameterList pl = getParameters();

        String re = pl.getParameterValue("param");

        FilterParseOutByExpression.writeXML(ps, re);
    }
}
