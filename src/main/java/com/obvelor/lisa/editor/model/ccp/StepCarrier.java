package com.obvelor.lisa.editor.model.ccp;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.model.EditorUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Converts (constructs) TestNodeInfos from a fully qualified name
 * and it's XML that specifies it's construction.
 */
public final class StepCarrier extends BaseCarrier
{
    private static final Log log = LogFactory.getLog(StepCarrier.class.getName());
    private String modelId;
    private List<String> extras;
    private List<List<DataSetCarrier>> dataSets;
    /**
     * Optional direct reference to a step with which
     * this carrier should be replaced. This is used when
     * a TestNodeInfo is pasted directly onto a TestNodeInfo
     * as a way to replace one with the other.
     *
     * NOTE: The target is only used for the first step in this carrier.
     *       It is meaningless for any subsequent steps in this carrier
     *       as they will be inserted.
     */
    public Object selectionTarget = null;

    /**
     * Makes a carrier with the first TestNodeInfo in it.
     */
    public StepCarrier(TestNodeInfo step)
    {
	super(DataFlavors.StepFlavor, step);
	modelId = step.getTestCaseInfo().getId();
	extras = new ArrayList<String>();
	dataSets = new ArrayList<List<DataSetCarrier>>();
	stashDataSets(step);
    }

    public void addStep(TestNodeInfo step)
    {
	extras.add(toXML(step));
	stashDataSets(step);
    }

    /**
     * Keeps dataSets aligned with step indexes: entry n holds the data sets of step n, including
     * an empty list when the step has none.
     */
    private void stashDataSets(TestNodeInfo step)
    {
	List<DataSetCarrier> list = new ArrayList<DataSetCarrier>();
	for (Controller controller : step.dataSets) {
	    list.add(new DataSetCarrier((DataSetController)controller));
	}
	dataSets.add(list);
    }

    /**
     * Get an iterable that will yield actual TestNodeInfos.
     * This is dependent upon the EditorTarget attached to
     * each step.
     * @return iterable that yields steps at a certain location.
     */
    public Iterable<TestNodeInfo> getSteps(TestCaseInfo modelInfo)
    {
	return new Steps(modelInfo);
    }

    /**
     * Get a list iterator that will yield actual TestNodeInfos.
     * This is dependent upon the EditorTarget attached to
     * each step.
     * @param modelInfo the model this yielded step will go into.
     * @return list iterator that yields steps in a certain location.
     */
    public ListIterator<TestNodeInfo> getStepListIterator(TestCaseInfo modelInfo, int index)
    {
	return new Steps(modelInfo, index);
    }

    /**
     * Gets the number of steps in this carrier.
     * @return the number of steps in this carrier.
     */
    public int size()
    {
	// The first step is held apart from extras, so a carrier is never empty: one step gives 1, two
	// added steps give 3.
	return extras.size() + 1;
    }

    /**
     * Index 0 is the step the carrier was built with, whose XML the base class holds; index n
     * reads extras[n - 1]. Returns null if the XML cannot be parsed or migrated.
     */
    TestNodeInfo getStep(TestCaseInfo modelInfo, int index)
    {
	TestNode step = null;
	TestNodeInfo tni = null;
	TestCase tc = modelInfo.getTestExec().getTestCase();
	// auxData is cleared before and after the build so the paste target is seen only by this
	// node's factory call and never leaks into later steps.
	tc.auxData.clear();
	try {
	    Element root = (index == 0
		    ? getXMLDOM() :
		    getXMLDOM(extras.get(index - 1)));
	    // selectionTarget is put into auxData only for index 0, as the field's note says only the
	    // first step is meant to replace it.
	    if (index == 0 && selectionTarget != null) {
		tc.auxData.put("PASTETARGET", selectionTarget);
	    }
	    step = TestNode.nodeFactory(tc, root);
	    tni = TestNodeInfo.factory(step.getClass());
	    tni.migrate(step, modelInfo);
	}
	catch (Throwable th) {
	    log.error("Could not read step XML document.", th);
	    return null;
	}
	finally {
	    // Runs on failure too, so a failed read never leaves PASTETARGET behind in the test case.
	    tc.auxData.clear();
	}

	// Mark this step for a new model.
	tni.setEditorTarget(modelInfo, tni);
	// Remove all dataSet info from this copy, but use
	// it to save it if needed later.
	tni.dataSets.clear();
	// DataSets only get copied between different tests.
	if (!modelId.equals(modelInfo.getId())) {
	    for (DataSetCarrier dset : dataSets.get(index)) {
		DataSetController dataSet = dset.getDataSet(modelInfo, tni);
		String name = EditorUtils.getName(dataSet);
		if (EditorUtils.isNameUsed(modelInfo.dataSets, name)) {
		    // A clashing name gets the first free suffix: if "ds" and "ds~1" are taken, the copy
		    // becomes "ds~2".
		    int counter = 1;
		    while (EditorUtils.isNameUsed(modelInfo.dataSets, name + "~" + counter)) {
			counter++;
		    }
		    dataSet.renameElement(name + "~" + counter);
		}
		modelInfo.dataSets.add(dataSet);
		tni.dataSets.add(dataSet);
	    }
	}

	return tni;
    }

    private final class Steps implements Iterable<TestNodeInfo>, ListIterator<TestNodeInfo>
    {
	private TestCaseInfo modelInfo;
	private int index;

	Steps(TestCaseInfo modelInfo)
	{
	    this(modelInfo, 0);
	}

	Steps(TestCaseInfo modelInfo, int index)
	{
	    // Allows index up to size(), unlike ListIterator's usual bound of size(); negative values
	    // are not rejected here.
	    if (index > extras.size() + 1) {
		throw new IndexOutOfBoundsException("Index: " + index + "");
	    }
	    this.modelInfo = modelInfo;
	    this.index = index;
	}

	@Override
	public Iterator<TestNodeInfo> iterator()
	{
	    // Each iterator() call rewinds and returns this same object, so two loops over one Steps
	    // share one cursor.
	    index = 0;
	    return this;
	}

	@Override
	public boolean hasNext()
	{
	    // Valid indexes run 0..extras.size(), one more than extras because of the first step.
	    return index <= extras.size();
	}

	@Override
	public TestNodeInfo next()
	{
	    if (!hasNext()) {
		throw new NoSuchElementException(ModuleCore.resources.get("autogen.editor.model.ccp.StepCarrier.Steps.str.1",
			new String[0]));
	    }
	    // Every next() rebuilds the step from XML, so repeated calls give new TestNodeInfo
	    // objects, or null on a read failure.
	    return getStep(modelInfo, index++);
	}

	@Override
	public void remove()
	{
	    throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.editor.model.ccp.StepCarrier.Steps.str.2",
		    new String[0]));
	}

	@Override
	public boolean hasPrevious()
	{
	    return index > 0;
	}

	@Override
	public TestNodeInfo previous()
	{
	    if (!hasPrevious()) {
		throw new NoSuchElementException(ModuleCore.resources.get("autogen.editor.model.ccp.StepCarrier.Steps.str.1",
			new String[0]));
	    }
	    // Decrements first, so previous() after next() returns the same position again, as
	    // ListIterator requires.
	    return getStep(modelInfo, --index);
	}

	@Override
	public int nextIndex()
	{
	    return index;
	}

	@Override
	public int previousIndex()
	{
	    return index - 1;
	}

	@Override
	public void set(TestNodeInfo e)
	{
	    throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.editor.model.ccp.StepCarrier.Steps.str.3",
		    new String[0]));
	}

	@Override
	public void add(TestNodeInfo e)
	{
	    throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.editor.model.ccp.StepCarrier.Steps.str.4",
		    new String[0]));
	}
    }
}
