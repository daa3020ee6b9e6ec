/*
 * Builds, once at class load, the catalog of step types shown by the editor, grouped by category.
 * For each category key, getTypes asks TCWizardsXMLReader for the entries under the matching node
 * wizard. It records every entry in a shared set and in a map keyed by the raw category key. The
 * step class names returned by Intersections are then turned into FullTypeExplain entries. Each
 * one the XML did not already list is routed to the custom list, to a matching XML category's
 * list, or to a new custom-extension category. Finally everything is assembled into an
 * insertion-ordered map from localized category names to step lists, which getStepDetails returns.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectInfo;
import com.obvelor.lisa.app.Resources;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.extensions.util.TestObjectUtil;
import com.obvelor.lisa.test.Abend;
import com.obvelor.lisa.test.AbortStep;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.NormalEnd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Information about steps of different types, grouped by category.
 */
public final class StepInformation
	{
    @NonNls
    public static final String copyrightNotice =
    	"Copyright 2013 Example Vendor Corp.  All rights reserved";

	/**
	 * Each category list is filled only by the static block, by copying the reader's entries with
	 * addAll, and is then stored as a value in steps.
	 */
	private static final List<FullTypeExplain> webSteps = new ArrayList<FullTypeExplain>();
	private static final List<FullTypeExplain> javaSteps = new ArrayList<FullTypeExplain>();
	private static final List<FullTypeExplain> otherTransSteps = new ArrayList<FullTypeExplain>();
	private static final List<FullTypeExplain> utilSteps = new ArrayList<FullTypeExplain>();
	private static final List<FullTypeExplain> externalSteps = new ArrayList<FullTypeExplain>();
	private static final List<FullTypeExplain> msgingSteps = new ArrayList<FullTypeExplain>();
	private static final List<FullTypeExplain> bea = new ArrayList<FullTypeExplain>();
    private static final List<FullTypeExplain> JCAPS = new ArrayList<FullTypeExplain>();
    private static final List<FullTypeExplain> Oracle = new ArrayList<FullTypeExplain>();
    private static final List<FullTypeExplain> TIBCO = new ArrayList<FullTypeExplain>();
    private static final List<FullTypeExplain> Sonic = new ArrayList<FullTypeExplain>();
    private static final List<FullTypeExplain> webMethods = new ArrayList<FullTypeExplain>();
    private static final List<FullTypeExplain> IBM = new ArrayList<FullTypeExplain>();
    private static final List<FullTypeExplain> virtServEnvSteps =
                                          new ArrayList<FullTypeExplain>();
    private static final List<FullTypeExplain> pathfinderSteps =
                                          new ArrayList<FullTypeExplain>();
	private static final List<FullTypeExplain> custSteps = new ArrayList<FullTypeExplain>();
	private static final List<FullTypeExplain> SAPJcoSteps = new ArrayList<FullTypeExplain>();
	private static final List<FullTypeExplain> SeleniumSteps = new ArrayList<FullTypeExplain>();
    private static final List<FullTypeExplain> mobileSteps = new ArrayList<FullTypeExplain>();

    /**
     * Holds categories named by custom step classes that match no XML category key; each list is
     * created on the first class naming that category and appended to on later ones.
     */
    private static final Map<String, List<FullTypeExplain>> customExtensionsWithCustomCategories =
        new HashMap<String, List<FullTypeExplain>>();

	// step classes that are never treated as custom steps, even when they are not in our XML files
	private static List<String> notReallyCustomSteps = Arrays.asList(
	  new String[] {
		Abend.class.getName(),
		NormalEnd.class.getName(),
		"com.obvelor.lisa.jms.JMSNode",
		AbortStep.class.getName(),
		"com.obvelor.lisa.web20.Web20Node",
		"com.obvelor.lisa.esb.webmethods.WebmethodsBrokerStep",
		"com.obvelor.lisa.esb.webmethods.ISServiceInvokerStep",
		}
		);

    /**
     * Passed to the reader as the wizard name; a Wizard element matches when its attribute values
     * include both this string and the category key.
     */
    public static final String NODE = "node";
    /**
     * Built in the static block as a LinkedHashMap, so its iteration order is the order categories
     * are put in.
     */
    private static Map<String, List<FullTypeExplain>> steps;

	@NonNls public static final String CAT_STEP_PF_STEPS = "pfSteps";
	@NonNls public static final String CAT_STEP_CUST_NODES = "custNodes";
	@NonNls public static final String CAT_STEP_VIRT_SERV_ENV_NODES = "virtServEnvNodes";
	@NonNls public static final String CAT_STEP_IBM1 = "IBM";
	@NonNls public static final String CAT_STEP_WEB_METHODS = "webMethods";
	@NonNls public static final String CAT_STEP_SONIC = "Sonic";
	@NonNls public static final String CAT_STEP_TIBCO1 = "TIBCO";
	@NonNls public static final String CAT_STEP_ORACLE = "Oracle";
	@NonNls public static final String CAT_STEP_JCAPS1 = "JCAPS";
	@NonNls public static final String CAT_STEP_BEA = "bea";
	@NonNls public static final String CAT_STEP_MSGING_NODES = "msgingNodes";
	@NonNls public static final String CAT_STEP_EXTERNAL_NODES = "externalNodes";
	@NonNls public static final String CAT_STEP_UTIL_NODES = "utilNodes";
	@NonNls public static final String CAT_STEP_OTHER_TRANS_NODES = "otherTransNodes";
	@NonNls public static final String CAT_STEP_JAVA_NODES = "javaNodes";
	@NonNls public static final String CAT_STEP_WEB_NODES = "webNodes";
	@NonNls public static final String CAT_STEP_VSE_WEB_NODES = "vseWebNodes";
	@NonNls public static final String CAT_STEP_SAP_JCO = "SAP";
	@NonNls public static final String CAT_STEP_SELENIUM = "Selenium";
	@NonNls public static final String CAT_STEP_MOBILE = "Mobile";




    /**
     * Runs once, on first use of the class; the XML read, the class lookups and the resource
     * lookups all happen here, before getStepDetails can return anything.
     */
    static
	    {
		// allSteps lets the loop below tell which environment classes the XML already lists;
		// membership depends on FullTypeExplain.equals and hashCode. map is keyed by the raw keys
		// such as "javaNodes", not by localized names.
		Set<FullTypeExplain> allSteps = new HashSet<FullTypeExplain>();
		Map<String, List<FullTypeExplain>>    map = new HashMap<String, List<FullTypeExplain>>();
        // When Environment.getEdition() returns 6, web steps come from vseWebNodes instead of
        // webNodes; the same test below selects VSnodes instead of nodes.
        if (6 == Environment.getEdition())
        {
            webSteps.addAll(getTypes(CAT_STEP_VSE_WEB_NODES, allSteps, map));
        }
        else
        {
            webSteps.addAll(getTypes(CAT_STEP_WEB_NODES, allSteps, map));
	    }
		javaSteps.addAll(getTypes(CAT_STEP_JAVA_NODES, allSteps, map));
		otherTransSteps.addAll(getTypes(CAT_STEP_OTHER_TRANS_NODES, allSteps, map));
		utilSteps.addAll(getTypes(CAT_STEP_UTIL_NODES, allSteps, map));
		externalSteps.addAll(getTypes(CAT_STEP_EXTERNAL_NODES, allSteps, map));
		msgingSteps.addAll(getTypes(CAT_STEP_MSGING_NODES, allSteps, map));
		bea.addAll(getTypes(CAT_STEP_BEA, allSteps, map));
        JCAPS.addAll(getTypes(CAT_STEP_JCAPS1, allSteps, map));
        Oracle.addAll(getTypes(CAT_STEP_ORACLE, allSteps, map));
        TIBCO.addAll(getTypes(CAT_STEP_TIBCO1, allSteps, map));
        Sonic.addAll(getTypes(CAT_STEP_SONIC, allSteps, map));
        webMethods.addAll(getTypes(CAT_STEP_WEB_METHODS, allSteps, map));
        IBM.addAll(getTypes(CAT_STEP_IBM1, allSteps, map));
        virtServEnvSteps.addAll(getTypes(CAT_STEP_VIRT_SERV_ENV_NODES, allSteps, map));
        pathfinderSteps.addAll(getTypes(CAT_STEP_PF_STEPS, allSteps, map));
		custSteps.addAll(getTypes(CAT_STEP_CUST_NODES, allSteps, map));
		SAPJcoSteps.addAll(getTypes(CAT_STEP_SAP_JCO, allSteps, map));
		SeleniumSteps.addAll(getTypes(CAT_STEP_SELENIUM, allSteps, map));
		mobileSteps.addAll(getTypes(CAT_STEP_MOBILE, allSteps, map));

		// now go through the step classes known to the environment and add those not in the XML categories
		String stepCategory  = Environment.getEdition() == 6 ? "VSnodes" : "nodes";
		// This instance is kept because it supplies type names for classes without TestObjectInfo.
		Intersections ints = new Intersections(stepCategory);
		Intersections.getNodeCategories();

		// Copying into a HashSet drops duplicate class names, so each class is handled once, but
		// the iteration order is unspecified. The order in which custom steps are appended to a
		// list can therefore vary between runs.
		Set<String> nodes = new HashSet<String>(Arrays.asList(Intersections.getNodesInCategory(stepCategory)));
		Iterator<String> it = nodes.iterator();
		while (it.hasNext())
			{
			String nodeClassName = it.next();
			if ( notReallyCustomSteps.contains(nodeClassName) )
				{
				continue; // built-in steps, not custom ones
				}
			// With annotation info, the name and description are resolved through the module's
			// resources and the status is carried over. Without it, the name comes from
			// Intersections, and a default description is formatted from that name and the class
			// name.
			TestObjectInfo tei = TestObjectUtil.getTestObjectInfo(nodeClassName);
			FullTypeExplain fte;
			if ( tei != null )
				{
				fte =
	                new FullTypeExplain(Resources.get(tei.getModuleKey(),
	                                                      tei.getNameKey()),
	                                        nodeClassName,
	                                        Resources.get(tei.getModuleKey(),
	                                                      tei.getDescriptionKey()),
	                                        tei.getStatus());
				}
			else
				{
				String typeName = ints.getTypeNameForTypeClassName(nodeClassName);
	            String description = ModuleCore.resources.get("lisa.step.default.custom.description", // NOI18N
	            		new String[]{typeName, nodeClassName});
				fte =
	                new FullTypeExplain(typeName,
	                                        nodeClassName, description);
				}

			// Only classes whose built entry equals none of the XML-listed entries are treated as
			// custom; listed ones already sit in their category list.
			if ( !allSteps.contains(fte) )
				{
				// not something we already know about in the big other arrays of steps, so it must be some
				// random custom step class out there in the wild
				String categoryName = DiscoverCustomClasses.categoryNameForCustomClass(nodeClassName);
	            if (null == categoryName)
	            {
	                custSteps.add(fte);
	            }
	            else
	            {
	                if (map.containsKey(categoryName))
	                {
	                    map.get(categoryName).add(fte);
	                }
	                else
	                {
	                    if (customExtensionsWithCustomCategories.containsKey(categoryName))
	                    {
	                    	customExtensionsWithCustomCategories.get(categoryName).add(fte);
	                    }
	                    else
	                    {
		                	List<FullTypeExplain> list = new ArrayList<FullTypeExplain>();
		                	list.add(fte);
		                	customExtensionsWithCustomCategories.put(categoryName, list);
	                    }
	                }
	            }
				}
			}

        // Insertion order fixes the display order: web steps first, mobile last, then the
        // custom-extension categories. Keys are localized through ModuleCore.resources.
        steps = new LinkedHashMap<String, List<FullTypeExplain>>();
        steps.put(ModuleCore.resources.get("lisa.step.category.web-ws"), webSteps);
        steps.put(ModuleCore.resources.get("lisa.step.category.java"), javaSteps);
        steps.put(ModuleCore.resources.get("lisa.step.category.other"), otherTransSteps);
        steps.put(ModuleCore.resources.get("lisa.step.category.utils"), utilSteps);
        steps.put(ModuleCore.resources.get("lisa.step.category.external"),
              externalSteps);
        steps.put(ModuleCore.resources.get("lisa.step.category.jms"), msgingSteps);
        steps.put(ModuleCore.resources.get("lisa.step.category.bea"), bea);
        steps.put(ModuleCore.resources.get("lisa.step.category.jcaps"), JCAPS);
        steps.put(ModuleCore.resources.get("lisa.step.category.oracle"), Oracle);
        steps.put(ModuleCore.resources.get("lisa.step.category.tibco"), TIBCO);
        steps.put(ModuleCore.resources.get("lisa.step.category.sonic"), Sonic);
        steps.put(ModuleCore.resources.get("lisa.step.category.webmethods"),
              webMethods);
        steps.put(ModuleCore.resources.get("lisa.step.category.ibm"), IBM);
        steps.put(ModuleCore.resources.get("lisa.step.category.sapjco"),
              SAPJcoSteps);
        steps.put(ModuleCore.resources.get("lisa.step.category.selenium"),
              SeleniumSteps);
        steps.put(ModuleCore.resources.get("lisa.step.category.vse"),
              virtServEnvSteps);
        steps.put(ModuleCore.resources.get("lisa.step.category.pathfinder"),
              pathfinderSteps);
        steps.put(ModuleCore.resources.get("lisa.step.category.custom"), custSteps);
        steps.put(ModuleCore.resources.get("lisa.step.category.mobile"), mobileSteps);

        // Added last, under their raw category names, in HashMap order, so their relative order is
        // unspecified.
        steps.putAll(customExtensionsWithCustomCategories);
		}


	/**
	 * Fetches one category's entries, adds them to allSteps and records them under the raw
	 * category key in map. The reader returns null when the matching wizard has no Entry children,
	 * so its result goes through ControllerBase.safe before these collections use it.
	 */
	private static List<FullTypeExplain> getTypes(String category,
												  Set<FullTypeExplain> allSteps,
												  Map<String, List<FullTypeExplain>> map)
		{
		List<FullTypeExplain> types =
			ControllerBase.safe(TCWizardsXMLReader.getFTExplainDetails(NODE,
			                                                           category));
		allSteps.addAll(types);
		map.put(category, types);
		return types;
		}

	// map of step groups.  Key is group name, value is list of all steps in that group
    public static Map<String, List<FullTypeExplain>> getStepDetails()
    	{
        // Returns the shared map itself rather than a copy, so any change a caller makes to it or
        // to its lists is seen by every other caller.
        return steps;
    	}



	/**
	 * Private so the class is used only through its static members.
	 */
	private StepInformation()
		{
		}

	}
