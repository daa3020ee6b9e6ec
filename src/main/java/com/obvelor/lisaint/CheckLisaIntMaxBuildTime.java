/*
 * Assertion that passes when the current transaction of the last agent integrator took longer to
 * build than a configured limit. initialize reads the limit from the buildTimeMax child element of
 * the assertion's XML, and evaluate later compares it with the transaction's build time through
 * doTimeComp, so initialize must run first. getCustomParameters shows the same limit in the
 * editor.
 */
package com.obvelor.lisaint;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.CheckResultRegEx;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

@Assertion(nameKey="autogen.lisaint.CheckLisaIntBuildStatus.str.7", 
		descriptionKey="autogen.lisaint.CheckLisaIntBuildStatus.str.7",
		moduleKey="com.obvelor.lisa.core.ModuleCore", 
		category={},
		controller="com.obvelor.lisa.editor.DefaultAssertController",
		editor="com.obvelor.lisa.editor.DefaultAssertEditor")
public class CheckLisaIntMaxBuildTime extends CheckResult {
	
	private static Logger cat = Logger.getLogger("com.obvelor.lisaint.CheckLisaIntResults"); //$NON-NLS-1$
	
	@NonNls
	public static final String BUILDTIMEMAX = "buildTimeMax"; //$NON-NLS-1$
	
	private long buildTimeMax;
			  
	public CheckLisaIntMaxBuildTime() {
	}
	
	public CheckLisaIntMaxBuildTime(long buildTimeMax2, String thenNode) {
		buildTimeMax = buildTimeMax2;
		setThen(thenNode);
	}
	
	@Override
	public String getTypeName() {
		return ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.7"); //$NON-NLS-1$
	}
	
	@Override
	public ParameterList getCustomParameters() {
		 ParameterList pl = new ParameterList();
		 pl.addParameter(new Parameter(
				 ModuleCore.resources.get("autogen.lisaint.CheckLisaIntMaxBuildTime.str.0"), //$NON-NLS-1$
				 BUILDTIMEMAX, 
				 String.valueOf(buildTimeMax), Integer.class));
		return pl;
	}

	// A null pattern or text gives false, an empty pattern suppresses the match, "*" matches any
	// text, and any other pattern goes to CheckResultRegEx.regEx.
	public static boolean compTokensRegEx(TestExec ts, String expr, String actMsg) {
		boolean hit = false;
		
		if ((expr == null) || (actMsg == null))
			return false;
		// "" means suppress the check
		if (expr.length() == 0) {
			hit = false;
		} else if (expr.equals("*")) {
			hit = true;
		} else {
			hit = CheckResultRegEx.regEx(ts, expr, actMsg);
		}
		return hit;
	}
	
	// The comparison is strict: with a limit of 5000, a build time of 5001 gives true and 5000
	// gives false. A limit below 1, such as a negative value that initialize accepts, turns the
	// check off and gives false.
	private static boolean doTimeComp(TransInfo trans, long buildTimeMax) {
		if (buildTimeMax < 1) {
			return false;
		}
		return (trans.getBuildTime() > buildTimeMax);
	}
	
	@Override
	protected boolean evaluate(TestExec ts, Object oresult) {
		try {
			Integrator integrator = PathfinderSupport.getLastAgentIntegrator(ts, ts.getCurrentNode());
			// Without an integrator or a current transaction there is nothing to measure, so the
			// assertion returns false instead of failing.
			if (integrator == null) {
				if (cat.isDebugEnabled()) {
					cat.debug("No integrator, so we won't run."); //$NON-NLS-1$
				}
				return false;
			}
			TransInfo trans = integrator.getCurTrans();
			if (trans == null) {
				if (cat.isDebugEnabled()) {
					cat.debug("No current transaction, so we won't run."); //$NON-NLS-1$
				}
				return false;
			}
			boolean hit = false;
			if (!hit) {
				hit = doTimeComp(trans,buildTimeMax);
			}
			return hit;
		} catch (Throwable tw) {
			cat.info("Error running execute", tw); //$NON-NLS-1$
			return false;
		}
	}

	@Override
	public void initialize(Element rNode) throws TestDefException {
		try {
			// Parameters:
			String act;
			act = cleanString(XMLUtils.getChildText(XMLUtils.findChildElement(rNode, BUILDTIMEMAX)));
			// A missing or empty element becomes "0", which the next check rejects, so the limit
			// must be given. Text that is not a whole number makes parseLong throw, and that error
			// is wrapped below.
			act = act.length() == 0 ? "0" : act;
			buildTimeMax = Long.parseLong(act);
			if (buildTimeMax == 0) {
				throw new TestDefException(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.27"), null); //$NON-NLS-1$
			}
		} catch (TestDefException tde) {
			throw tde;
		} catch (Exception e) {
			throw new TestDefException(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.28"), e); //$NON-NLS-1$
		}
	}

	public static void isRequired(String fieldName, String actValue) throws TestDefException {
		if ((actValue == null) || (actValue.length() == 0)) {
			throw new TestDefException(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.29", fieldName), null); //$NON-NLS-1$
		}
	}
	public static String cleanString(String actValue) {
		if (actValue == null) actValue = ""; //$NON-NLS-1$
		return actValue;
	}
}
