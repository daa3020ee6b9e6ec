package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.processors.persistence.StepInfo;
import com.obvelor.lisa.app.Resources;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.extensions.util.TestObjectUtil;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.repo.ConfigEditSession;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.test.Abend;
import com.obvelor.lisa.test.AbortStep;
import com.obvelor.lisa.test.FilterLisaProps;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.test.NamedObject;
import com.obvelor.lisa.test.NoTransNode;
import com.obvelor.lisa.test.NormalEnd;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.RandSet;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepNameChangeListener;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.URLTrans;
import com.obvelor.lisa.web.recorder.ProxyTrans;
import com.obvelor.lisaint.PathfinderOneSupport;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.GUID;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.html.HTML_Parser;

import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public abstract class TestNodeInfo extends ControllerBase implements NamedObject {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

	// logger
	protected static Log cat = LogFactory.getLog(TestNodeInfo.class);
	
	private static Intersections ints = new Intersections("nodes");
	
	public static ParameterList getTypeToNameMap() {
	    return ints.getTcTypeToTypeNameMap();
	}
	
	/**
	 * Pointer back to the testcase that has this test node in it.
	 */
	TestCaseInfo tc;

	/**
	 * The name of the step.  This is the unique identifier for the step.
	 */
	String name;
	
	/**
	 * Result panel key for attributes
	 */
	public static final String RESULT_PANEL_KEY = "ViewResultMasterPanel.res";

	/**
	 * version of the editor
	 */
	protected int version = 1;
	
	/**
	 * guid unique id of the step
	 */
	private String uid = GUID.newGUID();

	/**
	 * java class for this step type
	 */
	private String type;

	/**
	 * log to display for /global/log property, by default nothing.
	 */
	String log = "";

	/**
	 * documentation on this node
	 */
	private String docs = null;
	
	/**
	 * are we using filters?
	 */
	boolean useFilters = true;
	
	/**
	 * quiet node
	 */
	private boolean quiet;
	
	/**
	 * Think spec for this node.
	 */
	String thinkSpec = TestNode.DEF_THINK_SPEC;
	
	/**
	 * Have we been migrated already?
	 */
	private boolean migrated;
	
	/**
	 * If set, indicates that a node is a generated node, as create successful/
	 * failed - actual TUM does not exist
	 */
	private boolean newTMCreated;

	/**
	 * The type of the name.
	 */
	private NamedObject.NameType nameType;

	/**
	 * layout position on the screen
	 */
	public int graphx = -1, graphy = -1;

	/**
	 * Next node in line if "then" isn't set/ignored.
	 */
	private TestNodeInfo nextNode;

	/**
	 * flag to indicate if remote server is allowed for the node
	 */
	private boolean remoteAllowed = true;

	/**
	 * remote server address
	 */
	private String remoteServer;

	/**
	 * node to jump to in cases of data-less data sets.
	 */
	private String elseNode;

	/**
	 * reference to the node that came before me
	 */
	TestNodeInfo refererNode;

	/**
	 * Object: transient attributes shared by this node
	 */
	private Hashtable attribs = new Hashtable();

	/**
	 * Return or result, as an object. Could be a byte[] or string, normally.
	 */
	Object ret;

	/**
	 * The charset encoding of the response
	 */
	String responseCharset = Charset.defaultCharset().displayName();

	/**
	 * transient persister of HTML parse, used for optimization of response drop
	 * down.
	 */
	private HTML_Parser htmlParser = null;

	/**
	 * Jsut the referer URL that created this, for matching
	 */
	String refererURL;

	// filters

	/**
	 * Filters that act on this node.
	 */
	public Vector<Controller> filters = new Vector<Controller>();

	/**
	 * transient results that act on this node.
	 */
	public Vector<Controller> results = new Vector<Controller>();

	/**
	 * Random sets that collect input stuff. Only retained for now.
	 */
	public Vector<RandSet> randList = new Vector<RandSet>();

	/**
	 * Data sets that collects data. Only retained for now.
	 */
	public Vector<Controller> dataSets = new Vector<Controller>();

	/**
	 * collection of extra information for the test node.
	 */
	private ParameterList extras;
	
	/**
	 * event manager for the node
	 */
	public GenericEventSink evMgr = new GenericEventSink();
	
	/**
	 * the DOM document used for HTML parsing
	 */
	private Document htmlDoc;

	/**
	 * Migrate over a Map of TestNodes, in ordinal order.
	 * @param ns
	 * @param tc
	 * @throws TestDefException
	 */
	public static void migrate(Map ns, TestCaseInfo tc) throws TestDefException {
		// Nodes are pulled by ordinal 0..size-1, so the added order follows ordinals, not map
		// order. An ordinal outside that range is never reached, and a missing ordinal is skipped.
		// Each lookup scans the whole map, so this is quadratic in the node count.
		for (int i = 0; i < ns.size(); i++) {
			TestNode n = getTestNode(ns, i);

			if (n != null) {
				TestNodeInfo ni = TestNodeInfo.factory(n.getClass());

				if (ni == null) {
					throw new TestDefException(ModuleLegacy.resources.get("editor.testnodei.notm") //$NON-NLS-1$
							+ " " + n.getClass().getName(), null); //$NON-NLS-1$
				}

				ni.migrate(n, tc);
				tc.addNode(ni, -1);
			}
		}

		// References are resolved only after every node is added, because an else step may name a
		// node that appears later.
		resolveReferences(tc.getNodes());
	}

	/**
	 * Returns the first value whose ordinal matches, or null when none does; every map value must
	 * be a TestNode or the cast throws.
	 */
	private static TestNode getTestNode(Map ns, int ordinal) {
		Iterator i = ns.values().iterator();
		while (i.hasNext()) {
			TestNode n = (TestNode) i.next();
			if (n.getOrdinal() == ordinal)
				return n;
		}
		return null;
	}

	/**
	 * Read in a Vector of Nodes.
	 * 
	 * @param proxyNodes
	 *            the nodes to read
	 */
	public static void migrate(Vector proxyNodes, TestCaseInfo tc, String appendTo) {
		// An empty recording adds nothing, not even the end, fail and abort steps.
		if(proxyNodes.size()==0) return;
		TestNodeInfo last = null, n;
		// The end and fail steps are looked up or built before the loop, so each recorded step can
		// point at them. They are only added to the test case after the loop, which keeps them
		// last.
		TestNodeInfo end = makeFinalNode(tc);
		TestNodeInfo abend = makeErrorNode(tc);
		// Unlike end and fail, a newly built abort step is never added here; only an existing one
		// is reused.
		makeAbortNode(tc);
		List<TestNodeInfo> nodes = tc.getNodes();
		// see if we have a WSM response with Pathfinder 1 mapping info
		boolean hasLisaIntegrator = false, hasLisaIProps = false;

		try (ConfigEditSession session = new ConfigEditSession(tc)) {
			if (!StrUtil.isEmpty(appendTo))
				last = tc.findNode(appendTo);
			for (int i = 0; i < proxyNodes.size(); i++) {
				// A transaction that fails to convert is logged and skipped, and the chain goes on
				// from the last good step. A failure after addNode leaves that step in the test
				// case and chained.
				try {
					ProxyTrans pr = (ProxyTrans) proxyNodes.elementAt(i);
					String origURL = pr.url;
					n = factory(URLTrans.class);
					n.migrate(session, pr, tc);
					// The raw recorded URL is kept under this key so later steps can find their
					// referer by URL equality in findHTTPReferer.
					n.putAttribute("old.url.key", origURL); //$NON-NLS-1$
					n.refererNode = findHTTPReferer(tc, n, last);

					// Each new step first points at end. The following iteration repoints it at
					// the next recorded step, so only the last one keeps end.
					n.setNextNode(end);
					n.elseNode = end.getName();
					AssertControllerBase.addFailIfNoResponseAssert(n, abend, false);
					if (last != null) {
						last.setNextNode(n);
						last.elseNode = n.getName();
					}
					tc.addNode(n, -1);
					last = n;

					// These flags only move from false to true; once a response shows a marker,
					// later responses are not scanned for it.
					if (n.getRet() != null) {
						if (!hasLisaIntegrator)
							hasLisaIntegrator = PathfinderOneSupport.doesRespHaveLisaIntegrator(n.getRet().toString());
						if (!hasLisaIProps)
							hasLisaIProps = FilterLisaProps.doesResponseHaveLisaProps(n.getRet().toString());
					}
					pr.setTestNodeInfo(n);
				} catch (Exception ex) {
					cat.warn(ModuleLegacy.resources.get("editor.testnodei.badreadproxy") + " " + ex.toString(), ex); //$NON-NLS-1$ //$NON-NLS-2$
				}

			}
		}

		// The fail step is added only if nothing reused it; a new fail step is sent on to end.
		if (!nodes.contains(abend)) {
			abend.setNextNode(end);
			tc.addNode(abend, -1);
		}

		if (!nodes.contains(end)) {
			// A new end step points to itself for both next and else.
			end.refererNode = null;
			end.setNextNode(end);
			end.elseNode = end.getName();
			tc.addNode(end, -1);
		}

		// assert that we got something good
		AssertControllerBase.addSimpleWebAssertion(tc, "fail"); //$NON-NLS-1$

		// if we have lisa open, let's throw a clean up filter in
		if (hasLisaIProps)
			FilterController.addLisaPropFilter(tc);
	}

	/**
	 * Try to find the actual HTTP referer node, if it was sent over correctly.
	 * 
	 * @param tc
	 * @param n
	 * @param defNode
	 * @return
	 */
	private static TestNodeInfo findHTTPReferer(TestCaseInfo tc, TestNodeInfo n, TestNodeInfo defNode) {
		// Falls back to defNode (the previous step in the chain) when there are no steps yet or no
		// referer was recorded.
		String rURL = n.refererURL;

		if (tc.getNodes().size() == 0 || StrUtil.isEmpty(rURL))
			return defNode;
		LisaURL refURL = new LisaURL(rURL);

		// The scan runs from the newest step back, so the most recent step with an equal URL wins
		// when several steps share it.
		for (int i = tc.getNodes().size() - 1; i > -1; i--) {
			TestNodeInfo test = tc.getNodes().get(i);
			String testURL = (String) test.getAttribute("old.url.key"); //$NON-NLS-1$
			if (!StrUtil.isEmpty(testURL)) {
				LisaURL tURL = new LisaURL(testURL);
				if (tURL.equals(refURL))
					return test;
			}
		}

		return defNode;
	}

	/**
	 * Create a "We're finished" node
	 * 
	 * @param tc
	 *            The test case to create up in
	 * @return
	 */
	public static TestNodeInfo makeFinalNode(TestCaseInfo tc) {
		// The step named "end" is reused when present. A new one is not added to the test case;
		// the caller must add it.
		if (tc.findNode("end") != null) //$NON-NLS-1$
			return tc.findNode("end"); //$NON-NLS-1$
		TestNodeInfo end = TestNodeInfo.factory(NormalEnd.class);
		end.migrate(tc, "end"); //$NON-NLS-1$
		end.setType(NormalEnd.class.getName());
		end.thinkSpec = TestNode.DEF_SYS_THINK_SPEC;

		return end;
	}

	/**
	 * Prime a testcase with some nodes needed for normal operation.
	 * 
	 * @param tc
	 */
	public static void primeTestCase(TestCaseInfo tc) {
		// Abort and fail are built first, so their migrate call finds no "end" and links to the
		// first existing step instead. If the test case is empty, each links to its own name.
		tc.addNode(makeAbortNode(tc), -1);
		tc.addNode(makeErrorNode(tc), -1);
		tc.addNode(makeFinalNode(tc), -1);
	}

	/**
	 * Create a/the branch node continue
	 * @param tc
	 */
	static void makeContinueNode(TestCaseInfo tc) {
		// add a branch alias as well
		TestNodeInfo dummy = factory(NoTransNode.class);
		// These two steps are created and added without checking for an existing "continue" step,
		// so calling this twice adds duplicates.
		dummy.migrate(tc, "continue"); //$NON-NLS-1$
		dummy.setType(NoTransNode.class.getName());
		dummy.thinkSpec = TestNode.DEF_SYS_THINK_SPEC; // no thinking here?
		tc.addNode(dummy,-1);
		// lastly, a quiet node
		TestNodeInfo qs = factory(NoTransNode.class);
		qs.migrate(tc, "continue (quiet)"); //$NON-NLS-1$
		qs.setType(NoTransNode.class.getName());
		qs.thinkSpec = TestNode.DEF_SYS_THINK_SPEC; // no thinking here?
		tc.addNode(qs,-1);
	}
	
	/**
	 * Create an simple error node.
	 * 
	 * @param tc
	 *            The test case to create up in
	 * @return
	 */
	protected static TestNodeInfo makeErrorNode(TestCaseInfo tc) {
		// The step named "fail" is reused when present. A new one has no referer and is not added
		// here.
		if (tc.findNode("fail") != null) //$NON-NLS-1$
			return tc.findNode("fail"); //$NON-NLS-1$
		TestNodeInfo abend = TestNodeInfo.factory(Abend.class);
		abend.migrate(tc, "fail"); //$NON-NLS-1$
		abend.setType(Abend.class.getName());
		abend.thinkSpec = TestNode.DEF_SYS_THINK_SPEC;
		abend.refererNode = null;

		return abend;
	}

	/**
	 * Create an abort node, for properly failing the whole test case
	 * @param tc
	 * @return
	 */
	protected static TestNodeInfo makeAbortNode(TestCaseInfo tc) {
		// The step named "abort" is reused when present. A new one is not added here.
		if (tc.findNode("abort") != null) //$NON-NLS-1$
			return tc.findNode("abort"); //$NON-NLS-1$
		TestNodeInfo abortNode = TestNodeInfo.factory(AbortStep.class);
		abortNode.migrate(tc, "abort"); //$NON-NLS-1$
		abortNode.setType(AbortStep.class.getName());
		abortNode.thinkSpec = TestNode.DEF_SYS_THINK_SPEC;
		abortNode.refererNode = null;

		return abortNode;
	}

	/**
	 * Read in a single ProxyTrans.
	 * 
	 * @param pr
	 *            the recorded transaction
	 * @throws Exception
	 */
	private void migrate(ConfigEditSession session, ProxyTrans pr, TestCaseInfo tc) throws Exception {
		this.tc = tc;
		type = URLTrans.class.getName();
		name = pr.getName(); // migrate name

		if (StrUtil.isNotEmpty(pr.getRequestCharset()))
			this.putAttribute("URLTRANS.REQUEST.CHARSET", pr.getRequestCharset()); //$NON-NLS-1$

		// should the following be .decode(url, "US-ASCII")?
		URLCodec urlCodec = new URLCodec();
		// The recorded URL is rewritten with SERVER and PORT properties before decoding, so the
		// stored URL is in property form, not the raw recorded form.
		String url = session.toUrlWithProperties(pr.url, "SERVER", "PORT"); //$NON-NLS-1$ //$NON-NLS-2$
		// Percent escapes are decoded in the request charset. With an empty charset the codec's
		// default is used.
		String reqCharset = StrUtil.isNotEmpty(pr.getRequestCharset()) ? pr.getRequestCharset() : urlCodec.getDefaultCharset();
		url = urlCodec.decode(url, reqCharset);

		this.putAttribute("URLTRANS.METHOD", new Integer(pr.method)); //$NON-NLS-1$
		this.putAttribute("URLTRANS.URL", url); //$NON-NLS-1$
		if (pr.postArgs != null) {
			Enumeration<Parameter> e = pr.postArgs.terms();

			// @todo: what about binary data?, e.g., a zip
			while (e.hasMoreElements()) {
				Parameter p = e.nextElement();
				// Keys and values of the recorded post arguments are decoded in place, so the
				// ProxyTrans itself is changed as well.
				p.setKey(urlCodec.decode(p.getKey(), reqCharset));
				p.setValue(urlCodec.decode(p.getValue(), reqCharset));
			}

			this.putAttribute("URLTRANS.POST", pr.postArgs); //$NON-NLS-1$
			this.putAttribute("URLTRANS.POSTENC", StrUtil.safeString(pr.postEnc)); //$NON-NLS-1$
		} else {
			this.removeAttribute("URLTRANS.POST"); //$NON-NLS-1$
		}
		// The parts attribute is built once and refreshed afterwards, so any existing instance is
		// kept and updated from the new URL and post data.
		if (this.getAttribute("URLTRANS._PARTS") == null) { //$NON-NLS-1$
			this.putAttribute("URLTRANS._PARTS", URLTransParams.getURLTransParams(this)); //$NON-NLS-1$
		} else {
			URLTransParams urlt = (URLTransParams)this.getAttribute("URLTRANS._PARTS"); //$NON-NLS-1$
			urlt.refresh(this);
		}
		ret = pr.getResponse();
		responseCharset = pr.getResponseCharset();
		refererURL = pr.referer;
		// Each recorded step gets a fresh id even if the transaction is converted again.
		this.uid = GUID.newGUID();
		
		// call the subclass to do it's migrations
		initNewOne();
	}

	/**
	 * Migrate just a name and testcase. Used in special cases, like the
	 * finishing node, etc.
	 * 
	 * @param tc
	 * @param name
	 */
	public void migrate(TestCaseInfo tc, String name) {
		this.tc = tc;
		this.name = name;
		// A named step links to "end" when one exists, else to the first step. With neither, its
		// else step is its own name.
		setNextNode(tc.findNode("end")); //$NON-NLS-1$
		if (getNextNode() == null && tc.getNodes().size() > 0)
			setNextNode(tc.getNodes().get(0));
		if (getNextNode() != null)
			this.elseNode = getNextNode().getName();
		else
			this.elseNode = name;

		this.uid = GUID.newGUID();
		
		// call the subclass to do it's migrations
		initNewOne();
	}

	/**
	 * Migrate over a single TestNode to us.
	 * 
	 * @param tn
	 *            The node to migrate over
	 */
	public void migrate(TestNode tn, TestCaseInfo tc) throws TestDefException {
		this.tc = tc;
		name = tn.getName();
		version = tn.getVersion();
		// Migration keeps the stored id, unlike the other migrate paths, which generate a new one.
		this.uid = tn.getUid();
		log = tn.getLog();
		if (log == null)
			log = ""; //$NON-NLS-1$
		type = tn.getType();
		migrated=true;

		setDocs(tn.getDocumentation());
		setExtraInfo(tn.getExtraInfo());
		
		useFilters = tn.isUsingFilters();
		quiet = tn.isQuiet();
		remoteServer = tn.getRemoteServer();
		thinkSpec = tn.getThink();
		elseNode = tn.getElseNode();

		graphx = tn.getGraphX();
		graphy = tn.getGraphY();

		// filters
		filters = FilterController.migrate(tn.getFilters(), this);
		results = com.obvelor.lisa.editor.AssertControllerBase.migrate(tn.getCheckResults(), this);

		// rand sets and data sets
		List<String> randNames = tn.getRandLists();
		if (randNames != null) {
			for (String rl : randNames) {

				// find that random lister in testcase
				for (int index = 0; index < tc.randSets.size(); index++) {
					RandSetEditor rse = (RandSetEditor) tc.randSets.get(index);
					RandSet rs = rse.getRandSet();

					// Step names are matched by exact, case-sensitive string equality. Duplicate
					// names in either list add the set more than once.
					if (rl.equals(rs.getName()))
						randList.add(rs);
				}
			}
		}

		// link in the data sets
		List<String> dsNames = tn.getDataSets();
		if (dsNames != null) {
			for (String ds : dsNames) {

				// find that data set in testcase
				for (int index = 0; index < tc.dataSets.size(); index++) {
					DataSetController dsi = (DataSetController) tc.dataSets.get(index);

					if (ds.equals(dsi.getName())) {
						// A matched data set is retargeted at this step before it is attached.
						dsi.setEditorTarget(tc, this);
						dataSets.add(dsi);
					}
				}
			}
		}

		// call the subclass to do it's migrations
		migrate(tn);
	}

	public ControllerFactory getControllerFactory() {
		return null;
	}

	// --- destroy

	/** {@inheritDoc} */
	public void destroy() {
		destroy(filters);
		destroy(results);
		destroy(dataSets);
		evMgr.removeAllListeners();
		randList.clear();
		attribs.clear();
		if (htmlParser != null) {
			htmlParser.destroy();
			htmlParser = null;
		}
		
		ret = null;
		tc = null;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * Can't delete if filters are present
	 */
	public boolean confirmDelete() {
		// Deletion is refused while any filter remains, and listeners are notified only when it
		// goes ahead.
		if (filters.size() > 0) {
			LisaGuiPanel.errorMsg(LisaFrame.getMe(), getEditorName(), ModuleLegacy.resources.get("editor.basenoded.nodelfilters")); //$NON-NLS-1$
			return false;
		}
		getTestCaseInfo().notifyNodeDelete(this);
		return true;
	}

	public boolean isMigrated() {
		return migrated;
	}
	// --- Attribute handling ---

	public void putAttribute(String key, CloneImplemented na) {
		attribs.put(key, na);
	}

	public void putAttribute(String key, String value) {
		attribs.put(key, value);
	}

	public void putAttribute(String key, Integer value) {
		attribs.put(key, value);
	}

	public void putAttribute(String key, Boolean value) {
		attribs.put(key, value);
	}

	/**
	 * Put a transient attribute into the node
	 * 
	 * @param key
	 *            the key to the parameter
	 * @param value
	 *            the actual value
	 */
	public void putTransientAttribute(String key, Object value) {
		attribs.put(key, value);
	}

	public Object getAttribute(String key) {
		return attribs.get(key);
	}

	public void removeAttribute(String key) {
		attribs.remove(key);
	}

	// --- /end attribute handling ---


	/**
	 * @return the name of the testNode
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the corresponding testcase of the testNode
	 */
	public TestCaseInfo getTestCaseInfo() {
		return tc;
	}

	/**
	 * Set the parent testcase.
	 */
	public void setTestCaseInfo(TestCaseInfo tc) {
		this.tc = tc;
	}

	/**
	 * @return the "like" data (derived from the type prop)
	 */
	public String getType() {
		return type;
	}
	

	/**
	 * @return The human readable name for the type of the node
	 */
	public String getTypeName() {
		return ints.getTypeNameForTypeClassName(type);
	}
	
	/**
	 * Find out if the node is an end, failed, or continue node (end type).
	 * 
	 * @return
	 */
	public boolean isNodeEndType() {
		return StrUtil.isStringInStrings(type, ENDTYPES, true) 
				|| "continue".equals(name) || "continue (quiet)".equals(name); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * faster than above
	 * @return
	 */
	public boolean isNodeEndTypeOnly() {
		return StrUtil.isStringInStrings(type, ENDTYPES, true);
		
	}
	/**
	 * Is this a fail or abort node?
	 * @return
	 */
	public boolean isNodeFailedType() {
		return Abend.class.getName().equals(type) || AbortStep.class.getName().equals(type);
	}
	
	public boolean isPseudoNode() {
		return "continue".equals(name) || "continue (quiet)".equals(name);  //$NON-NLS-1$  //$NON-NLS-2$
	}
	
	/**
	 * the key strings for the types of "endish" nodes.
	 */
	private final static String ENDTYPES[] = { Abend.class.getName(), NormalEnd.class.getName(),
			AbortStep.class.getName() };

	/**
	 * @return Filters that act on this node.
	 */
	public Vector<Controller> getFilters() {
		return filters;
	}

	// ---

	/**
	 * @return the ret
	 */
	public Object getRet() {
		return ret;
	}

	/**
	 * @param ret
	 *            the ret to set
	 */
	public void setRet(Object ret) {
		// The response is saved into the execution first, so this needs a test case with a live
		// execution; a null test case throws before anything changes.
		tc.getTestExec().saveNodeResponse(this.name, ret);

		this.ret = ret;
		// The cached result panel and HTML parser belong to the old response and are dropped so
		// they are rebuilt from the new one.
		removeAttribute(RESULT_PANEL_KEY);
		if (htmlParser != null) {
			cat.debug("We're releasing the old HTML Parser in cache b/c we've changed results"); //$NON-NLS-1$
			htmlParser.destroy();
			htmlParser = null;
		}
	}

	/**
	 * @return the responseCharset
	 */
	public String getResponseCharset() {
		return responseCharset;
	}

	/**
	 * @param responseCharset
	 *            the responseCharset to set
	 */
	public void setResponseCharset(String responseCharset) {
		this.responseCharset = responseCharset;
	}

	/**
	 * @return the node that came before this one
	 */
	public TestNodeInfo getReferrerNode() {
		return refererNode;
	}

	/**
	 * @param refererNode
	 *            the refererNode to set
	 */
	public void setRefererNode(TestNodeInfo refererNode) {
		this.refererNode = refererNode;
	}

	/**
	 * @return the docs
	 */
	public String getDocs() {
		return docs;
	}

	/**
	 * @param docs
	 *            the docs to set
	 */
	public void setDocs(String docs) {
		this.docs = docs;
	}

	/**
	 * @param l
	 *            the log to set
	 */
	public void setLog(String l) {
		this.log = l;
	}

	/**
	 * @return the log
	 */
	public String getLog() {
		return log;
	}

	/**
	 * @return the useFilters
	 */
	public boolean isUseFilters() {
		return useFilters;
	}

	/**
	 * @param useFilters
	 *            the useFilters to set
	 */
	public void setUseFilters(boolean useFilters) {
		this.useFilters = useFilters;
	}

	/**
	 * @return return the think spec
	 */
	public String getThinkSpec() {
		return thinkSpec;
	}

	/**
	 * set the think time
	 */
	public void setThinkTime(long thinkFrom, long thinkTo) {
		// The range is inclusive and may be zero-width; for example (100, 250) gives "100-250" and
		// (0, 0) gives "0-0".
		if (thinkFrom < 0 || thinkTo < thinkFrom) {
			throw new IllegalArgumentException(ModuleCore.resources.get("autogen.editor.TestNodeInfo.str.4",thinkFrom,thinkTo)); //$NON-NLS-1$
		}
		thinkSpec = "" + thinkFrom + "-" + thinkTo; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Set the think time.
	 * 
	 * @param spec
	 *            human-readable spec
	 */
	public void setThinkSpec(String spec) {
		thinkSpec = spec;
	}

	/**
	 * @return the quiet
	 */
	public boolean isQuiet() {
		return quiet;
	}

	/**
	 * @param b
	 *            the quiet to set
	 */
	public void setQuiet(boolean b) {
		this.quiet = b;
	}


	/**
	 * Can you rename this node and have it actually be persisted out?
	 */
	/** {@inheritDoc} */
	public boolean isRenamingAllowed() {
		return true;
	}

	/** {@inheritDoc} */
	public String getElementName() {
		return name;
	}

	/**
	 * Rename this node. Alter node connections and then set the name parameter.
	 * 
	 * @param newName
	 *            the new name to use
	 */
	public void renameElement(String newName) {
		// The name is set before listeners run, so filters and controllers already see the new
		// name. It is set again at the end before the event is pushed.
		String oldName = this.name;
		
		this.name = newName;
		
		for(Controller controller : filters) {
			if(controller instanceof FilterController) {
				FilterController filterController = (FilterController)controller;
				
				// A filter reading this step's response property, e.g. lisa.login.rsp when
				// renaming from login, is pointed to the new name's property.
				if(filterController.getValueToFilterPropKey() != null && filterController.getValueToFilterPropKey().equals("lisa." + oldName + ".rsp")) { //$NON-NLS-1$ //$NON-NLS-2$
					filterController.setValueToFilterPropKey("lisa." + newName + ".rsp"); //$NON-NLS-1$ //$NON-NLS-2$
					filterController.refreshEditor(); //TO ENSURE THAT THE STEP NAME BASED EDIT CONTROLS GET UPDATED TOO
				}
			}
		}
		
		// When the old name was empty nothing can reference it, so connections and controllers are
		// not told.
		if (!StrUtil.isEmpty(oldName)) {
			// notify connections
			for (final StepConnection stepConnection : tc.getAllStepConnections()) {
				stepConnection.stepNameChanged(oldName, newName);
			}

			// notify controllers
			fireNameChanged(filters, oldName, newName);
			fireNameChanged(results, oldName, newName);
			fireNameChanged(dataSets, oldName, newName);

			// notify TC controllers
			fireNameChanged(tc.dataSets, oldName, newName);
			fireNameChanged(tc.filters, oldName, newName);
			fireNameChanged(tc.assertions, oldName, newName);
			fireNameChanged(tc.companions, oldName, newName);
		}

		this.name = newName;
		evMgr.pushEvent(this.name);
	}

	/** {@inheritDoc} */
	public String generateName() {
		return getTypeName();
	}

	/** {@inheritDoc} */
	public boolean isGeneratedName(String name) {
		return super.isGeneratedName(name) || getTypeName().equals(name);
	}

	/** {@inheritDoc} */
	public String createUniqueName(String calculatedName) {
		if (StrUtil.isEmpty(calculatedName)) {
			return calculatedName;
		}
		// With no owning test case, uniqueness is checked against the active test case editor. If
		// there is none, the name comes back unchanged.
		TestCaseInfo tci = (null != tc) ? tc : null;
		if (null == tci) {
			if (LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel() instanceof TestCaseEditor) {
				TestCaseEditor tce = (TestCaseEditor) LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel();
				tci = tce.getTestCaseInfo();
			}
		}
		if (null == tci) {
			return calculatedName;
		}
		return super.createUniqueName(tci.getNodes(), calculatedName);
	}

	/** {@inheritDoc} */
	public NameType getNameType() {
		return nameType;
	}

	/** {@inheritDoc} */
	public void setNameType(NameType type) {
		nameType = type;
	}


	/**
	 * Fire a step name change on a set of Controllers.
	 * 
	 * @param controllers
	 *            list of Controller objects
	 * @param oldName
	 *            old name
	 * @param newName
	 *            new name
	 */
	private void fireNameChanged(Vector<Controller> controllers, String oldName, String newName) {
		if (controllers != null) {
			for (Controller controller : controllers) {
				if (controller instanceof StepNameChangeListener) {
					((StepNameChangeListener) controller).stepNameChanged(oldName, newName);
				}
				if (controller instanceof ControllerBase) {
					// An editor is built when missing so it can also react to the rename.
					CustomEditor editor = ((ControllerBase) controller).peekEditor();
					if (editor == null) {
						editor = ((ControllerBase) controller).makeEditor();
					}
					if (editor instanceof StepNameChangeListener) {
						((StepNameChangeListener) editor).stepNameChanged(oldName, newName);
					}
				}
			}
		}
	}

	/**
	 * Get the remote server specification
	 * @return
	 */
	public String getRemoteServer() {
		return remoteServer;
	}

	/**
	 * Set the remote server apec.
	 * @param remoteServer the remote server address to set
	 */
	public void setRemoteServer(String remoteServer) {
		this.remoteServer = remoteServer;
	}
	
	/**
	 * Is this a node that can send request remotely?
	 * @return
	 */
	public boolean isRemoteAllowed() {
		return remoteAllowed;
	}
	
	/**
	 * Set remote server allowed
	 * @param allowed
	 */
	public void setRemoteServerAllowed(boolean allowed) {
		this.remoteAllowed = allowed;
	}
	
	/**
	 * Set the HTML DOM for this node. If there is one already set,
	 * this sets it again.
	 * @param doc
	 */
	public void setHTMLDOMOnResult(Document doc) {
		htmlDoc = doc;
	}
	
	/**
	 * Get a shared HTML DOM that represents the parsing of a URL
	 * result.
	 * 
	 * @return
	 */
	public Document getHTMLDOMOnResult() {
		// The DOM is built once per node and cached. setRet drops the parser cache but not this
		// DOM, so setHTMLDOMOnResult must be used to replace it.
		if (htmlDoc != null) {
			return htmlDoc;
		}
		
		String resp = ModuleLegacy.resources.get("editor.testnodei.noresponse"); //$NON-NLS-1$
		if (getRet() != null) {
			resp = getRet().toString();
		}

		try {
			htmlDoc = XMLUtils.openHTMLDocFromStrBuffer(resp);
		} catch (Exception e) {
			// A page that fails to parse gives an empty html document. If even that fails, the
			// result is null.
			cat.info("Error building HTML DOM of page: " + e.getMessage(), e); //$NON-NLS-1$
			try {
				htmlDoc = XMLUtils.openHTMLDocFromStrBuffer("<html></html>"); //$NON-NLS-1$
			} catch (Exception ee) {
				htmlDoc = null;
			}
		}
		
		return htmlDoc;
	}

	public void setType(String type) {
		// The type is replaced only when it differs beyond letter case, so a setType call that
		// changes case alone keeps the existing spelling.
		if (this.type != null && this.type.equalsIgnoreCase(type)) return;
		// Once a node has a type, reset it only when it differs beyond case
		this.type = type;		
	}
	
	public void setName(String newName) {
		this.renameElement(newName);
		
	}

	/**
	 * @return the extraInfo
	 */
	public ParameterList getExtraInfo() {
		return extras;
	}

	/**
	 * Set extra information
	 * @param extras the extraInfo to set
	 */
	public void setExtraInfo(ParameterList extras) {
		this.extras = extras;
	}
	
	/**
	 * Returns a fresh list each call, so callers may change it freely.
	 */
	public final Collection<StepConnection> getStepConnections() {
		final LinkedList<StepConnection> result = new LinkedList<StepConnection>();
		gatherStepConnections(result);
		return result;
	}
	
	public final void gatherStepConnections(final Collection<StepConnection> stepConnections) {
		// An unnamed step contributes no connections.
		if (name == null) {
			return;
		}
		
		gatherStepConnections(filters, stepConnections);
		gatherStepConnections(results, stepConnections);
		gatherStepConnections(dataSets, stepConnections);

		if (!isNodeEndType() && getNextNode() != null) {
			// A step whose next is an end-type step is linked to the test case's final step
			// instead, unless that is itself or none is set. End-type steps never add a next link.
			if (tc != null && (getNextNode()).isNodeEndType()
					&& !name.equals(tc.getFinalNode()) && tc.getFinalNode() != null) {
				StepConnection.next(getName(), tc.getFinalNode(), null, stepConnections);
			} else {
				StepConnection.next(getName(), getNextNode().getName(), null, stepConnections);
			}
		}
		
		gatherOtherConnections(stepConnections);
	}
	
	public void gatherOtherConnections(final Collection<StepConnection> stepConnections) {
	}

	public void stepReferenceChanged(final StepConnection connection, final String newTargetStep) {
		// Connections from another step are ignored.
		if (!name.equals(connection.getSourceStep())) { // Just in case (for singleton step UID's)...
			return;
		}
		
		final String source = connection.getSourceObject();
		switch (connection.getType()) {
			// The NEXT case goes through setNextNode, so the else step also follows the new
			// target.
			case NEXT:
				setNextNode(getTestCaseInfo().findNode(newTargetStep));
				break;
			case ASSERTION:
				for (final Controller controller : results) {
					// Every result is assumed to be an AssertControllerBase, and every data set a
					// DataSetController; only the first with the source name is changed.
					final AssertControllerBase assertion = (AssertControllerBase) controller;
					if (source.equals(assertion.getName())) {
						assertion.setThen(newTargetStep);
						break;
					}
				}
				break;
			case DATA_SET:
				for (final Controller controller : dataSets) {
					final DataSetController dataSet = (DataSetController) controller;
					if (source.equals(dataSet.getName())) {
						dataSet.atend = newTargetStep;
						break;
					}
				}
				break;
			default:
				secondaryStepReferenceChanged(connection, newTargetStep);
		}
	}
	
	public String getSecondaryReferenceChangesDeniedReason(final StepConnection connection) {
		return null;
	}
	
	public void secondaryStepReferenceChanged(final StepConnection connection, final String newTargetStep) {
	}
	
	public final Collection<String> getPropertiesReferenced() {
		return getProperties(true);
	}
	
	public final Collection<String> getPropertiesSet() {
		return getProperties(false);
	}
	
	/**
	 * Getters come from the log and the controllers. Set properties always include lisa.<name>.rsp
	 * and .time. Any error is logged and yields a partial list.
	 */
	private Collection<String> getProperties(final boolean getters) {
		final List<String> nc = new LinkedList<String>();
		try {
			if (getters) {
				PropertyUserUtils.fillGettersFromString(nc, log);
			} else {
				// For example, a step named login yields lisa.login.rsp and lisa.login.rsp.time.
				final String rsp = "lisa." + name + ".rsp"; //$NON-NLS-1$ //$NON-NLS-2$
				nc.add(rsp);
				nc.add(rsp + ".time"); //$NON-NLS-1$
			}
			doPropList(nc, filters, getters);
			doPropList(nc, results, getters);
			doPropList(nc, dataSets, getters);
			if (getters) {
				subFillPropsReferenced(nc);
			} else {
				subFillPropsSet(nc);
			}
		} catch (Throwable tw) {
			cat.debug(
					"Error looking for properties in use: " + tw.getMessage(), tw); //$NON-NLS-1$
		}
		return nc;
	}
	
	
	public void subFillPropsReferenced(Collection<String> c) {
		PropertyUserUtils.autoFillPropsFromState(c, attribs, true);
	}
	
	public void subFillPropsSet(Collection<String> c) {
		PropertyUserUtils.autoFillPropsFromState(c, attribs, false);
	}
	
	static void doPropList(List fill, List<Controller> controllerList, boolean getters) {
		for (Controller controller : controllerList) {
			Collection<?> c = getters ? controller.getPropertiesReferenced() : controller.getPropertiesSet();
			if (c != null) fill.addAll(c);
		}
	}
	
	
	/**
	 * Compensate for poorly/incomplete recorded connections. This way we can
	 * reference the right, previously recorded nodes properly.
	 * 
	 * @param allNodes
	 *            List of all nodes recorded
	 */
	public static void resolveReferences(List<TestNodeInfo> allNodes) {
        for (TestNodeInfo cNode : allNodes) {
			// Only nodes missing a next step or a referer are patched. The first node whose name
			// matches this else step (ignoring case), or whose referer URL equals this node's URL,
			// becomes its next step and gets this node as its referer.
			if (cNode.getNextNode() == null || cNode.refererNode == null) {
                for (TestNodeInfo testNode : allNodes) {
                    if ((cNode.elseNode != null && cNode.elseNode.equalsIgnoreCase(testNode.getName()))
                            || (testNode.refererURL != null && cNode.getAttribute("URLTRANS.URL") != null && //$NON-NLS-1$ //$NON-NLS-2$
                                    testNode.refererURL.equals(cNode.getAttribute("URLTRANS.URL")))) { //$NON-NLS-1$
                        cNode.setNextNode(testNode);
                        testNode.refererNode = cNode;
                        if (cat.isDebugEnabled())
                            cat.debug("Found next step from " + cNode.getName() + " as " + testNode.getName()); //$NON-NLS-1$ //$NON-NLS-2$
                        // Only the first match per node is applied, so list order decides between
                        // several candidates.
                        break;
                    }
                }
			}
		}
	}

	/**
	 * Give a nice name for ourself.
	 */
	@Override
	public String toString() {
		return getDisplayLabelForStepName(name);
	}
	
	/**
	 * Return a step name for a given dispaly label string
	 * @param displayLabel
	 * 			The label to determine the step name for.
	 * @return
	 * 			The step name, null if displayLabel is null
	 */
	public static String getStepNameForDisplayLabel(final String displayLabel) {
		if (null == displayLabel) {
			return null;
		}
		if (displayLabel.equals(TestCase.CONTINUE_NODE_LABEL)) {
			return "continue"; //$NON-NLS-1$
		}
		if (displayLabel.equals(TestCase.CONTINUE_NODE_QUIET_LABEL)) {
			return "continue (quiet)"; //$NON-NLS-1$
		}
		if (displayLabel.equals(TestCase.FAIL_NODE_LABEL)) {
			return "fail"; //$NON-NLS-1$
		}
		if (displayLabel.equals(TestCase.ABORT_NODE_LABEL)) {
			return "abort"; //$NON-NLS-1$
		}
		if (displayLabel.equals(TestCase.END_NODE_LABEL)) {
			return "end"; //$NON-NLS-1$
		}
		return displayLabel;
	}
	
	/**
	 * Return a displayable lable for a give step name string
	 * @param stepName
	 * 			The step name to determine the display label for.
	 * @return
	 * 			The display label, null if stepName is null
	 */
	public static String getDisplayLabelForStepName(final String stepName) {
		if (null == stepName) {
			return null;
		}
		if (stepName.equals("continue")) { //$NON-NLS-1$
			return TestCase.CONTINUE_NODE_LABEL;
		}
		if (stepName.equals("continue (quiet)")) { //$NON-NLS-1$
			return TestCase.CONTINUE_NODE_QUIET_LABEL;
		}
		if (stepName.equals("fail")) { //$NON-NLS-1$
			return TestCase.FAIL_NODE_LABEL;
		}
		if (stepName.equals("abort")) { //$NON-NLS-1$
			return TestCase.ABORT_NODE_LABEL;
		}
		if (stepName.equals("end")) { //$NON-NLS-1$
			return TestCase.END_NODE_LABEL;
		}
		return stepName;
	}
	
	/**
	 * Determine from a display label if this is an end type node or not.
	 * 
	 * @param displayLabel
	 *            the display label or step name to check
	 * @return true if this node is an end type.
	 */
	public static boolean isDisplayLabelForEndTypeNode(final String displayLabel) {
		return displayLabel != null
				&& (displayLabel.equals(TestCase.CONTINUE_NODE_LABEL)
					|| displayLabel.equals(TestCase.CONTINUE_NODE_QUIET_LABEL)
					|| displayLabel.equals(TestCase.FAIL_NODE_LABEL) 
					|| displayLabel.equals(TestCase.ABORT_NODE_LABEL)
					|| displayLabel.equals(TestCase.END_NODE_LABEL)
					|| displayLabel.equals("continue") //$NON-NLS-1$
					|| displayLabel.equals("continue (quiet)") //$NON-NLS-1$
					|| displayLabel.equals("fail") //$NON-NLS-1$
					|| displayLabel.equals("abort") //$NON-NLS-1$
					|| displayLabel.equals("end")); //$NON-NLS-1$
	}

	public boolean isUsing(DataSetController ds) {
		return dataSets != null && dataSets.contains(ds);
	}

	/**
	 * Gather any parameters from any step attributes, if any
	 * 
	 * @param state
	 */
	public void getStateParameters(ParameterList state) {
		if (filters != null) {
			for (Iterator<Controller> i = filters.iterator(); i.hasNext();) {
				// Every filter is assumed to be a FilterController, or the cast fails.
				FilterController fi = (FilterController) i.next();
				fi.getStateParameters(state);
			}
		}
	}

	/**
	 * Write our insides as XML.
	 * 
	 * @param pw
	 *            the writer
	 */
	public abstract void writeSubXML(PrintWriter pw);

	/**
	 * Write this instance as a chunk of XML.
	 * 
	 * @param pw
	 *            the writer
	 */
	public final void writeXML(PrintWriter pw) {
		// Data sets are written in their test case order, not the step's own order; ones missing
		// from the test case are logged and left out.
		Map<Integer, String> orderedDataSetNames = new TreeMap<Integer, String>();

		// data sets first
		for (int i = 0; i < dataSets.size(); i++) {
			DataSetController dsc = (DataSetController) dataSets.elementAt(i);
			int index = tc.dataSets.indexOf(dsc);

			if (index >= 0)
				orderedDataSetNames.put(new Integer(index), dsc.getName());
			else
				cat.error("Couldn't find node dataset in testcase, name=" + dsc.getName()); //$NON-NLS-1$
		}

		LinkedList<String> dsl = new LinkedList<String>();

		for (String name : orderedDataSetNames.values()) {
			dsl.add(name);
		}

		List<IWriteXML> lf = new ArrayList<IWriteXML>(filters);
		List<IWriteXML> al = new ArrayList<IWriteXML>(this.results);

		// When the base writer returns false, neither the subclass content nor the closing part is
		// written.
		if (!TestNode.writeBaseXML(pw, name, log, type, version, uid, thinkSpec, useFilters, quiet,
				(nextNode == null) ? "" : nextNode.getName(), //$NON-NLS-1$
				docs, remoteServer, lf, dsl, al, extras))
			return;

		// now the subclass
		writeSubXML(pw);

		// now finish up
		TestNode.writeFinalXML(pw);

	}

	/**
	 * Test this node for errors.
	 * 
	 * @param tc
	 *            parent testcase
	 * @param errors
	 *            This is where to stick your errors, please.
	 */
	public void fillValidationErrors(TestCaseInfo tc, Collection errors) {
		// Only the step literally named "firstNode" (any case) skips the scan; every other step
		// walks all nodes looking for one whose next step has this name. The scan stops at the
		// first match and records nothing in errors.
		if (!name.equalsIgnoreCase("firstNode")) { //$NON-NLS-1$
			boolean found;
			TestNodeInfo n;
			Iterator i = tc.getNodes().iterator();

			found = false;
			while (!found && i.hasNext()) {
				n = (TestNodeInfo) i.next();
				// A node with no next step is skipped.
				found = n.getNextNode() != null && n.getNextNode().name.equals(name);
			}
		}
	}

	public void setIsNewTMCreated(boolean b) {
		newTMCreated = b;
	}

	public boolean isNewTMCreated() {
		return newTMCreated;
	}

	public TestNodeInfo getNextNode() {
		return nextNode;
	}

	public void setNextNode(TestNodeInfo nextNode) {
		// Setting a next step also moves the else step to that step's name, so setElseNode must
		// come after setNextNode for a different else target to survive. A null next step leaves
		// the else step as it was.
		this.nextNode = nextNode;
		if (nextNode != null) elseNode = nextNode.getName();
	}

	public String getElseNode() {
		return elseNode;
	}

	public void setElseNode(String elseNode) {
		this.elseNode = elseNode;
	}

	/**
	 * Higher level shim into an icon getter with NO FALLBACK, guaranteed not to
	 * throw...
	 * 
	 * 
	 * @return an icon
	 */
	public Icon getSmallIcon() {
		StepInfo stepInfo = TestObjectUtil.getStepInfoFromController(this.getClass().getName());
		if (stepInfo != null && !StrUtil.isEmpty(stepInfo.getIconSmall())) {
			return Resources.getIcon(stepInfo.getIconSmall());
		}
		if (loadSmallIcon() != null) {
			ImageIcon icon = ResourceLoader.loadIconNoDefault(loadSmallIcon(), false);
			if (null != icon) {
				return icon;
			}
		}
		return Resources.getMissingIcon();
	}

	/**
	 * Higher level shim into an icon getter with NO FALLBACK, guaranteed not to
	 * throw...
	 * 
	 * 
	 * @return an icon
	 */
	public Icon getLargeIcon() {
		StepInfo stepInfo = TestObjectUtil.getStepInfoFromController(this.getClass().getName());
		if (stepInfo != null && !StrUtil.isEmpty(stepInfo.getIconLarge())) {
			return Resources.getIcon(stepInfo.getIconLarge());
		}
		if (loadLargeIcon() != null) {
			ImageIcon icon = ResourceLoader.loadIconNoDefault(loadLargeIcon(), false);
			if (null != icon) {
				return icon;
			}
		}
		return Resources.getMissingIcon();
	}

	/**
	 * Get the classname for a controller's small icon
	 * 
	 * @return classname of controller's small icon
	 */
	@Deprecated
	public String loadSmallIcon() {
		return null;
	}

	/**
	 * Get the classname for a controller's large icon
	 * 
	 * @return classname of controller's large icon
	 */
	@Deprecated
	public String loadLargeIcon() {
		return null;
	}

	/**
	 * @return Get some initial common links for filters.
	 */
	public Collection<FullTypeExplain> getFavoriteFilters() {
		return FilterController.otherFavorites;
	}

	/**
	 * @return Get some initial common links for assertions.
	 */
	public Collection<FullTypeExplain> getFavoriteCheckResults() {
		return AssertControllerBase.otherFavorites;
	}

	/**
	 * Simple method to do some custom stuff for the node, regardless of if you
	 * were migrated or not.
	 */
	public abstract void initNewOne();

	/**
	 * set normally when created
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * @return the unique id of the node
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * Sets the test and node associated with this. Does nothing for a test node.
	 * 
	 * @param tci
	 *            test case
	 * @param tnfo
	 *            test info
	 */
	public final void setEditorTarget(TestCaseInfo tci, TestNodeInfo tnfo) {
		// does nothing.
	}

	/**
	 * @return The test node info point.
	 */
	public TestNodeInfo getTestNode() {
		return this;
	}

	// ---

	public static TestNodeInfo factory(Class<?> nodeClass) {
		return (TestNodeInfo) ints.makeControllerForTcClass(nodeClass);
	}
	
	//The Viewer Wrapper Methods are here. There should not be any need to replicate them 
	// in the XXXBuilder derivatives
	/**
	 * @return The view or editor for this object
	 */
	public CustomEditor makeEditor() {
    	return ints.makeViewerForTcClass(getType());
	}

	/**
	 * @return intersections, for descendants to get controller info.
	 */
	public Intersections getIntersections() {
		return ints;
	}

	/**
	 * Get the intersections of branches.
	 * 
	 * @return
	 */
	public static Intersections getInts() {
		return ints;
	}
	
	/** {@inheritDoc} */
	public String getDisplayName() {
		return StrUtil.safeString(name);
	}


	/** {@inheritDoc} */
	public Collection<Controller> getAssertions() {
		return results;
	}


	/** {@inheritDoc} */
	public void addAssertion(Controller assertionController) {
		getAssertions().add(assertionController);
	}

	/**
	 * Get the tool tip text to be appended to the default.
	 * If this returns null, no extra text is added.
	 * @return
	 */
	public String getToolTipText() {
		return null;
	}
}
