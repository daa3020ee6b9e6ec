/*
 * Character limits read by the beans' checkLength methods, where a single value sets both the
 * length that triggers a report and the point where the field is cut.
 */
package com.obvelor.lisa.dradis.client;

public class ColumnLength {
	/**
	 * Names follow a table prefix, then a column name: COMPONENT_, METRIC_, ACCESS_EVENT_LOG_,
	 * ACCESS_EVENT_ROLE_ and COMPONENT_ATTRIBUTE_.
	 */
	public static final int COMPONENT_COMPONENT_URL_LENGTH = 1024;
	public static final int COMPONENT_COMPONENT_NAME_LENGTH = 1024;
	public static final int COMPONENT_DISPLAY_NAME_LENGTH = 1024;
	public static final int COMPONENT_LISA_VERSION_LENGTH = 100;
	public static final int COMPONENT_HOST_NAME_LENGTH = 100;
	public static final int COMPONENT_OS_NAME_LENGTH = 100;
	public static final int COMPONENT_JAVA_VERSION_LENGTH = 100;
	public static final int COMPONENT_CONSOLE_URL_LENGTH = 1024;

	public static final int METRIC_METRIC_CLASS_LENGTH = 1024;

	public static final int ACCESS_EVENT_LOG_USER_ID_LENGTH = 100;
	public static final int ACCESS_EVENT_LOG_HOST_NAME_LENGTH = 100;

	public static final int ACCESS_EVENT_ROLE_LICENSE_ROLE_ID_LENGTH = 100;

	public static final int COMPONENT_ATTRIBUTE_ATTRIBUTE_KEY_LENGTH = 100;
	public static final int COMPONENT_ATTRIBUTE_STRING_VALUE_LENGTH = 100;
}
