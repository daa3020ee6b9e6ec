package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleLegacy;

/**
 * Implementation base class to use to track vse offline/vse resources.
 */
public abstract class VSNode
    extends TestNode
    implements IVSNode {

    private String runtimeVSResourceName;

    /**
     * VS nodes default to not failing the test on exception.
     */
    @Override
    public boolean isQuietTheDefault() {
        return true;
    }

    /**
     * can this node be handled by TO-CS.
     *
     * @return TO-CS
     */
    @Override
    public boolean canDeployToCS() {
        return false;
    }

    /**
     * can this node deploy to TO-VSE.
     *
     * @return step can be handled by VSE
     */
    @Override
    public boolean canDeployToVSE() {
        return true;
    }

    /**
     * get the reason why this node should not be run. Returning null means it
     * can be run.
     *
     * @return null for no issue
     */
    public String getNotRunnableReason() {
        return null;
    }

    /**
     * Get the runtime vse offline resource name.
     *
     * @return resource name
     */
    public String getVSResourceName(TestCase test) throws LisaException {
        return runtimeVSResourceName;
    }

    /**
     * set the runtime resource name, parsed against the test state when a
     * test exec is given, and trace it
     *
     * @param unparsed - name as found in test
     * @param te       - optional passed test exec
     */
    protected void setVSResourceName(String unparsed, TestExec te) {
        // With no TestExec the name is stored unparsed, so any state references stay literal until
        // a later call parses them.
        runtimeVSResourceName = te == null ? unparsed : te.parseInState(unparsed);
        traceVSResourceName(runtimeVSResourceName);
    }

    /**
     * give implementing classes a trace statement
     *
     * @param resourceName the resource to print
     */
    protected void traceVSResourceName(String resourceName) {
        // Skips the resource lookup and message formatting when debug logging is off.
        if (cat.isDebugEnabled()) {
            cat.debug(ModuleLegacy.resources.get("vse.resourcetype",resourceName));
        }
    }
}
