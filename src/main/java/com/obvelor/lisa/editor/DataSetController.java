/*
 * Wraps one test-case data set for the editor. migrateTestDataSets reads a TestCase's global data
 * sets and its local data set XML elements, and builds a controller for each one through factory.
 * factory looks up the type in the shared "datasets" Intersections registry, and migrate then
 * moves the editor-held parameters (name, type, atend, local, random, maxItemsToFetch, sample)
 * into fields. writeXML puts those fields back as the element start and writes the remaining
 * type-specific parameters inside it. generateName and createUniqueName depend on tc, which
 * setEditorTarget sets, and confirmDelete detaches the controller from nodes and clears its sample
 * properties from the execution state.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.DataSetImpl;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.NamedObject;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepNameChangeListener;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * The class is a NamedObject so it can be renamed, and a StepNameChangeListener because atend
 * holds a step name that must follow step renames.
 */
public class DataSetController extends ControllerBase implements NamedObject, StepNameChangeListener
{

	@NonNls
	public static final String CLASS = "com.obvelor.lisa.editor.DataSetController";
    
    protected static Log cat = LogFactory.getLog(CLASS);

    public static final String NAME = ModuleCore.resources.get("autogen.editor.DataSetController.str.0");

    public String name;
    private String     type;
    public String atend;
    public boolean local;
    public boolean random;	
    /**
     * Defaults to 100; migrate also turns a missing or zero maxItemsToFetch into 100.
     */
    public Integer dsMaxItems = 100;
    /**
     * getPropertiesSet reports these keys, and doPropertyCleanUp removes them from the test
     * execution state.
     */
    private HashMap<String, Object> sampleProps;
    private TestCaseInfo tc;
    /**
     * setEditorTarget assigns this only while it is null, so the first non-null node sticks;
     * gatherStepConnections takes its step name from it.
     */
    private TestNodeInfo tni; // not necessarily used
    /**
     * Once migrate (when not read-only) or setType has run, this holds only type-specific
     * parameters, which writeSubXML writes.
     */
    private ParameterList params;
    private boolean deleteFlag;
    private NameType nameType;
    /**
     * Must be set before migrate, because migrate reads it to decide whether to strip the editor
     * keys from params; migrateTestDataSets sets it in that order.
     */
    private boolean treatDatasetsAsReadOnly = false;

	
	/**
	 * A single registry shared by all instances; it maps data set class names to controllers,
	 * viewers and display type names.
	 */
	private static Intersections ints = new Intersections("datasets");
	public static List<FullTypeExplain> knownDataSets = new ArrayList<FullTypeExplain>();
    @NonNls
	public static final String CAT_DATASET_KNOWNDATASETS = "knowndatasets";
	
	// Load the known data sets
	static {
		// A null result becomes an empty list, so getDataSetDetails never stores null.
		knownDataSets = TCWizardsXMLReader.getFTExplainDetails("dataset",CAT_DATASET_KNOWNDATASETS);
		if(null==knownDataSets)knownDataSets = new ArrayList<FullTypeExplain>();
	}

    public static Vector<Controller> migrateTestDataSets
        (TestCaseInfo tc, TestCase testCase, TestExec ts, boolean treatDatasetsAsReadOnly)

        throws TestDefException
    {
        // A null argument fails before any data set is read.
        if (tc == null || testCase == null || ts == null) {
            String msg = ModuleLegacy.resources.get("editor.datasetinfo.badstate");
            throw new TestDefException
                (msg, new IllegalStateException(msg));
        }

        Vector<Controller> v = new Vector<Controller>();
        // Holds the name of the last data set touched, so the wrapping exception can name it; it
        // stays "" if the failure comes before the first data set.
        String dataSetName = "";
        try {
            Map<String, DataSet> dataSets = testCase.getGlobalDataSets();
            Iterator<?> e = dataSets.values().iterator();
            while (e.hasNext()) {
                DataSet tds = (DataSet) e.next();
                dataSetName = tds.getName();

                cat.info("(migrateTestDataSets) classname=" + tds.getClass().getName() + " type=" + tds.getType());
                DataSetController dsc =
                    DataSetController.factory(tc,tds.getType());
                // An unregistered type throws here; the outer catch then re-wraps this exception
                // with the data set name.
                if (dsc == null) {
                    cat.error("No controller found of type: " + tds.getType()); // unsupported type
                    String msg = ModuleLegacy.resources.get("editor.datasetinfo.missingController",
                                    new String[] { dataSetName });
                    throw new TestDefException(msg, new IllegalStateException(msg));
                }
                dsc.setTreatDatasetsAsReadOnly(treatDatasetsAsReadOnly);
                dsc.migrate(tds);
                v.add(dsc);
            }

            Iterator<?> i = testCase.getLocalDataSetElements().values().iterator();
            while (i.hasNext()) {
                Element dse = (Element) i.next();
                // Local data sets are stored as XML elements and are rebuilt against the TestExec;
                // a null result is reported with the missingTypeAttribute message.
                DataSet tds = DataSetImpl.makeLocalDataSet(dse,ts);
                if (tds != null) {
                	dataSetName = tds.getName();
                    cat.info("(migrateTestDataSet) local data set, classname="+tds.getClass().getName()+", type="+tds.getType()); //$NON-NLS-1$
                    DataSetController dsc = DataSetController.factory(tc,tds.getType());
                    if (dsc != null) {
                        dsc.setTreatDatasetsAsReadOnly(treatDatasetsAsReadOnly);
                        dsc.migrate(tds);
                        v.add(dsc);
                    }
                    else {
                    	String msg=ModuleLegacy.resources.get("editor.datasetinfo.missingController",
                            new String[] { dataSetName });
                        throw new TestDefException(msg, new IllegalStateException(msg));
                    }
                }
                else {
                	String msg = ModuleLegacy.resources.get("editor.datasetinfo.missingTypeAttribute",
                            new Object[] { dse });
                    throw new TestDefException(msg, new IllegalStateException(msg));
                }
            }

        }
        catch (Exception ex) {
            // Every Exception is logged and wrapped again, including the TestDefExceptions thrown
            // above, so one failure aborts the whole migration and no partial vector is returned.
            // The Error thrown by factory for "Number" is not an Exception and passes through.
            String badMigrate = ModuleLegacy.resources.get("editor.datasetinfo.badmigrate");
            String msg = dataSetName + " " + badMigrate;
            cat.error(badMigrate, ex);
            throw new TestDefException(dataSetName, msg, ex);
        }
        
        return v;
    }

	/**
	 * Returns null if the type cannot be read remotely; otherwise it creates the controller by
	 * type and migrates ds into it.
	 */
	public static DataSetController factory(TestCaseInfo tc, DataSet ds) {
		String type;
		try {
			type = ds.getType();
		} catch (RemoteException re) {
			return null;
		}
		DataSetController result = factory(tc, type);
		if (result != null) {
			result.migrate(ds);
		}
		return result;
	}

	public static DataSetController factory (TestCaseInfo tc, String type) {
		
		cat.info("(factory) type="+type);
		
		// The "Number" type is refused with an unchecked Error, not with null.
		if(type.equals("Number")) //$NON-NLS-1$
            throw new Error(ModuleCore.resources.get("autogen.editor.DataSetController.str.4") ); //$NON-NLS-1$

		// The cast assumes that every controller registered under "datasets" is a
		// DataSetController.
		DataSetController dsc  = (DataSetController)ints.makeControllerForTcClass(type);
		if (dsc != null) {
            // Passing a null node leaves tni null until a later setEditorTarget call supplies one.
            dsc.setEditorTarget(tc, null);
		    return dsc;
		}
		else {
			return null;
		}
	}
	

	public DataSetController() {
        // Starting with an empty name lets setEditorTarget give the controller a generated name.
        // In factory, migrate then overwrites that name with the stored one.
        this.name = ""; //$NON-NLS-1$
    }

    public Intersections getIntersections() {
        return ints;
    }

	public ControllerFactory getControllerFactory() {
		return null;
	}


    public static Map<String, List<FullTypeExplain>> getDataSetDetails() {
    	Map<String, List<FullTypeExplain>> mapDS = new LinkedHashMap<String, List<FullTypeExplain>>();
    	mapDS.put(ModuleCore.resources.get("autogen.editor.DataSetController.str.5"), knownDataSets); //$NON-NLS-1$
    	// The LinkedHashMap keeps the known types first and the custom entries second; the custom
    	// list comes from a fresh Intersections on each call.
    	mapDS.put(ModuleCore.resources.get("autogen.editor.DataSetController.str.6"), new Intersections("datasets").getFullyTypeExplainListForCustomEntries());//$NON-NLS-1$
    	return mapDS;
    }

    public void setEditorTarget(TestCaseInfo _tc, TestNodeInfo node) {
        tc = _tc;
        if (tni == null)
            tni = node;
        // A name is generated only when it is empty and the test case already has a dataSets
        // collection.
        if(StrUtil.isEmpty(name) && tc.dataSets!=null)
        	name = generateName();
    }

    public void migrate(Object obj) {
    	if (cat.isDebugEnabled())cat.debug("(migrate) obj="+obj);
        DataSet tds = (DataSet) obj;
        try {
            params = tds.getParameters();
            name = params.getParameterValue("name");
            type = params.getParameterValue("type");
            atend = params.getParameterValue("atend");
            local = StrUtil.safeBooleanValue(params.getParameterValue("local"), false);
            random = StrUtil.safeBooleanValue(params.getParameterValue("random"), false);
            // Example: an absent maxItemsToFetch or "0" gives 0, which the next line turns into
            // 100; "250" stays 250.
            dsMaxItems= StrUtil.safeIntValue(params.getParameterValue("maxItemsToFetch"),0);
            if (dsMaxItems == 0) 
                dsMaxItems = 100;
            
			try {
				String sampleValues = params.getParameterValue("sample");
				if (StrUtil.isEmpty(sampleValues)) {
					// There are no properties \ parameters that the user
					// provided merely the initial set so create as an empty
					// hashmap
					sampleProps = new HashMap<String, Object>();
				} else {
					Object sampleObj = DataSetImpl.decodeSampleProps(sampleValues);
					// The decoded object is cast without a check; the catches below handle only
					// read and class-loading failures.
					sampleProps = (HashMap<String, Object>) sampleObj;
				}
			} catch (IOException e) {
				// If the sample cannot be decoded, it falls back to an empty map, so
				// getPropertiesSet returns null instead of failing the migration.
				cat.info("Could not read sample properties from test case: "
						+ e.getMessage(), e);
				sampleProps = new HashMap<String, Object>();
			} catch (ClassNotFoundException e) {
				cat.info("Could not read sample properties from test case: "
						+ e.getMessage(), e);
				sampleProps = new HashMap<String, Object>();
			}
			// When read-only, params keeps the editor keys as well as the type-specific ones.
			if (!treatDatasetsAsReadOnly) {
				// We only need to remove the parameters if the Datasets are not read only or \ remote as the editor requires so.
				params.removeParameter("name");
				params.removeParameter("type");
				params.removeParameter("atend");
				params.removeParameter("local");
				params.removeParameter("random");
				params.removeParameter("maxItemsToFetch");
				params.removeParameter("sample");
			}
        } catch (RemoteException ex) {
        	// A remote failure sets name, type and atend all to the "unknown" text, and gives
        	// params and sampleProps empty values so later calls find no nulls.
        	String s = ModuleLegacy.resources.get("editor.datasetinfo.unknown");
            atend = s;
            type = s;
            name = s;
            params = new ParameterList();
            sampleProps = new HashMap<String, Object>();
        }
    }


    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public HashMap<String, Object> getSampleProps()
    {
        return sampleProps;
    }

    public void setSampleProps(HashMap<String, Object> sampleProps)
    {
        this.sampleProps = sampleProps;
    }

    public TestCaseInfo getTestCase() {
        return tc;
    }

    // NamedObject interface

    public boolean isRenamingAllowed()
    {
        return true;
    }

    public String getElementName() {
        return name;
    }
    public void renameElement(String newName)
    {
        name = newName;
    }

    public String generateName() {
    	// Without a test case, it takes one from the active TestCaseEditor panel and stores it in
    	// tc as a side effect.
    	if (this.tc==null && LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel() instanceof TestCaseEditor) {
    		TestCaseEditor tce = (TestCaseEditor)LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel();
    		this.tc=tce.getTestCaseInfo();
    	}
    	if(null!=this.tc)	{
        	// The generated name is the type's display name; createUniqueName makes it unique on
        	// its own.
        	return this.getTypeName();
        }
    	return super.generateName();
    }
    
    public boolean isGeneratedName(String name) {
    	String typeName="";
    	try{
    		// A failure is ignored and leaves typeName as "", so only the other two checks can
    		// match.
    		typeName=getTypeName();
    	}catch(Exception e){
    		
    	}
    	return generateName().equals(name) || typeName.equals(name) || super.isGeneratedName(name);
    }
    public String createUniqueName(String calculatedName) {
    	// An empty name is returned as is; any other name needs tc, whose dataSets are checked for
    	// clashes.
    	if(StrUtil.isEmpty(calculatedName))
    		return calculatedName;
    	return super.createUniqueName(this.tc.dataSets, calculatedName);
    }

	public NameType getNameType() {
		return nameType;
	}

	public void setNameType(final NameType type) {
		this.nameType = type;
	}

	public boolean isTreatDatasetsAsReadOnly() {
		return treatDatasetsAsReadOnly;
	}

	public void setTreatDatasetsAsReadOnly(boolean treatDatasetsAsReadOnly) {
		this.treatDatasetsAsReadOnly = treatDatasetsAsReadOnly;
	}


    public void setType(String typ)
    {
        // When the type is the same, ignoring case, nothing changes. A new type replaces params
        // with that type's defaults and clears the editor, dropping any edited values.
        if (type != null && type.equalsIgnoreCase(typ)) {
            if (cat.isDebugEnabled()) cat.debug("Ignoring setType() because we already have it.");
            return;
        }
        if (cat.isDebugEnabled()) cat.debug("Creating empty parameters for type " + typ);
        type = typ;
        params = getParameters(type);
        clearEditor();
    }

	public String getType() {
		return type;
	}
	
	public String getTypeName() {
		return ints.getTypeNameForTypeClassName(type);
	}
    
    public CustomEditor makeEditor() {
    	return ints.makeViewerForTcClass(type);
    }

    public ParameterList getParameters()
    {
        return params;
    }

    public static ParameterList getParameters(String typ)
    {
        ParameterList params;
        try
        {
            // The class is loaded by name and built through its no-arg constructor only to get its
            // default parameter list. The same seven editor keys that migrate strips are removed
            // here.
            Class<?> fClass = Environment.getClassLoader()
                                          .loadClass(typ);

            DataSet tds = (DataSet) fClass.newInstance();
            params = tds.getParameters();
            params.removeParameter("name");
            params.removeParameter("type");
            params.removeParameter("atend");
            params.removeParameter("local");
            params.removeParameter("random");
            params.removeParameter("maxItemsToFetch");
            params.removeParameter("sample");

            if (cat.isDebugEnabled()) cat.debug("Params " + params);
        }
        catch (Exception ex)
        {
            // Any failure, such as an unknown class or a class that is not a DataSet, is logged
            // and gives an empty list.
            cat.error(ModuleLegacy.resources.get("editor.datasetinfo.badgetparams"), ex);
            params = new ParameterList();
        }

        return params;
    }

    public void gatherStepConnections(Collection<StepConnection> stepConnections)
    {
        // A connection is recorded only when an atend step is set; with no node, the source step
        // name is null.
        if (!StrUtil.isEmpty(atend))
        {
            String stepName = ((tni == null) ? null : tni.getName());
            StepConnection.dataSet(stepName, name, atend, this, stepConnections);
        }
    }

    public void stepNameChanged(String oldName, String newName)
    {
        // safeString lets a null atend be compared safely; only an exact match is renamed.
        String n = StrUtil.safeString(atend);
        if (n.equals(oldName))
            atend = newName;
    }

    public Collection<String> getPropertiesReferenced() {
        Collection<String> c = new LinkedList<String>();
        PropertyUserUtils.autoFillPropsFromObject(c, params, true);
        return c;
    }

	public Collection<String> getPropertiesSet() {
		// With no sample properties this returns null, not an empty collection. Otherwise it
		// returns the key set of sampleProps itself.
		if (sampleProps != null && sampleProps.size() != 0) {

			return sampleProps.keySet();
		} else {
			// if we do not have a sample
			cat.debug("We don't have sample parameters for a data set so we have to pass");
			return null;
		}
	}

    public boolean confirmDelete()
    {
        // Just have to remove from any steps referencing me.
        for (Iterator<?> i = tc.getNodes().iterator(); i.hasNext();)
        {
            TestNodeInfo ni = (TestNodeInfo) i.next();
            // Removing through the iterator lets each node's dataSets list shrink during the loop;
            // matching uses equals. tc must already be set.
            for (Iterator<?> di = ni.dataSets.iterator(); di.hasNext();)
            {
                DataSetController dsc = (DataSetController) di.next();
                if (dsc.equals(this))
                    di.remove();
            }
        }

        // Removes any saved user properties.
        doPropertyCleanUp();

        deleteFlag = true;
        // Deletion is never refused.
        return true;
    }

    public boolean isDeleted()
    {
        return deleteFlag;
    }

	public void writeSubXML(PrintWriter ps) {
		params.writeSimpleUnsafeXML(ps, 4);
	}
	
	public void writeXML(PrintWriter ps) {
         // The start element carries the editor-held fields, writeSubXML adds the remaining
         // params, and writeXMLEnd closes it; this order keeps the XML nested.
         DataSetImpl.writeXMLStart(ps, type, name, atend, local, random, dsMaxItems, sampleProps);
         writeSubXML(ps);
         DataSetImpl.writeXMLEnd(ps);		
	}


    public String toString()
    {
        StringBuffer sb = new StringBuffer(101);

        sb.append(name);
        sb.append(ModuleCore.resources.get("autogen.editor.DataSetController.str.7") );
        sb.append(type);

        return sb.toString();
    }

    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.datasets");
    }

    public TestNodeInfo getTestNode() {
        return tni;
    }

    public TestCaseInfo getTestCaseInfo() {
        return tc;
    }

    public String getEditorName() {
        return NAME;
    }

    public String getDisplayName() {
        return StrUtil.safeString(this.name);
    }

    public boolean hasChanged() {
        // Always true, so the controller is always treated as modified.
        return true;
    }

	/**
	 * This method will update the test execution's State Manager by removing any
	 * DataSetController (user) properties that are no longer being used.
	 *
	 */
	public void doPropertyCleanUp() {
		Map<String, Object> props = this.getSampleProps();
		// Nothing is cleaned when there is no test execution or no sample map; otherwise each
		// sample key is removed from the execution state.
		if (tc.getTestExec() != null && props != null) {
			Set<String> keys = props.keySet();
			Iterator<String> iterator = keys.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				tc.getTestExec().removeState(key);
			}
		}
	}
}
