package com.obvelor.lisaint.ui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.JvmInfo;
import com.obvelor.util.StrUtil;

/**
 * A "fake" CompInfo class that is used to keep around
 * structure on the client side, with the root comp as its only child.
 * <p>
 * Extends CompInfo to make display in the filtered
 * com.obvelor.util.xmltree.DOMTree widget easier.
 * 
 */
public class LisaSideCompInfo extends CompInfo {

    private CompInfo rootComp;
    private TestExec ts;
    private TestNodeInfo tni;

    /**
     * Wraps rootComp as its only child and fills an empty name, request or response on rootComp
     * from the test execution; ts must be non-null.
     */
    public LisaSideCompInfo(TestExec ts, CompInfo rootComp) {
	finished();
	this.rootComp = rootComp;
	getChildren().add(rootComp);
	// The name is chosen before rootComp is renamed, so a blank root name gives this node the
	// current node name.
	setName((StrUtil.isEmpty(rootComp.getName())) ? ts.getCurrentNodeName() : rootComp.getName());
	JvmInfo jvm = new FakeJvmInfo(ts);
	setJvmInfo(jvm);

	if (StrUtil.isEmpty(rootComp.getName())) {
	    if (ts.getCurrentNode() != null) {
		rootComp.setName(ts.parseInState(ts.getCurrentNode().toString()));
	    } else {
		rootComp.setName(ModuleLegacy.resources.get("pathf.entrypt"));
	    }
	}
	if (StrUtil.isEmpty(rootComp.getRequest())) {
	    rootComp.setRequest(ts.getLastRequest());
	}
	if (StrUtil.isEmpty(rootComp.getResponse())) {
	    rootComp.setResponse(StrUtil.safeString(ts.getLastResponse()));
	}

    }

    /**
     * tni is dereferenced for the name before the null check below, so it must be non-null in
     * practice.
     */
    public LisaSideCompInfo(TestNodeInfo tni, CompInfo rootComp) {
	finished();
	this.rootComp = rootComp;
	this.tni = tni;
	getChildren().add(rootComp);
	setName((StrUtil.isEmpty(rootComp.getName())) ? tni.getName() : rootComp.getName());
	// Uses a fixed 25 ms wall clock time because no test execution is available.
	JvmInfo jvm = new FakeJvmInfo(25);
	setJvmInfo(jvm);

	if (StrUtil.isEmpty(rootComp.getName())) {
	    if (tni != null) {
		rootComp.setName(tni.getName());
	    } else {
		rootComp.setName(ModuleLegacy.resources.get("pathf.entrypt"));
	    }
	}
	if (StrUtil.isEmpty(rootComp.getRequest())) {
	    rootComp.setRequest(tni.getRet().toString());
	}
	if (StrUtil.isEmpty(rootComp.getResponse())) {
	    rootComp.setResponse(StrUtil.safeString(tni.getRet().toString()));

	}

    }

    /**
     * Construct.
     * 
     * @param rootComp
     *            our base comp routing info
     */
    public LisaSideCompInfo(CompInfo rootComp) {
	finished();
	this.rootComp = rootComp;
	// Only this constructor sets rootComp's parent back to this node.
	rootComp.setParent(this);
	getChildren().add(rootComp);
	setName("root");
    }

    public String toString() {
	return getName();
    }

    /**
     * the total time.
     * 
     */
    public long getBuildTime() {
	// Reports the root component's build time, so the wrapper itself adds no time.
	return rootComp.getBuildTime();
    }

    /**
     * get the root comp info.
     * 
     * @return our comp
     */
    public CompInfo getRootCompInfo() {
	return rootComp;
    }

    public TestNodeInfo getTestNodeInfo() {
	return tni;
    }

    /**
     * for display in the tree.
     * 
     * @return "root"
     */
    public String getRequest() {
	return "root";
    }

    /**
     * for display in the tree.
     * 
     * @return "root"
     */
    public String getType() {
	return "root";
    }

}
