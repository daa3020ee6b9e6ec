package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
    Represents a check on data during a test execution
*/
public abstract class Assertion extends com.obvelor.util.test.Assertion implements IWriteXML, NamedType, NameGenerator {

	/**
	   Factory method.  Reads rNode and creates a check object.
	*/
	@SuppressWarnings({"nls"})
	public static Assertion resultFactory (Element rNode) throws TestDefException {
		try {
			// getAttribute returns an empty string, not null, for a missing attribute, so a
			// missing type fails later in class loading and surfaces as the badcreate
			// TestDefException.
			String c = rNode.getAttribute(Assertion.TYPE);
			if (c == null)
				throw new TestDefException(rNode.getAttribute(Assertion.NAME), ModuleLegacy.resources.get("test.cr.notype"), null);
			// map the short type alias to its class
			if (c.equalsIgnoreCase("contains")) {
				c = "com.obvelor.lisa.test.CheckResultContains";
			}
			// The log, then and valueToAssertKey values come from child element text, while name,
			// type and assertTrue come from attributes; assertTrue defaults to true.
			Assertion r = makeResult(c, rNode.getAttribute(Assertion.NAME), XMLUtils
					.findChildGetItsText(rNode, Assertion.LOG), TestExec.convertStateBoolean(rNode
					.getAttribute(Assertion.ASSERT_TRUE), true), XMLUtils.findChildGetItsText(rNode,
					Assertion.THEN), XMLUtils.findChildGetItsText(rNode,
					Assertion.VALUETOASSERTION_PARAM));
			// initialize runs after the common fields are set, so a subclass may read its name or
			// then target while parsing its own XML.
			r.initialize(rNode);
			return r;
		} catch (TestDefException e) {
			throw e;
		} catch (Exception ex) {
			throw new TestDefException(rNode.getAttribute(Assertion.NAME), ModuleLegacy.resources.get("test.cr.badcreate") + " ", ex);
		}
	}

	/**
	   Loads all the result checks from node and returns a Vector of them
	   
	   @param test The test element which the asserts belong to
	   @param node The assert completely encompasing, also may be the test root node 
	   */
	static Vector<Assertion> loadResults (TestCase test, Element node) throws TestDefException {
		// getElementsByTagName searches all descendants, so the parent check below keeps only the
		// direct CheckResult children of node.
		NodeList nl = node.getElementsByTagName("CheckResult");
		Vector<Assertion> v = new Vector<Assertion>();
		// The test case is kept in a static field, so it is shared by every assertion and replaced
		// on each load.
		tc = test;
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					if (n.getParentNode().equals(node)) {
						Element e = (Element) n;
						Assertion r = resultFactory(e);
						// An assertion counts as global only when its parent element has the name
						// given by that resource key; all others are marked local.
						if (e.getParentNode().getNodeName().equals(ModuleCore.resources.get("autogen.editor.TestCaseTypeData.str.3"))) {
							r.markAssertionAsGlobal(true);
						} else {
							r.markAssertionAsGlobal(false);
						}
						v.addElement(r);
					}
				}
			}
		}

		return v;
	}

	/**
	   Creates a check
	*/
	public static Assertion makeResult (String type, String name, boolean assertTrue, String then) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException
	{
		return makeResult(type, name, null, assertTrue, then);
	}

	/**
	   Creates a check, including the state key of the value being checked.
	*/
	public static Assertion makeResult (String type, String name, String log, boolean assertTrue,
			String then, String valueToAssertPropKey) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException
	{
		// The type must name a subclass of Assertion with a public no-argument constructor, or the
		// cast or newInstance fails.
		Class<?> nodeClass = Environment.getClassLoader().loadClass(type);
		Assertion r = (Assertion) nodeClass.newInstance();
		
		r.log = log;
		r.name = name;
		r.assertTrue = assertTrue;
		r.then = then;
		r.valueToAssertPropKey = valueToAssertPropKey;		
		
		return r;
	}
	
	/**
	   Creates a check result.
	*/
	public static Assertion makeResult (String type, String name, String log, boolean assertTrue, String then)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		return makeResult(type, name, log, assertTrue, then, null);
	}
	
	
	String name;
	
	/**
	   The name of this assert
	*/
	public String getName ()
	{
		// A null name is reported as an empty string so callers can compare and concatenate
		// without a null check.
		return name == null ? "" : name;
	}
	
	public void setName (String name)
	{
		this.name = name;
	}
	
	/*
	 * @see NameGenerator#generateName()
	 */
	public String generateName() {
		String result = ""; //$NON-NLS-1$
		try {
			// If getTypeName throws, the name falls back to a fixed resource string.
			result = getTypeName();
		} catch (Exception ex) {
			result = ModuleCore.resources.get("autogen.test.Assertion.str.4");
		}        
		return result;
	}
	
	/*
	 * @see NameGenerator#isGeneratedName(java.lang.String)
	 */
	public boolean isGeneratedName(String name) {
		boolean result = false;
		String tmp = ""; //$NON-NLS-1$
		try {
			tmp = getTypeName();
		} catch (Exception ex) {
			// can't get it
		}
		String generated = generateName();
		// A name counts as generated if it matches the generated name, the raw type name, or the
		// fallback string, so a name left at its default can be told apart from one the user
		// typed.
		result = generated.equals(name) || tmp.equals(name) || ModuleCore.resources.get("autogen.test.Assertion.str.4").equals(name);
		return result;
	}
	
	/* if we should have this or not */
	private boolean assertTrue = true;

	/* if true then we do this, otherwise the next check is tried (in TestExec) */
	private String then;

	/**
	   Returns true or false if we should do THEN or move on to the next check
	*/
	public boolean isAssertTrue ()
	{
		return assertTrue;
	}
	
	public void setAssertTrue (boolean assertTrue)
	{
		this.assertTrue = assertTrue;
	}
	
	// property key in state whose value to compare against
	private String valueToAssertPropKey;
	public void setValueToAssertPropKey(String valueToAssertPropKey) {
		this.valueToAssertPropKey = valueToAssertPropKey;
	}
	

	/* the message to display if this is true or false */
	private String log;
	private String failDetail;
	
	
	/**
	 * Gets the detail message of why it failed the assert.
	 * @return String
	 */
	public String getFailDetail() {			
		return failDetail;
	}
	
	/**
	 * Set the failDetail message.
	 * @param failDetail
	 */
	public void setFailDetail(String failDetail) {			
		this.failDetail = failDetail;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getLog()
	{
		// If no log is set, the descriptive text is used; a fail detail, when set, is appended
		// after a CRLF in both cases.
		if (StrUtil.isEmpty(log)) {
			return (failDetail!=null) ? new StringBuffer(getDescriptive()).append("\r\n").append(failDetail).toString() : getDescriptive();
		} else {
			return (failDetail!=null) ? new StringBuffer(log).append("\r\n").append(failDetail).toString() : log;
		}
	}

	/**
	   Set the log's message
	*/
	public void setLog (String log)
	{
		this.log = log;
	}

	/* the test case this assert is attached to */
	private static TestCase tc;
	
	/**
	   A method that allows the check to see the test case object for this check.
	*/
	public static TestCase getTc ()
	{
		return tc;
	}
	
	/**
	   Sets the test case
	   
	   @param tc the test case
	*/
	public static void setTc (TestCase tc)
	{
		Assertion.tc = tc;
	}
	
	public String getValueToAssertPropKey() {
		return valueToAssertPropKey;
	}

	public String getDescriptive ()
	{
		return ModuleCore.resources.get("autogen.test.Assertion.description", name, String.valueOf(isAssertTrue()), getSafeTypeName());
	}

	/**
	 * Never throws: a getTypeName failure is logged and an empty string is returned.
	 */
	protected String getSafeTypeName() {
		String typeName = null;
		try {
			typeName = getTypeName();
		} catch (Exception e) {
			// we cannot get type, !!!DO NOT LOCALIZE!!!
			logger.error("getTypeName failed: " + (e.getMessage()!=null ? e.getMessage() : e.toString()));
			typeName = ""; //$NON-NLS-1$
		}
		return typeName;
	}

	private volatile String longMsg;

	public String getEvaluatedlLongMsg() {
		// The message is built once and cached; later changes to failDetail do not change a
		// message already built.
		if (longMsg!=null) return longMsg;
		if (failDetail!=null) {
			longMsg = ModuleCore.resources.get("autogen.test.Assertion.longMsg", getSafeTypeName(), "\r\n" , failDetail); //$NON-NLS-1$
		} else {
			longMsg = ModuleCore.resources.get("autogen.test.Assertion.longMsg.2", getSafeTypeName()); //$NON-NLS-1$
		}
		return longMsg;
	}
	
	public String getType()
	{
		return this.getClass().getName();
	}

	/**
	   The THEN to run if this check is correct.
	   
	   @return the then.
	*/
	public String getThen ()
	{
		return then;
	}

	public void setThen (String thenNode)
	{
		then = thenNode;
	}

	/**
	   Helper method to Evaluate the check and do THEN based on the result.
	   
	   @param ts The Test Execution environment for this test
	   @param result The input data (e.g. the result of a connector)
	   @return the result of doing this check
	*/
	public boolean execute (TestExec ts, Object result)
	{
		if (logger.isDebugEnabled()) logger.debug("Executing assertion '" + getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		String profileString = "Assertion " + getName(); //$NON-NLS-1$
		Profiler p=Profiler.start(this, profileString);
		try {
			// assertTrue false inverts the result, so "hit" means the check's condition went the
			// way the THEN should act on.
			boolean hit = evaluate(ts, result);
			if (!assertTrue)
				hit = !hit; // flip sense
			if (hit) {
				// On a hit with no then target, event 23 is raised and the test moves on without a
				// jump.
				if (getThen() != null) {
					ts.setNextNode(getThen());
				} else {
					ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), ModuleLegacy.resources.get("test.cr.nothen")); //$NON-NLS-1$
				}
			}
			return hit;
		} finally {
			// The profiler is finished even if evaluate throws.
			if (p != null) p.finish(ts);
		}
	}

	/**
	   Perform this check on data and return the result.
	   
	   @param ts the test environment
	   @param result the data
	   
	   @return true or false
	*/
	abstract protected boolean evaluate (TestExec ts, Object result);


	/**
	   Initialize the code from the XML.
	   
	   @param assertNode the xml
	   @throws TestDefException if the xml wasn't loadable
	*/
	abstract public void initialize (Element assertNode) throws TestDefException;

	/** 
	   Write the given params as the subclass XML.
	   
	   @param ps the stream to write to.
	*/
	public static void defaultWriteSubXML (PrintWriter ps, ParameterList params)
	{
		if (params != null) {
			params.writeSimpleUnsafeXML(ps, 8);
		}
	}


	/**
	   Returns the params for the subclass.
	*/
	@SuppressWarnings({"nls"})
	public abstract ParameterList getCustomParameters ();

	/**
	   Write the params for the subclass.
	   
	   @param ps the stream
	*/
	public void writeSubXML (PrintWriter ps)
	{
		ParameterList params = getCustomParameters();
		if (params != null) {
			params.writeSimpleUnsafeXML(ps, 8);
		}
	}
	
	@NonNls
	final public static String TYPE = "type";

	@NonNls
	final public static String NAME = "name";

	@NonNls
	final public static String LOG = "log";

	@NonNls
	final public static String ASSERT_TRUE = "assertTrue";

	@NonNls
	final public static String THEN = "then";

	@NonNls
	final public static String VALUETOASSERTION_PARAM = "valueToAssertKey";

	protected static Log logger = LogFactory.getLog(Assertion.class);
	

	/**
	   Helper method to write the xml intro for all subclasses.  This doesn't close the xml element.
	   
	   DO NOT SYSTEMATICALLY LOCALIZE.
	   
	   @param ps the stream
	   @param name the starting name
	   @param assertTrue if
	   @param type this check's type
	   @param log the log string
	   @param then the then node (may be null)
	*/
	@SuppressWarnings({"nls"})
	public static void writeXMLIntro (PrintWriter ps, String name, boolean assertTrue, String type, String log, String then,
			String valueToAssertPropKey)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(NAME, name);
		map.put(ASSERT_TRUE, String.valueOf(assertTrue));
		map.put(TYPE, type);
		XMLUtils.streamOpenTag(ps, "CheckResult", map);
		ps.println();

		XMLUtils.streamTagAndChild(ps, LOG, log);
		XMLUtils.streamTagAndChild(ps, THEN, then);		
		XMLUtils.streamTagAndChild(ps, VALUETOASSERTION_PARAM, valueToAssertPropKey);
	}
	
	/**
	   Helper method to close out the xml.
	*/
	public static void writeXMLFinal (PrintWriter ps)
	{
		XMLUtils.streamCloseTag(ps, "CheckResult");
		ps.println();
	}
	
	/**
	   Write out the xml for this element.
	*/
	public final void writeXML (PrintWriter ps)
	{
		// The type is written as the runtime class name, so resultFactory can load the same
		// subclass when the XML is read back.
		writeXMLIntro(ps, name, assertTrue, this.getClass().getName(), log, then, valueToAssertPropKey);
		writeSubXML(ps);
		writeXMLFinal(ps);
	}
	
	/**
	 * checks if the assertion supports execution in the visual designer
	 */
	public boolean supportsDesignTimeExecution() {
		return true;
	}

	/**
	 * Whether a dynamic THEN edge may be added by observing 'then'.
	 * Default is TRUE.
	 */
	public boolean supportsDynamicResponseToAssertion() {
		return true;
	}




	/**
	 * Used for Assertion which has actual value and except value.<code>Map</code> will be keep them aside.
	 *
	 */
	private enum DETAIL_KEYWORD {
        ACTUAL_VALUE, EXPECTATION
    }
    private HashMap<DETAIL_KEYWORD, Object> assertDetails;

	public String getActualValue() {
		if (assertDetails == null) {
			return null;
		}
		return (String)assertDetails.get(DETAIL_KEYWORD.ACTUAL_VALUE);
	}

	public String getExpectation() {
		if (assertDetails == null) {
			return null;
		}
		return (String)assertDetails.get(DETAIL_KEYWORD.EXPECTATION);
	}

	/**
	 * Both values are turned to strings and cut to the event data maximum length before they are
	 * stored; the getters cast them back to String.
	 */
	public void setValueDetail(Object actual, Object expectation) {
		if (assertDetails == null) {
			assertDetails = new HashMap<DETAIL_KEYWORD, Object>();
		}

		String actualStr = StrUtil.getEventDataInMaxLen(StrUtil.getObjectAsString(actual));
		assertDetails.put(DETAIL_KEYWORD.ACTUAL_VALUE, actualStr);

		String expectedStr = StrUtil.getEventDataInMaxLen(StrUtil.getObjectAsString(expectation));
		assertDetails.put(DETAIL_KEYWORD.EXPECTATION, expectedStr);
	}

	private Boolean isGlobalAssertion;

	public void markAssertionAsGlobal(boolean isGlobal) {
		isGlobalAssertion = isGlobal;
	}

	public boolean isGlobalAssertion() {
		// Until markAssertionAsGlobal is called, the assertion reports local.
		return isGlobalAssertion != null ? isGlobalAssertion.booleanValue() : false;
	}

	public boolean isScopeLocal() {
		return true;
	}

	public boolean isScopeGlobal() {
		return false;
	}
    
}
