package com.obvelor.lisa.resultset.html;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates the TRResultSetCaches.
 */
@Filter(
        nameKey = "com.obvelor.lisa.resultset.html.FilterTRResultSetCacheGenerator.name",
        descriptionKey = "com.obvelor.lisa.resultset.html.FilterTRResultSetCacheGenerator.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = "html",
        controller = "com.obvelor.lisa.editor.FilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor"
)
public class FilterTRResultSetCacheGenerator extends FilterBaseImpl {
    /**
     * The logger instance.
     */
    protected static Log log = LogFactory.getLog
        ("com.obvelor.lisa.resultset.html.FilterTRResultSetCacheGenerator"); // NOI18N

    /**
     * key to hold the result set cache inside the test state.
     */
    public static String PROPKEY_PARAM = "prop"; // NOI18N

    /**
     * Parameter.
     */
    @NonNls
    public static String TABLEQ_PARAM = "tableQ"; // NOI18N

    /**
     * Parameter.
     */
    @NonNls
    public static String SPECQ_PARAM = "specQuery"; // NOI18N

    /**
     * PROPKEY_PARAM_DESC.
     */
    public static String PROPKEY_PARAM_DESC =
        ModuleLegacy.resources.get("test.ftrsccg.propkeydesc");

    /**
     * Description of the parameter.
     */
    public static String TABLEQ_PARAM_DESC =
        ModuleLegacy.resources.get("test.ftrsccg.tableqdesc");

    /**
     * Description of parameter.
     */
    public static String SPECQ_PARAM_DESC =
        ModuleLegacy.resources.get("test.ftrsccg.specqdesc");

    /**
     * Delimiter for queries.
     */
    public static final String SPECQ_DELIM = "|"; // NOI18N

    private String propertyKey = null;
    private String tableQ = null;
    // the pipe delim based table queries.
    private String specQueries = null;

    /** {@inheritDoc} */
    public String getTypeName() {
        return ModuleLegacy.resources.get("test.ftrsccg.typeNameMsg");
    }

    /**
     * Gets the parameters.
     *
     * @return ParameterList
     */
    @Override
	public ParameterList getParameters() {
        final ParameterList p = new ParameterList();
        p.addParameter(new Parameter(
            PROPKEY_PARAM_DESC, PROPKEY_PARAM,
            propertyKey, TestExec.PROPERTY_PARAM_TYPE));

        p.addParameter(new Parameter(
            TABLEQ_PARAM_DESC, TABLEQ_PARAM,
            tableQ, String.class));

        p.addParameter(new Parameter(
            SPECQ_PARAM_DESC, SPECQ_PARAM,
            specQueries, String.class));

        return p;
    }

    /**
     * Initialize the parameters.
     *
     * @param e The filter element.
     * @throws TestDefException on error.
     */
    @Override
	public void initialize(Element e) throws TestDefException {
        propertyKey = XMLUtils.getAttributeOrChildText(e, PROPKEY_PARAM);

        // Older test cases stored the key as "propKey".
        if (StrUtil.isEmpty(propertyKey)){
            log.warn("You should save your test case now as it was created in an older version of LISA."); // NOI18N
            propertyKey = XMLUtils.getAttributeOrChildText(e, "propKey");
        }
        tableQ = XMLUtils.getAttributeOrChildText(e, TABLEQ_PARAM);
        specQueries = XMLUtils.getAttributeOrChildText(e, SPECQ_PARAM);

        // All three values are required; a missing one fails test loading rather than the run.
        if (StrUtil.isEmpty(propertyKey)
                || StrUtil.isEmpty(tableQ)
                || StrUtil.isEmpty(specQueries)) {
            throw new TestDefException(
                ModuleLegacy.resources.get("test.ftrsccg.needstuff"), null);
        }
    }

    /**
     * Initialize the parameters.
     *
     * @param p The parameters.
     * @throws TestDefException on error.
     */
	public void initialize(ParameterList p) throws TestDefException {
        propertyKey = p.getParameterValue(PROPKEY_PARAM);
        tableQ = p.getParameterValue(TABLEQ_PARAM);
        specQueries = p.getParameterValue(SPECQ_PARAM);

        if (StrUtil.isEmpty(propertyKey)
                || StrUtil.isEmpty(tableQ)
                || StrUtil.isEmpty(specQueries)) {
            throw new TestDefException(
                ModuleLegacy.resources.get("test.ftrsccg.needstuff"), null);
        }
    }

    /** {@inheritDoc} */
    @Override
	public boolean subPreFilter(final TestExec ts) throws TestRunException {
        return false;
    }

    /**
     * Does the filter function.
     *
     * @param ts TestExec
     * @return boolean
     * @throws TestRunException on error.
     */
    @Override
	public boolean subPostFilter(final TestExec ts) throws TestRunException {
        try {
            String parsedQ = null;
            String parsedTableQ = null;

            // safeString guards against a null response before HTML parsing.
            final String html = StrUtil.safeString(getValueToFilter(ts));

            final Document doc = XMLUtils.openHTMLDocFromStrBuffer(html);

            if (StrUtil.isEmpty(propertyKey)) {
                throw new Exception(
                		ModuleCore.resources.get("autogen.resultset.html.FilterTRResultSetCacheGenerator.str.2"));
            }

            if (StrUtil.isEmpty(tableQ)) {
                throw new Exception(
                		ModuleCore.resources.get("autogen.resultset.html.FilterTRResultSetCacheGenerator.str.3"));
            }

            // Queries are expanded against test state at run time, so they may contain property
            // references; the raw values remain stored for saving.
            parsedTableQ = ts.parseInState(tableQ);

            if (StrUtil.isEmpty(specQueries)) {
                throw new Exception(
                		ModuleCore.resources.get("autogen.resultset.html.FilterTRResultSetCacheGenerator.str.4"));
            }

            parsedQ = ts.parseInState(specQueries);

            // The cache is built eagerly here; the whole table is scanned during this constructor.
            final TRResultSetCache trsc = new TRResultSetCache(
                parsedTableQ,
                (ArrayList) getSpecQueryList(parsedQ),
                doc
            );

            // Stores the cache object itself, not text, under the configured property name for
            // later steps.
            ts.setStateValue(propertyKey, trsc);
        } catch (Exception e) {
            // Any failure, including a missing table, is rethrown as a run exception with the
            // original cause attached.
            throw new TestRunException(
                ModuleLegacy.resources.get("test.ftrsccg.needstuff.ex"), e);
        }

         // Post filter only reads the response and never alters it.
         return false; // we don't mess with the response.
    }

    /**
     * Creates the SpecHolder list for processing.
     *
     * @param parsedQ The pipe delimited spec queries.
     * @return Collection
     */
    private Collection getSpecQueryList(final String parsedQ) {
        if (parsedQ == null) {
            return null;
        }

        final ArrayList out = new ArrayList();

        // Splits on "|" and drops empty tokens, so "1.href.A[0]||2.x.TD[1]" yields two specs; each
        // token must parse as a spec or SpecQHolder throws.
        final StringTokenizer st = new StringTokenizer(parsedQ, SPECQ_DELIM);

        String spec = null;
        while (st.hasMoreElements()) {
            spec = (String) st.nextElement();
            out.add(new SpecQHolder(spec));
        }

        return out;
    }

    /**
     * Gets the property key, which is the name of the variable
     * containing the result set cache.
     *
     * @return Returns the key.
     */
    public String getPropertyKey() {
        return propertyKey;
    }

    /**
     * Sets the property key, which is the name of the variable
     * containing the result set cache.
     *
     * @param key The key to set.
     */
    public void setPropertyKey(String key) {
        propertyKey = key;
    }

    /**
     * Gets the query specs, a pipe delimited string of integers and
     * DOM paths.
     *
     * @return Returns the qspecs.
     */
    public String getSpecQueries() {
        return specQueries;
    }

    /**
     * Sets the query specs, a pipe delimited string of integers and
     * DOM paths.
     *
     * @param specs The qspecs to set.
     */
    public void setSpecQueries(String specs) {
        specQueries = specs;
    }

    /**
     * Gets the table searching query to find the table
     * to extract values from.
     *
     * @return Returns the q for the table.
     */
    public String getTableQ() {
        return tableQ;
    }

    /**
     * Sets the table searching query to find the table
     * to extract values from.
     *
     * @param q The q for the table.
     */
    public void setTableQ(String q) {
        tableQ = q;
    }
}
