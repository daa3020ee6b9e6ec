/*
 * Serializable holder pairing an object bound for the database with a flag marking whether it is
 * new.
 */
package com.obvelor.lisa.history;

import java.io.Serializable;

public class DbWriteable implements Serializable {
	private static final long serialVersionUID = 1L;
	boolean isNew = false;
    Object dbObject = null;
    
    public DbWriteable(Object dbObject, boolean isNew) {
        this.dbObject = dbObject;
        this.isNew = isNew;
    }

}
