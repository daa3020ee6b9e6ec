package com.obvelor.lisa.vse;

import java.io.Serializable;

/**
 * The state of one recording session running in a virtual service environment.
 */
public class VSRecordingStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private String recordingName;
	private String status;
	private Long startTime;
	private long transactionCount;

	public VSRecordingStatus() {
	}

	public String getRecordingName() {
		return recordingName;
	}

	public void setRecordingName(String recordingName) {
		this.recordingName = recordingName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public long getTransactionCount() {
		return transactionCount;
	}

	public void setTransactionCount(long transactionCount) {
		this.transactionCount = transactionCount;
	}
}
