/*
 * Holds one report suite's descriptive strings, timing statistics, pass/fail counts and
 * per-simulator robot and instance counts. The string setters pass each value through
 * enforceColumnLength, with a column label loaded from module resources, before storing it.
 * Instance and execution counts live in two maps keyed by simulator name: updateRobotInstanceStats
 * raises the per-simulator maxima, the getters sum them, and the int setters replace all entries
 * with one. Boxed setters turn null into zero, and equals and hashCode use every value field
 * except id and report.
 */
package com.obvelor.lisa.report.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Report Suite object.
 */
public class Suite extends AbstractModelObject
{
    private static final Logger LOG = Logger.getLogger("com.obvelor.lisa.report.model.TestEventMetric");
    
    /**
     * Column labels handed to enforceColumnLength, resolved once when the class loads; two of
     * these keys belong to other model classes' resource entries.
     */
    private static final String NAME_NAME         = ModuleLegacy.resources.get("autogen.report.model.ReportProperty.str.0", new String[0]);
    private static final String STATUS_NAME       = ModuleLegacy.resources.get("autogen.report.model.Suite.str.0", new String[0]);
    private static final String TESTCASE_NAME     = ModuleLegacy.resources.get("autogen.report.model.Event.str.0", new String[0]);
    private static final String COORD_NAME        = ModuleLegacy.resources.get("autogen.report.model.Suite.str.1", new String[0]);
    private static final String STAGING_DOC_NAME  = ModuleLegacy.resources.get("autogen.report.model.Suite.str.2", new String[0]);

    private Integer id;
    private String name;
    private String status;
    private String testcase;
    private String coordinator;
    private String stagingDoc;
    /**
     * Keyed by simulator name. Each value is an IntHolder with one more than the highest
     * zero-based instance number seen for that simulator, or the single total written by
     * setInstances. updateRobotInstanceStats is the only method that touches the maps while
     * holding the Suite's lock.
     */
    private Map instanceCounts = new HashMap();
    /**
     * Same layout as instanceCounts, but holds robot counts; getTotalExecCount sums it.
     */
    private Map execCounts = new HashMap();
    /**
     * Timing values are stored as given. The boxed setters map null to 0, and each getter boxes a
     * new Long on every call.
     */
    private long totalExecTime = 0;
    private long minExecTime = 0;
    private long maxExecTime = 0;
    /**
     * Both start at zero. The setters replace null with zero and otherwise store whatever
     * DBUtil.enforceBounds returns.
     */
    private BigDecimal avgExecTime = DBUtil.makeBigDecimal(0.0d);
    private BigDecimal stdDevExecTime = DBUtil.makeBigDecimal(0.0d);
    private int passedCount = 0;
    private int failedCount = 0;
    private long ordinal;
    private Report report;

    public Integer getId() { return id; }

    public void setId(Integer id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) {
    	// Each string setter stores the result of enforceColumnLength for its column label,
    	// logging through LOG, rather than the raw argument.
    	this.name = enforceColumnLength(LOG, Suite.class, NAME_NAME, name);
    }

    public String getStatus() { return status; }

    public void setStatus(String status) {
    	this.status = enforceColumnLength(LOG, Suite.class, STATUS_NAME, status);
    }

    public String getTestcase() { return testcase; }

    public void setTestcase(String testcase) {
    	this.testcase = enforceColumnLength(LOG, Suite.class, TESTCASE_NAME, testcase);
    }

    public String getCoordinator() { return coordinator; }

    public void setCoordinator(String coord) {
    	this.coordinator = enforceColumnLength(LOG, Suite.class, COORD_NAME, coord);
	}

    public String getStagingDoc() { return stagingDoc; }

    public void setStagingDoc(String sd) {
    	this.stagingDoc = enforceColumnLength(LOG, Suite.class, STAGING_DOC_NAME, sd);
	}

    /**
     * Sum of the instance counts over all simulators.
     */
    public Integer getInstances() {
    	// Adds up every simulator's holder value. For example, simulator A at 3 and B at 2 gives
    	// 5, and an empty map gives 0.
    	int total = 0;
    	for(Iterator i = instanceCounts.values().iterator(); i.hasNext();) {
    		IntHolder ih = (IntHolder)i.next();
    		total += ih.getValue();
    	}
    	return new Integer(total);
    }

    public void setInstances(int instances) {
    	// Discards all per-simulator entries and keeps one total under a fixed resource-key name.
    	// A later getInstances returns exactly this value until updateRobotInstanceStats adds
    	// entries under other simulator names.
    	instanceCounts.clear();
    	instanceCounts.put(ModuleLegacy.resources.get("autogen.report.model.Suite.str.3", new String[0]), new IntHolder(instances));
    }
    
    public void setInstances(Integer instances) {
    	// A null count is stored as 0.
    	this.setInstances(instances == null ? 0 : instances.intValue());
    }
    
    /**
     * Sum of the execution counts over all simulators.
     */
    public Integer getTotalExecCount() {
    	// Same summation as getInstances, but over execCounts.
    	int total = 0;
    	for(Iterator i = execCounts.values().iterator(); i.hasNext();) {
    		IntHolder ih = (IntHolder)i.next();
    		total += ih.getValue();
    	}
    	return new Integer(total);
    }

    public void setTotalExecCount(int totalExecCount) {
    	// Like setInstances, this replaces every per-simulator execution count with a single
    	// entry.
    	execCounts.clear();
    	execCounts.put(ModuleLegacy.resources.get("autogen.report.model.Suite.str.3", new String[0]), new IntHolder(totalExecCount));
    }
    
    public void setTotalExecCount(Integer totalExecCount) {
    	this.setTotalExecCount(totalExecCount == null ? 0 : totalExecCount.intValue());
    }
    
    public Long getTotalExecTime() {
    	return new Long(totalExecTime);
    }

    public void setTotalExecTime(long totalExecTime) {
        this.totalExecTime = totalExecTime;
    }
    
    public void setTotalExecTime(Long totalExecTime) {
        this.totalExecTime = totalExecTime == null ? 0L : totalExecTime.longValue();
    }
    
    public Long getMinExecTime() {
    	return new Long(minExecTime);
    }
    
    public void setMinExecTime(long minExecTime) {
        this.minExecTime = minExecTime;
    }
    
    public void setMinExecTime(Long minExecTime) {
        this.minExecTime = minExecTime == null ? 0L : minExecTime.longValue();
    }

    public Long getMaxExecTime() {
    	return new Long(maxExecTime);
    }
    
    public void setMaxExecTime(long maxExecTime) {
        this.maxExecTime = maxExecTime;
    }
    
    public void setMaxExecTime(Long maxExecTime) {
        this.maxExecTime = maxExecTime == null ? 0L : maxExecTime.longValue();
    }

    public BigDecimal getAvgExecTime() { 
        return avgExecTime; 
    }
    
    public void setAvgExecTime(BigDecimal avgExecTime) { 
        // Null becomes zero; any other value is stored as returned by DBUtil.enforceBounds.
        this.avgExecTime = avgExecTime == null ? DBUtil.makeBigDecimal(0.0d) : DBUtil.enforceBounds(avgExecTime); 
    }

    public BigDecimal getStdDevExecTime() { 
        return stdDevExecTime; 
    }
    
    public void setStdDevExecTime(BigDecimal stdDevExecTime) { 
        this.stdDevExecTime = stdDevExecTime == null ? 
        							DBUtil.makeBigDecimal(0.0d) : DBUtil.enforceBounds(stdDevExecTime); 
    }

    public Long getOrdinal() { return new Long(ordinal); }

    public void setOrdinal(long ordinal) { this.ordinal = ordinal; }
    
    /**
     * A null ordinal is stored as 0.
     */
    public void setOrdinal(Long ordinal) { this.ordinal = ordinal == null ? 0 : ordinal.longValue(); }
    
    public Report getReport() { return report; }

    public void setReport(Report report) { this.report = report; }


    public Integer getPassedCount() { return new Integer(passedCount); }
    
    public void setPassedCount(Integer passedCount) {
    	this.passedCount = passedCount == null ? 0 : passedCount.intValue();
    }

    public void setPassedCount(int pass) { this.passedCount = pass; }


    public Integer getFailedCount() { return new Integer(failedCount); }

    public void setFailedCount(int fail) { this.failedCount = fail; }
    
    public void setFailedCount(Integer failedCount) {
    	this.failedCount = failedCount == null ? 0 : failedCount.intValue();
    }

    /**
     * Records the highest robot and instance numbers (zero based) seen for the given simulator.
     */
    public synchronized void updateRobotInstanceStats(String simulator, int robot, int instance) {
    	// When StrUtil.isEmpty reports the simulator name empty, neither map changes.
    	if(!StrUtil.isEmpty(simulator)) {
			IntHolder exec = (IntHolder)execCounts.get(simulator);
			IntHolder inst = (IntHolder)instanceCounts.get(simulator);
	    	if(exec == null) {
	    		// Robot numbers are zero based, so the count is robot+1. For robots 0, 2, 1 in
	    		// turn, the holder goes 1, 3, 3, because setMaxValue only raises it.
	    		exec = new IntHolder(robot + 1);
	    		execCounts.put(simulator, exec);
	    	} else {
	    		exec.setMaxValue(robot + 1);
	    	}
	    	if(inst == null) {
	    		// Same rule for instances: the first sighting stores instance+1, and later calls
	    		// keep the maximum.
	    		inst = new IntHolder(instance + 1);
	    		instanceCounts.put(simulator, inst);
	    	} else {
	    		inst.setMaxValue(instance + 1);
	    	}
    	}
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Suite suite = (Suite) o;

        // Counts are compared through their getters, so the two maps compare by their sums, not
        // per simulator. A=3 and B=2 equals a single entry of 5.
        if (getAvgExecTime() != null ? !getAvgExecTime().equals(suite.getAvgExecTime()) : suite.getAvgExecTime() != null) return false;
        if (getInstances() != null ? !getInstances().equals(suite.getInstances()) : suite.getInstances() != null) return false;
        if (getMaxExecTime() != null ? !getMaxExecTime().equals(suite.getMaxExecTime()) : suite.getMaxExecTime() != null) return false;
        if (getMinExecTime() != null ? !getMinExecTime().equals(suite.getMinExecTime()) : suite.getMinExecTime() != null) return false;
        if (getOrdinal() != null ? !getOrdinal().equals(suite.getOrdinal()) : suite.getOrdinal() != null) return false;
        if (getStdDevExecTime() != null ? !getStdDevExecTime().equals(suite.getStdDevExecTime()) : suite.getStdDevExecTime() != null) return false;
        if (getTotalExecCount() != null ? !getTotalExecCount().equals(suite.getTotalExecCount()) : suite.getTotalExecCount() != null) return false;
        if (getTotalExecTime() != null ? !getTotalExecTime().equals(suite.getTotalExecTime()) : suite.getTotalExecTime() != null) return false;
        if (getCoordinator() != null ? !getCoordinator().equals(suite.getCoordinator()) : suite.getCoordinator() != null) return false;
        if (getName() != null ? !getName().equals(suite.getName()) : suite.getName() != null) return false;
        if (getStagingDoc() != null ? !getStagingDoc().equals(suite.getStagingDoc()) : suite.getStagingDoc() != null) return false;
        if (getStatus() != null ? !getStatus().equals(suite.getStatus()) : suite.getStatus() != null) return false;
        if (getTestcase() != null ? !getTestcase().equals(suite.getTestcase()) : suite.getTestcase() != null) return false;
        if (getPassedCount() != null ? !getPassedCount().equals(suite.getPassedCount()) : suite.getPassedCount() != null) return false;
        if (getFailedCount() != null ? !getFailedCount().equals(suite.getFailedCount()) : suite.getFailedCount() != null) return false;

        return true;
    }

    public int hashCode() {
        int result;
        // Combines the same fields as equals with multiplier 29, starting from name, so suites
        // equal under equals hash alike. Count maps again contribute only their sums.
        result = (getName() != null ? getName().hashCode() : 0);
        result = 29 * result + (getStatus() != null ? getStatus().hashCode() : 0);
        result = 29 * result + (getTestcase() != null ? getTestcase().hashCode() : 0);
        result = 29 * result + (getCoordinator() != null ? getCoordinator().hashCode() : 0);
        result = 29 * result + (getStagingDoc() != null ? getStagingDoc().hashCode() : 0);
        result = 29 * result + (getInstances() != null ? getInstances().hashCode() : 0);
        result = 29 * result + (getTotalExecCount() != null ? getTotalExecCount().hashCode() : 0);
        result = 29 * result + (getTotalExecTime() != null ? getTotalExecTime().hashCode() : 0);
        result = 29 * result + (getMinExecTime() != null ? getMinExecTime().hashCode() : 0);
        result = 29 * result + (getMaxExecTime() != null ? getMaxExecTime().hashCode() : 0);
        result = 29 * result + (getAvgExecTime() != null ? getAvgExecTime().hashCode() : 0);
        result = 29 * result + (getStdDevExecTime() != null ? getStdDevExecTime().hashCode() : 0);
        result = 29 * result + (getOrdinal() != null ? getOrdinal().hashCode() : 0);
        result = 29 * result + (getPassedCount() != null ? getPassedCount().hashCode() : 0);
        result = 29 * result + (getFailedCount() != null ? getFailedCount().hashCode() : 0);
        return result;
    }

    public String toString() {
    	// Renders name|testcase|status. A null part appears as the text "null", because
    	// StringBuffer.append(String) writes that for null.
    	StringBuffer b = new StringBuffer(128);
    	b.append(getName()).append("|").append(getTestcase()).append("|").append(getStatus());
    	return b.toString();
    }
    
    /**
     * Mutable int holder used as the value of the per-simulator count maps.
     */
    private class IntHolder {
    	/**
    	 * Non-static inner class, so each holder carries a reference to its enclosing Suite.
    	 */
    	int myInt = 0;
    	
    	public IntHolder() {
    	}
    	
    	public IntHolder(int value) {
    		this.myInt = value;
    	}
    	
    	public int getValue() {
    		return this.myInt;
    	}

    	public void setValue(int value) {
    		this.myInt = value;
    	}

    	public void setMaxValue(int value) {
    		// Only raises the value: a holder at 3 given 2 stays 3, and given 5 becomes 5.
    		if(value > this.myInt) {
        		this.myInt = value;
    		}
    	}
    	
    	public void setLeastValue(int value) {
    		if(value < this.myInt) {
        		this.myInt = value;
    		}
    	}
    }
}
