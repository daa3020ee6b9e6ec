package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Instance;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * FilterBaseImpl is a base implementation of FilterInterface.
 * <p> Subclasses do the actual filtering in <code>subPreFilter</code> and
 * <code>subPostFilter</code>. Unless the filter is marked thread safe, these
 * are run under a lock. Properties changed while filtering are reported as an
 * event on the <code>TestExec</code>.
 * <p> By default, a filter is applied against the last response of the
 * <code>TestExec</code>, or against the property named by
 * <code>valueToFilterPropKey</code> when that is set.
 * <p> Filters must have a default constructor and must not be abstract.
 */
public abstract class FilterBaseImpl implements FilterInterface, NameGenerator {

    public static final String PROP_PARAM = "prop";
    public static final String PROP_PARAM_DESC = ModuleLegacy.resources.get("test.fi.propparam");

    @NonNls
    public static String TAG_PARAM = "tag";
    public static String TAG_PARAM_DESC = ModuleLegacy.resources.get("test.fi.tagparam");

    @NonNls
    public static String TAGN_PARAM = "tagn";
    public static String TAGN_PARAM_DESC = ModuleLegacy.resources.get("test.fi.tagcountparam");

    @NonNls
    public static String ATTRIB_PARAM = "attrib";
    public static String ATTRIB_PARAM_DESC = ModuleLegacy.resources.get("test.fi.attribparam");

    @NonNls
    public static String URLENCODE_PARAM = "urlencode";
    public static String URLENCODE_PARAM_DESC = ModuleLegacy.resources.get("test.fi.urlencode");

    @NonNls
    public static String DEFAULT_PARAM = "default";
    public static String DEFAULT_PARAM_DESC = ModuleLegacy.resources.get("test.fi.defparam");

    @NonNls
    public static String ISURL_PARAM = "isurl";
    public static String ISURL_PARAM_DESC = ModuleLegacy.resources.get("test.fi.isurl");

    @NonNls
    public static String VALUETOFILTER_PARAM = "valueToFilterKey";
    public static String VALUETOFILTER_PARAM_DESC = ModuleLegacy.resources.get("test.fi.value2filter");
    public static String VALUETOFILTER_LABEL = ModuleLegacy.resources.get("test.fi.value2filterlabel");

    protected String valueToFilterPropKey;
    protected Boolean isGlobalFilter; // class of filter
    private boolean isThreadSafe = false;
    private ReentrantLock preFilterLock = new ReentrantLock();
    private ReentrantLock postFilterLock = new ReentrantLock();


    public final boolean preFilter(TestExec ts) throws TestRunException {
        Profiler p = null;
        try {
            p = Profiler.start(this, "preFilter");
            // A filter marked thread safe runs without the lock. Otherwise calls on one instance
            // run one at a time. Pre- and post-filtering use separate locks, so a pre and a post
            // call may still overlap.
            if (isThreadSafe()) {
                return subFilter(ts, true);
            } else {
                preFilterLock.lock();
                try {
                    return subFilter(ts, true);
                } finally {
                    preFilterLock.unlock();
                }
            }
        } finally {
            // The profiler is finished even when the filter throws. The null check covers the case
            // where Profiler.start itself failed.
            if (p != null) p.finish(ts);
        }
    }


    public final boolean postFilter(TestExec ts) throws TestRunException {
        Profiler p = null;
        try {
            p = Profiler.start(this, "postFilter");
            if (isThreadSafe()) {
                return subFilter(ts, false);
            } else {
                postFilterLock.lock();
                try {
                    return subFilter(ts, false);
                } finally {
                    postFilterLock.unlock();
                }
            }
        } finally {
            if (p != null) p.finish(ts);
        }
    }


    /**
     * Wraps the subclass filter with property-change tracking. The map is registered before the
     * subclass runs so every property it changes is recorded, and it is unregistered in the
     * finally block even when the subclass throws. The event is raised only when at least one
     * property changed, and the subclass result is returned unchanged.
     */
    private final boolean subFilter(TestExec ts, boolean isPre) throws TestRunException {
        boolean result = false;
        Map<String, String> propChangedMap = new HashMap<String, String>();
        ts.registerPropChangedMap(propChangedMap);
        try {
            result = isPre ? subPreFilter(ts) : subPostFilter(ts);
            if (propChangedMap.size() > 0) {
                String nameLabel = ModuleCore.resources.get("autogen.test.Property.nameLabel");
                final String oldValLabel = ModuleCore.resources.get("autogen.test.FilterExec.oldValLabel");
                final String newValLabel = ModuleCore.resources.get("autogen.test.FilterExec.newValLabel");
                StringBuilder sb = new StringBuilder();
                sb.append("`{");
                for (Map.Entry<String, String> prop : propChangedMap.entrySet()) {
                    // The map value is the old value, so the new value is read back from the
                    // TestExec state here. The two values are joined into one entry with the name,
                    // old and new labels.
                    String newValue = ts.getStringValue(ts.getStateObject(prop.getKey()));
                    sb.append("`!").append(nameLabel).append(": ").append(prop.getKey()).append("`^");
                    sb.append(oldValLabel).append(": ").append(prop.getValue()).append("`^").append(newValLabel).append(": ").append(newValue);
                }
                sb.append("`}");
                String key;
                // A failure while building or raising the event is printed and swallowed, so a
                // filter that did its work is not failed just because reporting went wrong. No
                // event is raised when getTypeName returns null.
                try {
                    key = getTypeName();
                    if (key != null) {
                        String prefix = "[" + (isGlobalFilter() ? TestNode.ASSERT_FILTER_TYPE.GLOBAL : TestNode.ASSERT_FILTER_TYPE.STEP) + " " + (isPre ? TestNode.FILTER_RUN_TYPE.PRE : TestNode.FILTER_RUN_TYPE.POST) + "] ";
                        // The message key depends on the count. One changed property selects
                        // longMsg.2, and two or more select longMsg.1.
                        String msg = ModuleCore.resources.get(propChangedMap.size() > 1 ? "autogen.test.FilterExec.longMsg.1" : "autogen.test.FilterExec.longMsg.2", new Object[]{key, propChangedMap.size()});
                        // 73: event id for properties changed by a filter
                        ts.raiseEvent(TestEvent.EVENT_FILTER_EXECUTED, key, prefix + StrUtil.getEventDataInMaxLen(msg) + sb.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            ts.unregisterPropChangedMap();
        }
        return result;
    }


    /**
     * Method that actually does the pre-filtering.
     *
     * @param ts
     * @throws TestRunException
     */
    public abstract boolean subPreFilter(TestExec ts) throws TestRunException;

    /**
     * Method that actually does the post-filtering.
     *
     * @param ts
     * @throws TestRunException
     */
    public abstract boolean subPostFilter(TestExec ts) throws TestRunException;


    /**
     * No op.  Default implementation is to do nothing.
     *
     * @param e
     * @throws TestDefException
     */
    public void initialize(Element e) throws TestDefException {
    }


    /**
     * Getter for parameters
     *
     * @return null by default
     */
    public ParameterList getParameters() {
        return null;
    }

    /**
     * No op.
     */
    public static void writeXML(PrintWriter pw, ParameterList pl) {
    }


    /**
     * Used to dump the XML that will construct this
     * filter into an XML representation.
     *
     * @param ps Stream to write the Filter XML
     */
    public void writeXML(PrintWriter ps) {
        writeXMLHeader(ps, getClass().getName(), valueToFilterPropKey);
        writeSubXML(ps);
        writeXMLFooter(ps);
    }

    public static void writeXMLHeader(PrintWriter ps, String type, String valueToFilterPropKey) {
        ps.println("      <Filter type=\"" + type + "\">");
        ps.print("        ");
        XMLUtils.streamTagAndChild(ps, VALUETOFILTER_PARAM, valueToFilterPropKey);
    }

    protected void writeSubXML(PrintWriter ps) {
        // Requires getParameters to return a list. The base version returns null, so subclasses
        // that rely on writeXML must override getParameters.
        getParameters().writeSimpleUnsafeXML(ps, 6);
    }

    public static void writeXMLFooter(PrintWriter ps) {
        ps.println("      </Filter>");
        ps.println();
    }

    public void gatherFilterStepConnections(String stepName, ParameterList params, Collection<StepConnection> stepConnections) {
    }


    public String getTypeName() throws Exception {
        return null;
    }

    /**
     * Falls back to "Filter" when getTypeName throws, so a name is always produced. That fallback
     * is also counted as generated in isGeneratedName.
     */
    public String generateName() {
        try {
            return getTypeName();
        } catch (Exception e) {
            return "Filter";
        }
    }

    public boolean isGeneratedName(String name) {
        String typeName = "";
        try {
            typeName = getTypeName();
        } catch (Exception e) {
        }
        String generatedName = generateName();
        return (generatedName != null && generatedName.equals(name)) || (typeName != null && typeName.equals(name)) || "Filter".equals(name);
    }


    public boolean isGlobalFilter() {
        // A null flag means not yet marked, which counts as not global.
        return isGlobalFilter != null ? isGlobalFilter : false;
    }

    public void markFilterAsGlobal(boolean isGlobal) {
        this.isGlobalFilter = isGlobal;
    }


    /**
     * This code processes the passed XML that defines a Filter into Filter insteances
     *
     * @param parent XML element
     * @return Return the accumlated in an indexable list
     * @throws TestDefException Thrown if a problem was encountered
     */
    public static Vector<FilterInterface> loadFilters(Element parent) throws TestDefException {
        Vector<FilterInterface> v = new Vector<FilterInterface>();
        try {
            NodeList nl = parent.getElementsByTagName("Filter");
            Node n = null;
            for (int i = 0; (n = nl.item(i)) != null; i++) {
                if (n.getNodeType() != Node.ELEMENT_NODE) continue;
                // getElementsByTagName returns every descendant, so only Filter elements that are
                // direct children of parent are loaded. Nested ones are skipped.
                if (n.getParentNode().equals(parent)) {
                    Element fxml = (Element) n;
                    FilterInterface f = filterFactory(fxml);
                    // Filters directly under the test case element are global
                    if (parent.getTagName().equals(ModuleCore.resources.get("autogen.editor.TestCaseTypeData.str.3"))) {
                        f.markFilterAsGlobal(true);
                    } else f.markFilterAsGlobal(false);
                    v.addElement(f);
                }
            }
            return v;
        } catch (TestDefException def) {
            throw def;
        } catch (Exception ex) {
            throw new TestDefException(ModuleLegacy.resources.get("test.tc.filterprop"), ex);
        }
    }


    /**
     * The class is loaded through Environment's class loader and built with its no-argument
     * constructor. A class without one, or an abstract class, fails here.
     */
    public static FilterInterface makeFilter(String type, String propKey) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class<?> clzz = Environment.getClassLoader().loadClass(type);
        FilterInterface f = (FilterInterface) clzz.newInstance();
        f.setValueToFilterPropKey(propKey);
        return f;
    }


    /**
     * Create a filter object from the passed xml representation.
     *
     * @param rNode Root node of the filter xml
     * @return A fully realized filter object
     * @throws TestDefException Thrown if a problem was encountered
     */
    public static FilterInterface filterFactory(Element rNode) throws TestDefException {
        try {
            String type = rNode.getAttribute("type");
            if (type == null) {
                throw new TestDefException(ModuleLegacy.resources.get("test.tc.filterprop"), null);
            }
            // The valueToFilterKey child text is set before initialize runs, so initialize can
            // already see it.
            FilterInterface f = makeFilter(type, XMLUtils.findChildGetItsText(rNode, VALUETOFILTER_PARAM));
            f.initialize(rNode);
            return f;
        } catch (TestDefException e) {
            throw e;
        } catch (Exception ex) {
            throw new TestDefException("Filter", ModuleLegacy.resources.get("test.cr.badcreate") + " ", ex);
        }
    }


    /**
     * Chooses the value to be filtered.
     * If <code>valueToFilterPropKey</code> is set then the value returned is
     * the valueToFilterPropKey object value; otherwise, the lastResponse of
     * <code>ts</code> is returned.
     *
     * @param ts
     * @return
     */
    public Object getValueToFilter(TestExec ts) {
        // An empty or null key means the filter works on the last response.
        if (StrUtil.isEmpty(getValueToFilterPropKey())) return ts.getLastResponse();
        return ts.getStateObject(getValueToFilterPropKey());
    }


    /**
     * Provided as a convenience, this method looks up the current
     * <code>TestExec</code> for the calling thread and delegates to
     * <code>getValueToFilter(TestExec ts)</code>. Marks the filter as not thread safe.
     *
     * @return
     */
    public Object getValueToFilter() {
        // Calling this form clears the thread-safe flag. From then on preFilter and postFilter
        // take their lock, because this filter relies on the thread's current TestExec.
        isThreadSafe = false;
        TestExec lastSeenOnThread = Instance.getThisThreadsTestExec();
        // Returns null when no TestExec is bound to the calling thread.
        return lastSeenOnThread == null ? null : getValueToFilter(lastSeenOnThread);
    }


    public String getValueToFilterPropKey() {
        return valueToFilterPropKey;
    }


    public void setValueToFilterPropKey(String valueToFilterPropKey) {
        this.valueToFilterPropKey = valueToFilterPropKey;
    }


    /**
     * Convenience method that converts the data being filtered into a DOM document.
     *
     * @param ts
     * @return
     * @throws TestRunException
     */
    public Document getValueToFilterAsDocument(TestExec ts) throws TestRunException {
        return getLastResponseAsDocument(ts);
    }


    /**
     * Order of sources: the value to filter (a Document is used as is, anything else is parsed
     * from its text). Next comes the cached "DOM" state object. Then the last response is parsed,
     * and finally an empty HTML document is used. The parsed fallback is cached in "DOM" so later
     * filters reuse it.
     */
    public Document getLastResponseAsDocument(TestExec ts) throws TestRunException {
        Document doc;
        try {
            // see if we were given a target to look at
            Object o = getValueToFilter(ts);
            if (o != null) {
                if (o instanceof Document) {
                    doc = (Document) o;
                } else {
                    doc = XMLUtils.openXMLDocFromStrBuffer(o.toString(), true);
                }
            } else {
                doc = (Document) ts.getStateObject("DOM");
                if (doc == null) {
                    if (ts.getLastResponse() != null) {
                        doc = XMLUtils.openXMLDocFromStrBuffer(ts.getLastResponse().toString(), true);
                    } else {
                        doc = XMLUtils.openHTMLDocFromStrBuffer("<html></html>");
                    }
                    ts.setStateValue("DOM", doc, false);
                }
            }
        } catch (Exception ex) {
            throw new TestRunException(ModuleLegacy.resources.get("test.commt.badhtmlparse"), ex);
        }
        return doc;
    }


    public boolean supportsDesignTimeExecution() {
        return true; //DEFAULT
    }


    public boolean supportsDynamicResponseToFilter() {
        return true; //DEFAULT
    }


    public boolean isThreadSafe() {
        return isThreadSafe;
    }


    public void setThreadSafe(boolean threadSafe) {
        isThreadSafe = threadSafe;
    }


    public boolean isScopeLocal() {
        return true;
    }//DEFAULT


    public boolean isScopeGlobal() {
        return false;
    }//DEFAULT

}
