package com.obvelor.lisa.editor;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.HttpWebHelper;
import com.obvelor.lisa.dynexec.CheckInvocationEx;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.CheckResultAny;
import com.obvelor.lisa.test.CheckResultContains;
import com.obvelor.lisa.test.CheckResultPropRegEx;
import com.obvelor.lisa.test.CheckResultRegEx;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.NamedObject;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.SimpleWebAssertion;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepNameChangeListener;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.utils.TailFileAssertion;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.awt.Component;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Controllers are a way to add listeners to an object. They are also used
 * when the editor needs to edit a single item in the XML of the test. Using
 * a controller, a function is exposed that will create an editor for that
 * part of the test, and then bind itself to the model of the test. However
 * as this is a bidirectional connection, these objects should be held
 * lightly, and likely no longer than the lifetime of a single editor.
 */
public abstract class AssertControllerBase
        extends ControllerBase
        implements StepNameChangeListener, Cloneable, NamedObject
{
    private static final HttpWebHelper HTTP_WEB_HELPER = ModuleUtils
            .getModuleHelper(HttpWebHelper.class);

    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.AssertControllerBase");

    private TestNodeInfo       myNode;
    private TestCaseInfo       testCaseInfo;
    private String name;
    private String log;
    private boolean assertTrue = true;
    private String type;
    private String then = "fail";
    private String valueToAssertPropKey;
    private ParameterList      params;
    private boolean            isScopeLocal;
    private boolean            isScopeGlobal;
    private NameType nameType;

    private static Intersections ints = new Intersections("asserts");
    private static Map<String, List<FullTypeExplain>> assertsMap = new LinkedHashMap<String, List<FullTypeExplain>>();
    public static List<FullTypeExplain> htmlFavorites 	= safe(TCWizardsXMLReader.getFTExplainDetails("assert", "html"));
    public static List<FullTypeExplain> jdbcFavorites 	= safe(TCWizardsXMLReader.getFTExplainDetails("assert", "jdbc"));
    public static List<FullTypeExplain> xmlFavorites 	= safe(TCWizardsXMLReader.getFTExplainDetails("assert", "xml"));
    public static List<FullTypeExplain> jsonFavorites 	= safe(TCWizardsXMLReader.getFTExplainDetails("assert", "json"));
    public static List<FullTypeExplain> vseFavorites 	= safe(TCWizardsXMLReader.getFTExplainDetails("assert", "vse"));
    public static List<FullTypeExplain> otherFavorites 	= safe(TCWizardsXMLReader.getFTExplainDetails("assert", "other"));
    public static List<FullTypeExplain> mobileFavorites = safe(TCWizardsXMLReader.getFTExplainDetails("assert", "mobile"));
    public static List<FullTypeExplain> web20Favorites  = safe(TCWizardsXMLReader.getFTExplainDetails("assert", "web20"));
    public static List<FullTypeExplain> customAsserts   = safe(new Intersections("asserts").getFullyTypeExplainListForCustomEntries());
    static {
        assertsMap.put(ModuleCore.resources.get("lisa.assert.category.html"), htmlFavorites);
        assertsMap.put(ModuleCore.resources.get("lisa.assert.category.jdbc"), jdbcFavorites);
        if (TestCaseEditor.shouldEnableWeb20()) {
            assertsMap.put(ModuleCore.resources.get("lisa.assert.category.web20"), web20Favorites);
        }
        assertsMap.put(ModuleCore.resources.get("lisa.assert.category.xml"), xmlFavorites);
        assertsMap.put(ModuleCore.resources.get("lisa.assert.category.json"), jsonFavorites);
        assertsMap.put(ModuleCore.resources.get("lisa.assert.category.vse"), vseFavorites);
        assertsMap.put(ModuleCore.resources.get("lisa.assert.category.other"), otherFavorites);
        assertsMap.put(ModuleCore.resources.get("lisa.assert.category.mobile"), mobileFavorites);
        assertsMap.put(ModuleCore.resources.get("lisa.assert.category.custom"), customAsserts);
    }

    public static Map getAssertsDetails(){
        return assertsMap;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // super.clone() is shallow, so params gets its own copy here; otherwise the clone and the
        // original would edit the same parameter list.
        AssertControllerBase clone = (AssertControllerBase) super.clone();
        if (params != null) {
            clone.params = (ParameterList)params.clone();
        }
        // The clone starts detached from any node and editor, so it can be bound elsewhere without
        // the original's editor still pointing at it.
        clone.myNode = null;
        clone.clearEditor();
        return clone;
    }

    public static Vector migrate(Vector rets, TestNodeInfo n) throws TestDefException
    {
        Vector rinfos = new Vector();
        // A null input gives an empty Vector, never null.
        if(rets == null) {
            return rinfos;
        }
        Enumeration e = rets.elements();
        while(e.hasMoreElements()) {
            Assertion tr = (Assertion)e.nextElement();
            // Legacy mobile assertions are dropped from the step's list of assertions.
            String className = tr.getClass().getName();
            // These two mobile assertion classes are matched by name and skipped, so they never
            // become controllers and vanish from the step when it is saved.
            if (className.equals("com.obvelor.lisa.mobile.AssertScreenElementValue") ||
                    className.equals("com.obvelor.lisa.mobile.AssertContact"))
            {
                cat.info("Removing legacy mobile assertion from test");
                continue;
            }

            // Every remaining assertion must map to a controller class; one unknown class aborts
            // the whole migration with a TestDefException instead of being skipped.
            AssertControllerBase ctrl = (AssertControllerBase)ints.makeControllerForTcClass(tr.getClass());
            if(ctrl == null) {
                throw new TestDefException(ModuleLegacy.resources.get("editor.resulti.notm") + " " + tr.getClass().getName(), null);
            }
            ctrl.migrate(tr);
            ctrl.setEditorTarget(n.getTestCaseInfo(), n);
            rinfos.add(ctrl);
        }
        return rinfos;
    }
    
    public static Vector migrate(Vector rets, TestCaseInfo tci) throws TestDefException
    {
        Vector rinfos = new Vector();
        // A null input gives an empty Vector, never null.
        if(rets == null) {
            return rinfos;
        }
        Enumeration e = rets.elements();
        while(e.hasMoreElements()) {
            Assertion tr = (Assertion)e.nextElement();
            // Unlike the node overload, legacy mobile assertions are not filtered out here, so a
            // test-level one would fail the lookup and abort.
            AssertControllerBase ctrl = (AssertControllerBase)ints.makeControllerForTcClass(tr.getClass());
            if(ctrl == null) {
                throw new TestDefException(ModuleLegacy.resources.get("editor.resulti.notm") + " " + tr.getClass().getName(), null);
            }
            ctrl.migrate(tr);
            // Test-level assertions have no owning node, so the node target stays null.
            ctrl.setEditorTarget(tci, null);
            rinfos.add(ctrl);
        }
        return rinfos;
    }
    
    /**
     * set the default name of this item
     */
    public AssertControllerBase()
    {
        name = "";
    }

    public AssertControllerBase duplicateFor(TestCaseInfo tci, TestNodeInfo ni){
        // The new controller is made for this object's own class, so a subclass duplicates as the
        // same subclass.
        AssertControllerBase ctrl = (AssertControllerBase)ints.makeControllerForTcClass(getClass());
        // Binds to ni's own test case, not to the tci argument; ni must be non-null.
        ctrl.setEditorTarget(ni.getTestCaseInfo(), ni);
        ctrl.name = name;
        ctrl.log = log;
        ctrl.assertTrue = assertTrue;
        ctrl.type = type;
        ctrl.then = then;
        ctrl.valueToAssertPropKey = valueToAssertPropKey;
        // Copies the parameter list rather than sharing it; params must be non-null here or this
        // throws.
        ctrl.params = (ParameterList)params.clone();

        return ctrl;
    }

    /**
     * Get the ControllerFactory for the controllers this
     * one generates. Perhaps they do not generate. In which
     * case, simply return null. By default returns null.
     *
     * @return ControllerFactory  the factory or null
     */
    public ControllerFactory getControllerFactory()
    {
        return null;
    }

    /**
     * Set the object that controllers edit on behalf of. For example,
     * when creating a Controller factory, controllers are built for
     * each plug-in, then asked to generate sub-controllers. To avoid
     * passing the calling editor, we use a setX like this to allow
     * the calling editor to provide the object that this controller
     * should edit. Note that a controller is not required to do
     * anything with the item it is given. In this case, this method
     * should do nothing.
     *
     * @param tci the test case we are editing in
     * @param mynode the test node we will be editing on behalf of
     */
    public void setEditorTarget(TestCaseInfo tci, TestNodeInfo mynode){
        myNode = mynode;
        testCaseInfo = tci;
    }

    /**
     * Migrate info from the given node element into this object.
     *
     * @param assertObj the node element (type unknown here, but really an Assertion)
     */

    public void migrate(Object assertObj){
        Assertion tr = (Assertion)assertObj;
        name = tr.getName();
        assertTrue = tr.isAssertTrue();
        type = tr.getType();
        then = tr.getThen();
        // Log and property key are normalised with safeString, while name, type and then are taken
        // as returned.
        log = StrUtil.safeString(tr.getLog());
        valueToAssertPropKey = StrUtil.safeString(tr.getValueToAssertPropKey());
        // Shares the assertion's parameter list rather than copying it.
        params = tr.getCustomParameters();

        // The scope flags are only set here; no setter changes them afterwards.
        isScopeLocal = tr.isScopeLocal();
        isScopeGlobal = tr.isScopeGlobal();
    }

    /**
     * get the xref information for node redirection
     */
    public Intersections getIntersections()
    {
        return ints;
    }

    /**
     * Creates a new instance of the class named by the type and
     * takes its parameter list. Errors are logged.
     */
    protected void calcParametersForNewType(){
        try {
            // The type must name an Assertion class with a public no-arg constructor; any failure,
            // including a null type, is logged and the old params are kept.
            Assertion cr = (Assertion)Environment.getClassLoader().loadClass(type).newInstance();
            // base param values for the type
            setBaseParamValuesForType(cr);
            params = cr.getCustomParameters();
        } catch(Throwable t) {
            cat.error(ModuleLegacy.resources.get("editor.resulti.baddiscover"), t);
        }
    }

    private void setBaseParamValuesForType(Assertion cr){
        // Only these four types pull assertTrue and then from the new instance; for all others the
        // current values survive a type change.
        if (type.equals(SimpleWebAssertion.class.getName()) ||
                (HTTP_WEB_HELPER != null && type.equals(HTTP_WEB_HELPER.getAssertionLinkCheckerClass().getName()))||
                type.equals(TailFileAssertion.class.getName()) ||
                type.equals(CheckResultRegEx.class.getName())) {
            assertTrue = cr.isAssertTrue();
            then = cr.getThen();
        }
    }

    public void gatherStepConnections(Collection<StepConnection> stepConnections) {
        // Null source step when the assertion belongs to the test case rather than a node.
        String sourceStep = (myNode == null ? null : myNode.getName());
        String description = ModuleCore.resources.get("autogen.editor.AssertControllerBase.str.1", assertTrue?"true":"false");
        StepConnection.assertion(sourceStep, name, then, description, this, stepConnections);
    }


    public void stepNameChanged(String oldName, String newName){
        // safeString keeps a null then from throwing; then only follows the rename when it pointed
        // at the old step name.
        String n = StrUtil.safeString(then);
        if(n.equals(oldName)) {
            then = newName;
            // Assumes the editor is a DefaultAssertEditor that already exists; otherwise this cast
            // or call fails.
            AssertBaseInfoEditor baseInfoEditor = ((DefaultAssertEditor) getEditor()).getBaseInfoEditor(this);
            baseInfoEditor.stepNameChanged(oldName, newName);
        }
    }

    /**
     * Get the property keys (getter) referenced
     */
    public Collection getPropertiesReferenced(){
        Collection c = new LinkedList();
        PropertyUserUtils.fillGettersFromString(c, name);
        PropertyUserUtils.fillGettersFromString(c, log);
        PropertyUserUtils.fillGettersFromString(c, then);
        PropertyUserUtils.fillGettersFromString(c, valueToAssertPropKey);
        PropertyUserUtils.autoFillPropsFromObject(c, params, true);
        return c;
    }

    /**
     * Get the property keys set (none)
     */
    public Collection getPropertiesSet(){
        return new LinkedList();
    }

    public String generateName(){
        // With no test case bound yet, borrows one from the active test case editor; this
        // assignment sticks for later calls.
        if(testCaseInfo == null){
            if(LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel() instanceof TestCaseEditor){
                TestCaseEditor tce = (TestCaseEditor) LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel();
                testCaseInfo = tce.getTestCaseInfo();
            }
        }
        if(testCaseInfo != null){
            // Inside a test case the default name is the friendly type name, e.g. the name
            // registered for CheckResultAny.
            return getTypeName();
        } else {
            return super.generateName();
        }
    }

    public boolean isGeneratedName(String name){
        String typeName = "";
        // getTypeName can throw when type is unset; the empty string then simply never matches.
        try{
            typeName = getTypeName();
        } catch (Exception e){
            //do nothing.
        }

        return generateName().equals(name) || typeName.equals(name) || super.isGeneratedName(name);
    }

    public String createUniqueName(String calculatedName){
        // Empty names are returned as they are, without a uniqueness check.
        if(StrUtil.isEmpty(calculatedName)) {
            return calculatedName;
        }
        // Uniqueness is checked against all assertions of the test case, both test-level and per
        // node.
        return super.createUniqueName(getAllTestCaseAssertions(testCaseInfo), calculatedName);
    }

    public NameType getNameType(){
        return this.nameType;
    }

    public void setNameType(NameType type){
        this.nameType = type;
    }

    /**
     * get the name of the assert check
     */
    public String getName()
    {
        return name;
    }

    /**
     * set the name of the assert
     */
    public void setName(String newname) {
        name = newname;
    }

    /**
     * Show the type of the assertion
     *
     * @return type
     */
    public String getType()
    {
        return type;
    }

    /**
     * Set the type and look up its parameters.
     *
     * @param type the type of result check
     * @see getTypeName
     */
    public void setType(String type)
    {
        this.type = type;
        calcParametersForNewType();
    }

    /**
     * get the friendly type name
     */
    public String getTypeName()
    {
        return ints.getTypeNameForTypeClassName(type);
    }

    /**
     * get the name for display
     *
     * @return name
     */
    public String getEditorName()
    {
        return getName();
    }

    /**
     * what node to execute next, if the result fails. Returns fail by default.
     *
     * @return the node name
     */
    public String getThen()
    {
        return then;
    }

    /**
     * Set the next node to go to on failure.
     *
     * @param then the node name to set
     */
    public void setThen(String then)
    {
        this.then = then;
    }

    /**
     * get the log string
     *
     * @return log string property name (or value)
     */
    public String getLog()
    {
        return log;
    }

    /**
     * Set the log string.
     *
     * @param log the property name (or value) to log
     */
    public void setLog(String log)
    {
        this.log = log;
    }

    /**
     * set the property storing the data to assert
     */
    public void setValueToAssertPropKey(String propKey)
    {
        this.valueToAssertPropKey = propKey;
    }

    public boolean isRenamingAllowed()
    {
        return true;
    }

    public String getElementName()
    {
        return name;
    }

    public void renameElement(String newName)
    {
        name = newName;
    }

    public TestNodeInfo getTestNode()
    {
        return myNode;
    }

    public TestCaseInfo getTestCaseInfo()
    {
        // A bound node wins over the stored test case, so a node moved to another test case
        // reports the new one.
        return myNode != null ? myNode.getTestCaseInfo() : testCaseInfo;
    }

    public ParameterList getCustomParameters()
    {
        return params;
    }

    public String getValueToAssertPropKey()
    {
        return valueToAssertPropKey;
    }

    /**
     * Provide for editors of assertion to be able to set extra info on the assert if needed.
     * @param save - parameter list set by the editor.
     */
    public void setCustomParameters(ParameterList save)
    {
        params = save;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.editor.ControllerBase#writeXML(java.io.PrintWriter)
     */
    public final void writeXML(PrintWriter ps)
    {
        // The common header, then the subclass part, then the closing; the order builds a single
        // well-formed assertion element, and final keeps subclasses from changing it.
        Assertion.writeXMLIntro(
                ps, name, assertTrue, type, log, then, valueToAssertPropKey);
        writeSubXML(ps);
        Assertion.writeXMLFinal(ps);
    }

    /**
     * Writes the type-specific part of the assertion XML.
     */
    protected abstract void writeSubXML(PrintWriter ps);

    /**
     * Create the editor for this assertion's type.
     *
     * @return the editor
     */
    public CustomEditor makeEditor()
    {
        return ints.makeViewerForTcClass(type);
    }

    public static void addFailIfNoResponseAssert(TestNodeInfo tn, TestNodeInfo elseNode)
    {
        addFailIfNoResponseAssert(tn, elseNode, true);
    }
    /**
     * Convenience function; create code for FAIL to step to other step, if no result.
     * This plugs in directly to the controller so the editor will automatically
     * see the results.
     *
     * @param tn node to add it to
     * @param elseNode the then node to tag on failure
     * @param refreshEditor whether to refresh the showing editor
     */
    public static void addFailIfNoResponseAssert(TestNodeInfo tn, TestNodeInfo elseNode, boolean refreshEditor)
    {
        AssertControllerBase ri = new DefaultAssertController();
        // setType runs first because it recalculates params; later setters then override its
        // defaults.
        ri.setType(CheckResultAny.class.getName());
        // Named after setType, since the generated name comes from the type name.
        ri.setName(ri.generateName());
        ri.setEditorTarget(tn.getTestCaseInfo(), tn);
        // assertTrue false with CheckResultAny makes a missing response send the step to elseNode.
        ri.assertTrue = false;
        ri.then = elseNode.getName();
        tn.results.add(ri);
        if(refreshEditor) {
            if (TestCaseEditor.getShowingInstance() != null) {
                TestCaseEditor.getShowingInstance().getModelEditor().refresh();
            }
            // Runs whenever refreshEditor is true, even with no showing editor; the recorder frame
            // must exist.
            TestCaseEditor.getCurrentRecorderFrame().revalidate();
        }
    }

    /**
     * Convenience method to pop up a dialog to generate an assert contains text
     * based on the given text.
     * @param owner Component to be used as the 'owner' or parent of this dialog
     * @param tc the TestCaseInfo where this dialog was invoked from (in order to
     * properly set the then)
     * @param n the TestNodeInfo where this results will be added to
     * @param thisText what the assert is generated from (ie what text must be asserted)
     */
    public static AssertControllerBase genCheckResultContains(Component owner, TestCaseInfo tc, TestNodeInfo n, String thisText)
    {
        GenAssertContainsStringPanel genass = GenAssertContainsStringPanel.doDialog(owner, tc, thisText);
        // A cancelled dialog yields null and nothing is created.
        if(genass == null) {
            return null;
        }
        return genCheckResultContains(n, genass.isAssertTrue(), genass.getAssert(), genass.getAssertNode());
    }

    /**
     * Create the result class.
     */
    public static AssertControllerBase genCheckResultContains(TestNodeInfo n, boolean assertTrue, String thisText, String thenNodeName)
    {
        AssertControllerBase ri = new DefaultAssertController();
        ri.setEditorTarget(n.getTestCaseInfo(), n);
        // setType is called before the parameters, because it replaces params; setting them first
        // would lose them.
        ri.setType(CheckResultContains.class.getName());
        ri.assertTrue = assertTrue;
        ParameterList pl = new ParameterList();
        Parameter p = new Parameter(CheckResultContains.PARAM_DESC, "param", thisText);
        pl.addParameter(p);
        // Replaces the defaults set by setType with just this one parameter.
        ri.setCustomParameters(pl);
        ri.then = thenNodeName;
        return ri;
    }
    public static AssertControllerBase genCheckResultRegEx(TestNodeInfo n, boolean assertTrue, String thisText, String thenNodeName)
    {
        AssertControllerBase ri = new DefaultAssertController();
        ri.setEditorTarget(n.getTestCaseInfo(), n);
        // Its params are replaced below, but as a CheckResultRegEx type it still copies assertTrue
        // and then from a new instance, and both are overwritten afterwards.
        ri.setType(CheckResultRegEx.class.getName());
        ri.assertTrue = assertTrue;
        ParameterList pl = new ParameterList();
        Parameter p = new Parameter(ModuleLegacy.resources.get("test.crregex.regexparam"), "param", thisText);
        pl.addParameter(p);
        ri.setCustomParameters(pl);
        ri.then = thenNodeName;
        return ri;
    }

    /**
     * As assert property expression
     */
    public static AssertControllerBase generateAssertPropertyExpression(TestNodeInfo n, String propKey, String expression, boolean assertTrue, String thenNodeName)
    {
        AssertControllerBase ri = new DefaultAssertController();
        ri.setEditorTarget(n.getTestCaseInfo(), n);
        // Type before parameters, for the same reason as above: setType resets params.
        ri.setType(CheckResultPropRegEx.class.getName());
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(CheckResultPropRegEx.PROP_DESC, "prop", propKey));
        pl.addParameter(new Parameter(CheckResultPropRegEx.PARAM_DESC, "param", expression));
        ri.setCustomParameters(pl);
        ri.assertTrue = assertTrue;
        ri.then = thenNodeName;

        return ri;
    }

    /*
     * Generate an assert screen value.
     */
    public static AssertControllerBase generateAssertScreenValue(TestNodeInfo n, String thenNodeName)
    {
        AssertControllerBase ri = new DefaultAssertController();
        ri.setEditorTarget(n.getTestCaseInfo(), n);
        // This is one of the legacy mobile classes that node migration drops, so such an assertion
        // does not survive a reload.
        ri.setType("com.obvelor.lisa.mobile.AssertScreenElementValue");
        ri.then = thenNodeName;
        ri.setName("Assert Screen Value");
        return ri;
    }

    /**
     * Add a simple web assertion, if needed, to a test case
     */
    public static void addSimpleWebAssertion(TestCaseInfo tci, String onErrorNodeName)
    {
        // At most one SimpleWebAssertion per test case; a second call leaves the existing one
        // untouched.
        if (hasAssertionOfTypeAlready(tci, "com.obvelor.lisa.test.SimpleWebAssertion")) {
            cat.debug("We already have a SimpleWebAssertion defined for this Test Case.");
            return;
        }

        ParameterList	pl 	= new ParameterList();
        pl.addParameter(new Parameter(SimpleWebAssertion.DEFFILTERTHENNODE_DESC, "onErrorNode", onErrorNodeName, TestNode.class));

        AssertControllerBase ai = new DefaultAssertController();
        // setType again runs before setCustomParameters so the onErrorNode parameter is not
        // overwritten.
        ai.setType("com.obvelor.lisa.test.SimpleWebAssertion");
        ai.setCustomParameters(pl);
        tci.assertions.add(ai);
    }

    public static boolean addInvocationAssert(TestNodeInfo n)
    {
        return addInvocationAssert(n, false);
    }

    /**
     * Force or not force as needed. If not forced, will not auto-set unless
     * the node was not migrated.
     */
    public static boolean addInvocationAssert(TestNodeInfo n, boolean force)
    {
        // Without force, migrated nodes keep the assertions they were loaded with.
        if(!force && n.isMigrated()) {
            return false;
        }

        // make sure not already added
        Iterator i = n.results.iterator();
        while(i.hasNext()) {
            AssertControllerBase ri = (AssertControllerBase) i.next();
            // Assumes every result has a non-null type; only one CheckInvocationEx is added per
            // node.
            if(ri.getType().equals(CheckInvocationEx.class.getName())) {
                return false;
            }
        }
        CheckInvocationEx chie = CheckInvocationEx.makeDefault();
        AssertControllerBase ri = new DefaultAssertController();
        ri.setEditorTarget(n.getTestCaseInfo(), n);
        // Filled from a default CheckInvocationEx through migrate rather than setType, so its
        // name, then and params come from that instance.
        ri.migrate(chie);
        n.results.add(ri);
        // Pushes an event so listeners see the new assertion.
        n.evMgr.pushEvent(ri);

        if (TestCaseEditor.getShowingInstance() != null) {
            TestCaseEditor.getShowingInstance().getModelEditor().refresh();
        }

        return true;
    }


    public void setAssertTrue(boolean selected) {
        this.assertTrue = selected;
    }

    public boolean isAssertTrue() {
        return assertTrue;
    }

    public boolean isScopeLocal() {
        return isScopeLocal;
    }

    public boolean isScopeGlobal() {
        return isScopeGlobal;
    }


    public static boolean hasAssertionOfTypeAlready(TestCaseInfo tci, String type)
    {
        return hasAssertionOfTypeAlready(tci.assertions, type);
    }
    private static boolean hasAssertionOfTypeAlready(List assertions, String	type) {
        // A null or empty list means no match.
        if (assertions == null || assertions.size() == 0) {
            return false;
        }

        boolean	found	= false;
        Iterator i 		= assertions.iterator();
        while (!found && i.hasNext()) {
            AssertControllerBase	f 	= (AssertControllerBase)i.next();
            // Compares by class name, and assumes every controller has a type set.
            if (f.getType().equals(type)) {
                found	= true;
            }
        }
        return found;
    }

    public static Collection<Controller> getAllTestCaseAssertions(TestCaseInfo tc) {
        Collection<Controller> assertControllers = new ArrayList<Controller>();
        // A null test case gives an empty collection; null assertion lists are skipped.
        if(tc != null){
            if(tc.assertions != null){
                assertControllers.addAll(tc.assertions);
            }
            if(tc.getNodes() != null){
                for(TestNodeInfo node : tc.getNodes()){
                    if(node.getAssertions() != null){
                        assertControllers.addAll(node.getAssertions());
                    }
                }
            }
        }
        return assertControllers;
    }
}
