package com.obvelor.lisa.report.model;

/**
 * The report metric of the test metric collectors (MetricCollectorTest and its variants), which
 * carry nothing beyond the common metric fields.
 */
public class MetricTest extends Metric {

  /**
   * Inherits Metric.equals, which never matches a plain Metric.
   */
  public MetricTest() {
  }
}
