/*
 * Serializable record for one metric sample: registry, lab and component ids plus class, time,
 * value and type, all held as Strings. Besides plain accessors, checkLength cuts the metric class
 * down to a 1024-character column limit and reports each cut as a BeanCheckLengthBean, so the
 * caller learns what was shortened.
 */
package com.obvelor.lisa.dradis.client;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Represents a Metric
 * 
 */
public class MetricBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String metricUuid = null;
	private String registryUuid = null;
	private String labUuid = null;
	private String componentUuid = null;
	private String metricClass = null;
	private String metricTime = null;
	private String metricValue = null;
	private String metricType = null;
	
	public String getMetricUuid() {
		return metricUuid;
	}
	public void setMetricUuid(String metricUuid) {
		this.metricUuid = metricUuid;
	}
	public String getRegistryUuid() {
		return registryUuid;
	}
	public void setRegistryUuid(String registryUuid) {
		this.registryUuid = registryUuid;
	}
	public String getLabUuid() {
		return labUuid;
	}
	public void setLabUuid(String labUuid) {
		this.labUuid = labUuid;
	}
	public String getComponentUuid() {
		return componentUuid;
	}
	public void setComponentUuid(String componentUuid) {
		this.componentUuid = componentUuid;
	}
	public String getMetricClass() {
		return metricClass;
	}
	public void setMetricClass(String metricClass) {
		this.metricClass = metricClass;
	}
	public String getMetricTime() {
		return metricTime;
	}
	public void setMetricTime(String metricTime) {
		this.metricTime = metricTime;
	}
	public String getMetricValue() {
		return metricValue;
	}
	public void setMetricValue(String metricValue) {
		this.metricValue = metricValue;
	}
	public String getMetricType() {
		return metricType;
	}
	public void setMetricType(String metricType) {
		this.metricType = metricType;
	}
	
	/**
	 * Returns an empty list when nothing is too long, otherwise one entry per overflowing field.
	 * Only metricClass is checked, and the bean itself is changed in place, so a second call finds
	 * nothing.
	 */
	public ArrayList<BeanCheckLengthBean> checkLength() {
        ArrayList<BeanCheckLengthBean> alBL = new ArrayList<BeanCheckLengthBean>();
        // Column limit in characters. Example: a 1500-character class yields data length "1500",
        // schema length "1024", and keeps the first 1024 characters.
        int em = 1024;

         if(metricClass != null && metricClass.length() > em) {
             BeanCheckLengthBean bl = new BeanCheckLengthBean();
             bl.setTableName("Metric");
             bl.setColumnName("Metric Class");
             bl.setDataLength(String.valueOf(metricClass.length()));
             bl.setSchemaLength(String.valueOf(em));
             alBL.add(bl);
             // Truncation comes after the report is filled, so the reported data length is the
             // original length, not the shortened one.
             metricClass = metricClass.substring(0,em);
         }
        
        return (alBL);
    }

}
