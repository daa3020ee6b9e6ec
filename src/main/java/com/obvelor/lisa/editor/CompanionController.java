/*
 * Editor-side controller for one test case companion: it keeps the companion's class name, a
 * companion instance and a custom parameter object, and turns them into XML and editors. A static
 * initializer loads three companion catalogs (common, VSE, other) from the wizards XML reader and
 * groups them, with custom entries, under localized category names for pickers. The static migrate
 * builds controllers from a test case's companions by asking the shared Intersections for the
 * controller class matching each companion's class, then copying the companion's parameters in.
 * writeXML wraps writeSubXML, which picks a serialization from the companion's runtime class.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.stats.AggregateTransactionCompanion;
import com.obvelor.lisa.test.BandwidthConfig;
import com.obvelor.lisa.test.BrowserSelection;
import com.obvelor.lisa.test.ClassLoaderSandbox;
import com.obvelor.lisa.test.CompanionBase;
import com.obvelor.lisa.test.CompanionInterface;
import com.obvelor.lisa.test.EventSubprocessCompanion;
import com.obvelor.lisa.test.FailTestCaseCompanion;
import com.obvelor.lisa.test.NegativeTestingCompanion;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.SimpleCompanion;
import com.obvelor.lisa.test.StartStopNodeCompanion;
import com.obvelor.lisa.test.SyncPointCompanion;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.WebProxyCompanion;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompanionController extends ControllerBase {
  /**
   * Consulted in writeSubXML to recognize ignored-nodes companions.
   */
  private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);

    /**
     * Test case this companion belongs to; set by migrate or setEditorTarget and used by
     * makeEditor and objectDeleted.
     */
    private TestCaseInfo tc;
  
	/**
     * Static <code>String</code>.
     */
	@NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.CompanionController";
	
	/**
     * Protected {@link Log} object.
     */
	protected static Log cat = LogFactory.getLog(CLASS);
	
/**
 * May be null until setType or assignCompanionInterface creates it from type; writeSubXML writes
 * no parameters while it stays null.
 */
protected CompanionInterface ci;

    /**
     * Type 
     */
    private String type;

    /**
     * Custom parameters, depends on type
     */
    protected Object params;

    /**
     * the known companions
     */
    public static List<FullTypeExplain> knownComps = new ArrayList<FullTypeExplain>();

    /**
     * the VSE companions
     */
    public static List<FullTypeExplain> vseComps = new ArrayList<FullTypeExplain>();

    /**
     * the other companions
     */
    public static List<FullTypeExplain> otherComps = new ArrayList<FullTypeExplain>();

    /**
     * the property reader companion
     */
    private static FullTypeExplain propReaderFTE;

    /**
     * the intersections
     */
    private static Intersections ints = new Intersections("companions");

    @NonNls
    public static final String CAT_COMPANION_KNOWNCOMP = "knowncomps";
    @NonNls
    public static final String CAT_COMPANION_VSECOMPS = "vsecomps";
    @NonNls
    public static final String CAT_COMPANION_OTHERCOMPS = "othercomps";

    //======================================//
    // static ctor
    //======================================//

    /**
     * a map of the known companions
     */
    private static Map<String, List<FullTypeExplain>> companions;
    static {
	knownComps = safe(TCWizardsXMLReader.getFTExplainDetails(
	    "companion", CAT_COMPANION_KNOWNCOMP));

	// Log details if the property reader companion cannot be found
	if (knownComps != null && knownComps.size() > 4) {
		// The property reader is taken from index 3 of the common catalog, and only when that list
		// has more than four entries; otherwise propReaderFTE stays null and getPropReaderInfo
		// returns null.
		propReaderFTE = knownComps.get(3);
	} else {
		cat.error("Unable to find property reader companion node info (knownCops != null)=" + (knownComps != null));
		if (knownComps != null) {
			cat.error("knownComps.size() = " + knownComps.size());
		}
	}

	vseComps = safe(TCWizardsXMLReader.getFTExplainDetails(
	    "companion", CAT_COMPANION_VSECOMPS));

	otherComps = safe(TCWizardsXMLReader.getFTExplainDetails(
	    "companion", CAT_COMPANION_OTHERCOMPS));

	// A LinkedHashMap keeps insertion order, so categories appear as common, VSE, other, custom.
	companions = new LinkedHashMap<String, List<FullTypeExplain>>();
	companions.put(ModuleCore.resources.get("lisa.companion.category.common"), 
	    knownComps);
	companions.put(ModuleCore.resources.get("lisa.companion.category.vse"), 
	    vseComps);
	companions.put(ModuleCore.resources.get("lisa.companion.category.other"), 
	    otherComps);
	// Custom entries come from a separate Intersections instance over the same companions key, not
	// from the shared ints.
	companions.put(ModuleCore.resources.get("lisa.companion.category.custom"), 
	    new Intersections("companions").getFullyTypeExplainListForCustomEntries());
    }
    
    /**
     * @return The prop reader info.
     */
    public static FullTypeExplain getPropReaderInfo() {
    	return propReaderFTE;
    }

    /**
     * @param tci
     * @param tc
     * @return
     */
    public static Vector<Controller> migrate(TestCaseInfo tci, TestCase tc) {
	Vector<Controller> cinfos = new Vector<Controller>();

	// A test case without a companion collection yields an empty vector.
	if (tc.getCompanions() == null)
	    return cinfos;
	
	for (Object object : tc.getCompanions()) {
	    CompanionInterface ci = (CompanionInterface) object;
	    // The shared Intersections maps the companion's runtime class to its controller class; the
	    // cast requires that controller to be a CompanionController.
	    CompanionController cc = (CompanionController) ints.makeControllerForTcClass(ci.getClass());
	    // Records the test case, the class name and the companion, then copies the companion's
	    // custom parameters.
	    cc.migrate(tci, ci);
	    cinfos.add(cc);
	}

	return cinfos;
    }

    /**
     * @return
     */
    public static Map<String, List<FullTypeExplain>> getCompanionDetails() {
	// Returns the map built in the static initializer itself, not a copy.
	return companions;
    }

    /**
     * @return Map of category name to companions
     */
    public static Map<String, List<FullTypeExplain>> getCompanionFavorites() {
	// Built anew on each call with only the common and custom categories; a new Intersections is
	// asked for custom entries every time.
	Map<String, List<FullTypeExplain>> mapDS = new LinkedHashMap<String, List<FullTypeExplain>>();
	mapDS.put ( ModuleCore.resources.get("lisa.companion.category.common"), knownComps);
	
	mapDS.put ( ModuleCore.resources.get("lisa.companion.category.custom"), 
	    new Intersections("companions")
			.getFullyTypeExplainListForCustomEntries());
	
	return mapDS;
    }

    //======================================//
    // ctors
    //======================================//

    public CompanionController() {
	super();
	// With type null, writeSubXML cannot create a companion and writes no parameters.
	type = null;
    }

    public CompanionController(TestCaseInfo tc, CompanionInterface ci) {
	migrate(tc, ci);
    }

    /**
     * @param tc
     * @param ci
     */
    public void migrate(TestCaseInfo tc, CompanionInterface ci) {
	// type holds the fully qualified class name later used for display lookup, editor lookup and
	// reflective instantiation; migrate(Object) afterwards only copies custom params.
	this.tc = tc;
	type = ci.getClass().getName();
	this.ci = ci;

	migrate(ci);
    }

    public ControllerFactory getControllerFactory() {
	return null;
    }

    /**
     * @return intersections set
     */
    public Intersections getIntersections() {
	return ints;
    }

    /**
     * @param testCaseObj
     */
    public void migrate(Object testCaseObj) {
	CompanionInterface ci = (CompanionInterface) testCaseObj;
	// A null companion leaves params as they were.
	if (ci != null) {
	    this.setCustomParams(ci.getCustomParams());
	}
    }

    /**
     * @return test case.
     */
    public TestCaseInfo getTestCase() {
	return tc;
    }

    /**
     * @param tc
     * @param node - unused
     */
    public void setEditorTarget(TestCaseInfo tc, TestNodeInfo node) {
	// The node argument is ignored; only the test case is kept.
	this.tc = tc;
    }

    /**
     * @return type name
     */
    public String getTypeName() {
	// Converts the stored class name into the display type name through the shared Intersections.
	return ints.getTypeNameForTypeClassName(type);
    }

    /**
     * @return custom parameter object
     */
    public Object getCustomParameters() {
	return params;
    }

    /**
     * @param params
     */
    public void setCustomParams(Object params) {
	this.params = params;
    }

    /**
     * Custom creation of editor
     * @return editor interface
     */
    public CustomEditor makeEditor() {
	try {
	    // The viewer is chosen from type; any Throwable, including a ClassCastException when the
	    // viewer is not a CustomCompanionEditor, is logged and turns into a null result.
	    CustomCompanionEditor cust = (CustomCompanionEditor) ints
		    .makeViewerForTcClass(type);
	    cust.setCompanionInfo(tc, this);
	    return cust;
	} catch (Throwable ex) {
	    cat.error(ModuleLegacy.resources.get("editor.compinfo.badclassload"), ex);
	    return null;
	}
    }

    /**
     * @return type
     */
    public final String getType() {
	return type;
    }

    /**
     * Set the type and clear any custom configuration
     * @param type
     */
    public final void setType(String type) {
	// For any non-null type a fresh instance is created, even when the type is unchanged; a class
	// that is not a CompanionInterface, or a reflection failure, leaves ci as it was, and failures
	// are only logged at info level.
	try {
	    if (type != null) {
		Object obj = Class.forName(type).newInstance();
		if (obj instanceof CompanionInterface)
		    ci = (CompanionInterface) obj;
	    }
	} catch (IllegalAccessException e) {
	    cat
		    .info("This exception occurred when trying to initialize the companion: "
			    + e.toString());
	} catch (InstantiationException e) {
	    cat
		    .info("This exception occurred when trying to initialize the companion: "
			    + e.toString());
	} catch (ClassNotFoundException e) {
	    cat
		    .info("This exception occurred when trying to initialize the companion: "
			    + e.toString());
	}
	// Same type, compared ignoring case, keeps the editor and params; otherwise the editor is
	// cleared and params dropped before the new type is stored. Example: setType with the current
	// name keeps params, while switching to another class sets params to null.
	if (this.type != null && this.type.equalsIgnoreCase(type))
	    return;
	clearEditor();
	params = null;
	this.type = type;
    }

    /**
     * @return {@link TestNodeInfo}
     */
    public TestNodeInfo getTestNode() {
	return null;
    }

    /**
     * @return TestCaseInfo
     */
    public TestCaseInfo getTestCaseInfo() {
	return tc;
    }

    /**
     * @param ps
     */
    public void writeSubXML(PrintWriter ps) {
	// A controller that has a type but no instance creates the companion here so the instanceof
	// dispatch below has something to test.
	if ((ci == null) && (type != null))
	    assignCompanionInterface();

	if (cat.isDebugEnabled()) {
	    cat.debug("(writeSubXML) this=" + this.toString());
	}

	// if there are no parameters for this comp, then return
	if ((params == null) || (ci == null))
	    return;

	// The first matching branch wins; the SimpleCompanion and CompanionBase branches run only for
	// companions that matched none of the earlier checks.
	if ((ci instanceof AggregateTransactionCompanion)
		|| (ci instanceof WebProxyCompanion) 
		|| (ci instanceof EventSubprocessCompanion)) {
	    // For these types params itself holds a CompanionBase that writes its own XML; the local
	    // name shadows the ci field.
	    CompanionBase ci = (CompanionBase) params;
	    ci.writeSubXML(ps);
	} else if (ci instanceof SyncPointCompanion)
	{
	    ParameterList plist = (ParameterList) params;
	    // Same parameter-list writer and argument 4 as the ignored-nodes and start/stop branches.
	    plist.writeSimpleUnsafeXML(ps, 4);
	} else if (ci instanceof BandwidthConfig) {
	    // params must be a List here; any other type fails with a ClassCastException.
	    BandwidthConfig.writeSubXML(ps, (List) params);
	} else if (ci instanceof BrowserSelection) {
	    BrowserSelection.writeSubXML(ps, (ParameterList) params);
	} else if (ci instanceof ClassLoaderSandbox) {
	    ClassLoaderSandbox
		    .writeSubXML(ps, (ClassLoaderSandbox.CLSandboxInfo) params);
	} else if (WSXML_HELPER2.isIgnoredNodesCompanion(ci)) {
	    ParameterList plist = (ParameterList) params;
	    plist.writeSimpleUnsafeXML(ps, 4);
	} else if (ci instanceof StartStopNodeCompanion) {
	    /**
	     * here we can just dump out the parameter list
	     */
	    ParameterList pl = (ParameterList) getCustomParameters();
	    // getCustomParameters returns the same params field, so this matches the other
	    // parameter-list branches.
	    pl.writeSimpleUnsafeXML(ps, 4);
	} else if (ci instanceof NegativeTestingCompanion) {
	    ((NegativeTestingCompanion) ci).writeSubXML(ps);
	} else if (ci instanceof FailTestCaseCompanion) {
	    ((FailTestCaseCompanion) ci).writeSubXML(ps);
	} else if (ci instanceof SimpleCompanion) {
	    // params is copied into the companion before it writes, so the companion serializes the
	    // controller's current values rather than its own earlier ones.
	    if (cat.isDebugEnabled())
		cat.debug("(writeSubXML) delegating to SimpleCompanion.writeSubXML");

	    /**
	     * here we can just dump out the parameter list
	     */
	    ((SimpleCompanion) ci).setParameters((ParameterList) params);
	    ((SimpleCompanion) ci).writeSubXML(ps);
	} else if (ci instanceof CompanionBase) {
	    // These companions write from their own state; params is not passed to them.
	    if (cat.isDebugEnabled())
		cat.debug("(writeSubXML) delegating to CompanionBase.writeSubXML");

	    ((CompanionBase) ci).writeSubXML(ps);
	} else {
	    // Nothing is written for unmatched companions, leaving only the start and end output of
	    // writeXML.
	    if (cat.isDebugEnabled())
		cat
			.debug("(writeSubXML) nothing matched, so unable to delegate the writeSubXML task. "
				+ "No parameters for this companion will be written.");

	}
    }

    /**
     * @param ps
     */
    public void writeXML(PrintWriter ps) {
	// writeSubXML may add nothing, in which case only the start and end output for type is
	// produced.
	CompanionBase.writeXMLStart(ps, type);
	writeSubXML(ps);
	CompanionBase.writeXMLEnd(ps);
    }

    public String getEditorName() {
	return getTypeName();
    }

    /** 
     * @return help
     */
    public String getHelpString() {
	// makeEditor runs only for its effect of creating an editor and handing it this controller;
	// its result is discarded, and the help text is the same general companion hint for every
	// type.
	makeEditor(); // ensure set
	return com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.hhints.companion.general");
    }

    /**
     * @return collection of properties
     */
    public Collection getPropertiesReferenced() {
	Collection c = new LinkedList();
	// Same scan of params as getPropertiesSet, except this call passes true.
	PropertyUserUtils.autoFillPropsFromObject(c, params, true);
	return c;
    }

    /**
     * @return collectio of properties
     */
    public Collection getPropertiesSet() {
	Collection c = new LinkedList();
	PropertyUserUtils.autoFillPropsFromObject(c, params, false);
	return c;
    }

    /**
     * @return the companion interface state as a string
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String newline = System.getProperty("line.separator");
        sb.append(newline);
        sb.append("CompanionController ").append(newline);
        sb.append("type=").append(type).append(newline);
        sb.append("params=").append(params).append(newline);
        sb.append("ci=").append(ci).append(newline);
	return sb.toString();
    }

    /**
     * for some special cases, deletion must reflect back in tc
     */
    public void objectDeleted() {
	// Matching is by class name suffix, so any companion class whose name ends this way clears the
	// test case's final node on deletion.
	if (getType().endsWith("StartStopNodeCompanion")) {
	    tc.setFinalNode(null);
	}
    }

    /**
     * Instantiates the companion from its type name if not yet set.
     */
    private void assignCompanionInterface() {
		// Unlike setType, failures log at error level, and a class that is not a
		// CompanionInterface raises a ClassCastException that is logged, leaving ci null.
		if ((ci == null) && (type != null)) {
		    try {
			Object obj = Class.forName(type).newInstance();
		
			ci = (CompanionInterface) obj;
		    } catch (IllegalAccessException e) {
			cat.error(e.toString(), e);
		    } catch (InstantiationException e) {
			cat.error(e.toString(), e);
		    } catch (ClassNotFoundException e) {
		    	String msg = ModuleLegacy.resources.get("editor.compinfo.baddeploy");
			cat.error(msg, e);
		    } catch (ClassCastException e) {
		    	String msg = ModuleLegacy.resources.get("editor.compinfo.badimpl");
		    cat.error(msg, e);
		    }
		}
    }
}
