package com.obvelor.lisa.report.model;

import com.obvelor.lisa.stats.TRIMetricCollector;

/**
 * A metric of the test run itself (steps per second, instances, last step time and the like).
 */
public class TriMetric extends Metric {

  /*
   * Which run metric: one of the TRIMetricCollector constants
   */
  private Integer metric;

  public TriMetric() {
  }

  public TriMetric(TRIMetricCollector mc, int sampleRate, int intervalRate, int metric) {
    super(mc, sampleRate, intervalRate);
    // Boxed so a metric made by the no-arg constructor has none; equals matches null only with
    // null, and hashCode counts it as 0.
    this.metric = new Integer(metric);
  }

  /**
   * The inherited fields are compared first through super.equals.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;
    if (!super.equals(o)) return false;

    final TriMetric that = (TriMetric) o;

    if (metric != null ? !metric.equals(that.metric) : that.metric != null) return false;

    return true;
  }

  public int hashCode() {
    int result;
    result = super.hashCode();
    result = 29 * result + (metric != null ? metric.hashCode() : 0);
    return result;
  }
}
