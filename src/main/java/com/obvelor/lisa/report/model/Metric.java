package com.obvelor.lisa.report.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.stats.MetricCollector;

import org.apache.log4j.Logger;

/**
 * A metric collected concurrently with the test of a report. Subclasses add the fields that
 * identify the source of each kind of metric.
 */
public class Metric extends AbstractModelObject {

  private static final Logger LOG = Logger.getLogger(Metric.class.getName());

  /**
   * The type and name labels are read under the keys of Report and ReportProperty.
   */
  private static final String TYPE_NAME = ModuleLegacy.resources.get("autogen.report.model.Report.str.0");
  private static final String NAME_NAME = ModuleLegacy.resources.get("autogen.report.model.ReportProperty.str.0");
  private static final String DESC_NAME = ModuleLegacy.resources.get("autogen.report.model.Metric.str.1");

  /*
   * The database-generated ID
   */
  private Integer id;

  /*
   * The class name of the collector that produced this metric
   */
  private String type;

  /*
   * The short name of the metric
   */
  private String name;

  /*
   * The help string of the metric
   */
  private String description;

  /*
   * How the values are read: one of the MetricCollector.VALUE_ constants
   */
  private Integer valueType;

  /*
   * The sample rate and the interval size the metric was collected with
   */
  private Integer sampleRate;

  private Integer intervalRate;

  /**
   * Back-reference to the owning report. It is set and cleared by Report.addMetric and
   * Report.removeMetric.
   */
  private Report report;

  public Metric() {
  }

  /**
   * Type, name, description and value type are taken from the collector.
   */
  public Metric(MetricCollector mc, int sampleRate, int intervalRate) {
    // Strings go through the setters to fit the VARCHAR columns; the Integer fields need no
    // cutting.
    setType(mc.getClass().getName());
    setName(mc.getShortName());
    setDescription(mc.getMetricHelpString());
    this.valueType = new Integer(mc.getValueType());
    this.sampleRate = new Integer(sampleRate);
    this.intervalRate = new Integer(intervalRate);
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = enforceColumnLength(LOG, Metric.class, TYPE_NAME, type);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = enforceColumnLength(LOG, Metric.class, NAME_NAME, name);
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = enforceColumnLength(LOG, Metric.class, DESC_NAME, description);
  }

  public void setReport(Report report) {
    this.report = report;
  }

  /**
   * Compares the descriptive fields and rates, but not id or report.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    // Exact class match keeps equals symmetric with the subclasses, which add fields of their own.
    if ((o == null) || (getClass() != o.getClass())) return false;

    final Metric that = (Metric) o;

    // Since id and report are left out, an unsaved metric equals a stored one with the same
    // content.
    if (type != null ? !type.equals(that.type) : that.type != null) return false;
    if (name != null ? !name.equals(that.name) : that.name != null) return false;
    if (description != null ? !description.equals(that.description) : that.description != null) return false;
    if (valueType != null ? !valueType.equals(that.valueType) : that.valueType != null) return false;
    if (sampleRate != null ? !sampleRate.equals(that.sampleRate) : that.sampleRate != null) return false;
    if (intervalRate != null ? !intervalRate.equals(that.intervalRate) : that.intervalRate != null) return false;

    return true;
  }

  public int hashCode() {
    int result;
    // Hashes exactly the fields equals compares, so equal metrics hash alike; subclasses build on
    // this value.
    result = (type != null ? type.hashCode() : 0);
    result = 29 * result + (name != null ? name.hashCode() : 0);
    result = 29 * result + (description != null ? description.hashCode() : 0);
    result = 29 * result + (valueType != null ? valueType.hashCode() : 0);
    result = 29 * result + (sampleRate != null ? sampleRate.hashCode() : 0);
    result = 29 * result + (intervalRate != null ? intervalRate.hashCode() : 0);
    return result;
  }
}
