/*
 * Builds, for one category of test-case classes, the list of controller and viewer class pairs and
 * creates those editors by reflection. Every lookup reads a shared, lazily loaded type map taken
 * from the LISA home typemap.properties file or the bundled resource. Entries can be extended by a
 * JVM system property with the same key. Lists are comma-separated, and each test-case class maps
 * to a "controller,view" line. The constructor builds the list first, then the by-class map, the
 * name map and the preloaded controllers, in that order because each later step reads what the
 * earlier one made.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * maintain the intersection of tc node type and editors
 *
 */
public class Intersections {
	
	//for logging
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.Intersections");
	
	private static final Properties _typeMap = new Properties();
	/**
	 * Read once when the class loads; when it is false, the two web node classes are stripped from
	 * the loaded map.
	 */
	private static final boolean enableVSE = StrUtil.safeBooleanValue(System.getProperty("lisa.secure.vse"), true);
	
	@NonNls static private final String DEFAULT_TYPEMAP = "/com/obvelor/lisa/resources/typemap.properties";
	@NonNls static private final String WEB_NODES = "webNodes";
	static private final String WEB_SERVER_NODE = "com.obvelor.lisa.ws.WebServerNode";
    static private final String WEB_SERVICE_NODE = "com.obvelor.lisa.ws.WebServiceSimulatorNode";

	static private void makeTypeMap() {
		try {
			cat.debug("Initializing typemap.properties");
			String file = Environment.getLisaHomeFile("typemap.properties");
			// Without one in LISA_HOME, the type map shipped with the editors is read.
			InputStream fs = new File(file).isFile() ? new FileInputStream(file)
					: Intersections.class.getResourceAsStream(DEFAULT_TYPEMAP);
			// If the resource is also absent, fs is null, load throws, and the catch at the end
			// logs the error, leaving the map empty.
			_typeMap.load(fs);
			fs.close();

			if (!enableVSE) {
				// A blank or absent list yields null, so the key is then left untouched rather
				// than overwritten.
				String webNodes = RemoveVSENodes((String) _typeMap.get(WEB_NODES));
				if (webNodes != null) { _typeMap.put(WEB_NODES, webNodes); }
				String nodes = RemoveVSENodes((String) _typeMap.get("nodes"));
				if (nodes != null) { _typeMap.put("nodes", nodes); }
				
				// Deleting these keys removes the controller/view lines, so these classes can no
				// longer resolve to an Intersection through the map.
				_typeMap.remove(WEB_SERVICE_NODE);
				_typeMap.remove(WEB_SERVER_NODE);
			}
			
			cat.debug("Scanning for dynamic extensions");
			// Runs only after the map is loaded and filtered.
			DiscoverCustomClasses.findDynamicExtensions();
			
		} catch (Exception e) {
			cat.error("Could not load typemap. There will be issues.", e);
		}
	}

	public static synchronized Properties getTypeMap() {
		// The map's size doubles as the loaded flag, so if loading left it empty, every later call
		// tries to load again. Synchronization stops concurrent first callers from loading twice
		// into the shared Properties.
		if (_typeMap.size() > 0) { return _typeMap; }
		makeTypeMap();
		return _typeMap;
	}

	@NonNls public static final String ASSERT_CATEGORY = "asserts";
	@NonNls public static final String NODE_CATEGORY = "nodes";
	@NonNls public static final String VSE_NODE_CATEGORY = "VSnodes";
	@NonNls public static final String NODE_CATEGORYS = "nodeCategories";
	@NonNls public static final String VSNODE_CATEGORYS = "VSNodeCategories";
	@NonNls public static final String FILTER_CATEGORY = "filters";
	@NonNls public static final String COMPANION_CATEGORY = "companions";
	@NonNls public static final String DATASET_CATEGORY = "datasets";
	@NonNls public static final String REPORTS_CATEGORY = "reportGenerators";
	@NonNls public static final String JASPER_SINGLE_CATEGORY = "jasper.single.report";
	@NonNls public static final String JASPER_MULTI_CATEGORY = "jasper.multi.report";
	@NonNls public static final String VSE_PROTOCOLS_CATEGORY = "vseProtocols";
	@NonNls public static final String VSE_TCP_PROTOCOL_DELIMITERS = "tcpProtocolDelimiters";
	@NonNls public static final String VSE_OBSERVED_SYSTEM_DATA_PROVIDERS = "vseObservedSystemDataProviders";

	/**
	 * Holds the pairs in declared order; duplicates stay here even though the map below keeps only
	 * one per class.
	 */
	private List<Intersection> list;
	/**
	 * Keyed by test-case class name; for a class listed twice, the later Intersection replaces the
	 * earlier one.
	 */
	private Map byTCClassName;
	private ParameterList tcTypeToNameMap;
	private String _category;

	public Intersections(String category) {
		_category = category;
		
		// Must run first, since the by-class map and the name list are both derived from this
		// list, and the preloaded controllers are derived from the map.
		list = makeIntersectList(category);

		byTCClassName = makeByTCClassIntersectMap(list);
		
		tcTypeToNameMap = makeTcTypeToTypeNameMap();
		
		// preload each controller class so the dynamic checking is done
		// ahead of time rather than at panel creation time
		preloadControllers();
	}	
	
	public List<Intersection> getList() {
		return list;
	}

	/**
	 * Results are discarded; each call forces the controller class to load and construct once, so
	 * failures are logged now rather than on first use.
	 */
	private void preloadControllers() {
		Iterator i = byTCClassName.keySet().iterator();
		while (i.hasNext()) {
			String cls = (String) i.next();
			makeControllerForTcClass(cls);
		}
	}

	public Controller makeControllerForTcClass(Class tcClass) {
		String clsname = tcClass.getName();
		return  makeControllerForTcClass(clsname);
	}

	/**
	 * Loads the controller through the LISA class loader, builds it with its no-argument
	 * constructor and tags it with the test-case class name. An unknown class or any Throwable
	 * while loading or constructing it gives null, so callers must check.
	 */
	public Controller makeControllerForTcClass(String clsname) {

		if (byTCClassName == null) { return null ;  }	

		Intersection i = getIntersection(clsname);
		if (i==null) {
			cat.error("We don't have a controller registered for " + clsname);
			return null;
		}

		try {
			String ctrClassName = i.getEditorControllerClass();
			Class<?> clazz = Class.forName(ctrClassName, true, Environment.getClassLoader());
			Controller ctr = (Controller) clazz.newInstance();
			ctr.setType(clsname);
			return ctr;
		}
		catch (Throwable ex) {
			cat.error("We can't find or construct: " + clsname,ex);
			return null;
		}
	}

	/**
	 * Unlike the controller path, the viewer is not given the test-case type; an unknown class or
	 * construction failure also yields null.
	 */
	public CustomEditor makeViewerForTcClass(String tcClass) {

		Intersection i = getIntersection(tcClass);
		if (i == null) {
			cat.error("We don't have a viewer registered for " + tcClass);
			return null;
		}
		String viewClassName = i.getEditorViewClass();

		try {
			Class<?> clazz = Class.forName(viewClassName, true, Environment.getClassLoader());
			return (CustomEditor) clazz.newInstance();
		}
		catch (Throwable ex) {
			cat.error("We can't find or construct: " + viewClassName,ex);
			return null;
		}
	}
	
	public String getTypeNameForTypeClassName(String tcClass) {
		if (cat.isDebugEnabled()) {
			cat.debug("getTypeNameForTypeClassName() - tcClass=" + tcClass);
		}
		Intersection i = getIntersection(tcClass);
        if (i != null) { return i.getTypeName(); }
        cat.error("If you see this message, you may have a lisaextension that refers to a class that was not included in your lisaextension jar file.");
        cat.error("This problem occurred when looking for " + tcClass);
        return null;
	}

    /**
     * Returns null for any class not in this category's list.
     */
    public Intersection getIntersection(String tcClass) {
        return (Intersection) byTCClassName.get(tcClass);
    }

    public ParameterList getTcTypeToTypeNameMap() {
   	 return tcTypeToNameMap;
    }
		
    /**
     * Built in list order; whether duplicate keys are kept depends on ParameterList.
     */
    private ParameterList makeTcTypeToTypeNameMap() {
   	 ParameterList pl = new ParameterList();
   	 for (Iterator<?> i = list.iterator(); i.hasNext();) {
   		 Intersection intersection = (Intersection) i.next();
   		 pl.put(intersection.getTcClassName(), intersection.getTypeName());
   	 }
   	 return pl;
    }
	
	/**
	 * Reads only the system property named after the category, not the type map's own list. Each
	 * class still gets its "controller,view" line from the type map, or else from its own system
	 * property. A temporary Intersection is created just to compute the type name.
	 */
	public List<FullTypeExplain> getFullyTypeExplainListForCustomEntries() {
		List<FullTypeExplain> l = new ArrayList<FullTypeExplain>();

		String extraTypes = System.getProperty(_category);
		String tcClasses[] = StrUtil.makeArrayFromCommas(extraTypes);

		Properties typeMap = getTypeMap();
		for (String tcClass : tcClasses) {
			String ctrlViewLine = (String) typeMap.get(tcClass);
			if (ctrlViewLine == null)
				 ctrlViewLine = System.getProperty(tcClass, "");
			String split[] = StrUtil.makeArrayFromCommas(ctrlViewLine);
			// Anything but exactly two parts, including an empty line, is logged and skipped.
			if (split.length != 2) {
				cat.info("Incorrect definition of " + tcClass);
			} else {
				String ctrlClass = split[0];
				String viewClass = split[1];
				FullTypeExplain sec = new FullTypeExplain(new Intersection(tcClass, ctrlClass,viewClass).getTypeName(),
						tcClass, " ");
				l.add(sec);
			}
		}

		return l;
	}
	
	
	////////////////////////////////////////////////////////////////////////
	// static methods
	////////////////////////////////////////////////////////////////////////
	private static List<Intersection> makeIntersectList(String category) {
		Properties typeMap = getTypeMap();
		String listOfTypes = StrUtil.safeString(typeMap.get(category));
		
			
		String extraTypes = System.getProperty(category);
		// The type map list and the system property are joined with a comma. For example,
		// nodes=a,b in the map with -Dnodes=c gives "a,b,c".
		if (extraTypes != null)  listOfTypes = ""+listOfTypes+","+extraTypes+"";
		return makeIntersectListFromTypes(listOfTypes);	
	}

	
	 private static List<Intersection> makeIntersectListFromTypes(String listOfTypes) {
	    
		 // for lisa_home typemap
		 Properties typeMap = getTypeMap();
		 List<Intersection> l = new ArrayList<Intersection>();

		 // for -D name=class,class
		 String tcClasses[] = StrUtil.makeArrayFromCommas(listOfTypes);
		 for (int i = 0; i < tcClasses.length; i++) {
			 String tcClass = tcClasses[i];
			 String ctrlViewLine = (String) typeMap.get(tcClass);

			 // if not found in Typemap, try system properties
			 if (ctrlViewLine == null) {
				 ctrlViewLine = System.getProperty(tcClass, "");
			 }
			 String split[] = StrUtil.makeArrayFromCommas(ctrlViewLine);
			 // For example, "x.Ctrl,x.View" splits into two parts and is kept, while "x.Ctrl"
			 // alone is logged and dropped, so a bad entry never stops the rest of the list.
			 if (split.length != 2) {
				 cat.info("Incorrect definition of " + tcClass);
			 } else {
				 String ctrlClass = split[0];
				 String viewClass = split[1];
				 Intersection sec = new Intersection(tcClass, ctrlClass,viewClass);
				 l.add(sec);
			 }
		 }

		 return l;
	 }

	private static Map makeByTCClassIntersectMap(List intersectList) {
		Map m = new HashMap();
		Iterator i = intersectList.iterator();
		while (i.hasNext()) {
			Intersection in = (Intersection) i.next();
			m.put(in.getTcClassName(), in);
		}
		return m;
	}

	private static Map<String, Intersection> makeByControllerClassIntersectMap(List intersectList) {
		Map<String, Intersection> m = new LinkedHashMap<String, Intersection>();
		for (Object anIntersectList : intersectList) {
			Intersection in = (Intersection) anIntersectList;
			m.put(in.getEditorControllerClass(), in);
		}
		return m;
	}
	
	public static String[] getNodeCategories() {
		 Properties typeMap = getTypeMap();
		 // An edition value of 6 selects the VSNodeCategories key in place of nodeCategories, and
		 // the same key is used for the system property extension.
		 String nodeCategory = ((Environment.getEdition() == 6) ? VSNODE_CATEGORYS : NODE_CATEGORYS);
		 String cats = typeMap.getProperty(nodeCategory,"");
		 String moreCats = System.getProperty(nodeCategory);
		 if (moreCats != null) cats = ""+cats+","+moreCats+"";
		 String split[] = StrUtil.makeArrayFromCommas(cats);
		 return split;
	}
	
	public static String[] getNodesInCategory(String cat) {
		 Properties typeMap = getTypeMap();
		 String catList = typeMap.getProperty(cat,"");
		 String moreNodes = System.getProperty(cat);
		 // Extra nodes from the system property are appended after the type map's own entries.
		 if (moreNodes != null) catList = ""+catList+","+moreNodes+"";
		 String catNodes[] = StrUtil.makeArrayFromCommas(catList);
		 return catNodes;
	}
	

	
	public static ParameterList getReportGenerators() {
		Properties typeMap = getTypeMap();
		// Seeded from lisa.editor.reportGenerators, with duplicates turned off before any other
		// source is added. Entries from the type map and then the reportGenerators system property
		// are added after it.
		ParameterList pl = new ParameterList(System.getProperty("lisa.editor.reportGenerators", ""));
		pl.setAllowDupes(false);
		
		// get typemap copy
		String repList = typeMap.getProperty(REPORTS_CATEGORY);
		addToRepList(repList, pl);
		
		// get system property version (can be many)
		String extList = System.getProperty(REPORTS_CATEGORY);
		addToRepList(extList, pl);

		// for ParameterList, the name is the classname, and the value is the short name
		String allreports[] = pl.getKeyArray();
		// The collected keys are report class names, which are handed on here to be mapped to
		// their short type names.
		ParameterList class2Name = DiscoverCustomClasses.classNameTypeName(allreports);
		
		return class2Name;
	}
	
	public static String getJasperSingleReports() {
		Properties typeMap = getTypeMap();

		StringBuffer list = new StringBuffer(128);
		
		String t = null;
		t = typeMap.getProperty(JASPER_SINGLE_CATEGORY);
		// A missing value counts as empty, and the system property value is appended right after
		// the type map value with nothing in between.
		list.append(t==null?"":t);
		t = System.getProperty(JASPER_SINGLE_CATEGORY);
		list.append(t==null?"":t);
		
		return list.toString();
	}
	
	public static String getJasperMultiReports() {
		Properties typeMap = getTypeMap();

		StringBuffer list = new StringBuffer(128);
		
		String t = null;
		t = typeMap.getProperty(JASPER_MULTI_CATEGORY);
		list.append(t==null?"":t);
		t = System.getProperty(JASPER_MULTI_CATEGORY);
		list.append(t==null?"":t);
		
		return list.toString();
	}
	
	
	private static void addToRepList(String repList, ParameterList pl) {
		// Blank input and blank items between commas are both skipped, so a string like "a,,b"
		// adds only a and b.
		if (StrUtil.isEmpty(repList)) return;
		String tmlist[] = StrUtil.makeArrayFromCommas(repList);
		for (int i = 0; i < tmlist.length; i++) {
			if (StrUtil.isEmpty(tmlist[i])) {
				continue;
			}
			pl.addParameter(new Parameter(tmlist[i]));
		}
	}
	
	
	/**
	 * Joins the type map value, the system property with the same key and the property under
	 * oldPropKey, in that order. A comma goes in only when something non-empty is already there.
	 * For example, a type map value of "a", no extension and an old value of "b" give "a,b", while
	 * an empty type map value followed by "x" gives just "x".
	 */
	public static String getAggregateListOfClasses(String typeMapKey, String oldPropKey) {
		Properties typeMap = getTypeMap();

		String tmvalue = typeMap.getProperty(typeMapKey);
		String extvalue = System.getProperty(typeMapKey);
		String oldvalue = System.getProperty(oldPropKey);
		
		String all = "";
		if (tmvalue != null) all += tmvalue;
		
		if (extvalue != null) {
			if (!StrUtil.isEmpty(all)) all += ",";
			all += extvalue;
		}
		
		if (oldvalue != null) {
			if (!StrUtil.isEmpty(all)) all += ",";
			all += oldvalue;
		}
		
		return all;
	}
	
	private static String RemoveVSENodes(String s)
	{
		// Null is the signal callers use to leave the original key unchanged.
		if(s == null || s.trim().length() == 0) {
			return null;
		}
		StringBuffer n = new StringBuffer(256);
		StringTokenizer st = new StringTokenizer(s, ",");
		String t;
		do{
			if(!st.hasMoreTokens())
				break;
			t = st.nextToken();
			// Only exact token matches are dropped, so a token with surrounding spaces is kept.
			if(!t.equals(WEB_SERVER_NODE) && !t.equals(WEB_SERVICE_NODE))
			{
				n.append(t);
				n.append(",");
			}
		} while(true);
		// This drops the comma that follows the last kept token. For example,
		// "a,com.obvelor.lisa.ws.WebServerNode,b" becomes "a,b".
		if (n.length() > 0) {
			n.setLength(n.length() - 1);
		}
		return n.toString();
	}
}
