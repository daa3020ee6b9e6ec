/*
 * Static string map kept in the database through PersistentMapEntry, with entries grouped by
 * namespace. Every call validates its arguments, opens its own isolated EntityManager and
 * transaction, and closes it before returning. get and getAll refresh each entry's timestamp as
 * they read it, so entries in use stay newer than the reaper's cutoff. When deletion is enabled,
 * the class initializer starts a single-thread scheduler that periodically deletes entries older
 * than the configured age. put, remove and getAll are synchronized on the class; get is not.
 */
package com.obvelor.lisa.utils;

import com.obvelor.util.StrDateUtils;
import com.obvelor.util.StrUtil;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PersistentMapImpl {

	public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

	private static final Log logger = LogFactory.getLog(PersistentMapImpl.class);

	//	delete old entries
	private static final boolean deleteOldEntries = StrUtil.safeBooleanValue(System.getProperty("lisa.persistent.map.delete"), true);
	/**
	 * Cycle and age are duration strings read from system properties, defaulting to 10m and 30d,
	 * and converted to milliseconds by StrDateUtils.stringToMillis.
	 */
	private static final String deleteCycleString = StrUtil.safeString(System.getProperty("lisa.persistent.map.delete.cycle"), "10m");
	private static final String deleteAgeString = StrUtil.safeString(System.getProperty("lisa.persistent.map.delete.age"), "30d");

	private static final long deleteCycleMillis = StrDateUtils.stringToMillis(deleteCycleString);
	private static final long deleteAgeMillis = StrDateUtils.stringToMillis(deleteAgeString);

	private static ScheduledExecutorService schedExec = null;

	static{
		if(deleteOldEntries){
			schedExec = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = Executors.defaultThreadFactory().newThread(r);
					t.setName("Persistent Map reaper; cycle time "+deleteCycleString+" age "+deleteAgeString);
					return t;
				}
			});
			
			// The first sweep runs one cycle after class load and then once every cycle. The catch
			// is needed because a scheduled task that throws loses all its later runs.
			schedExec.scheduleAtFixedRate(new Runnable() {
				public void run() {
					try {
						deleteAgedPersistentMapEntries();
					} catch (Exception e) {
						logger.error("Error removing old persistent map entries", e);
					}
				}
			}, deleteCycleMillis, deleteCycleMillis, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * The cutoff is now minus the age. With an age of 1000 ms at now = 5000, an entry stamped 3999
	 * is deleted and one stamped 4000 is kept, since the query uses strictly less than.
	 */
	private static void deleteAgedPersistentMapEntries(){
		long now = System.currentTimeMillis();
		GregorianCalendar notOlderThan = new GregorianCalendar();
		notOlderThan.setTimeInMillis(now - deleteAgeMillis);
		logger.debug("Removing persistent maps entries older than "+new Date(now - deleteAgeMillis));
		EntityManager em = JpaUtil.getReportUtil().getIsolatedEm();
		em.getTransaction().begin();
		Query q = em.createNamedQuery("deleteAllPersistentMapEntriesByOlderThan");
		q.setParameter("timestamp", notOlderThan);
		q.executeUpdate();
		em.getTransaction().commit();
		em.close();
	}

	/**
	 * Returns the value, or null when the key is absent. A failure is rolled back and logged, and
	 * it also returns null instead of throwing.
	 */
	public static String get(String namespace, String key) {
		validateNamespaceAndKey(namespace, key);

		PersistentMapEntry pme = null;
	    EntityManager em = JpaUtil.getReportUtil().getIsolatedEm();
	    em.getTransaction().begin();
	    try {
	    	pme = em.find(PersistentMapEntry.class, makePrimaryKey(namespace, key));
	    	// Calling touch on the managed entity makes the commit write a fresh timestamp, so an
	    	// entry that is read is not reaped.
	    	if (pme != null)pme.touch();
	    	em.getTransaction().commit();
	    } catch (Exception e) {
	    	em.getTransaction().rollback();	    	
    		logger.error("Error getting", e);	    	
	    }
		em.close();
		
		if(logger.isDebugEnabled()){
			logger.debug("get("+namespace+","+key+") = "+pme);
		}
		
		return pme == null ? null : pme.getValue();
	}

	/**
	 * Returns the previous value, or null when the key was new; an exception rolls back and is
	 * thrown to the caller.
	 */
	public synchronized static String put(String namespace, String key, String value) {
		validateNamespaceAndKey(namespace, key);

		String previousValue = null;
	    EntityManager em = JpaUtil.getReportUtil().getIsolatedEm();
	    em.getTransaction().begin();

	    try{
	    	PersistentMapEntry existing = em.find(PersistentMapEntry.class, makePrimaryKey(namespace, key));
	    	// Example: put(ns, k, v) on a new key persists an entry and returns null. A second
	    	// put(ns, k, w) updates the managed entity in place and returns v.
	    	if (existing != null) {
				previousValue = existing.getValue();
				existing.setValue(value);
			} else {
				PersistentMapEntry pme = new PersistentMapEntry(namespace, key, value);
		    	em.persist(pme);
			}
			em.getTransaction().commit();
	    }
	    catch(Exception e){
	    	// Rolls back only while the transaction is still active, since a failed commit may
	    	// already have ended it; the EntityManager is closed before the exception is rethrown.
	    	if (em.getTransaction().isActive()) em.getTransaction().rollback();
	    	em.close();
	    	throw e;
	    }
	    em.close();
		if(logger.isDebugEnabled()){
			logger.debug("put("+namespace+","+key+") = "+value);
		}

		return previousValue;
	}

	/**
	 * Deletes the entry if present and returns its old value. A missing key commits an empty
	 * transaction and returns null. Errors are rolled back and rethrown, as in put.
	 */
	public synchronized static String remove(String namespace, String key) {
		validateNamespaceAndKey(namespace, key);

		String previousValue = null;
	    EntityManager em = JpaUtil.getReportUtil().getIsolatedEm();
	    em.getTransaction().begin();
	    try{
	    	PersistentMapEntry existing = em.find(PersistentMapEntry.class, makePrimaryKey(namespace, key));
	    	if (existing != null) {
				previousValue = existing.getValue();
				em.remove(existing);
			}
			em.getTransaction().commit();
			if(logger.isDebugEnabled()){
				logger.debug("removed ("+namespace+","+key+") = "+previousValue);
			}
	    }
	    catch(Exception e){
	    	if (em.getTransaction().isActive()) em.getTransaction().rollback();
	    	em.close();
	    	throw e;
	    }
	    em.close();
		return previousValue;
	}

	/**
	 * Returns every key and value in the namespace in a TreeMap, so keys come back sorted. It
	 * stamps each loaded entry so the commit refreshes its timestamp; an unknown namespace yields
	 * an empty map.
	 */
	public synchronized static Map<String, String> getAll(String namespace) {
	    validateLegal("namespace", namespace);

	    EntityManager em = JpaUtil.getReportUtil().getIsolatedEm();

	    em.getTransaction().begin();
	    Query q = em.createNamedQuery("getAllPersistentMapEntriesByNamespace");
		q.setParameter("namespace",namespace);
		List<PersistentMapEntry> pmes = q.getResultList();
		Map<String,String> map = new TreeMap<String, String>();
		for(PersistentMapEntry pme:pmes){
			map.put(pme.getPk().getKey(),pme.getValue());
			pme.touch();
		}
	    em.getTransaction().commit();
		
		em.close();
		return map;
	}

	private static void validateNamespaceAndKey(String namespace, String key) {
		validateLegal("namespace", namespace);
		validateLegal("key", key);
	}

	/**
	 * Null and empty strings are rejected with an IllegalArgumentException naming the argument,
	 * before any EntityManager is opened.
	 */
	private static void validateLegal(String tag, String s) {
		if (StrUtil.isEmpty(s))
		throw new IllegalArgumentException(tag+" must not be empty or null");
	}

	private static PersistentMapPK makePrimaryKey(String namespace, String key) {
		return new PersistentMapPK(namespace, key);
	}
}
