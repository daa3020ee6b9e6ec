package com.obvelor.lisa.report.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.stats.TestEventCollector;

import org.apache.log4j.Logger;

/**
 * A metric counting or timing the test events of one kind.
 */
public class TestEventMetric extends Metric {

  private static final Logger LOG = Logger.getLogger(TestEventMetric.class.getName());

  /**
   * The column name given to enforceColumnLength for the expression, read from the module's
   * resources when the class loads.
   */
  private static final String EXPRESSION_NAME = ModuleLegacy.resources.get("autogen.report.model.TestEventMetric.str.0");

  /*
   * The id of the test event watched
   */
  private Integer eventId;

  /*
   * The expression the event text must match
   */
  private String expression;

  /*
   * Whether the metric counts the events rather than reading a value from them
   */
  private Boolean counter;

  public TestEventMetric() {
  }

  public TestEventMetric(TestEventCollector mc, int sampleRate, int intervalRate, int eventId, String expression, boolean counter) {
    super(mc, sampleRate, intervalRate);
    // Boxed so a metric made by the no-arg constructor has no event id, which equals and hashCode
    // treat as null.
    this.eventId = new Integer(eventId);
    setExpression(expression);
    this.counter = Boolean.valueOf(counter);
  }

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    // The constructor also comes through here, so the stored expression is always what
    // enforceColumnLength returns.
    this.expression = enforceColumnLength(LOG, TestEventMetric.class, EXPRESSION_NAME, expression);
  }

  /**
   * The inherited fields are compared first through super.equals.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;
    if (!super.equals(o)) return false;

    final TestEventMetric that = (TestEventMetric) o;

    // A null field equals only null, so two metrics made by the no-arg constructor are equal when
    // their inherited fields are.
    if (eventId != null ? !eventId.equals(that.eventId) : that.eventId != null) return false;
    if (expression != null ? !expression.equals(that.expression) : that.expression != null) return false;
    if (counter != null ? !counter.equals(that.counter) : that.counter != null) return false;

    return true;
  }

  public int hashCode() {
    int result;
    result = super.hashCode();
    // Uses the fields equals compares, with null as 0, so equal metrics hash alike.
    result = 29 * result + (eventId != null ? eventId.hashCode() : 0);
    result = 29 * result + (expression != null ? expression.hashCode() : 0);
    result = 29 * result + (counter != null ? counter.hashCode() : 0);
    return result;
  }
}
