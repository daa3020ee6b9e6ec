/*
 * Describes a metric read from a Windows performance counter by four strings (machine, category,
 * instance and counter) added to the common Metric fields. Each setter routes its value through
 * enforceColumnLength, which keeps a null and leaves a string of at most 255 characters unchanged.
 * A longer string keeps its first 255 characters and logs a warning with the matching label below.
 * All four strings take part in equals and hashCode with the inherited fields, so changing one
 * through a setter also changes the hash code.
 */
package com.obvelor.lisa.report.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.stats.wperfmon.PerfmonCollector;

import org.apache.log4j.Logger;

/**
 * A metric read from a Windows performance counter.
 */
public class PerfmonMetric extends Metric {

  private static final Logger LOG = Logger.getLogger(PerfmonMetric.class.getName());

  /**
   * These labels only name the column in the truncation warning.
   */
  private static final String MACHINE_NAME = ModuleLegacy.resources.get("autogen.report.model.PerfmonMetric.str.0");
  private static final String CATEGORY_NAME = ModuleLegacy.resources.get("autogen.report.model.PerfmonMetric.str.1");
  private static final String INSTANCE_NAME = ModuleLegacy.resources.get("autogen.report.model.PerfmonMetric.str.2");
  private static final String COUNTER_NAME = ModuleLegacy.resources.get("autogen.report.model.PerfmonMetric.str.3");

  /*
   * The machine the counter is read on
   */
  private String machine;

  /*
   * The performance category (object) of the counter
   */
  private String category;

  /*
   * The instance of the category
   */
  private String instance;

  /*
   * The counter name
   */
  private String counter;

  public PerfmonMetric() {
  }

  /**
   * A 300-character instance name, for example, is stored as its first 255 characters with one
   * warning logged; each of the other three strings is fitted on its own.
   */
  public PerfmonMetric(PerfmonCollector mc, int sampleRate, int intervalRate, String machine, String category, String instance, String counter) {
    super(mc, sampleRate, intervalRate);
    setMachine(machine);
    setCategory(category);
    setInstance(instance);
    setCounter(counter);
  }

  public void setMachine(String machine) {
    this.machine = enforceColumnLength(LOG, PerfmonMetric.class, MACHINE_NAME, machine);
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = enforceColumnLength(LOG, PerfmonMetric.class, CATEGORY_NAME, category);
  }

  public void setInstance(String instance) {
    this.instance = enforceColumnLength(LOG, PerfmonMetric.class, INSTANCE_NAME, instance);
  }

  public void setCounter(String counter) {
    this.counter = enforceColumnLength(LOG, PerfmonMetric.class, COUNTER_NAME, counter);
  }

  /**
   * The inherited fields are compared first through super.equals.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;
    if (!super.equals(o)) return false;

    final PerfmonMetric that = (PerfmonMetric) o;

    if (machine != null ? !machine.equals(that.machine) : that.machine != null) return false;
    if (category != null ? !category.equals(that.category) : that.category != null) return false;
    if (instance != null ? !instance.equals(that.instance) : that.instance != null) return false;
    if (counter != null ? !counter.equals(that.counter) : that.counter != null) return false;

    return true;
  }

  /**
   * Each step multiplies the running value by 29 and adds the next field's hash, or 0 for null:
   * with a super hash of 1 and all four strings null, the result is 29^4 = 707281.
   */
  public int hashCode() {
    int result;
    result = super.hashCode();
    result = 29 * result + (machine != null ? machine.hashCode() : 0);
    result = 29 * result + (category != null ? category.hashCode() : 0);
    result = 29 * result + (instance != null ? instance.hashCode() : 0);
    result = 29 * result + (counter != null ? counter.hashCode() : 0);
    return result;
  }
}
