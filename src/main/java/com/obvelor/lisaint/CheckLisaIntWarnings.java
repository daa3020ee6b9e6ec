/*
 * Assertion with no parameters that passes when any transaction held by the last agent integrator
 * has a build status containing I, E or F. evaluate first requires both an integrator and a
 * current transaction. It then scans the integrator's transaction list and stops at the first
 * match.
 */
package com.obvelor.lisaint;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.CheckResultRegEx;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

@Assertion(nameKey="autogen.lisaint.CheckLisaIntWarnings.str.0", 
		descriptionKey="autogen.lisaint.CheckLisaIntWarnings.str.0",
		moduleKey="com.obvelor.lisa.core.ModuleCore", 
		category={},
		controller="com.obvelor.lisa.editor.DefaultAssertController",
		editor="com.obvelor.lisa.editor.DefaultAssertEditor")
public class CheckLisaIntWarnings extends CheckResult {
	
	private static Logger cat = Logger.getLogger("com.obvelor.lisaint.CheckLisaIntWarnings"); //$NON-NLS-1$
	
			  
	public CheckLisaIntWarnings() {
	}
	
	public CheckLisaIntWarnings(String thenNode) {
		setThen(thenNode);
	}
	
	@Override
	public String getTypeName() {
		return ModuleCore.resources.get("autogen.lisaint.CheckLisaIntWarnings.str.0"); //$NON-NLS-1$
	}
	
	@Override
	public ParameterList getCustomParameters() {
		 return new ParameterList();
	}

	// A null input gives false, an empty pattern suppresses the check, "*" matches any text, and
	// other patterns go through CheckResultRegEx.regEx.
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
	
	@Override
	protected boolean evaluate(TestExec ts, Object oresult) {
		try {
			Integrator integrator = PathfinderSupport.getLastAgentIntegrator(ts, ts.getCurrentNode());
			if (integrator == null) {
				cat.debug("No integrator, so we won't run."); //$NON-NLS-1$
				return false;
			}
			TransInfo trans = integrator.getCurTrans();
			// The current transaction itself is not inspected, but if it is absent the check stops
			// before the list is scanned.
			if (trans == null) {
				cat.debug("No current transaction, so we won't run."); //$NON-NLS-1$
				return false;
			}
			boolean hit = false;
			List<TransInfo> tlist = integrator.getTransactionList();
			// A null or empty list leaves hit false. For example, with statuses "S" and "SE", the
			// second contains E, so the loop breaks there and the assertion returns true.
			if (tlist != null) {
				for (TransInfo ti : tlist) {
					if ((ti.getBuildStatus().contains("I")) //$NON-NLS-1$
							|| (ti.getBuildStatus().contains("E")) //$NON-NLS-1$
							|| (ti.getBuildStatus().contains("F"))) { //$NON-NLS-1$
						hit = true;
						break;
					} 
				}
			}
			return hit;
		} catch (Throwable tw) {
			// Errors are logged at info level and treated as no match.
			cat.info("Error running execute", tw); //$NON-NLS-1$
			return false;
		}
	}

	// Nothing is read from the XML because the assertion has no settings.
	@Override
	public void initialize(Element rNode) throws TestDefException {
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
