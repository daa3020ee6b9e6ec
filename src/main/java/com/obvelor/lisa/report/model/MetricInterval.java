package com.obvelor.lisa.report.model;

import com.obvelor.lisa.stats.Interval;

import java.math.BigDecimal;

/**
 * The values of one metric over one interval of the run, as stored in the report.
 */
public class MetricInterval extends AbstractModelObject {

  /*
   * The database-generated ID
   */
  private Integer id;

  /*
   * The position of the interval within the run
   */
  private Integer ordinal;

  private Integer sampleCount;
  /**
   * Defaults are 0 at the column scale, so an interval built without an Interval stores 0.0000
   * rather than null.
   */
  private BigDecimal avgValue = DBUtil.makeBigDecimal(0.0);
  private BigDecimal minValue = DBUtil.makeBigDecimal(0.0);
  private BigDecimal maxValue = DBUtil.makeBigDecimal(0.0);
  private BigDecimal firstValue = DBUtil.makeBigDecimal(0.0);
  private BigDecimal lastValue = DBUtil.makeBigDecimal(0.0);
  private BigDecimal sumValue = DBUtil.makeBigDecimal(0.0);

  public MetricInterval() {
  }

  /**
   * Takes the summed-up values of the interval, fitted to the DECIMAL columns.
   */
  public MetricInterval(Interval in) {
    sampleCount = new Integer(in.getCount());
    // makeBigDecimal turns NaN into 0 and infinities into the column bounds, so every value fits
    // DECIMAL(19,4).
    avgValue = DBUtil.makeBigDecimal(in.getAvg());
    minValue = DBUtil.makeBigDecimal(in.getMin());
    maxValue = DBUtil.makeBigDecimal(in.getMax());
    firstValue = DBUtil.makeBigDecimal(in.getFirst());
    lastValue = DBUtil.makeBigDecimal(in.getLast());
    sumValue = DBUtil.makeBigDecimal(in.getSum());
  }

  /**
   * The ordinal is not taken from the Interval; the caller sets it.
   */
  public void setOrdinal(Integer ordinal) {
    this.ordinal = ordinal;
  }
}
