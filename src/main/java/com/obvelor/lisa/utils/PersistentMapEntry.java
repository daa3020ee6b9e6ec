/*
 * JPA entity for one row of LISA_PERSISTENT_MAP, identified by an embedded namespace-and-key id
 * and holding a string value as a LOB plus a timestamp. Because the mapping annotations sit on the
 * getters, JPA reads and writes through these protected accessors. touch stamps the current time
 * before every insert and update. The named queries select all rows of a namespace and delete rows
 * stamped before a given time.
 */
package com.obvelor.lisa.utils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "LISA_PERSISTENT_MAP")
@NamedQueries({
	@NamedQuery(name = "getAllPersistentMapEntriesByNamespace", query = "select pme from PersistentMapEntry pme where pme.pk.namespace = :namespace"),
	@NamedQuery(name = "deleteAllPersistentMapEntriesByOlderThan", query = "delete from PersistentMapEntry pme where pme.timestamp < :timestamp")
})
public class PersistentMapEntry implements Serializable {

	public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

	private static final long serialVersionUID = 1L;
	
	private PersistentMapPK pk;
	
	private String value;
	
	private Calendar timestamp;
	
	public PersistentMapEntry() {
		super();
	}

	// The timestamp stays null until the entity is persisted, when touch sets it.
	public PersistentMapEntry(String namespace, String key, String value) {
		super();
		this.pk = new PersistentMapPK(namespace, key);
		this.value = value;
	}

	@EmbeddedId
	protected PersistentMapPK getPk() {
		return pk;
	}

	protected void setPk(PersistentMapPK pk) {
		this.pk = pk;
	}

	// The length is Integer.MAX_VALUE, the largest value the annotation's int attribute can hold.
	@Lob @Column(name="MAP_ENTRY_VALUE", length=2147483647)
	protected String getValue() {
		return value;
	}

	protected void setValue(String value) {
		this.value = value;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="TIME_STAMP")
	protected Calendar getTimestamp() {
		return timestamp;
	}

	protected void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}
	
	// Runs as the persist and update callback. When called directly on a managed entity inside a
	// transaction, it also makes the entity dirty, so the commit writes the new stamp.
	@PreUpdate @PrePersist
	protected void touch() {
		timestamp = new GregorianCalendar();
	}

	@Override
	public String toString() {
		return "PersistentMapEntry{" +
				"key='" + pk + '\'' +
				", value='" + value + '\'' +
				", timestamp=" + timestamp + '}';
	}
	
	
}
