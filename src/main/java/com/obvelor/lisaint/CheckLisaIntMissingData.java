package com.obvelor.lisaint;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.util.Iterator;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
 * <p>Regular-expression-based assertion that checks the missing data in a transaction in a Pathfinder Integration Server.</p>
 * <p>Specify the following:</p>
 * <ul>
 * <li>Component specification that identifies the component to match.</li>
 * </ul>
 * @see CheckLisaIntBuildStatus
 */
@Assertion(nameKey="autogen.lisaint.CheckLisaIntMissingData.str.0",
		descriptionKey="autogen.lisaint.CheckLisaIntMissingData.str.0",
		moduleKey="com.obvelor.lisa.core.ModuleCore", 
		category={},
		controller="com.obvelor.lisa.editor.DefaultAssertController",
		editor="com.obvelor.lisa.editor.DefaultAssertEditor")
		
public class CheckLisaIntMissingData extends CheckResult {
	@Override
	public boolean supportsDesignTimeExecution() {
		return false;
	}

	@Override
	public boolean supportsDynamicResponseToAssertion() {
		return false;
	}

	/** Used in the assertion's serialized definition; do not change this identifier. */
	@NonNls 
	public static final String COMPONENTS = "compSpec";
	
	/** Component specification. */
	String compSpec;
	
	/**
	 * <p>Returns the name of the assertion to display in error logs and the status display.</p>
	 * @return	Name of the assertion to display in error logs and the status display.
	 */
	@Override
	public String getTypeName() {
		return ModuleCore.resources.get("autogen.lisaint.CheckLisaIntMissingData.str.0"); //$NON-NLS-1$
	}

   /**
    * <p>Returns the parameter list shown in the visual editor when creating this assertion.</p>
    */
   @Override
   public ParameterList getCustomParameters() {
	   // The null entry gives an empty choice and "*" matches every component name; an empty spec
	   // matches nothing.
	   final String[] COMP_ACTIONS = new String[] { null, "*" };
	   ParameterList pl = new ParameterList();
	   pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntCompContent.str.2"), COMPONENTS, compSpec, COMP_ACTIONS)); //$NON-NLS-1$
       return pl;
   }

	/**
	 * <p>Checks the current transaction and its child components that match <tt>compSpec</tt> for missing
	 * content or missing properties.</p>
	 */
	@Override
	protected boolean evaluate(TestExec ts, Object oresult) {
		try {
			// Unlike the other checks this has no null test, so a missing integrator throws and
			// ends in the catch block as a failure.
			Integrator integrator = PathfinderSupport.getLastAgentIntegrator(ts, ts.getCurrentNode());
			TransInfo trans = integrator.getCurTrans();
			if (trans == null) {
				setFailDetail(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.23")); //$NON-NLS-1$
				return false;
			}
			boolean hit = false;
			StringBuffer failDet = new StringBuffer();
			if (CheckLisaIntMissingData.compMatchesSpec(ts, compSpec, trans)) {
				// Missing content is checked before missing properties; properties are looked at
				// only when no content is missing.
				hit = trans.getMissingContent().size() > 0;
				if (!hit) {
					failDet.append(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntMissingData.str.1")).append(trans.getCompContent()).append("\r\n"); //$NON-NLS-1$
					hit = trans.getPropsMissing().size() > 0;
					if (!hit) {
						failDet.append(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntMissingData.str.2")).append("\r\n"); //$NON-NLS-1$
					}
				}
			}
			// The loop condition stops as soon as a hit is found, including a hit on the
			// transaction itself, so the children may not be visited at all.
			for (Iterator<CompInfo> i = trans.getChildren().iterator(); !hit && i.hasNext();) {
				CompInfo c = i.next();
				if (CheckLisaIntMissingData.compMatchesSpec(ts, compSpec, c)) {
					hit = c.getMissingContent().size() > 0;
					if (!hit) {
						failDet.append(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntMissingData.str.3")).append(c.getCompContent()).append("\r\n"); //$NON-NLS-1$
						hit = c.getPropsMissing().size() > 0;
						if (!hit) {
							failDet.append(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntMissingData.str.4")).append("\r\n"); //$NON-NLS-1$
						}
					}
				}
			}
			// Fail detail is set only on a miss, so it lists every matching component that had
			// nothing missing.
			if (!hit) {
				setFailDetail(failDet.toString());
			}
			return hit;
		} catch (Throwable tw) {
			// Any exception, such as a null integrator, becomes a failure whose detail carries the
			// exception text.
			setFailDetail(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.24", tw.toString())); //$NON-NLS-1$
			cat.info("Error running execute", tw); //$NON-NLS-1$
			return false;
		}
	}

	private static boolean compMatchesSpec(TestExec ts, String compSpec, CompInfo comp) {
		return (CheckLisaIntBuildStatus.compTokensRegEx(ts, compSpec, comp.getName())); 
	}

	/**
	 * <p>Initializes the assertion using the specified XML element.</p>
	 * @param 	element			XML element that contains data for initializing the assertion.
	 * @throws	TestDefException	If the assertion cannot be initialized.
	 */
	@Override
	public void initialize(Element element) throws TestDefException {
		// compSpec may be null when the element is absent; compTokensRegEx then matches nothing
		// and the assertion never fires.
		compSpec = XMLUtils.getChildText(XMLUtils.findChildElement(element, COMPONENTS));
	}

	private static Category cat = Category.getInstance("com.obvelor.lisa.test.CheckLisaIntMissingData"); //$NON-NLS-1$
}
