/*
 * After the step runs, this filter turns elements of the last response, parsed as a DOM document,
 * into state properties. Form inputs become form.field entries, lisaprop tags give explicit
 * name/value pairs, and the first element with one resource-named tag yields its text.
 * parseForProps walks every element in document order and remembers the latest form name, so later
 * inputs are prefixed with it. subPostFilter then stores the collected map. The filter takes no
 * parameters and does nothing before the step.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Filters lisa props
 */
@Filter(
        nameKey = "com.obvelor.lisa.test.FilterLisaProps.name",
        descriptionKey = "com.obvelor.lisa.test.FilterLisaProps.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = {
                "html", "tclevel"
        },
        controller = "com.obvelor.lisa.editor.FilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class FilterLisaProps extends FilterBaseImpl {
    @NonNls
    private static final String LISAPROP = "lisaprop";
    @NonNls
    public static final String NAME = "name";
    @NonNls
    public static final String VALUE = "value";

    private static final Log logger = LogFactory.getLog(FilterLisaProps.class);

    /**
     * type name desc
     */
    public String getTypeName() {
        return ModuleLegacy.resources.get("test.flisaprops.typeNameMsg",
                new String[]{});
    }

    /**
     * parameters
     */
    public ParameterList getParameters() {
        return new ParameterList();
    }

    /**
     * init
     */
    public void initialize(Element e) throws TestDefException {
        // No settings are read from the element, and the class keeps no instance fields, so it is
        // marked thread-safe.
        setThreadSafe(true);
    }

    /**
     * prefilter
     */
    public boolean subPreFilter(TestExec ts) throws TestRunException {
        return false;
    }

    /**
     * post filter - do the goods here
     */
    public boolean subPostFilter(TestExec ts) throws TestRunException {
        try {
            Document doc = getLastResponseAsDocument(ts);
            HashMap props = parseForProps(doc);
            // An empty map skips the store call entirely.
            if ( props.size() > 0 ) // there is something to set
                ts.setStateValues(props, true);
            return false;
        } catch ( Exception e ) {
            throw new TestRunException(ModuleLegacy.resources.get("test.flisaprops.ex", new String[]{}), e);
        }
    }

    /**
     * Fast check response to see if there are any lisa props there
     * anywhere already - will do faster lookups than actually requiring users
     * to go through DOM parsing for our lisaprop tags
     */
    public static boolean doesResponseHaveLisaProps(String resp) {
        // This is a plain, case-sensitive substring test for the lisaprop start tag, with no
        // parsing; parseForProps, by contrast, lower-cases tag names.
        int index = StrUtil.safeString(resp).indexOf("<" + LISAPROP);
        return index > -1;
    }

    /**
     * Parse a doc for form elements as lisaprops to extract
     * Returns a HashMap of lisaprops and their values (as Strings)
     * @return properties
     */
    public static HashMap parseForProps(Document doc) {
        HashMap props = new HashMap();
        String lastForm = "";
        boolean title = false;
        String tag, value, name;
        // The "*" wildcard returns every element in document order, so a form is seen before the
        // inputs that follow it.
        NodeList nl = doc.getElementsByTagName("*");
        for ( int i = 0; i < nl.getLength(); i++ ) {
            Element t = (Element) nl.item(i);
            name = null;
            value = null;
            tag = StrUtil.safeString(t.getTagName()).toLowerCase();
            if ( logger.isDebugEnabled() )
                logger.debug("Examining tag " + tag);

            if ( tag.equals("form") ) {
                // DOM getAttribute gives an empty string for an absent attribute, hence the
                // fallbacks: name, then id, then the literal "form".
                lastForm = StrUtil.safeString(t.getAttribute("name"));
                if ( StrUtil.isEmpty(lastForm) )
                    lastForm = StrUtil.safeString(t.getAttribute("id"));
                if ( StrUtil.isEmpty(lastForm) )
                    lastForm = "form";
            } else if ( tag.equals("input") ) {
                name = t.getAttribute("name");
                value = t.getAttribute("value");

                // An input with no name is keyed by its trimmed value, or else by its type.
                // Example: <input type="submit" value=" Go "> after <form id="login"> becomes
                // login.Go, holding the untrimmed value " Go ". An input before any form gets a
                // leading dot, as in .q.
                if ( StrUtil.isEmpty(name) ) {
                    if ( !StrUtil.isEmpty(value) )
                        name = value.trim();
                    else
                        name = t.getAttribute("type");
                }
                if ( !StrUtil.isEmpty(name) )
                    name = lastForm + "." + name;
            } else if ( tag.equals("lisaprop") ) {
                name = t.getAttribute(NAME);
                value = t.getAttribute(VALUE);
            } else if ( tag.equals(ModuleCore.resources.get("autogen.model.mar.ui.MARInfoEditor.str.5", new String[]{})) && !title ) {
                name = ModuleCore.resources
                        .get("autogen.model.mar.ui.MARInfoEditor.str.5", new String[]{});
                value = StrUtil.safeString(XMLUtils.getChildText(t));
                title = true;
            }

            // Entries without a name are dropped, and a later element with the same name
            // overwrites an earlier one in the map.
            if ( !StrUtil.isEmpty(name) && value != null )
                props.put(name, value);
        }
        return props;
    }

    // This filter runs neither at design time nor against dynamic responses.
    public boolean supportsDesignTimeExecution() {
        return false;
    }

    public boolean supportsDynamicResponseToFilter() {
        return false;
    }
}
