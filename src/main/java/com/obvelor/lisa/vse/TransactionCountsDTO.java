package com.obvelor.lisa.vse;

import java.io.Serializable;

/**
 * The number of transactions one virtual service (or one of its transactions) handled in one
 * period; every field is nullable.
 */
public class TransactionCountsDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String vseName;
	private String vsName;
	private String transactionName;
	private Long timestamp;
	private Long periodLength;
	private Long transactionCount;

	public TransactionCountsDTO() {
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

	public String getTransactionName() {
		return transactionName;
	}

	public void setTransactionName(String transactionName) {
		this.transactionName = transactionName;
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

	public Long getTransactionCount() {
		return transactionCount;
	}

	public void setTransactionCount(Long transactionCount) {
		this.transactionCount = transactionCount;
	}
}
