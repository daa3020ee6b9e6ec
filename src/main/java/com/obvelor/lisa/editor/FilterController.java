/*
 * Holds the editor-side model of one filter attached to a test case or to one of its steps: the
 * runtime filter class name, its ParameterList and the key of the property the filter reads, which
 * writeXML writes out. A shared static Intersections registry maps filter class names to
 * controller subclasses, editors and display names, and the static initializer builds the category
 * lists of filter descriptions offered by getFiltersDetails. Static factories either convert
 * runtime FilterInterface objects into controllers (migrate) or build parameter lists from a
 * selected DOM node and create a controller through createFilterController, sometimes asking the
 * user for the property key first. The add methods attach a filter to a step or test case only
 * when none of the same class is present, then refresh the showing test case editor.
 * setEditorTarget gives an instance its test case and step, which name generation, uniqueness
 * checks and step-connection gathering then use.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.test.FilterArgParser;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.FilterGetAttribute;
import com.obvelor.lisa.test.FilterGetAttributeAndParseArg;
import com.obvelor.lisa.test.FilterGetHTTPHeader;
import com.obvelor.lisa.test.FilterGetRawAttribute;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.test.FilterTagByAttributeGetAttribute;
import com.obvelor.lisa.test.FilterXMLGetChildText;
import com.obvelor.lisa.test.FilterXMLGetTagAttribute;
import com.obvelor.lisa.test.NamedObject;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.servlet.ServletFilter;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Controller for a filter.
 */
public class FilterController extends ControllerBase implements Cloneable
{
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";

	/**
	 * Obtained once at class load; only generateFilterXMLXPath uses it, to build the XPath
	 * filter's parameter list.
	 */
	private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);

	@NonNls
	public static final String CLASS = "com.obvelor.lisa.editor.FilterController";
	
	// types that we need to single out.
	//
	private static final String FILTER_GET_ATTR = "com.obvelor.lisa.test.FilterGetAttribute";

	// our logger.
	protected static  Log cat = LogFactory.getLog(CLASS);

	// the current type
	private String type;

	// instance-specific parms
	private ParameterList params;

	// the key of the result property to apply the filter on
	private String valueToFilterPropKey;

	// the test case and step we belong to.
	private TestCaseInfo tci;
	/**
	 * Owning test case and step; ni stays null for a filter attached at test-case level, as the
	 * migrate overload taking a TestCaseInfo and addLisaPropFilter(TestCaseInfo) show.
	 */
	private TestNodeInfo ni;

	/**
	 * filter name type
	 */
	private NamedObject.NameType nameType;
	/**
	 * filter name
	 */
	private String name;

	// our list of intersections.
	//
	private static Intersections ints = new Intersections("filters");
	
	// Contents are List of FullTypeExplain
	public static List<FullTypeExplain> utilityFilters;
	/**
	 * Each list below holds the filter descriptions of one category; the static initializer fills
	 * them once and every instance shares them.
	 */
	public static List<FullTypeExplain> databaseFilters;
	public static List<FullTypeExplain> httphtmlFilters;
	public static List<FullTypeExplain> xmlFilters;
	public static List<FullTypeExplain> jsonFilters;
	public static List<FullTypeExplain> web2Filters;
	public static List<FullTypeExplain> vseFilters;
	public static List<FullTypeExplain> PathfinderFilters;
    
	/**
	 * These lists are loaded like the categories above, but the initializer puts only
	 * javaFavorites into the filters map, so the others are reached only through these public
	 * fields.
	 */
	public static List<FullTypeExplain> tcLevelFavorites;
	public static List<FullTypeExplain> htmlFavorites;
	public static List<FullTypeExplain> xmlFavorites;
	public static List<FullTypeExplain> jdbcFavorites;
	public static List<FullTypeExplain> otherFavorites;
	public static List<FullTypeExplain> javaFavorites;
	public static List<FullTypeExplain> web20Favorites;
	public static List<FullTypeExplain> customFilters;
	/**
	 * The static block below runs after this initializer in textual order, so its loaded list
	 * replaces the null.
	 */
	public static List<FullTypeExplain> esbFilters = null;
	
	/**
	 * Category display name to filter list; callers of getFiltersDetails iterate it in insertion
	 * order.
	 */
	private static Map<String, List<FullTypeExplain>> filters;
	public static List<FullTypeExplain> copybookFilters;

	/**
	 * Category ids passed to the wizards reader; for categories placed in the map the id also
	 * forms the display-name resource key, e.g. util gives lisa.filter.category.util.
	 */
	@NonNls
	public static final String CAT_FILTER_UTIL = "util";
	@NonNls
	public static final String CAT_FILTER_JDBC = "jdbc";
	@NonNls
	public static final String CAT_FILTER_ESB = "esb";
	@NonNls
	public static final String CAT_FILTER_HTML = "html";
	@NonNls
	public static final String CAT_FILTER_XML = "xml";
	@NonNls
	public static final String CAT_FILTER_JSON = "json";
	@NonNls
	public static final String CAT_FILTER_WEB_20 = "web20";
	@NonNls
	public static final String CAT_FILTER_VSE = "vse";
	@NonNls
	public static final String CAT_FILTER_PATHFINDER = "pathfinder";
	@NonNls
	public static final String CAT_FILTER_TCLEVEL = "tclevel";
	@NonNls
	public static final String CAT_FILTER_XML_FAVORITES = "xml_favorites";
	@NonNls
	public static final String CAT_FILTER_HTML_FAVORITES = "html_favorites";
	@NonNls
	public static final String CAT_FILTER_JDBC_FAVORITES = "jdbc_favorites";
	@NonNls
	public static final String CAT_FILTER_OTHER = "other";
	@NonNls
	public static final String CAT_FILTER_JAVA = "java";
	@NonNls
	public static final String CAT_FILTER_WEB_20_FAVORITES = "web20_favorites";
	@NonNls
	public static final String CAT_FILTER_COPYBOOK= "copybook";
	
	/**
	 * Runs once at class load: reads every category, then fills the map. Web 2.0, VSE and
	 * Pathfinder appear only if their checks pass at that moment; nothing here rebuilds the map
	 * later.
	 */
	static
	{
		utilityFilters = safe(TCWizardsXMLReader.getFTExplainDetails("filter",  CAT_FILTER_UTIL));
		databaseFilters = safe(TCWizardsXMLReader.getFTExplainDetails("filter", CAT_FILTER_JDBC));
		esbFilters = safe(TCWizardsXMLReader.getFTExplainDetails("filter", CAT_FILTER_ESB));
		httphtmlFilters = safe(TCWizardsXMLReader.getFTExplainDetails("filter", CAT_FILTER_HTML));
		xmlFilters = safe(TCWizardsXMLReader.getFTExplainDetails("filter", CAT_FILTER_XML));
		jsonFilters = safe(TCWizardsXMLReader.getFTExplainDetails("filter",CAT_FILTER_JSON));
		web2Filters = safe(TCWizardsXMLReader.getFTExplainDetails("filter", CAT_FILTER_WEB_20));
		vseFilters = safe(TCWizardsXMLReader.getFTExplainDetails("filter", CAT_FILTER_VSE));
		PathfinderFilters = safe(TCWizardsXMLReader.getFTExplainDetails("filter", CAT_FILTER_PATHFINDER));
		tcLevelFavorites = safe(TCWizardsXMLReader.getFTExplainDetails("filter", CAT_FILTER_TCLEVEL));
		xmlFavorites = safe(TCWizardsXMLReader.getFTExplainDetails("filter", CAT_FILTER_XML_FAVORITES));
		htmlFavorites = safe(TCWizardsXMLReader.getFTExplainDetails("filter", CAT_FILTER_HTML_FAVORITES));
		jdbcFavorites = safe(TCWizardsXMLReader.getFTExplainDetails("filter", CAT_FILTER_JDBC_FAVORITES));
		otherFavorites = safe(TCWizardsXMLReader.getFTExplainDetails("filter", CAT_FILTER_OTHER));
		javaFavorites = safe(TCWizardsXMLReader.getFTExplainDetails("filter", CAT_FILTER_JAVA));
		web20Favorites = safe(TCWizardsXMLReader.getFTExplainDetails("filter", CAT_FILTER_WEB_20_FAVORITES));
		// Custom entries come from a new Intersections over the same "filters" set, not from the
		// shared ints field.
		customFilters= new Intersections("filters").getFullyTypeExplainListForCustomEntries();
		copybookFilters= safe(TCWizardsXMLReader.getFTExplainDetails("filter", CAT_FILTER_COPYBOOK));
		
		// If two keys resolve to the same localized text, the later put replaces the earlier list
		// while keeping the first key's position.
		filters = new LinkedHashMap<String, List<FullTypeExplain>>();
		filters.put(ModuleCore.resources.get("lisa.filter.category." 
				+ CAT_FILTER_UTIL), utilityFilters);
		filters.put(ModuleCore.resources.get("lisa.filter.category." 
				+ CAT_FILTER_JDBC), databaseFilters);

		filters.put(ModuleCore.resources.get("lisa.filter.category." 
				+ CAT_FILTER_ESB), esbFilters);
		filters.put(ModuleCore.resources.get("lisa.filter.category." 
				+ CAT_FILTER_HTML), httphtmlFilters);
		filters.put(ModuleCore.resources.get("lisa.filter.category." 
				+ CAT_FILTER_XML), xmlFilters);
		filters.put(ModuleCore.resources.get("lisa.filter.category." 
				+ CAT_FILTER_JSON), jsonFilters);
		if(TestCaseEditor.shouldEnableWeb20())
		{
			filters.put(ModuleCore.resources.get("lisa.filter.category." 
					+ CAT_FILTER_WEB_20), web2Filters);
		}
		filters.put(ModuleCore.resources.get("lisa.filter.category." 
				+ CAT_FILTER_JAVA), javaFavorites);

		if (FeatureMatrix.hasVseBundle())
		{
			filters.put(ModuleCore.resources.get("lisa.filter.category." 
					+ CAT_FILTER_VSE), vseFilters);
		}
		if (FeatureMatrix.canPathfinder())
		{
			filters.put(ModuleCore.resources.get("lisa.filter.category." 
					+ CAT_FILTER_PATHFINDER), PathfinderFilters);
		}
		// The custom category has no CAT_ constant; its resource key is built from the literal
		// "custom".
		filters.put(ModuleCore.resources.get("lisa.filter.category." 
				+ "custom"), customFilters);
		filters.put(ModuleCore.resources.get("lisa.filter.category." 
				+ CAT_FILTER_COPYBOOK), copybookFilters);

	}

  /**
   * Returns the shared static map itself, so a change made by one caller is seen by all others.
   */
  public static Map<String, List<FullTypeExplain>>getFiltersDetails()
  {
    return filters;
  }

	/**
	 * Clones the FilterController.
	 */
	@Override
  public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly; the parameter list is cloned so edits on the copy
		// do not reach the original's parameters.
		FilterController clone = (FilterController )super.clone();
		if (this.params != null) {
			clone.params = (ParameterList )this.params.clone();
		}
		// Re-address the valueToFilterPropKey
		if (null != valueToFilterPropKey && ni != null
				&& valueToFilterPropKey.equals("lisa." +ni.getName() +".rsp"))
		{
			// A key of the form lisa.<step>.rsp names the source step's response; e.g. for a step
			// named Login the key lisa.Login.rsp is dropped, because the copy is detached from
			// that step.
			clone.valueToFilterPropKey = null;
		}
		// The copy belongs to no test case or step and has no editor until setEditorTarget and
		// makeEditor are used again.
		clone.ni = null;
		clone.tci = null;
		clone.clearEditor();
		return clone;
	}

	public String getValueToFilterPropKey() {
		return this.valueToFilterPropKey;
	}

	public void setValueToFilterPropKey(String valueToFilterOnPropKey) {
		this.valueToFilterPropKey = valueToFilterOnPropKey;
	}

	/**
	 * Map from filter class names to display names, taken from the shared registry.
	 */
	public static ParameterList getTcType2NameMap() { return ints.getTcTypeToTypeNameMap(); }

	/**
	 * Factory method that converts from old style filters to the new way.
	 */
	public static Vector<Controller> migrate(Vector<FilterInterface> fils, TestCaseInfo tci) throws TestDefException {
		// Test-case-level conversion: every controller is attached with a null step.
		Vector<Controller> filters = migrate(fils);

		for (int i=0; i<filters.size(); i++) {
			filters.elementAt(i).setEditorTarget(tci, null);
		}
		return filters;
	}

	/**
	 * Factory method that converts from old style filters to the new way.
	 */
	public static Vector<Controller> migrate(Vector<FilterInterface> fils, TestNodeInfo tni) throws TestDefException {
		// The test case is taken from the step, so tni must not be null.
		TestCaseInfo tci = tni.getTestCaseInfo();
		Vector<Controller> filters = migrate(fils);
		for (int i=0; i<filters.size(); i++) {
			filters.elementAt(i).setEditorTarget(tci, tni);
		}
		return filters;
	}

	private static Vector<Controller> migrate(Vector<FilterInterface> fils) throws TestDefException {
		Vector<Controller> finfos = new Vector<Controller>();
		// A null list yields an empty vector rather than an error.
		if (fils == null) return finfos;

		for (int i=0; i<fils.size(); i++) {
			FilterInterface fi = fils.elementAt(i);
			// Looks up the controller registered for the runtime filter's class name; the cast
			// relies on the registry returning FilterController instances for this set.
			FilterController ctr = (FilterController )ints.makeControllerForTcClass(fi.getClass().getName());
			// One unregistered filter class aborts the whole conversion with TestDefException;
			// controllers built before it are discarded.
			if (ctr == null)
				throw new TestDefException(ModuleLegacy.resources.get("editor.filteri.notm") + " "+fi.getClass().getName(), null);
			// Copies type, parameters and filter key from the runtime filter; see migrate(Object).
			ctr.migrate(fi);
			finfos.add(ctr);
		}
		return finfos;

	}

	/**
	 * Creates a filter info.
	 */
	private static FilterController createFilterController(String type, ParameterList parms) {
		// The registry picks the controller subclass for the class name; whatever type and
		// parameters its constructor chose are then replaced by the arguments, so the supplied
		// list becomes the controller's list as given.
		FilterController controller = (FilterController) ints.makeControllerForTcClass(type);
    // An unregistered type is reported as a RuntimeException whose message carries the type.
    if (controller == null){
      throw new RuntimeException(ModuleCore.resources.get("autogen.editor.FilterController.str.15", type));
    }
		controller.type = type;
		controller.params = parms;
		return controller;
	}

	/**
	 * Constructs FilterController with a default type and the default
	 * parameters for that type.
	 */
	public FilterController() {
		// The default is a FilterGetAttribute with that filter's own default parameters and filter
		// key.
		FilterInterface fi = new FilterGetAttribute();
		this.type = FILTER_GET_ATTR;
		this.params = fi.getParameters();
		this.valueToFilterPropKey = fi.getValueToFilterPropKey();
	}
	
	@Override
	public Intersections getIntersections() {
		return ints;
	}
	
	/**
	 * No factory is returned; this class creates controllers through the ints registry instead.
	 */
	@Override
	public ControllerFactory getControllerFactory() {
		return null;
	}
	
	@Override
	public void migrate(Object filterObj) {
		// The argument must be a FilterBaseImpl or the cast throws ClassCastException; the type
		// becomes the filter's concrete class name.
		FilterBaseImpl ftr = (FilterBaseImpl) filterObj;
		this.type = ftr.getClass().getName(); 
		this.params = ftr.getParameters();
		this.valueToFilterPropKey = ftr.getValueToFilterPropKey();
	}

	/**
	 * Constructs FilterController with a type and default parameters.
	 */
	public FilterController(String type) {
		// Passing null parameters makes the two-argument constructor load the type's defaults.
		this(type, null);
	}

	/**
	 * Constructs FilterController with a type and parameters.
	 * Without parameters the defaults of the type are used.
	 */
	public FilterController(String type, ParameterList parameters) {
		this.type = type;
		if (parameters != null) {
			this.params = parameters;
			// we should deal with how to merge these with the default set
		}
		else {
			// Defaults come from a fresh instance of the type; if it cannot be made the list is
			// empty.
			this.params = FilterController.getParameters(type);
		}
	 }

	/**
	 * Sets the type, and converts to a new parameter set (yanks out old parms).
	 */
	@Override
	public void setType(String typ) {
		// The match ignores case, so setting a differently cased name of the current type keeps
		// the current parameters.
		if (this.type != null && this.type.equalsIgnoreCase(typ)) {
			if (cat.isDebugEnabled()) cat.debug("Ignoring setType() because we already have it.");
			return;    // we're already this way.
		}
		this.type = typ;
		// Any other type discards the values entered for the old type and loads the new type's
		// defaults.
		this.params = FilterController.getParameters(type);
	}

	public String getType() {
		return this.type;
	}

	public String getTypeName() {
		// Display name from the registry; isGeneratedName guards against this call throwing.
		return ints.getTypeNameForTypeClassName(type);
	}

	/**
	 * Returns the instance-specific parameters.
	 */
	public ParameterList getParameters() {
		return params;
	}

	/**
	 * Returns the default parameters of the given filter type.
	 */
	private static ParameterList getParameters(String typ) {
		ParameterList params;
		try {
      // Builds a throwaway filter of the type only to read its defaults; any failure, such as an
      // unknown class, is logged and yields an empty list, so callers never see the exception.
      FilterInterface fi = FilterBaseImpl.makeFilter(typ, null);
			params = fi.getParameters();
		}
		catch (Exception ex) {
			cat.error(ModuleLegacy.resources.get("editor.filteri.badgetparams"), ex);
			params = new ParameterList();
		}
		return params;
	}

	/** Collect step connections from the filter. */
	@Override
	public void gatherStepConnections(Collection<StepConnection> stepConnections) {
		// Nothing to gather for an empty type or an empty parameter list.
		if (StrUtil.isEmpty(type) || params.size() == 0) return;

		// Test-case-level filters pass a null step name.
		String stepName = (ni == null) ? null : ni.getName();
		try {
			// A fresh filter interprets the stored parameters; failures are logged at debug level
			// and otherwise ignored.
			FilterInterface filter = FilterBaseImpl.makeFilter(type, null);
			filter.gatherFilterStepConnections(stepName, params, stepConnections);
		}
		catch (Exception ex) {
			cat.debug(ModuleLegacy.resources.get("editor.filteri.badgetparams"), ex);
		}
	}

	/**
	 * Finds all parms referenced from the state.
	 */
  public void getStateParameters(ParameterList state) {
	}

	/**
	 * Finds default state parameter referenced from the response.
	 */
	public void getDefaultStateParameters(ParameterList state) {
		// Only filters with a prop parameter contribute: the property named by its value is added
		// with a <Filter type> marker, e.g. prop=userId on a FilterGetAttribute adds userId marked
		// <Filter com.obvelor.lisa.test.FilterGetAttribute>.
		if (params.getParameter("prop") != null) {
			Parameter prop = params.getParameter("prop");
			state.addParameter(new Parameter(prop.getValue(), "<Filter "+type + ">"));
		}
	}

	/**
	 * We can be compact because we aren't "filtered" filters.
	 */
	@Override
	public boolean isEditorCompact() {
		try {
			// Compact when the type yields no filter or the filter supports neither a dynamic
			// response nor design-time execution; failing to build the filter counts as not
			// compact.
			FilterInterface filter = FilterBaseImpl.makeFilter(type, null);
			return filter == null || ! (filter.supportsDynamicResponseToFilter() || filter.supportsDesignTimeExecution());
		}
		catch (Exception ex) {
			cat.debug(ModuleLegacy.resources.get("editor.filteri.badgetparams"), ex);
			return false;
		}
	}

	/** Collect property references from the test. */
	@Override
  public Collection getPropertiesReferenced() {
		// The filtered property key comes first, then the properties that parameters read.
		Collection c = new LinkedList();
		if (!StrUtil.isEmpty(valueToFilterPropKey)) {
			c.add(valueToFilterPropKey);
		}
		PropertyUserUtils.fillGettersFromParameterList(c, this.params);
		return c;
	}

	@Override
	public Collection getPropertiesSet() {
		Collection c = new LinkedList();
		// Only parameters that set properties are reported; valueToFilterPropKey is read, not set,
		// so it is left out.
		PropertyUserUtils.fillSettersFromParameterList(c, this.params);
		return c;
	}

	@Override
  public void setEditorTarget(TestCaseInfo tc, TestNodeInfo node) {
		// Either may be null; a null node marks a test-case-level filter.
		this.tci = tc;
		this.ni = node;
	}

	@Override
	public TestNodeInfo getTestNode() {
		return this.ni;
	}

	@Override
  public TestCaseInfo getTestCaseInfo() {
		return getTestCase();
	}

	/**
	 * Null until setEditorTarget runs, or until generateName adopts the active editor's test case.
	 */
	public TestCaseInfo getTestCase() {
		return this.tci;
	}

	/**
	 * writes interesting XML.
	 */
	@Override
  public void writeXML(PrintWriter ps) {
		// Header, parameter body and footer are written in this order; the header carries the type
		// and the filter key.
		FilterBaseImpl.writeXMLHeader(ps, type, this.valueToFilterPropKey);
		writeSubXML(ps);
		FilterBaseImpl.writeXMLFooter(ps);
	}

	/**
	 * Subclasses may override this to write their own body; this version writes the parameters at
	 * indent 6.
	 */
	protected void writeSubXML(PrintWriter ps) {
		params.writeSimpleUnsafeXML(ps, 6);
	}

	@Override
  public String getEditorName() {
		return getTypeName();
	}

	/**
	 * Creates an editor.
	 */
	@Override
  public CustomEditor makeEditor() {
		try {
			// Any Throwable, class-loading errors included, is logged and turns into null, so
			// callers must handle a missing editor.
			return ints.makeViewerForTcClass(type);
		}
		catch (Throwable ex) {
			cat.error(ModuleLegacy.resources.get("editor.resulti.badloadclass"), ex);
			return null;
		}
	}

	/**
	 * Override this to return your own help string.
	 */
	@Override
	public String getHelpString() {
		return ModuleLegacy.resources.get("gui.help.editor.nodes.filters");
	}

	/**
	 * A printable represenation that may clue you in on your interface.
	 */
	@Override
  public String toString() {
		StringBuffer sb = new StringBuffer(101);
		sb.append("FilterController: ");
		sb.append("type=");
		sb.append(this.type);
		sb.append("  ");
		sb.append(this.params.toString());
		return sb.toString();
	}

  /**
   * Get name type.
   * @return Name type.
   */
  @Override
  public NamedObject.NameType getNameType() {
    return nameType;
  }

  /**
   * Set name type.
   * @param type Name type.
   */
  @Override
  public void setNameType(NamedObject.NameType type) {
    nameType = type;
  }

  /**
   * Get name.
   * @return Controller name.
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * Set name.
   * @param name Controller name.
   */
  @Override
  public void setName(String name) {
    this.name = name;
  }
  
  /**
   * Generate user name.
   * @return Generated user name.
   */
  @Override
  public String generateName() {
	  
	// Without a test case, fall back to the one of the active test case editor.
    if (tci == null && (LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel() instanceof TestCaseEditor))
	{
		// With no test case set and a test case editor active, that editor's test case is stored
		// in tci, so later calls and createUniqueName use it too.
		TestCaseEditor tce =  (TestCaseEditor) LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel();
		tci = tce.getTestCaseInfo();
	}
	if (tci != null)
	{
	  // The name is the prop value in double braces, e.g. prop=token gives {{token}}; with no prop
	  // the type's display name is used.
	  String generatedName =  
		  StrUtil.isEmpty(getParameters().get("prop")) ? 
					(getTypeName()) : ("{{"+getParameters().get("prop")+"}}");
      return generatedName;
    }

	// Without any test case the base class decides.
	return super.generateName();
  }

  /**
   * Test generated user name.
   * @param name Name to check.
   * @return <code>true</code> if name is generated, <code>false</code> otherwise.
   */
  @Override
  public boolean isGeneratedName(String name) {
	  // Starts empty so that a failing getTypeName only disables the type-name match.
	  String typeName = ""; 
	  try
	  {
		  typeName = getTypeName();
	  }
	  catch(Exception e)
	  {
		  
	  }
    // Matches the current generated name, the bare type name or the base rule; calling
    // generateName can also set tci as described there.
    return generateName().equals(name) || typeName.equals(name) || super.isGeneratedName(name);
  }

  /**
   * Create unique node name.
   * @param calculatedName Calculated node name.
   * @return Unique node name.
   */
  @Override
  public String createUniqueName(String calculatedName) {

	  // Empty names come back unchanged with no uniqueness check.
	  if (StrUtil.isEmpty(calculatedName))
		  return calculatedName;
	  
    // Uniqueness is checked against every filter of the test case, test-case and step level alike,
    // which includes this controller once attached.
    return super.createUniqueName(getAllTestCaseFilters(tci), calculatedName);
  }
  
    public static Collection<Controller> getAllTestCaseFilters(TestCaseInfo tc)
    {
	// Collects test-case filters first, then each step's in node order; a null test case or null
	// lists contribute nothing.
	Collection<Controller> filterControllers = new ArrayList<Controller>();
	
	if (tc != null)
	{
		if (tc.filters != null)
		{
			filterControllers.addAll(tc.filters);
		}
		if (tc.getNodes() != null) 
		{
			for (TestNodeInfo node : tc.getNodes())
			{
				if (node.getFilters() != null)
				{
					filterControllers.addAll(node.getFilters());
				}
			}
		}
	}
	return filterControllers;
    }

    /**
     * Creates FilterGetAttribute filter
     * @param tag Wrap tag
     * @param attrib Attribute name
     * @return Filter controller
     */
    public static FilterController generateFilterGetAttribute(Document doc, 
    		Element tag, String attrib)
    {
        // Cancelling the dialog returns null and creates nothing; an empty answer is still used as
        // the key.
        String prop = JOptionPane.showInputDialog(
            		ModuleLegacy.resources.get("editor.filteri.getpropkey"));
        if(prop == null)
            return null;
        return generateFilterGetAttribute(prop, doc, tag, attrib);
    }

    /**
     * Creates FilterGetAttribute filter
     * @param propKey Property key
     * @param tag Wrap tag
     * @param attrib Attribute name
     * @return Filter controller
     */
    public static FilterController generateFilterGetAttribute(String propKey, 
    		Document doc, Element tag, String attrib)
    {
    	// DOM getAttribute gives an empty string for an absent attribute, so the filter default is
    	// then empty; otherwise it is the attribute's current value.
    	String defValue = StrUtil.safeString(tag.getAttribute(attrib));
    	ParameterList pl = new ParameterList();
    	pl.addParameter(new Parameter(FilterBaseImpl.TAG_PARAM_DESC, FilterBaseImpl.TAG_PARAM, tag.getTagName()));
    	// The occurrence parameter is the helper's count plus one, e.g. a count of 0 is stored as
    	// "1".
    	pl.addParameter(new Parameter(FilterBaseImpl.TAGN_PARAM_DESC, 
    			   FilterBaseImpl.TAGN_PARAM, 
    			   String.valueOf(XMLUtils.getOcurranceCountFromParent(doc.getDocumentElement(), tag) + 1),
    			   Integer.class));
    	pl.addParameter(new Parameter(FilterBaseImpl.ATTRIB_PARAM_DESC, 
    			   FilterBaseImpl.ATTRIB_PARAM, 
    			   attrib, 
    			   TestExec.ATTRIB_PARAM_TYPE));
    	pl.addParameter(new Parameter(FilterBaseImpl.PROP_PARAM_DESC, 
    			   "prop", 
    			   propKey, 
    			   TestExec.PROPERTY_PARAM_TYPE));
    	pl.addParameter(new Parameter(FilterBaseImpl.DEFAULT_PARAM_DESC, 
    			   FilterBaseImpl.DEFAULT_PARAM,
    			   defValue, String.class));
    	// The URL-encode flag starts from a resource string rather than a literal.
    	pl.addParameter(new Parameter(
    			FilterBaseImpl.URLENCODE_PARAM_DESC, 
    			FilterBaseImpl.URLENCODE_PARAM, 
    			ModuleCore.resources.get("autogen.editor.AssertBaseInfoEditor.str.0"), //$NON-NLS-1$
    			Boolean.class));
      	if(cat.isDebugEnabled())
      		cat.debug("Param string = " + pl.toString());
      	// Parameters are added in a fixed order: tag, occurrence, attribute, prop, default,
      	// URL-encode.
      	return createFilterController(FILTER_GET_ATTR, pl);
    }

    /**
     * Create FilterTagByAttributeGetAttribute filter
     * @param propKey String Property key
     * @param tag Element Wrap tag
     * @param searchAttrib String Search attribute
     * @param searchValue String Search attribute value matcher
     * @param getAttribute String Attribute to get
     * @param searchCount int Search number
     * @return FilterController Filter controller
     */
    public static FilterController generateFilterTagByAttributeGetAttribute
    (String propKey, Element tag, String searchAttrib, String searchValue, String getAttribute, int searchCount)
    {
    	// The default is the current value of the attribute to fetch, read from the selected tag.
    	String defValue = StrUtil.safeString(tag.getAttribute(getAttribute));
    	// The filter's own constructor builds the parameter list, so names and order follow that
    	// class.
    	FilterTagByAttributeGetAttribute f = new FilterTagByAttributeGetAttribute(tag.getTagName(), searchAttrib, searchValue, searchCount, getAttribute, propKey, defValue, false);
    	ParameterList pl = f.getParameters();
      	if(cat.isDebugEnabled())
      		cat.debug("Param string = " + pl.toString());
      	return createFilterController("com.obvelor.lisa.test.FilterTagByAttributeGetAttribute", pl);
    }

    /**
     * Create getAttribute filter
     * @param attr Attribute
     * @return Filter controller
     */
    public static FilterController generateFilterGetAttribute(Document doc, Attr attr)
    {
        String prop = JOptionPane.showInputDialog(
        		ModuleLegacy.resources.get("editor.filteri.getpropkey"));
        if(prop == null)
            return null;
    	// The tag is the element owning the attribute, numbered from one as in
    	// generateFilterGetAttribute; unlike that method no default or URL-encode parameter is
    	// added.
    	Element parent =  XMLUtils.getParentElementOf(attr);
    	ParameterList pl = new ParameterList();
    	pl.addParameter(new Parameter(FilterXMLGetTagAttribute.TAG_PARAM_DESC, FilterXMLGetTagAttribute.TAG_PARAM, parent.getNodeName()));
    	pl.addParameter(new Parameter(FilterXMLGetTagAttribute.TAGN_PARAM_DESC, 
    			   FilterXMLGetTagAttribute.TAGN_PARAM, 
    			  String.valueOf(XMLUtils.getOcurranceCountFromParent(doc.getDocumentElement(), parent) + 1),
    			   Integer.class));
    	pl.addParameter(new Parameter(FilterXMLGetTagAttribute.ATTRIB_PARAM_DESC, 
    			   FilterXMLGetTagAttribute.ATTRIB_PARAM, 
    			   attr.getName(), 
    			   TestExec.ATTRIB_PARAM_TYPE));
    	pl.addParameter(new Parameter(FilterXMLGetTagAttribute.PROP_PARAM_DESC, 
    			   "prop", 
    			   prop, 
    			   TestExec.PROPERTY_PARAM_TYPE));
      	if(cat.isDebugEnabled())
      		cat.debug("Param string = " + pl.toString());
      	return createFilterController("com.obvelor.lisa.test.FilterXMLGetTagAttribute", pl);
    }

    /**
     * Creates FilterGetAttribute filter
     * @param propKey Property key
     * @param tag Wrap tag
     * @param attrib Attribute name
     * @param url true if URL decode
     * @param argKey OLDresult key
     * @param defStr Default
     * @return Filter controller
     */
    public static FilterController generateFilterGetAttributeAndParse(String propKey, Document doc, Element tag, 
			  String attrib, boolean url, String argKey, String defStr)
    {
    	// Same tag and occurrence rule as generateFilterGetAttribute, plus the url flag and
    	// argument key; URL-encode is fixed to false and the default is the caller's defStr.
    	ParameterList pl = new ParameterList();
    	pl.addParameter(new Parameter(FilterGetAttributeAndParseArg.TAG_PARAM_DESC, FilterGetAttributeAndParseArg.TAG_PARAM, tag.getTagName()));
    	pl.addParameter(
    			new Parameter(FilterGetAttributeAndParseArg.TAGN_PARAM_DESC,
    					FilterGetAttributeAndParseArg.TAGN_PARAM,
    					String.valueOf(XMLUtils.getOcurranceCountFromParent(doc.getDocumentElement(), tag) + 1),
    					Integer.class));
    	pl.addParameter(
    			new Parameter(FilterGetAttributeAndParseArg.ATTRIB_PARAM_DESC,
    					FilterGetAttributeAndParseArg.ATTRIB_PARAM, 
    					attrib, 
    					TestExec.ATTRIB_PARAM_TYPE));
    	pl.addParameter(
    			new Parameter(FilterGetAttributeAndParseArg.ISURL_PARAM_DESC,
    					FilterGetAttributeAndParseArg.ISURL_PARAM, 
    					Boolean.toString(url), 
    					Boolean.class));
    	pl.addParameter(
    			new Parameter(FilterGetAttributeAndParseArg.ARGKEY_PARAM_DESC, 
    					FilterGetAttributeAndParseArg.ARGKEY_PARAM, 
    					argKey, 
    					String.class));
    	pl.addParameter(
    			new Parameter(FilterGetAttributeAndParseArg.PROP_PARAM_DESC, 
    					"prop", 
    					propKey, 
    					TestExec.PROPERTY_PARAM_TYPE));
    	pl.addParameter(
    			new Parameter(FilterGetAttributeAndParseArg.URLENCODE_PARAM_DESC,
    					FilterGetAttributeAndParseArg.URLENCODE_PARAM, 
    					"false",
    					Boolean.class));
    	pl.addParameter(
    			new Parameter(FilterGetAttributeAndParseArg.DEFAULT_PARAM_DESC,
    					FilterGetAttributeAndParseArg.DEFAULT_PARAM, 
    					defStr, String.class));
    			   
      	if(cat.isDebugEnabled())
      		cat.debug("Param string = " + pl.toString());
      	return createFilterController("com.obvelor.lisa.test.FilterGetAttributeAndParseArg", pl);
    }

    /**
     * Creates FilterXMLGetChildText filter based on the selection
     * @param textNode Element Wrap tag
     * @return Filter controller
     */
    public static FilterController generateFilterGetChildText(Document doc, Node textNode)
    {
        // Same dialog handling as generateFilterGetAttribute: cancel gives null.
        String prop = JOptionPane.showInputDialog(
        		ModuleLegacy.resources.get("editor.filteri.getpropkey"));
        if(prop == null)
            return null;
        return generateFilterGetChildText(prop, doc, textNode);
    }

    /**
     * Creates FilterXMLGetChildText filter based on the selection.
     * @param textNode Element Wrap tag
     * @return Filter controller
     */
    public static FilterController generateFilterGetChildText(String propKey, Document doc, Node textNode)
    {
    	// The tag is the element owning the selected text node, with its occurrence numbered from
    	// one as in the other generators.
    	Element parent = XMLUtils.getParentElementOf(textNode);
    	ParameterList pl = new ParameterList();
    	pl.addParameter(new Parameter(FilterXMLGetChildText.TAG_PARAM_DESC, FilterXMLGetChildText.TAG_PARAM, parent.getNodeName()));
    	pl.addParameter(new Parameter(FilterXMLGetChildText.TAGN_PARAM_DESC, 
    			   FilterXMLGetChildText.TAGN_PARAM, 
    			   String.valueOf(XMLUtils.getOcurranceCountFromParent(doc.getDocumentElement(), parent) + 1),
    			   Integer.class));
    	pl.addParameter(new Parameter(FilterXMLGetChildText.PROP_PARAM_DESC, 
    			   "prop", 
    			   propKey, 
    			   TestExec.PROPERTY_PARAM_TYPE));
      	if(cat.isDebugEnabled())
      		cat.debug("Param string = " + pl.toString());
      	return createFilterController("com.obvelor.lisa.test.FilterXMLGetChildText", pl);
    }

    /**
     * Creates FilterArgParser filter
     * @param sKey  Result key to index into
     * @param url true if URL decode
     * @param argKey OLDresult key
     * @param nKey New key name
     * @return Filter controller
     */
    public static FilterController generateFilterParseProp(String sKey,
			  boolean url, String argKey, String nKey)
    {
    	// sKey fills the property-key parameter, argKey the attribute parameter and nKey the prop
    	// parameter; url is stored as a Boolean string.
    	ParameterList pl = new ParameterList();
    	pl.addParameter(new Parameter(FilterArgParser.PROPKEY_PARAM_DESC, FilterArgParser.PROPKEY_PARAM, sKey, TestExec.PROPERTY_PARAM_TYPE));
    	pl.addParameter(new Parameter(FilterArgParser.ISURL_PARAM_DESC, FilterArgParser.ISURL_PARAM, Boolean.toString(url), Boolean.class));
    	pl.addParameter(new Parameter(FilterArgParser.ATTRIB_PARAM_DESC, FilterArgParser.ATTRIB_PARAM, argKey, TestExec.ATTRIB_PARAM_TYPE));
    	pl.addParameter(new Parameter(FilterArgParser.PROP_PARAM_DESC, "prop", nKey, TestExec.PROPERTY_PARAM_TYPE));
      	if(cat.isDebugEnabled())
      		cat.debug("Param string = " + pl.toString());
      	return createFilterController("com.obvelor.lisa.test.FilterArgParser", pl);
    }

    /**
     * Creates a filter for a HTTPHeader field
     * @param headerKey  header key to pull
     * @param resultKey  Result key to index into
     * @return Filter controller
     */
    public static FilterController generateHTTPHeaderFilter(String headerKey,String resultKey) {
    	ParameterList pl = new ParameterList();
    	// The parameter keys headerKey and prop are given as literal names.
    	pl.addParameter(new Parameter(FilterGetHTTPHeader.HEADER_KEY_DESC, "headerKey", headerKey, String.class));
        pl.addParameter(new Parameter(FilterGetHTTPHeader.PROP_PARAM_DESC, "prop", resultKey, TestExec.PROPERTY_PARAM_TYPE));
      	if(cat.isDebugEnabled())
      		cat.debug("Param string = " + pl.toString());
      	return createFilterController("com.obvelor.lisa.test.FilterGetHTTPHeader", pl);
    }

    /**
     * Creates FilterGetRawAttribute filter for string helper functions
     * @param newValueKey key to store the value in
     * @param attrib key to search the OLD result for
     * @param count key to index into
     * @return Filter controller
     */
    public static FilterController generateFilterGetRawAttribute(String newValueKey, String attrib, int count) {
    	// count is stored as its decimal string, e.g. 2 becomes "2", typed Integer.
    	ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(FilterGetRawAttribute.PROP_PARAM_DESC, "prop", newValueKey, TestExec.PROPERTY_PARAM_TYPE));
        pl.addParameter(new Parameter(FilterGetRawAttribute.ATTRIB_PARAM_DESC, FilterGetRawAttribute.ATTRIB_PARAM, attrib, TestExec.ATTRIB_PARAM_TYPE));
        pl.addParameter(new Parameter(FilterGetRawAttribute.COUNT_PARAM_DESC, FilterGetRawAttribute.COUNT_PARAM, String.valueOf(count), Integer.class));
      	if(cat.isDebugEnabled())
      		cat.debug("Param string = " + pl.toString());
      	return createFilterController("com.obvelor.lisa.test.FilterGetRawAttribute", pl);
	}

    /**
     * Creates FilterXMLXPath filter.
     * @param prop Property key
     * @param xpath XPath
     * @return Filter controller
     */
    public static FilterController generateFilterXMLXPath(String prop, String xpath) {
        // The XPath filter class is named only by string; its parameter list comes from the module
        // helper.
        ParameterList pl = WSXML_HELPER2.createFilterXMLXPathParameterList(prop, xpath);
      	if(cat.isDebugEnabled())
      		cat.debug("Param string = " + pl.toString());
      	return createFilterController("com.obvelor.lisa.xml.FilterXMLXPath", pl);
	}
    
    /**
     * Creates FilterLisaProps filter
     * @param ni Selected step.
     */
    public static void addLisaPropFilter(TestNodeInfo ni)
    {
    	// At most one FilterLisaProps per step: a second request is ignored with a debug message.
    	if(hasFilterOfTypeAlready(ni, "com.obvelor.lisa.test.FilterLisaProps"))
    	{
    		cat.debug("We already have a LISA Props Filter defined for this Step.");
    		return;
    	}

    	ParameterList pl = new ParameterList();
      // Starts with an empty parameter list.
      FilterController fc = createFilterController("com.obvelor.lisa.test.FilterLisaProps", pl);
      fc.setEditorTarget(ni.getTestCaseInfo(), ni);
      // The filter is appended to the step's list, then the showing editor is refreshed on the
      // calling thread.
      ni.filters.add(fc);
      if(TestCaseEditor.getShowingInstance()!=null){
    	  TestCaseEditor.getShowingInstance().getModelEditor().refresh();
      }
    }
    
    /**
     * Creates FilterLisaProps filter
     * @param tci Selected test case.
     */
    public static void addLisaPropFilter(TestCaseInfo tci)
    {
    	if(hasFilterOfTypeAlready(tci, "com.obvelor.lisa.test.FilterLisaProps"))
    	{
    		cat.debug("We already have a LISA Props Filter defined for this Test Case.");
    		return;
    	}
    	
      	ParameterList pl = new ParameterList();
      	FilterController fc = createFilterController("com.obvelor.lisa.test.FilterLisaProps", pl);
    	fc.setEditorTarget(tci, null);
    	tci.filters.add(fc);
    	if(TestCaseEditor.getShowingInstance()!=null){
	    	  // This test-case version defers the refresh to the Swing event thread with
	    	  // invokeLater.
	    	  SwingUtilities.invokeLater(new Runnable(){
	    		  @Override
            public void run()
	    		  {
	    			TestCaseEditor.getShowingInstance().getModelEditor().refresh();
	    		  }});
	      }
    }
	
    /**
     * Creates ServletFilter filter
     * @param tci Test case to add the filter to
     * @param onErrorNodeName Name of the step to go to on error
     */
    public static void addServletIntegratorFilter(TestCaseInfo tci, String onErrorNodeName)
    {
    	if (hasFilterOfTypeAlready(tci, "com.obvelor.lisaint.servlet.ServletFilter"))
    	{
    		cat.debug("We already have a ServletFilter defined for this Test Case.");
    		return;
    	}
    	// Starts from the servlet filter's defaults and changes only onErrorNode, relying on that
    	// parameter being among them.
    	ServletFilter sf=new ServletFilter();
    	ParameterList pl=sf.getParameters();
    	pl.getParameter("onErrorNode").setValue(onErrorNodeName);
    	FilterController fc = createFilterController("com.obvelor.lisaint.servlet.ServletFilter", pl);
    	fc.setEditorTarget(tci, null);
    	tci.filters.add(fc);
    	if(TestCaseEditor.getShowingInstance()!=null){
    		TestCaseEditor.getShowingInstance().getModelEditor().refresh();
    	}
    }



    public static boolean hasFilterOfTypeAlready(TestNodeInfo ni, String type)
    {
    	// Checks the step's own filter list, not the test case's.
    	return hasFilterOfTypeAlready(ni.filters, type);
    }
    
    public static boolean hasFilterOfTypeAlready(TestCaseInfo tci, String type)
    {
    	return hasFilterOfTypeAlready(tci.filters, type);
    }
    

    /**
     * Check filters for given type.
     * @param filters List of filters.
     * @param type Type to check.
     * @return <code>true</code> if filter have filter with given type, <code>false</code> otherwise.
     */
    private static boolean hasFilterOfTypeAlready(List filters, String type)
    {
    	// A null or empty list means no match.
    	if(filters == null || filters.size() == 0)
    		return false;
    
    	boolean found = false;
    	Iterator i = filters.iterator();
    	// Stops at the first match; the comparison is exact and case-sensitive, unlike setType,
    	// and each element is cast to FilterController.
    	while(!found && i.hasNext())
    	{
    		FilterController f = (FilterController)i.next();
    		if(f.getType().equals(type))
    			found = true;
    	}
    	
    	return found;
    }
}
