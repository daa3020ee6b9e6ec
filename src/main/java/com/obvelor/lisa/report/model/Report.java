/*
 * Holds one test report's header data (type, run, testcase, host, user, creation and completion
 * times, event filter, and the start, pass, fail and stop counters) and owns its child events,
 * custom properties, suites, steps and metrics. Each add method sets the child's back-reference to
 * this report before storing it, and the remove methods clear that reference. String setters pass
 * their values through the inherited enforceColumnLength, using a column label read from
 * resources. matchesFilter lets another Report act as a prefix-and-time filter, while equals and
 * hashCode identify a report by its descriptive fields only.
 */
package com.obvelor.lisa.report.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.LisaException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Domain Object for Reports
 *
 */
public class Report extends AbstractModelObject implements Serializable {

  /**
   * Shared by every enforceColumnLength call in this class.
   */
  private static final Logger LOG = Logger.getLogger(Report.class.getName());

  /**
   * Column labels are fetched from the resource bundle once, when the class loads, and passed to
   * enforceColumnLength by the matching setters; the run and testcase labels reuse keys defined
   * for Event.
   */
  private static final String TYPE_NAME = ModuleLegacy.resources.get("autogen.report.model.Report.str.0");
  private static final String RUN_NAME = ModuleLegacy.resources.get("autogen.report.model.Event.str.1");
  private static final String TESTCASE_NAME = ModuleLegacy.resources.get("autogen.report.model.Event.str.0");
  private static final String HOST_NAME = ModuleLegacy.resources.get("autogen.report.model.Report.str.1");
  private static final String USER_NAME = ModuleLegacy.resources.get("autogen.report.model.Report.str.2");
  private static final String EVT_FILTER_NAME = ModuleLegacy.resources.get("autogen.report.model.Report.str.3");

  /*
   * The database-generated ID
   */
  private Integer id;

  /*
   * The type of report
   */
  private String type;

  /**
   * Set and returned as-is; it takes no part in equals or hashCode, and neither do id and the four
   * counters.
   */
  private Integer version;

  /*
   * The name of the run, for example "regress.20061209.1254"
   */
  private String run;

  /*
   * The name of the test, for example "C:\myproj\tests\thing.tse"
   */
  private String testcase;

  /*
   * The name of the host running the test
   */
  private String host;

  /*
   * The name of the user running the test
   */
  private String user;

  /*
   * The number of milliseconds since Jan 1, 1970, when the report was created
   */
  private Long createMS = new Long(System.currentTimeMillis());

  /*
   * The number of milliseconds since Jan 1, 1970, when the report was completed
   */
  private Long completedMS;

  /*
   * The filter of the events to collect for this report
   */
  private String eventFilter;

  /*
   * The number of tests that started
   */
  private Integer testStartCount = new Integer(0);

  /*
   * The number of tests that passed
   */
  private Integer testPassCount = new Integer(0);

  /*
   * The number of tests that failed
   */
  private Integer testFailCount = new Integer(0);

  /*
   * The number of tests that stopped
   */
  private Integer testStopCount = new Integer(0);

  /*
   * Custom properties of the report, keyed by property name
   */
  private Map props = new HashMap();

  /*
   * The list of test events that occurred during the test
   */
  private transient List events = new ArrayList();

  /*
   * The list of metrics collected concurrently with the test
   */
  private transient Set metrics = new HashSet();

  /*
   * All suites for this report
   */
  private transient Collection suites = new ArrayList();

  /*
   * a map of step name to Step objects
   */
  private transient Map steps = new HashMap();

  /**
   * Pins the serialization identity; the four transient collections (events, metrics, suites,
   * steps) are skipped when a Report is serialized, while the custom-property map and the scalar
   * fields are written.
   */
  private static final long serialVersionUID = 8597626908006235265L;

  public Report() {
  }

  /**
   * Sets only the id; every other field keeps its initializer, so createMS is still the
   * construction time and the counters start at zero.
   */
  public Report(Integer id) {
    this.id = id;
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    // The stored value is whatever enforceColumnLength returns for the type column label, which is
    // not necessarily the argument.
    this.type = enforceColumnLength(LOG, Report.class, TYPE_NAME, type);
  }

  public String getRun() {
    return run;
  }

  public void setRun(String run) {
    this.run = enforceColumnLength(LOG, Report.class, RUN_NAME, run);
  }

  public String getTestcase() {
    return testcase;
  }

  public void setTestcase(String testcase) {
    this.testcase = enforceColumnLength(LOG, Report.class, TESTCASE_NAME, testcase);
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = enforceColumnLength(LOG, Report.class, HOST_NAME, host);
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = enforceColumnLength(LOG, Report.class, USER_NAME, user);
  }

  public Long getCreateMS() {
    return createMS;
  }

  /**
   * Overrides the construction-time default; a null here makes matchesFilter treat the creation
   * time as matching any filter.
   */
  public void setCreateMS(Long ms) {
    this.createMS = ms;
  }

  public Long getCompletedMS() {
    return completedMS;
  }

  public void setCompletedMS(Long completedMS) {
    this.completedMS = completedMS;
  }

  public List getEvents() {
    return events;
  }

  /**
   * Replaces the list wholesale without setting back-references on its contents; addEvent then
   * appends to whatever list was passed in.
   */
  public void setEvents(List eventList) {
    this.events = eventList;
  }

  /**
   * Sets the back-reference before appending; null is ignored, and a duplicate is appended again
   * because the store is a List.
   */
  public void addEvent(Event e) {
    if (e != null) {
      e.setReport(this);
      events.add(e);
    }
  }

  /**
   * Clears the back-reference even when the event was not in the list; List.remove drops only the
   * first equal entry.
   */
  public void removeEvent(Event e) {
    if (e != null) {
      events.remove(e);
      e.setReport(null);
    }
  }

  public Map getCustomProperties() {
    return props;
  }

  public void setCustomProperties(Map propsMap) {
    this.props = propsMap;
  }

  /**
   * Keyed by the property's name, so a second property with the same name replaces the earlier map
   * entry.
   */
  public void addCustomProperty(ReportProperty p) {
    if (p != null) {
      p.setReport(this);
      getCustomProperties().put(p.getName(), p);
    }
  }

  public void removeCustomProperty(ReportProperty p) {
    if (p != null) {
      // Removal is by name, so the entry found may be a different object than p; only that found
      // object loses its back-reference, and nothing happens if no entry has the name.
      ReportProperty foundp = (ReportProperty) props.remove(p.getName());
      if (foundp != null) {
        foundp.setReport(null);
      }
    }
  }

  public Collection getSuites() {
    return suites;
  }

  public void setSuites(Collection suiteCollection) {
    this.suites = suiteCollection;
  }

  /**
   * Links the suite to this report and then appends it; null is ignored.
   */
  public void addSuite(Suite s) {
    if (s != null) {
      s.setReport(this);
      getSuites().add(s);
    }
  }

  public void removeSuite(Suite s) {
    // The back-reference is cleared only when the collection actually held the suite.
    if ((s != null) && suites.remove(s)) {
      s.setReport(null);
    }
  }

  public Integer getTestStartCount() {
    return testStartCount;
  }

  public void setTestStartCount(Integer testStartCount) {
    this.testStartCount = testStartCount;
  }

  /**
   * A null counter restarts at 1; otherwise it is rebuilt one higher using int arithmetic, so
   * Integer.MAX_VALUE would wrap to Integer.MIN_VALUE. The other three increment methods follow
   * the same rule.
   */
  public void incrementTestStartCount() {
    if (testStartCount == null) {
      testStartCount = new Integer(1);
    } else {
      testStartCount = new Integer(testStartCount.intValue() + 1);
    }
  }

  public Integer getTestPassCount() {
    return testPassCount;
  }

  public void setTestPassCount(Integer testPassCount) {
    this.testPassCount = testPassCount;
  }

  public void incrementTestPassCount() {
    if (testPassCount == null) {
      testPassCount = new Integer(1);
    } else {
      testPassCount = new Integer(testPassCount.intValue() + 1);
    }
  }

  public Integer getTestFailCount() {
    return testFailCount;
  }

  public void setTestFailCount(Integer testFailCount) {
    this.testFailCount = testFailCount;
  }

  public void incrementTestFailCount() {
    if (testFailCount == null) {
      testFailCount = new Integer(1);
    } else {
      testFailCount = new Integer(testFailCount.intValue() + 1);
    }
  }

  public Integer getTestStopCount() {
    return testStopCount;
  }

  public void setTestStopCount(Integer testStopCount) {
    this.testStopCount = testStopCount;
  }

  public void incrementTestStopCount() {
    if (testStopCount == null) {
      testStopCount = new Integer(1);
    } else {
      testStopCount = new Integer(testStopCount.intValue() + 1);
    }
  }

  public String getEventFilter() {
    return eventFilter;
  }

  public void setEventFilter(String eventFilter) {
    this.eventFilter = enforceColumnLength(LOG, Report.class, EVT_FILTER_NAME, eventFilter);
  }

  public Map getSteps() {
    return steps;
  }

  public void setSteps(Map stepMap) {
    this.steps = stepMap;
  }

  /**
   * Looks up by the name under which addStep stored the step; returns null when no step has that
   * name.
   */
  public Step getStep(String name) {
    return (Step) getSteps().get(name);
  }

  /**
   * Keyed by step name, so adding a second step with an existing name replaces the first in the
   * map.
   */
  public void addStep(Step s) {
    if (s != null) {
      s.setReport(this);
      getSteps().put(s.getName(), s);
    }
  }

  public void removeStep(Step s) {
    // Removal is by s's name, so s loses its back-reference whenever any step was stored under
    // that name, even a different object.
    if ((s != null) && (getSteps().remove(s.getName()) != null)) {
      s.setReport(null);
    }
  }

  public Set getMetrics() {
    return metrics;
  }

  public void setMetrics(Set metricSet) {
    this.metrics = metricSet;
  }

  /**
   * Stored in a Set, so a metric equal to one already present is not added again, though its
   * back-reference is still set.
   */
  public void addMetric(Metric m) {
    if (m != null) {
      m.setReport(this);
      metrics.add(m);
    }
  }

  public void removeMetric(Metric m) {
    // Clears the back-reference only when the set held an equal metric.
    if ((m != null) && metrics.remove(m)) {
      m.setReport(null);
    }
  }

  /**
   * Does nothing in this class.
   *
   * @throws LisaException
   */
  public void deleteReport() throws LisaException {
  }

  /**
   * Given a filter, determine if this Report passes all the filter rules.
   * A Report passes if all string properties begin with the filter value
   * and it was created no earlier than one minute before the filter's creation time.
   * If either value of a pair is null, that pair is considered a match.
   *
   * @param filter the filter report
   * @return true if this object matches the filter
   */
  public boolean matchesFilter(Report filter) {
    // A null filter accepts every report. Otherwise testcase, run, user, host and type are checked
    // in turn, and the first mismatch returns false; eventFilter, completion time and the counters
    // are never examined.
    if (filter == null)
      return true;
    if (!simpleCompare(filter.getTestcase(), getTestcase()))
      return false;
    if (!simpleCompare(filter.getRun(), getRun()))
      return false;
    if (!simpleCompare(filter.getUser(), getUser()))
      return false;
    if (!simpleCompare(filter.getHost(), getHost()))
      return false;
    if (!simpleCompare(filter.getType(), getType()))
      return false;
    // Example: a filter created at 100000 ms gives a cutoff of 40000 ms, so a report created at
    // 40001 passes and one created at exactly 40000 fails.
    if (!simpleDateCompare(filter.getCreateMS(), getCreateMS()))
      return false;
    return true;
  }

  private static boolean simpleCompare(String filterS, String compareToS) {
    if ((filterS == null) || (compareToS == null))
      return true;
    // Case-sensitive prefix test, so the filter "regress" matches the run "regress.20061209.1254"
    // but not "Regress.x".
    return compareToS.startsWith(filterS);
  }

  private static boolean simpleDateCompare(Long filterDate, Long compareToDate) {
    if ((filterDate == null) || (compareToDate == null))
      return true;
    // Wraps both millisecond values in Date only to reach the Date overload; the comparison still
    // runs on the raw millisecond values.
    return simpleCompare(new Date(filterDate.longValue()), new Date(compareToDate.longValue()));
  }

  private static boolean simpleCompare(Date filterDate, Date compareToDate) {
    if ((filterDate == null) || (compareToDate == null))
      return true;
    long fTime = filterDate.getTime();
    long compTime = compareToDate.getTime();
    // Moves the filter time back one minute and requires the report time to be strictly later than
    // the result.
    fTime -= 60 * 1000L;
    return compTime > fTime;
  }

  /**
   * Two reports are equal when all eight descriptive fields (completion and creation times, event
   * filter, host, run, testcase, type, user) match, with null matching only null. id, version,
   * counters and child collections are ignored, so two reports with different ids can still be
   * equal.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;

    final Report report = (Report) o;

    if (getCompletedMS() != null 
    		? !getCompletedMS().equals(report.getCompletedMS()) 
    				: report.getCompletedMS() != null) return false;
    if (getCreateMS() != null 
    		? !getCreateMS().equals(report.getCreateMS()) 
    				: report.getCreateMS() != null) return false;
    if (getEventFilter() != null 
    		? !getEventFilter().equals(report.getEventFilter()) 
    				: report.getEventFilter() != null) return false;
    if (getHost() != null ? !getHost().equals(report.getHost()) : report.getHost() != null) return false;
    if (getRun() != null ? !getRun().equals(report.getRun()) : report.getRun() != null) return false;
    if (getTestcase() != null 
    		? !getTestcase().equals(report.getTestcase()) 
    				: report.getTestcase() != null) return false;
    if (getType() != null ? !getType().equals(report.getType()) : report.getType() != null) return false;
    if (getUser() != null ? !getUser().equals(report.getUser()) : report.getUser() != null) return false;

    return true;
  }

  /**
   * Combines the same eight fields that equals checks, with multiplier 29 and 0 for null, so equal
   * reports always hash alike.
   */
  public int hashCode() {
    int result;
    result = (getType() != null ? getType().hashCode() : 0);
    result = 29 * result + (getRun() != null ? getRun().hashCode() : 0);
    result = 29 * result + (getTestcase() != null ? getTestcase().hashCode() : 0);
    result = 29 * result + (getHost() != null ? getHost().hashCode() : 0);
    result = 29 * result + (getUser() != null ? getUser().hashCode() : 0);
    result = 29 * result + (getCreateMS() != null ? getCreateMS().hashCode() : 0);
    result = 29 * result + (getCompletedMS() != null ? getCompletedMS().hashCode() : 0);
    result = 29 * result + (getEventFilter() != null ? getEventFilter().hashCode() : 0);
    return result;
  }
  
}
