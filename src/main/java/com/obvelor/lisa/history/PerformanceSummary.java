/*
 * Maps one row of HST_PERF_SUMMARY to a JPA entity that holds summary statistics for a step:
 * counts, totals and bounds as longs, and mean, modes, median, spread, percentiles and error
 * margins as doubles. Each public getter and setter delegates to a matching _persistence_
 * accessor. That accessor first checks whether the attribute is in the current fetch group. For a
 * setter, it then reports the old and new value to the registered PropertyChangeListener before it
 * writes the field. EclipseLink uses the remaining _persistence_ members to read and write fields
 * by name, to make copies, and to hold the session, cache key, primary key and fetch group that it
 * attaches to the instance.
 */
package com.obvelor.lisa.history;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.queries.FetchGroupTracker;

/**
 * Mapped state is the embedded key plus thirty columns; the _persistence_ members further down
 * hold provider bookkeeping that is not mapped. Implementing ChangeTracker and FetchGroupTracker
 * lets the provider attach a PropertyChangeListener and a FetchGroup to each instance, and every
 * attribute accessor consults both. On Java deserialization the fetch group field survives,
 * because it is not Java-transient, while the session, listener, primary key and cache key come
 * back null.
 */
@javax.persistence.Entity()
@javax.persistence.Table(name="HST_PERF_SUMMARY")
public class PerformanceSummary implements java.io.Serializable, Cloneable, PersistenceWeaved, PersistenceEntity,
    PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker,
    PersistenceWeavedChangeTracking {
  
  /**
   * Composite identifier embedded from PerformanceSummaryPK, whose columns are declared in that
   * class. It is null on a new instance until setKey is called or a row is loaded. Setting the
   * very same instance again raises no change event, because _persistence_propertyChange compares
   * references.
   */
  @javax.persistence.EmbeddedId
  protected PerformanceSummaryPK key;
  
  /**
   * Nullable column; a null here and an unknown attribute name both make _persistence_get return
   * null, so that method alone cannot tell them apart.
   */
  @javax.persistence.Column(name="STEP_TYPE")
  private java.lang.String stepType;
  
  /**
   * Precision and scale only shape a generated column, and scale=0 keeps it integral; the Java
   * field is a long, so it holds at most 9223372036854775807 even though a 32-digit column is
   * wider.
   */
  @javax.persistence.Column(name="BANDWIDTH", precision=32, scale=0)
  private long bandwidth;
  
  @javax.persistence.Column(name="ORDINAL", precision=32, scale=0)
  private long ordinal;

  @javax.persistence.Column(name="FIRST_VALUE", precision=32, scale=0)
  private long firstValue;
  
  @javax.persistence.Column(name="LAST_VALUE", precision=32, scale=0)
  private long lastValue;
  
  @javax.persistence.Column(name="MAX_VALUE", precision=32, scale=0)
  private long maxValue;
  
  @javax.persistence.Column(name="MIN_VALUE", precision=32, scale=0)
  private long minValue;
  
  @javax.persistence.Column(name="SAMPLE_SIZE", precision=32, scale=0)
  private long sampleSize;
  
  /**
   * length=5 sizes a generated column to five characters, so values set here should stay within
   * that length.
   */
  @javax.persistence.Column(name="SUMMARY_TYPE", length=5)
  private String summaryType;
  
  /**
   * The Java attribute name is total while the column is SAMPLE_TOTAL; _persistence_get,
   * _persistence_set and change events all use the attribute name, never the column name.
   */
  @javax.persistence.Column(name="SAMPLE_TOTAL", precision=32, scale=0)
  private long total;
  
  /**
   * scale=5 gives a generated column five digits after the point, so a stored mean keeps at most
   * five decimals while the in-memory double may carry more until the entity is reloaded.
   */
  @javax.persistence.Column(name="SAMPLE_MEAN", precision=32, scale=5)
  private double mean;
  
  /**
   * mode1 maps to SAMPLE_MODE with no suffix, while mode2 and mode3 map to SAMPLE_MODE2 and
   * SAMPLE_MODE3.
   */
  @javax.persistence.Column(name="SAMPLE_MODE", precision=32, scale=5)
  private double mode1;
  
  @javax.persistence.Column(name="SAMPLE_MODE2", precision=32, scale=5)
  private double mode2;
  
  @javax.persistence.Column(name="SAMPLE_MODE3", precision=32, scale=5)
  private double mode3;
  
  @javax.persistence.Column(name="SAMPLE_MEDIAN", precision=32, scale=5)
  private double median;
  
  @javax.persistence.Column(name="SAMPLE_STD_DEVIATION", precision=32, scale=5)
  private double stddev;
  
  @javax.persistence.Column(name="SAMPLE_VARIANCE", precision=32, scale=5)
  private double variance;
  
  /**
   * Percentiles are stored at six fixed levels, 75, 90, 92, 95, 97 and 99; the margin-of-error
   * columns below cover the same levels except 75.
   */
  @javax.persistence.Column(name="PERCENTILE_75", precision=32, scale=5)
  private double percent75;
  
  @javax.persistence.Column(name="PERCENTILE_90", precision=32, scale=5)
  private double percent90;

  @javax.persistence.Column(name="PERCENTILE_92", precision=32, scale=5)
  private double percent92;
  
  @javax.persistence.Column(name="PERCENTILE_95", precision=32, scale=5)
  private double percent95;
  
  @javax.persistence.Column(name="PERCENTILE_97", precision=32, scale=5)
  private double percent97;
  
  @javax.persistence.Column(name="PERCENTILE_99", precision=32, scale=5)
  private double percent99;
  
  @javax.persistence.Column(name="MARGIN_ERR_90", precision=32, scale=5)
  private double marginErr90;

  @javax.persistence.Column(name="MARGIN_ERR_92", precision=32, scale=5)
  private double marginErr92;

  @javax.persistence.Column(name="MARGIN_ERR_95", precision=32, scale=5)
  private double marginErr95;

  @javax.persistence.Column(name="MARGIN_ERR_97", precision=32, scale=5)
  private double marginErr97;
  
  @javax.persistence.Column(name="MARGIN_ERR_99", precision=32, scale=5)
  private double marginErr99;
  
  @javax.persistence.Column(name="STD_ERR", precision=32, scale=5)
  private double stdErr;
  
  @javax.persistence.Column(name="RELATIVE_STD_ERR", precision=32, scale=5)
  private double relativeStdErr;

  /**
   * No-arg constructor used for JPA instantiation; the key starts null and every numeric field
   * starts at zero, so a fresh summary reads as all zeros until its setters run or a row is
   * loaded.
   */
  public PerformanceSummary() {
    super();
    key = null;
  }

  /**
   * Even the identifier is read through _persistence_get_key, so reading the key goes through the
   * same fetch-group check as every other attribute.
   */
  public PerformanceSummaryPK getKey() {
    return _persistence_get_key();
  }

  public String getStepType() {
    return _persistence_get_stepType();
  }

  /**
   * Public setters are thin wrappers; the order of fetch check, change event and field write lives
   * in the matching _persistence_set_ method. Assigning a field directly inside this class skips
   * both the check and the event.
   */
  public void setStepType(String stepType) {
    _persistence_set_stepType(stepType);
  }

  /**
   * Public getters likewise route through _persistence_get_, so an attribute outside the current
   * fetch group is handed to the provider before its value is returned.
   */
  public long getBandwidth() {
    return _persistence_get_bandwidth();
  }

  public void setBandwidth(long bandwidth) {
    _persistence_set_bandwidth(bandwidth);
  }

  /**
   * Replacing the key goes through the same check-then-notify path as the column attributes, so a
   * listener sees the old and new PerformanceSummaryPK objects.
   */
  public void setKey(PerformanceSummaryPK key) {
    _persistence_set_key(key);
  }

  public long getFirstValue() {
    return _persistence_get_firstValue();
  }

  public void setFirstValue(long firstValue) {
    _persistence_set_firstValue(firstValue);
  }

  public long getLastValue() {
    return _persistence_get_lastValue();
  }

  public void setLastValue(long lastValue) {
    _persistence_set_lastValue(lastValue);
  }

  public double getMarginErr90() {
    return _persistence_get_marginErr90();
  }

  public void setMarginErr90(double marginErr90) {
    _persistence_set_marginErr90(marginErr90);
  }

  public double getMarginErr92() {
    return _persistence_get_marginErr92();
  }

  public void setMarginErr92(double marginErr92) {
    _persistence_set_marginErr92(marginErr92);
  }

  public double getMarginErr95() {
    return _persistence_get_marginErr95();
  }

  public void setMarginErr95(double marginErr95) {
    _persistence_set_marginErr95(marginErr95);
  }

  public double getMarginErr97() {
    return _persistence_get_marginErr97();
  }

  public void setMarginErr97(double marginErr97) {
    _persistence_set_marginErr97(marginErr97);
  }

  public double getMarginErr99() {
    return _persistence_get_marginErr99();
  }

  public void setMarginErr99(double marginErr99) {
    _persistence_set_marginErr99(marginErr99);
  }

  public long getMaxValue() {
    return _persistence_get_maxValue();
  }

  public void setMaxValue(long maxValue) {
    _persistence_set_maxValue(maxValue);
  }

  public double getMean() {
    return _persistence_get_mean();
  }

  public void setMean(double mean) {
    _persistence_set_mean(mean);
  }

  public double getMedian() {
    return _persistence_get_median();
  }

  public void setMedian(double median) {
    _persistence_set_median(median);
  }

  public long getMinValue() {
    return _persistence_get_minValue();
  }

  public void setMinValue(long minValue) {
    _persistence_set_minValue(minValue);
  }

  public double getMode1() {
    return _persistence_get_mode1();
  }

  public void setMode1(double mode1) {
    _persistence_set_mode1(mode1);
  }

  public double getMode2() {
    return _persistence_get_mode2();
  }

  public void setMode2(double mode2) {
    _persistence_set_mode2(mode2);
  }

  public double getMode3() {
    return _persistence_get_mode3();
  }

  public void setMode3(double mode3) {
    _persistence_set_mode3(mode3);
  }

  public long getOrdinal() {
    return _persistence_get_ordinal();
  }

  public void setOrdinal(long ordinal) {
    _persistence_set_ordinal(ordinal);
  }

  public double getPercent75() {
    return _persistence_get_percent75();
  }

  public void setPercent75(double percent75) {
    _persistence_set_percent75(percent75);
  }

  public double getPercent90() {
    return _persistence_get_percent90();
  }

  public void setPercent90(double percent90) {
    _persistence_set_percent90(percent90);
  }

  public double getPercent92() {
    return _persistence_get_percent92();
  }

  public void setPercent92(double percent92) {
    _persistence_set_percent92(percent92);
  }

  public double getPercent95() {
    return _persistence_get_percent95();
  }

  public void setPercent95(double percent95) {
    _persistence_set_percent95(percent95);
  }

  public double getPercent97() {
    return _persistence_get_percent97();
  }

  public void setPercent97(double percent97) {
    _persistence_set_percent97(percent97);
  }

  public double getPercent99() {
    return _persistence_get_percent99();
  }

  public void setPercent99(double percent99) {
    _persistence_set_percent99(percent99);
  }

  public double getRelativeStdErr() {
    return _persistence_get_relativeStdErr();
  }

  public void setRelativeStdErr(double relativeStdErr) {
    _persistence_set_relativeStdErr(relativeStdErr);
  }

  public long getSampleSize() {
    return _persistence_get_sampleSize();
  }

  public void setSampleSize(long sampleSize) {
    _persistence_set_sampleSize(sampleSize);
  }

  public double getStddev() {
    return _persistence_get_stddev();
  }

  public void setStddev(double stddev) {
    _persistence_set_stddev(stddev);
  }

  public double getStdErr() {
    return _persistence_get_stdErr();
  }

  public void setStdErr(double stdErr) {
    _persistence_set_stdErr(stdErr);
  }

  public long getTotal() {
    return _persistence_get_total();
  }

  public void setTotal(long total) {
    _persistence_set_total(total);
  }

  public double getVariance() {
    return _persistence_get_variance();
  }

  public void setVariance(double variance) {
    _persistence_set_variance(variance);
  }

  public String getSummaryType() {
    return _persistence_get_summaryType();
  }

  public void setSummaryType(String summaryType) {
    _persistence_set_summaryType(summaryType);
  }
    
 // ==================================================================
  // From here down is EclipseLink weaving  
  
  static final long serialVersionUID = 6736533803787379013L;

  /**
   * Provider-held primary key value, kept apart from the key field. It starts null, changes only
   * through _persistence_setId, and is null again after Java deserialization or
   * _persistence_post_clone.
   */
  protected transient Object _persistence_primaryKey;

  /**
   * Applied to a copy produced by _persistence_shallow_clone. It drops the listener, fetch group,
   * session and cached primary key, so the copy neither reports changes to nor shares load state
   * with the source's context. It leaves the cache key and refresh flag as copied and returns the
   * copy itself.
   */
  public Object _persistence_post_clone() {
    this._persistence_listener = null;
    this._persistence_fetchGroup = null;
    this._persistence_session = null;
    this._persistence_primaryKey = null;
    return this;
  }

  public Object _persistence_shallow_clone() {
    PerformanceSummary obj = null;
    try {
        // Object.clone copies each field by reference, so the copy shares the same
        // PerformanceSummaryPK instance and String values with the source, along with the
        // attachments that _persistence_post_clone later clears.
        obj = (PerformanceSummary)super.clone();
    } catch (Throwable e) {
        // Since the class implements Cloneable, super.clone does not raise
        // CloneNotSupportedException here. Anything else is passed on unchanged by rethrow, and
        // the leading throw tells the compiler that this branch does not fall through to return
        // obj.
        throw rethrow(e);
    }

    return obj;
  }

  public java.lang.Object _persistence_getId() {
      // Returns whatever was last passed to _persistence_setId, or null if it was never called; it
      // is not derived from the key field.
      return this._persistence_primaryKey;
  }
  
  public void _persistence_setId(java.lang.Object id) {
      this._persistence_primaryKey = id;
  }
  /**
   * Cache entry the provider associates with this instance; it is stored and returned exactly as
   * given and is not Java-serialized.
   */
  protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
  public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() { return _persistence_cacheKey; }
  public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey key) { _persistence_cacheKey = key; }
  
  public java.lang.Object _persistence_new(final org.eclipse.persistence.internal.descriptors.PersistenceObject factory) {
      // The factory argument goes to a constructor that does not read it, so the result is a blank
      // instance with a null key and zero-valued fields, unrelated to the factory's state.
      return new PerformanceSummary(factory);
  }
  
  /**
   * Reads a field by attribute name with no fetch-group check and no event, boxing long fields to
   * Long and double fields to Double; for example _persistence_get("sampleSize") on a new instance
   * yields a Long of 0.
   */
  public java.lang.Object _persistence_get(java.lang.String name) {
      // Names are compared with ==, so a branch matches only when the argument is the same String
      // instance as the literal, such as another literal or an interned string. A name built at
      // run time, for example by concatenation, falls through every branch.
      if (name == "key") {
          return this.key;
      }
      if (name == "bandwidth") {
          return this.bandwidth;
      }
      if (name == "ordinal") {
          return this.ordinal;
      }
      if (name == "stepType") {
          return this.stepType;
      }
      if (name == "lastValue") {
          return this.lastValue;
      }
      if (name == "firstValue") {
          return this.firstValue;
      }
      if (name == "marginErr90") {
          return this.marginErr90;
      }
      if (name == "marginErr92") {
          return this.marginErr92;
      }
      if (name == "marginErr95") {
          return this.marginErr95;
      }
      if (name == "marginErr97") {
          return this.marginErr97;
      }
      if (name == "marginErr99") {
          return this.marginErr99;
      }
      if (name == "maxValue") {
          return this.maxValue;
      }
      if (name == "mean") {
          return this.mean;
      }
      if (name == "median") {
          return this.median;
      }
      if (name == "minValue") {
          return this.minValue;
      }
      if (name == "mode1") {
          return this.mode1;
      }
      if (name == "mode2") {
          return this.mode2;
      }
      if (name == "mode3") {
          return this.mode3;
      }
      if (name == "percent75") {
          return this.percent75;
      }
      if (name == "percent90") {
          return this.percent90;
      }
      if (name == "percent92") {
          return this.percent92;
      }
      if (name == "percent95") {
          return this.percent95;
      }
      if (name == "percent97") {
          return this.percent97;
      }
      if (name == "percent99") {
          return this.percent99;
      }
      if (name == "relativeStdErr") {
          return this.relativeStdErr;
      }
      if (name == "sampleSize") {
          return this.sampleSize;
      }
      if (name == "stddev") {
          return this.stddev;
      }
      if (name == "stdErr") {
          return this.stdErr;
      }
      if (name == "total") {
          return this.total;
      }
      if (name == "variance") {
          return this.variance;
      }
      if (name == "summaryType") {
          return this.summaryType;
      }
      // Any name that no branch matched, including a column name such as SAMPLE_TOTAL, ends here
      // with null rather than an exception.
      return null;
  }
  
  /**
   * Writes a field by attribute name, bypassing both the fetch-group check and the listener, so no
   * change event is raised for writes made this way.
   */
  public void _persistence_set(java.lang.String name, java.lang.Object value) {
      if (name == "key") {
          // Any object that is not a PerformanceSummaryPK or null fails this cast with
          // ClassCastException.
          this.key = ((com.obvelor.lisa.history.PerformanceSummaryPK) value);
          return ;
      }
      if (name == "bandwidth") {
          // Long attributes need a java.lang.Long: _persistence_set("bandwidth", 5) autoboxes the
          // int to Integer and throws ClassCastException, and a null value throws
          // NullPointerException when unboxed.
          this.bandwidth = ((java.lang.Long) value).longValue();
          return ;
      }
      if (name == "ordinal") {
          this.ordinal = ((java.lang.Long) value).longValue();
          return ;
      }
      if (name == "stepType") {
          this.stepType = ((java.lang.String) value);
          return ;
      }
      if (name == "lastValue") {
          this.lastValue = ((java.lang.Long) value).longValue();
          return ;
      }
      if (name == "firstValue") {
          this.firstValue = ((java.lang.Long) value).longValue();
          return ;
      }
      if (name == "marginErr90") {
          // Double attributes need a java.lang.Double in the same way, so
          // _persistence_set("marginErr90", 3L) fails because a Long is not a Double.
          this.marginErr90 = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "marginErr92") {
          this.marginErr92 = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "marginErr95") {
          this.marginErr95 = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "marginErr97") {
          this.marginErr97 = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "marginErr99") {
          this.marginErr99 = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "maxValue") {
          this.maxValue = ((java.lang.Long) value).longValue();
          return ;
      }
      if (name == "mean") {
          this.mean = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "median") {
          this.median = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "minValue") {
          this.minValue = ((java.lang.Long) value).longValue();
          return ;
      }
      if (name == "mode1") {
          this.mode1 = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "mode2") {
          this.mode2 = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "mode3") {
          this.mode3 = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "percent75") {
          this.percent75 = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "percent90") {
          this.percent90 = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "percent92") {
          this.percent92 = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "percent95") {
          this.percent95 = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "percent97") {
          this.percent97 = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "percent99") {
          this.percent99 = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "relativeStdErr") {
          this.relativeStdErr = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "sampleSize") {
          this.sampleSize = ((java.lang.Long) value).longValue();
          return ;
      }
      if (name == "stddev") {
          this.stddev = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "stdErr") {
          this.stdErr = ((java.lang.Double) value).doubleValue();
          return ;
      }
      if (name == "total") {
          this.total = ((java.lang.Long) value).longValue();
          return ;
      }
      if (name == "variance") {
          this.variance = ((java.lang.Double) value).doubleValue();
          return ;
      }
      // summaryType is the last branch; a name matching none of them leaves every field unchanged
      // and returns without any error.
      if (name == "summaryType") {
          this.summaryType = ((java.lang.String) value);
          return ;
      }
  }

  /**
   * Every _persistence_get_ accessor has this shape: the fetch-group check runs first and only
   * then is the field read, so an unloaded attribute is resolved before its value is returned.
   */
  public long _persistence_get_total() {
      _persistence_checkFetched("total");
      return total;
  }
  
  /**
   * Every _persistence_set_ accessor checks the fetch group, then raises the change event, then
   * writes. The event must be built before the assignment because its old value is read from the
   * field that is being replaced.
   */
  public void _persistence_set_total(long total) {
      _persistence_checkFetchedForSet("total");
      // new Long creates two distinct objects on each call, so the reference test in
      // _persistence_propertyChange always lets the event through for long attributes. For
      // example, setTotal(7) on a total of 7 still notifies the listener.
      _persistence_propertyChange("total", new Long(this.total), new Long(total));
      this.total = total;
  }
  
  public double _persistence_get_mode3() {
      _persistence_checkFetched("mode3");
      return mode3;
  }
  
  public void _persistence_set_mode3(double mode3) {
      _persistence_checkFetchedForSet("mode3");
      // Double values are autoboxed at this call, so the listener receives Double objects for the
      // old and new values.
      _persistence_propertyChange("mode3", this.mode3, mode3);
      this.mode3 = mode3;
  }
  
  public long _persistence_get_minValue() {
      _persistence_checkFetched("minValue");
      return minValue;
  }
  
  public void _persistence_set_minValue(long minValue) {
      _persistence_checkFetchedForSet("minValue");
      _persistence_propertyChange("minValue", new Long(this.minValue), new Long(minValue));
      this.minValue = minValue;
  }
  
  public long _persistence_get_lastValue() {
      _persistence_checkFetched("lastValue");
      return lastValue;
  }
  
  public void _persistence_set_lastValue(long lastValue) {
      _persistence_checkFetchedForSet("lastValue");
      _persistence_propertyChange("lastValue", new Long(this.lastValue), new Long(lastValue));
      this.lastValue = lastValue;
  }
  
  public long _persistence_get_bandwidth() {
      _persistence_checkFetched("bandwidth");
      return bandwidth;
  }
  
  public void _persistence_set_bandwidth(long bandwidth) {
      _persistence_checkFetchedForSet("bandwidth");
      _persistence_propertyChange("bandwidth", new Long(this.bandwidth), new Long(bandwidth));
      this.bandwidth = bandwidth;
  }
  
  public long _persistence_get_firstValue() {
      _persistence_checkFetched("firstValue");
      return firstValue;
  }
  
  public void _persistence_set_firstValue(long firstValue) {
      _persistence_checkFetchedForSet("firstValue");
      _persistence_propertyChange("firstValue", new Long(this.firstValue), new Long(firstValue));
      this.firstValue = firstValue;
  }
  
  public double _persistence_get_percent99() {
      _persistence_checkFetched("percent99");
      return percent99;
  }
  
  public void _persistence_set_percent99(double percent99) {
      _persistence_checkFetchedForSet("percent99");
      _persistence_propertyChange("percent99", this.percent99, percent99);
      this.percent99 = percent99;
  }
  
  public double _persistence_get_mean() {
      _persistence_checkFetched("mean");
      return mean;
  }
  
  public void _persistence_set_mean(double mean) {
      _persistence_checkFetchedForSet("mean");
      _persistence_propertyChange("mean", this.mean, mean);
      this.mean = mean;
  }
  
  public double _persistence_get_mode1() {
      _persistence_checkFetched("mode1");
      return mode1;
  }
  
  public void _persistence_set_mode1(double mode1) {
      _persistence_checkFetchedForSet("mode1");
      _persistence_propertyChange("mode1", this.mode1, mode1);
      this.mode1 = mode1;
  }
  
  public double _persistence_get_mode2() {
      _persistence_checkFetched("mode2");
      return mode2;
  }
  
  public void _persistence_set_mode2(double mode2) {
      _persistence_checkFetchedForSet("mode2");
      _persistence_propertyChange("mode2", this.mode2, mode2);
      this.mode2 = mode2;
  }
  
  public double _persistence_get_percent95() {
      _persistence_checkFetched("percent95");
      return percent95;
  }
  
  public void _persistence_set_percent95(double percent95) {
      _persistence_checkFetchedForSet("percent95");
      _persistence_propertyChange("percent95", this.percent95, percent95);
      this.percent95 = percent95;
  }
  
  public com.obvelor.lisa.history.PerformanceSummaryPK _persistence_get_key() {
      _persistence_checkFetched("key");
      return key;
  }
  
  public void _persistence_set_key(com.obvelor.lisa.history.PerformanceSummaryPK key) {
      _persistence_checkFetchedForSet("key");
      // For the key and the two String attributes the references are passed as they are: assigning
      // the same instance again raises no event, while an equal but distinct instance does.
      _persistence_propertyChange("key", this.key, key);
      this.key = key;
  }
  
  public double _persistence_get_percent97() {
      _persistence_checkFetched("percent97");
      return percent97;
  }
  
  public void _persistence_set_percent97(double percent97) {
      _persistence_checkFetchedForSet("percent97");
      _persistence_propertyChange("percent97", this.percent97, percent97);
      this.percent97 = percent97;
  }
  
  public long _persistence_get_maxValue() {
      _persistence_checkFetched("maxValue");
      return maxValue;
  }
  
  public void _persistence_set_maxValue(long maxValue) {
      _persistence_checkFetchedForSet("maxValue");
      _persistence_propertyChange("maxValue", new Long(this.maxValue), new Long(maxValue));
      this.maxValue = maxValue;
  }
  
  public double _persistence_get_percent92() {
      _persistence_checkFetched("percent92");
      return percent92;
  }
  
  public void _persistence_set_percent92(double percent92) {
      _persistence_checkFetchedForSet("percent92");
      _persistence_propertyChange("percent92", this.percent92, percent92);
      this.percent92 = percent92;
  }
  
  public double _persistence_get_marginErr95() {
      _persistence_checkFetched("marginErr95");
      return marginErr95;
  }
  
  public void _persistence_set_marginErr95(double marginErr95) {
      _persistence_checkFetchedForSet("marginErr95");
      _persistence_propertyChange("marginErr95", this.marginErr95, marginErr95);
      this.marginErr95 = marginErr95;
  }
  
  public double _persistence_get_marginErr92() {
      _persistence_checkFetched("marginErr92");
      return marginErr92;
  }
  
  public void _persistence_set_marginErr92(double marginErr92) {
      _persistence_checkFetchedForSet("marginErr92");
      _persistence_propertyChange("marginErr92", this.marginErr92, marginErr92);
      this.marginErr92 = marginErr92;
  }
  
  public double _persistence_get_percent90() {
      _persistence_checkFetched("percent90");
      return percent90;
  }
  
  public void _persistence_set_percent90(double percent90) {
      _persistence_checkFetchedForSet("percent90");
      _persistence_propertyChange("percent90", this.percent90, percent90);
      this.percent90 = percent90;
  }
  
  public double _persistence_get_marginErr99() {
      _persistence_checkFetched("marginErr99");
      return marginErr99;
  }
  
  public void _persistence_set_marginErr99(double marginErr99) {
      _persistence_checkFetchedForSet("marginErr99");
      _persistence_propertyChange("marginErr99", this.marginErr99, marginErr99);
      this.marginErr99 = marginErr99;
  }
  
  public double _persistence_get_percent75() {
      _persistence_checkFetched("percent75");
      return percent75;
  }
  
  public void _persistence_set_percent75(double percent75) {
      _persistence_checkFetchedForSet("percent75");
      _persistence_propertyChange("percent75", this.percent75, percent75);
      this.percent75 = percent75;
  }
  
  public long _persistence_get_sampleSize() {
      _persistence_checkFetched("sampleSize");
      return sampleSize;
  }
  
  public void _persistence_set_sampleSize(long sampleSize) {
      _persistence_checkFetchedForSet("sampleSize");
      _persistence_propertyChange("sampleSize", new Long(this.sampleSize), new Long(sampleSize));
      this.sampleSize = sampleSize;
  }
  
  public double _persistence_get_marginErr97() {
      _persistence_checkFetched("marginErr97");
      return marginErr97;
  }
  
  public void _persistence_set_marginErr97(double marginErr97) {
      _persistence_checkFetchedForSet("marginErr97");
      _persistence_propertyChange("marginErr97", this.marginErr97, marginErr97);
      this.marginErr97 = marginErr97;
  }
  
  public long _persistence_get_ordinal() {
      _persistence_checkFetched("ordinal");
      return ordinal;
  }
  
  public void _persistence_set_ordinal(long ordinal) {
      _persistence_checkFetchedForSet("ordinal");
      _persistence_propertyChange("ordinal", new Long(this.ordinal), new Long(ordinal));
      this.ordinal = ordinal;
  }
  
  public double _persistence_get_variance() {
      _persistence_checkFetched("variance");
      return variance;
  }
  
  public void _persistence_set_variance(double variance) {
      _persistence_checkFetchedForSet("variance");
      _persistence_propertyChange("variance", this.variance, variance);
      this.variance = variance;
  }
  
  public java.lang.String _persistence_get_summaryType() {
      _persistence_checkFetched("summaryType");
      return summaryType;
  }
  
  public void _persistence_set_summaryType(java.lang.String summaryType) {
      _persistence_checkFetchedForSet("summaryType");
      _persistence_propertyChange("summaryType", this.summaryType, summaryType);
      this.summaryType = summaryType;
  }
  
  public double _persistence_get_stdErr() {
      _persistence_checkFetched("stdErr");
      return stdErr;
  }
  
  public void _persistence_set_stdErr(double stdErr) {
      _persistence_checkFetchedForSet("stdErr");
      _persistence_propertyChange("stdErr", this.stdErr, stdErr);
      this.stdErr = stdErr;
  }
  
  public double _persistence_get_median() {
      _persistence_checkFetched("median");
      return median;
  }
  
  public void _persistence_set_median(double median) {
      _persistence_checkFetchedForSet("median");
      _persistence_propertyChange("median", this.median, median);
      this.median = median;
  }
  
  public double _persistence_get_stddev() {
      _persistence_checkFetched("stddev");
      return stddev;
  }
  
  public void _persistence_set_stddev(double stddev) {
      _persistence_checkFetchedForSet("stddev");
      _persistence_propertyChange("stddev", this.stddev, stddev);
      this.stddev = stddev;
  }
  
  public java.lang.String _persistence_get_stepType() {
      _persistence_checkFetched("stepType");
      return stepType;
  }
  
  public void _persistence_set_stepType(java.lang.String stepType) {
      _persistence_checkFetchedForSet("stepType");
      _persistence_propertyChange("stepType", this.stepType, stepType);
      this.stepType = stepType;
  }
  
  public double _persistence_get_relativeStdErr() {
      _persistence_checkFetched("relativeStdErr");
      return relativeStdErr;
  }
  
  public void _persistence_set_relativeStdErr(double relativeStdErr) {
      _persistence_checkFetchedForSet("relativeStdErr");
      _persistence_propertyChange("relativeStdErr", this.relativeStdErr, relativeStdErr);
      this.relativeStdErr = relativeStdErr;
  }
  
  public double _persistence_get_marginErr90() {
      _persistence_checkFetched("marginErr90");
      return marginErr90;
  }
  
  public void _persistence_set_marginErr90(double marginErr90) {
      _persistence_checkFetchedForSet("marginErr90");
      _persistence_propertyChange("marginErr90", this.marginErr90, marginErr90);
      this.marginErr90 = marginErr90;
  }

  // Property change listener implementation
  
  transient protected java.beans.PropertyChangeListener _persistence_listener;

  public java.beans.PropertyChangeListener _persistence_getPropertyChangeListener() {
      // Null until the provider installs a listener; while it stays null,
      // _persistence_propertyChange builds no events at all.
      return this._persistence_listener;
  }
  
  public void _persistence_setPropertyChangeListener(java.beans.PropertyChangeListener changeListener) {
      this._persistence_listener = changeListener;
  }

  public void _persistence_propertyChange(java.lang.String property, java.lang.Object oldValue, java.lang.Object newValue) {
      // Skips only when there is no listener or when old and new are the same reference; equal but
      // distinct values still count as a change.
      if (this._persistence_listener != null && oldValue != newValue) {
          // The event names the Java attribute, for example "sampleSize", and carries this entity
          // as its source; it is delivered before the field takes the new value.
          this._persistence_listener.propertyChange(new java.beans.PropertyChangeEvent(this, property, oldValue, newValue));
      }
  }

  // Transient fields for persistence
  
  transient protected org.eclipse.persistence.sessions.Session _persistence_session;
  
  // Constructor used by _persistence_new

  public PerformanceSummary(org.eclipse.persistence.internal.descriptors.PersistenceObject obj) {
      // Unlike the no-arg constructor this one does not assign key, but the field default is
      // already null, so both constructors give the same starting state.
      super();
  }

  // Session related setters and getters

  public org.eclipse.persistence.sessions.Session _persistence_getSession() {
      // Null until the provider calls _persistence_setSession, and null again on copies and after
      // deserialization.
      return this._persistence_session;
  }

  public void _persistence_setSession(org.eclipse.persistence.sessions.Session session) {
      this._persistence_session = session;
  }

  // Fields for fetch groups
  
  @javax.persistence.Transient
  @javax.xml.bind.annotation.XmlTransient
  protected org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;
  /**
   * Refresh flag kept for the provider; within this class only its getter reads it, and being
   * transient it is false after deserialization.
   */
  transient protected boolean _persistence_shouldRefreshFetchGroup;

  // FetchGroup / Fields interception methods

  public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
      return this._persistence_fetchGroup;
  }

  public void _persistence_setFetchGroup(org.eclipse.persistence.queries.FetchGroup fetchGroup) {
      // Setting null makes every attribute count as fetched in _persistence_isAttributeFetched.
      this._persistence_fetchGroup = fetchGroup;
  }

  public boolean _persistence_shouldRefreshFetchGroup() {
      return this._persistence_shouldRefreshFetchGroup;
  }

  public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {
      this._persistence_shouldRefreshFetchGroup = shouldRefresh;
  }

  public void _persistence_resetFetchGroup() {
  }

  public boolean _persistence_isAttributeFetched(java.lang.String attribute) {
      // A null fetch group means the whole object is loaded, so every attribute counts as fetched;
      // otherwise the group decides. For example, a group holding only key and mean sends a read
      // of median through processUnfetchedAttribute.
      return (this._persistence_fetchGroup == null) ? true : this._persistence_fetchGroup.containsAttributeInternal(attribute);
  }

  public void _persistence_checkFetched(java.lang.String attribute) {
      if (! _persistence_isAttributeFetched(attribute)) {
          // The entity is passed as a FetchGroupTracker, so EntityManagerImpl can deal with the
          // missing attribute before the calling accessor reads the field.
          org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttribute((org.eclipse.persistence.queries.FetchGroupTracker) this, attribute);
      }
  }

  public void _persistence_checkFetchedForSet(java.lang.String attribute) {
      if (! _persistence_isAttributeFetched(attribute)) {
          // Setters use this separate variant, so an unfetched attribute is dealt with before its
          // old value is captured for the change event.
          org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttributeForSet((org.eclipse.persistence.queries.FetchGroupTracker) this, attribute);
      }
  }

  // Rethrows any throwable without having to declare it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site and the cast is unchecked after
      // erasure, so the original Throwable, checked or not, is thrown as it is and the method
      // never returns normally.
      throw (T) thrown;
  }

}
