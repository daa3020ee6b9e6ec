/*
 * A JPA entity that stores one activation's signature and its expiry time. Only the expiry and the
 * signature can be set, and only the generated id can be read back.
 */
package com.obvelor.lisa.dradis;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A registry activation stored by the Enterprise Dashboard (persistence unit itko-dradis).
 */
@Entity
public class DbActivation implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The provider assigns the id when the row is persisted. As a primitive long it reads 0 until
	 * then.
	 */
	@Id
	@GeneratedValue
	private long id;

	@Temporal(TemporalType.TIMESTAMP)
	private Date expireTime;

	private String signature;

	public long getId() {
		return id;
	}

	public void setExpireTime(Date expireTime) {
		this.expireTime = expireTime;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
