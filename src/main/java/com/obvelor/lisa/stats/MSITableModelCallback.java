/*
 * Callbacks for edits to metric table rows and to sampling settings; the change methods receive
 * the metric involved, where there is one, along with the old and new values.
 */
package com.obvelor.lisa.stats;

interface MSITableModelCallback {

	public void enableChanged(MetricStatusInfo msi, boolean old, boolean newb);

	public void graphChanged(MetricStatusInfo msi);

	public void summaryChanged(MetricStatusInfo msi, boolean old, boolean newb);

	public void nameChanged(MetricStatusInfo msi, String old, String newb);

	public void scaleChanged(MetricStatusInfo msi, double old, double newb);

	public void rowDeleted(MetricStatusInfo msi);

	public void rowAdded(MetricStatusInfo msi);

	public void sampleRateChanged(int old, int newb);

	public void intervalCountChanged(int old, int newb);

}
