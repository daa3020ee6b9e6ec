/*
 * Pairs a type with a one-line and a full explanation, plus a status that can be changed later;
 * equality and hashing rest on the type alone.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;

public class FullTypeExplain {
	private String type;
	private String oneLiner;
	private String fullExplain;
	private TestObjectStatus status = TestObjectStatus.ACTIVE;
	
	public FullTypeExplain(String oneLiner, String type, String fullExplain) {
		// Status defaults to ACTIVE.
		this(oneLiner,type,fullExplain,TestObjectStatus.ACTIVE);
	}
	public FullTypeExplain(String oneLiner, String type, String fullExplain, TestObjectStatus status) {
		this.type = type;
		this.oneLiner = oneLiner;
		this.fullExplain = fullExplain;
		this.status = status;
	}
	
	public String getType() {
		return type;
	}
	
	public String getOneLiner() {
		return oneLiner;
	}
	
	public String getFullExplain() {
		return fullExplain;
	}
	
	@Override
	public String toString() {
		// Any component that renders entries through toString shows the one-liner.
		return oneLiner;
	}

	public final TestObjectStatus getStatus() {
		return this.status;
	}
	
	public void setStatus(TestObjectStatus status) {
		this.status = status;
	}
	
    @Override
	public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FullTypeExplain that = (FullTypeExplain) o;

        // Equal when both types are null or the types are equal; texts and status are ignored, so
        // two entries with the same type but different wording match.
        return !(type != null ? !type.equals(that.type) : that.type != null);

    }
	
    @Override
	public int hashCode() {
        // Kept consistent with equals: the hash of type, or 0 when type is null.
        return type != null ? type.hashCode() : 0;
    }	
	
}
