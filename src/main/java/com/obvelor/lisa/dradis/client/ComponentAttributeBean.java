/*
 * Holds one keyed attribute of a component, with a string value and start and end times, all as
 * strings that start as null. checkLength reports and truncates attributeKey and stringValue, each
 * limited to 100 characters by ColumnLength. It collects one BeanCheckLengthBean for each field
 * that was too long.
 */
package com.obvelor.lisa.dradis.client;

import java.io.Serializable;
import java.util.ArrayList;

public class ComponentAttributeBean
	implements Serializable {

	private static final long serialVersionUID = 1L;

	private String componentUuid = null;
	private String attributeKey = null;
	private String stringValue = null;
	private String startTime = null;
	private String endTime = null;

	public String getComponentUuid() {
		return componentUuid;
	}

	public void setComponentUuid(String componentUuid) {
		this.componentUuid = componentUuid;
	}

	public String getAttributeKey() {
		return attributeKey;
	}

	public void setAttributeKey(String attributeKey) {
		this.attributeKey = attributeKey;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	/**
	 * This method checks for length compliance of the bean fields with the schema
	 * String fields exceeding the DB schema length are truncated so that we do not error
	 */	
	public ArrayList<BeanCheckLengthBean> checkLength() {
		// A single reference is reused, but each overflow assigns a fresh bean before adding it,
		// so no list entry is shared.
		BeanCheckLengthBean result = null;
		ArrayList<BeanCheckLengthBean> results = new ArrayList<BeanCheckLengthBean>();
		// The two checks are independent: if both fields hold 150 characters, the list has two
		// entries, key first and then value, each with data length 150 and schema length 100.
		if (attributeKey != null && attributeKey.length() > ColumnLength.COMPONENT_ATTRIBUTE_ATTRIBUTE_KEY_LENGTH) {
			result = new BeanCheckLengthBean();
			result.setTableName("Component Attribute");
			result.setColumnName("Attribute Key");
			result.setDataLength(String.valueOf(attributeKey.length()));
			result.setSchemaLength(String.valueOf(ColumnLength.COMPONENT_ATTRIBUTE_ATTRIBUTE_KEY_LENGTH));
			results.add(result);
			attributeKey = attributeKey.substring(0, ColumnLength.COMPONENT_ATTRIBUTE_ATTRIBUTE_KEY_LENGTH);
		}
		if (stringValue != null && stringValue.length() > ColumnLength.COMPONENT_ATTRIBUTE_STRING_VALUE_LENGTH) {
			result = new BeanCheckLengthBean();
			result.setTableName("Component Attribute");
			result.setColumnName("String Value");
			result.setDataLength(String.valueOf(stringValue.length()));
			result.setSchemaLength(String.valueOf(ColumnLength.COMPONENT_ATTRIBUTE_STRING_VALUE_LENGTH));
			results.add(result);
			stringValue = stringValue.substring(0, ColumnLength.COMPONENT_ATTRIBUTE_STRING_VALUE_LENGTH);
		}
		// The returned list is never null, and componentUuid and the start and end times are never
		// checked or shortened.
		return results;
	}

}
