/*
 * Records one named step of a report together with its timing and bandwidth statistics. Statistics
 * arrive either wholesale from a Sample, through setSampleExecTimes and setSampleBandwidth, or one
 * by one through boxed setters that map null to zero; the values are kept in primitives, so the
 * Long getters never return null. BigDecimal values pass through DBUtil.enforceBounds before they
 * are stored. The report back-reference is set by Report.addStep and cleared by removeStep, and
 * equals and hashCode cover the names, result, statistics and ordinal but not id or report.
 */
package com.obvelor.lisa.report.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.report.ext.Sample;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class Step extends AbstractModelObject {
  private static final Logger LOG = Logger.getLogger(Step.class.getName());

  /**
   * Column labels are looked up once from resources; the name and type labels reuse keys from
   * ReportProperty and Report.
   */
  private static final String NAME_NAME = ModuleLegacy.resources.get("autogen.report.model.ReportProperty.str.0");
  private static final String TYPE_NAME_NAME = ModuleLegacy.resources.get("autogen.report.model.Step.str.0");
  private static final String TYPE_NAME = ModuleLegacy.resources.get("autogen.report.model.Report.str.0");
  private static final String RESULT_NAME = ModuleLegacy.resources.get("autogen.report.model.Step.str.1");

  /*
   * The database-generated ID
   */
  private Integer id;

  /*
   * The task or step name, for example, "run_tc" or "Submit Online Order".
   */
  private String name;

  /*
   * The class name of the step's type
   */
  private String typeName;

  /*
   * The type of the step
   */
  private String type;

  /*
   * The result of the step
   */
  private String result;

  /*
   * total execution time, sum(endMS - startMS) of all samples
   */
  private long totalExecTime = 0;

  /*
   * total number of samples
   */
  private long totalExecCount = 0;

  /*
   * total bandwidth measured, sum(bandwidth measure) of all samples
   */
  private long totalBandwidth = 0L;

  /*
   * minimum exec time (endMS - startMS) seen, for all samples
   */
  private long minExecTime = 0L;

  /*
   * maximum exec time (endMS - startMS) seen, for all samples
   */
  private long maxExecTime = 0L;

  /*
   * average exec time (endMS - startMS) seen
   */
  private BigDecimal avgExecTime = DBUtil.makeBigDecimal(0.0);

  /*
   * stddev calculated on exec times
   */
  private BigDecimal stdDevExecTime = DBUtil.makeBigDecimal(0.0);

  /*
   * The ordinal position of this step
   */
  private long ordinal;

  /**
   * Back-reference maintained by Report.addStep and removeStep; it is not compared in equals or
   * hashCode.
   */
  private Report report;


  /**
   * Overwrites rather than accumulates: sum, size, min and max are copied straight from the
   * Sample, while the average and standard deviation pass through DBUtil.enforceBounds. For a
   * Sample reporting sum 60, size 3, min 10 and max 30, the step ends with totalExecTime 60,
   * totalExecCount 3, minExecTime 10 and maxExecTime 30.
   */
  public void setSampleExecTimes(Sample s) {
    totalExecTime = s.getSum();
    totalExecCount = s.getSize();
    minExecTime = s.getMin();
    maxExecTime = s.getMax();
    avgExecTime = DBUtil.enforceBounds(s.getAverage());
    stdDevExecTime = DBUtil.enforceBounds(s.getStdDev());
  }

  /**
   * Only the Sample's sum is kept; the execution-time fields are left as they were.
   */
  public void setSampleBandwidth(Sample s) {
    totalBandwidth = s.getSum();
  }

  /**
   * The long fields start at zero and the two BigDecimal fields at DBUtil.makeBigDecimal(0.0), so
   * a fresh step reports zeros, not nulls.
   */
  public Step() {
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public Report getReport() {
    return report;
  }

  public void setReport(Report report) {
    this.report = report;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = enforceColumnLength(LOG, Step.class, NAME_NAME, name);
  }

  public String getTypeName() {
    return typeName;
  }

  public void setTypeName(String typeName) {
    this.typeName = enforceColumnLength(LOG, Step.class, TYPE_NAME_NAME, typeName);
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = enforceColumnLength(LOG, Step.class, TYPE_NAME, type);
  }

  public String getResult() {
    return result;
  }

  public void setResult(String result) {
    this.result = enforceColumnLength(LOG, Step.class, RESULT_NAME, result);
  }

  public Long getTotalBandwidth() {
    // Boxes the primitive on every call, so the result is never null and callers get a new object
    // each time.
    return new Long(totalBandwidth);
  }

  public void setTotalBandwidth(Long totalBandwidth) {
    // Null maps to 0 because the backing field is primitive; the same rule holds for every Long
    // setter in this class.
    this.totalBandwidth = (totalBandwidth == null) ? 0L : totalBandwidth.longValue();
  }

  public Long getTotalExecTime() {
    return new Long(totalExecTime);
  }

  public void setTotalExecTime(Long totalExecTime) {
    this.totalExecTime = (totalExecTime == null) ? 0L : totalExecTime.longValue();
  }

  public Long getTotalExecCount() {
    return new Long(totalExecCount);
  }

  public void setTotalExecCount(Long totalExecCount) {
    this.totalExecCount = (totalExecCount == null) ? 0L : totalExecCount.longValue();
  }

  public Long getMinExecTime() {
    return new Long(minExecTime);
  }

  public void setMinExecTime(Long minExecTime) {
    this.minExecTime = (minExecTime == null) ? 0L : minExecTime.longValue();
  }

  public Long getMaxExecTime() {
    return new Long(maxExecTime);
  }

  public void setMaxExecTime(Long maxExecTime) {
    this.maxExecTime = (maxExecTime == null) ? 0L : maxExecTime.longValue();
  }

  public BigDecimal getAvgExecTime() {
    return avgExecTime;
  }

  public void setAvgExecTime(BigDecimal avgExecTime) {
    // Null becomes a zero BigDecimal; any other value is stored as DBUtil.enforceBounds returns
    // it.
    this.avgExecTime =
      (avgExecTime == null) ? DBUtil.makeBigDecimal(0.0) : DBUtil.enforceBounds(avgExecTime);
  }

  public BigDecimal getStdDevExecTime() {
    return stdDevExecTime;
  }

  public void setStdDevExecTime(BigDecimal stdDevExecTime) {
    this.stdDevExecTime =
      (stdDevExecTime == null) ? DBUtil.makeBigDecimal(0.0) : DBUtil.enforceBounds(stdDevExecTime);
  }

  public Long getOrdinal() {
    return new Long(ordinal);
  }

  /**
   * Boxed overload for callers holding a Long, with null read as 0; the primitive overload below
   * stores its value directly.
   */
  public void setOrdinal(Long ordinal) {
    this.ordinal = (ordinal == null) ? 0L : ordinal.longValue();
  }

  public void setOrdinal(long ordinal) {
    this.ordinal = ordinal;
  }

  /**
   * Checks for the exact same class, then compares twelve fields through the getters. Long values
   * compare by value because each getter boxes a fresh object. BigDecimal.equals also compares
   * scale, so an average of 2.0 does not equal one of 2.00.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;

    final Step step = (Step) o;

    if (getAvgExecTime() != null ? !getAvgExecTime().equals(step.getAvgExecTime()) : step.getAvgExecTime() != null)
      return false;
    if (getMaxExecTime() != null ? !getMaxExecTime().equals(step.getMaxExecTime()) : step.getMaxExecTime() != null)
      return false;
    if (getMinExecTime() != null ? !getMinExecTime().equals(step.getMinExecTime()) : step.getMinExecTime() != null)
      return false;
    if (getOrdinal() != null ? !getOrdinal().equals(step.getOrdinal()) : step.getOrdinal() != null) return false;
    if (getStdDevExecTime() != null ? !getStdDevExecTime().equals(step.getStdDevExecTime()) : step.getStdDevExecTime() != null)
      return false;
    if (getTotalBandwidth() != null ? !getTotalBandwidth().equals(step.getTotalBandwidth()) : step.getTotalBandwidth() != null)
      return false;
    if (getTotalExecCount() != null ? !getTotalExecCount().equals(step.getTotalExecCount()) : step.getTotalExecCount() != null)
      return false;
    if (getTotalExecTime() != null ? !getTotalExecTime().equals(step.getTotalExecTime()) : step.getTotalExecTime() != null)
      return false;
    if (getName() != null ? !getName().equals(step.getName()) : step.getName() != null) return false;
    if (getResult() != null ? !getResult().equals(step.getResult()) : step.getResult() != null) return false;
    if (getType() != null ? !getType().equals(step.getType()) : step.getType() != null) return false;
    if (getTypeName() != null ? !getTypeName().equals(step.getTypeName()) : step.getTypeName() != null) return false;

    return true;
  }

  /**
   * Hashes the same twelve fields as equals with multiplier 29; BigDecimal.hashCode also depends
   * on scale, which matches how equals treats 2.0 and 2.00.
   */
  public int hashCode() {
    int result;
    result = (getName() != null ? getName().hashCode() : 0);
    result = 29 * result + (getTypeName() != null ? getTypeName().hashCode() : 0);
    result = 29 * result + (getType() != null ? getType().hashCode() : 0);
    result = 29 * result + (getResult() != null ? getResult().hashCode() : 0);
    result = 29 * result + (getTotalExecTime() != null ? getTotalExecTime().hashCode() : 0);
    result = 29 * result + (getTotalExecCount() != null ? getTotalExecCount().hashCode() : 0);
    result = 29 * result + (getTotalBandwidth() != null ? getTotalBandwidth().hashCode() : 0);
    result = 29 * result + (getMinExecTime() != null ? getMinExecTime().hashCode() : 0);
    result = 29 * result + (getMaxExecTime() != null ? getMaxExecTime().hashCode() : 0);
    result = 29 * result + (getAvgExecTime() != null ? getAvgExecTime().hashCode() : 0);
    result = 29 * result + (getStdDevExecTime() != null ? getStdDevExecTime().hashCode() : 0);
    result = 29 * result + (getOrdinal() != null ? getOrdinal().hashCode() : 0);
    return result;
  }

}
