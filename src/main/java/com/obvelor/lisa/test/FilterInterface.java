package com.obvelor.lisa.test;

import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.util.ParameterList;

import java.io.Serializable;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Filter interface
 */
public interface FilterInterface
        extends
        com.obvelor.util.test.FilterInterface,
        IWriteXML,
        Serializable,
        NamedType {
    /**
     * initialize based on external information
     */
    public void initialize(Element element) throws TestDefException;

    /**
     * pre filter. this filter happens *before* data is acted on by the underlying object.
     * For instance, if the node is Send HTTP URL, you might want to inject a property.
     * <p/>
     * Return true if fast fail, false to indicate to continue processing the next filter
     * or the processing that happens.
     */
    public boolean preFilter(TestExec ts) throws TestRunException;

    /**
     * post filter. this filter happens *after* data is acted on by the underlying object.
     * For instance, if the node is Fetch HTTP URL, you might want to parse some of the content
     * read into properties.
     * <p/>
     * Return true if fast fail, false to indicate to continue processing the next filter
     * or the post processing that happens.
     */
    public boolean postFilter(TestExec ts) throws TestRunException;

    /**
     * @return parameters
     */
    public ParameterList getParameters();

    /**
     * @param name       node name
     * @param pl         parameter list
     * @param steps conn's
     */
    public void gatherFilterStepConnections(String name, ParameterList pl, Collection<StepConnection> steps);

    /**
     * Key of the property the filter reads instead of the response. FilterProperty2Property stores
     * its source property here.
     */
    public String getValueToFilterPropKey();

    /**
     * Sets the key read by getValueToFilterPropKey.
     */
    public void setValueToFilterPropKey(String k);

    /**
     * Does the filter itself support design time execution
     */
    public boolean supportsDesignTimeExecution();

    /**
     * Does the filter itself support dynamic responses.
     */
    public boolean supportsDynamicResponseToFilter();

    /**
     * marks that filter as a global filter
     *
     * @param isGlobal does it?
     */
    public void markFilterAsGlobal(boolean isGlobal);

    /**
     * is this a global filter?
     *
     * @return yea or nay
     */
    public boolean isGlobalFilter();

    /**
     * is this filter a local filter.
     */
    public boolean isScopeLocal();

    /**
     * is this filter a global filter.
     */
    public boolean isScopeGlobal();
}
