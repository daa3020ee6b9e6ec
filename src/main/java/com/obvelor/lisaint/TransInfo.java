package com.obvelor.lisaint;

import java.util.ArrayList;
import java.util.List;

/**
 * The top component of one transaction, with what the transaction asks of the test: to end or
 * fail it, or to go to a given node next. Integrators of nested transactions hang below it.
 */
public class TransInfo extends CompInfo {

    private static final long serialVersionUID = 1L;

    private List<Integrator> childIntegrators = new ArrayList<Integrator>();

    private boolean testEnding;
    private boolean testFailed;
    private String failTestMsg;
    private String endTestMsg;
    private String forcedNode;

    public TransInfo() {
    }

    protected Object readResolve() {
        if (childIntegrators == null) childIntegrators = new ArrayList<Integrator>();
        // This class's list is repaired first; the parent's readResolve then repairs the CompInfo
        // lists and returns this.
        return super.readResolve();
    }

    public List<Integrator> getChildIntegrators() {
        return childIntegrators;
    }

    public boolean isTestEnding() {
        return testEnding;
    }

    public boolean isTestFailed() {
        return testFailed;
    }

    public String getFailTestMsg() {
        return failTestMsg;
    }

    public String getEndTestMsg() {
        return endTestMsg;
    }

    public String getForcedNode() {
        return forcedNode;
    }

    /**
     * All SQL the transaction executed, in this component and every component below it.
     */
    public List<LoggedSql> getSqls() {
        List<LoggedSql> all = new ArrayList<LoggedSql>();
        // Depth first: a component's SQL comes before its children's, and children come in list
        // order.
        collectSqls(this, all);
        return all;
    }

    private static void collectSqls(CompInfo comp, List<LoggedSql> all) {
        // SQL held in child integrators is not collected here.
        all.addAll(comp.getLoggedSqls());
        for (CompInfo child : comp.getChildren()) {
            collectSqls(child, all);
        }
    }
}
