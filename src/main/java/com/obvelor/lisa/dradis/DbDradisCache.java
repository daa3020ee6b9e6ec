package com.obvelor.lisa.dradis;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * One serialized object held back for the Enterprise Dashboard while it can't be reached
 * (persistence unit itko-dradis).
 */
@Entity
public class DbDradisCache implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private long id;

	/**
	 * Held as a large object, since one serialized object can exceed an ordinary string column.
	 */
	@Lob
	private String data;

	public long getId() {
		return id;
	}

	public void setData(String data) {
		this.data = data;
	}
}
