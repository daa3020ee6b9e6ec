package com.obvelor.lisa.stats;

/**
 * Provides raw Y values per metric and sample, without series scaling.
 */
public interface NoScaleDataSet {
	/** Get a data Y point from the given sample location, in different unscaled series */
	public Number getYValue(int metricIndex, int sampleLocation, boolean isRate);
	
}
