package com.obvelor.lisa.editor;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.util.List;

/**
 * One row of {@link NodeMgrURLParamsTM}: a URL or POST parameter of a web step.  The parameter is
 * the step's own object, so editing the row edits the step's request.
 */
public class URLParamsTMEntry
{
    private final String nodeName;
    private final Parameter parameter;

    public URLParamsTMEntry(String nodeName, Parameter parameter)
    {
        this.nodeName = nodeName;
        this.parameter = parameter;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public Parameter getParameter()
    {
        return parameter;
    }

    /**
     * Adds a row for each URL parameter and then each POST parameter of the step.
     *
     * @param rows the rows to add to
     * @param ni the web step
     */
    public static void addParamsFromNode(List rows, TestNodeInfo ni)
    {
        // The step's URL parameters come first, then its POST parameters. Each row holds the
        // step's own Parameter object.
        URLTransParams parts = URLTransParams.getURLTransParams(ni);
        addParams(rows, ni.getName(), parts.getURLParams());
        addParams(rows, ni.getName(), parts.getPOSTParams());
    }

    private static void addParams(List rows, String nodeName, ParameterList params)
    {
        // A missing list adds no rows.
        if (params == null)
            return;
        for (Parameter p : params)
            rows.add(new URLParamsTMEntry(nodeName, p));
    }
}
