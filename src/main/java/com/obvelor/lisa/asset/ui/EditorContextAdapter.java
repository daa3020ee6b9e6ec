/*
 * Default EditorContext that reports no test case info and no body carrier; a subclass that
 * overrides getTestCaseInfo gets getConfigurationList built from it.
 */
package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.Configuration;

import java.util.List;

public class EditorContextAdapter implements EditorContext {

	@Override
	public TestCaseInfo getTestCaseInfo() {
		return null;
	}

	@Override
	public List<Configuration> getConfigurationList() {
		TestCaseInfo tci = getTestCaseInfo();
		// Null when there is no test case info or it has no test exec.
		if ((tci != null) && (tci.getTestExec() != null)) return AssetUtils.getConfigListRootToLeaf(tci.getTestExec());
		return null;
	}

	@Override
	public IBodyCarrier getBodyCarrier() {
		return null;
	}

}
