/*
 * Records where a JMX metric's values come from, an MBean object name and one of its attributes,
 * on top of the common Metric fields. Each set goes through enforceColumnLength, so neither string
 * exceeds 255 characters. Both strings join equals and hashCode, so two JMX metrics match only
 * when the collector fields, the rates and the MBean source all agree.
 */
package com.obvelor.lisa.report.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.stats.jmx.StatsJMXCollector;

import org.apache.log4j.Logger;

/**
 * A metric read from a JMX MBean attribute.
 */
public class JMXMetric extends Metric {

  private static final Logger LOG = Logger.getLogger(JMXMetric.class.getName());

  /**
   * Column labels used only in the truncation warning that enforceColumnLength logs.
   */
  private static final String OBJECTNAME_NAME = ModuleLegacy.resources.get("autogen.report.model.JMXMetric.str.0");
  private static final String ATTRIBUTENAME_NAME = ModuleLegacy.resources.get("autogen.report.model.JMXMetric.str.1");

  /*
   * The object name of the MBean
   */
  private String objectName;

  /*
   * The attribute read from the MBean
   */
  private String attributeName;

  public JMXMetric() {
  }

  /**
   * The superclass constructor fills the collector-derived fields first; the setters then cut each
   * MBean string to the column length.
   */
  public JMXMetric(StatsJMXCollector mc, int sampleRate, int intervalRate, String objectName, String attributeName) {
    super(mc, sampleRate, intervalRate);
    setObjectName(objectName);
    setAttributeName(attributeName);
  }

  public void setObjectName(String objectName) {
    this.objectName = enforceColumnLength(LOG, JMXMetric.class, OBJECTNAME_NAME, objectName);
  }

  public void setAttributeName(String attributeName) {
    this.attributeName = enforceColumnLength(LOG, JMXMetric.class, ATTRIBUTENAME_NAME, attributeName);
  }

  /**
   * The inherited fields are compared first through super.equals.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass rather than using instanceof keeps a JMXMetric from ever equalling a
    // Metric of another subclass with the same common fields.
    if ((o == null) || (getClass() != o.getClass())) return false;
    if (!super.equals(o)) return false;

    final JMXMetric that = (JMXMetric) o;

    if (objectName != null ? !objectName.equals(that.objectName) : that.objectName != null) return false;
    if (attributeName != null ? !attributeName.equals(that.attributeName) : that.attributeName != null) return false;

    return true;
  }

  public int hashCode() {
    int result;
    result = super.hashCode();
    result = 29 * result + (objectName != null ? objectName.hashCode() : 0);
    result = 29 * result + (attributeName != null ? attributeName.hashCode() : 0);
    return result;
  }
}
