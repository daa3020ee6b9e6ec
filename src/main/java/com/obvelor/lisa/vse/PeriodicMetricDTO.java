/*
 * Carries one sample of a named metric: a minimum, a value and a maximum, together with a
 * timestamp, a period length and the vseName and vsName it belongs to. The setters store what they
 * are given without checks, so any field may be null. equals and hashCode both cover all eight
 * fields and treat two nulls as equal. Instances can therefore serve as map keys or set members as
 * long as they are not modified afterwards.
 */
package com.obvelor.lisa.vse;

import java.io.Serializable;

public class PeriodicMetricDTO implements Serializable {

	private static final long serialVersionUID = -2551694195391563091L;

	private String vseName;
	private String vsName;
	/**
	 * Boxed, like the other Long fields, so an unset value stays null instead of reading as 0.
	 */
	private Long timestamp;
	private Long periodLength;
	private String metricName;
	private Long metricMinValue;
	private Long metricValue;
	private Long metricMaxValue;

	public PeriodicMetricDTO() {
	}

	public String getVseName() {
		return vseName;
	}

	public void setVseName(String vseName) {
		this.vseName = vseName;
	}

	public String getVsName() {
		return vsName;
	}

	public void setVsName(String vsName) {
		this.vsName = vsName;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public Long getPeriodLength() {
		return periodLength;
	}

	public void setPeriodLength(Long periodLength) {
		this.periodLength = periodLength;
	}

	public String getMetricName() {
		return metricName;
	}

	public void setMetricName(String metricName) {
		this.metricName = metricName;
	}

	public Long getMetricMinValue() {
		return metricMinValue;
	}

	public void setMetricMinValue(Long metricMinValue) {
		this.metricMinValue = metricMinValue;
	}

	public Long getMetricValue() {
		return metricValue;
	}

	public void setMetricValue(Long metricValue) {
		this.metricValue = metricValue;
	}

	public Long getMetricMaxValue() {
		return metricMaxValue;
	}

	public void setMetricMaxValue(Long metricMaxValue) {
		this.metricMaxValue = metricMaxValue;
	}

	@Override
	public int hashCode() {
		// Folds the fields in with multiplier 31, starting from 1, and int overflow wraps. With
		// every field null, the result is 31 to the eighth power wrapped to an int, -1807454463.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((metricMaxValue == null) ? 0 : metricMaxValue.hashCode());
		result = prime * result + ((metricMinValue == null) ? 0 : metricMinValue.hashCode());
		result = prime * result + ((metricName == null) ? 0 : metricName.hashCode());
		result = prime * result + ((metricValue == null) ? 0 : metricValue.hashCode());
		result = prime * result + ((periodLength == null) ? 0 : periodLength.hashCode());
		result = prime * result + ((timestamp == null) ? 0 : timestamp.hashCode());
		result = prime * result + ((vsName == null) ? 0 : vsName.hashCode());
		result = prime * result + ((vseName == null) ? 0 : vseName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Requires exactly the same class, so a subclass instance never equals a
		// PeriodicMetricDTO. Fields are compared null-safely, in the same order as hashCode, and
		// the first difference returns false.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		PeriodicMetricDTO other = (PeriodicMetricDTO) obj;
		if (this.metricMaxValue == null) {
			if (other.metricMaxValue != null) {
				return false;
			}
		} else if (!this.metricMaxValue.equals(other.metricMaxValue)) {
			return false;
		}
		if (this.metricMinValue == null) {
			if (other.metricMinValue != null) {
				return false;
			}
		} else if (!this.metricMinValue.equals(other.metricMinValue)) {
			return false;
		}
		if (this.metricName == null) {
			if (other.metricName != null) {
				return false;
			}
		} else if (!this.metricName.equals(other.metricName)) {
			return false;
		}
		if (this.metricValue == null) {
			if (other.metricValue != null) {
				return false;
			}
		} else if (!this.metricValue.equals(other.metricValue)) {
			return false;
		}
		if (this.periodLength == null) {
			if (other.periodLength != null) {
				return false;
			}
		} else if (!this.periodLength.equals(other.periodLength)) {
			return false;
		}
		if (this.timestamp == null) {
			if (other.timestamp != null) {
				return false;
			}
		} else if (!this.timestamp.equals(other.timestamp)) {
			return false;
		}
		if (this.vsName == null) {
			if (other.vsName != null) {
				return false;
			}
		} else if (!this.vsName.equals(other.vsName)) {
			return false;
		}
		if (this.vseName == null) {
			if (other.vseName != null) {
				return false;
			}
		} else if (!this.vseName.equals(other.vseName)) {
			return false;
		}
		return true;
	}

}
