/*
 * Callback that receives the MetricsInfoCache whose metric list has changed.
 */
package com.obvelor.lisa.stats;

public interface MICListChangeListener {

	public void listChanged(MetricsInfoCache mic);
}
