/*
 * Queues incoming Solr notifications and feeds them to Solr one at a time from a background
 * thread. onNotificationReceived appends jobs to a shared synchronized list and drops a plain
 * index or update request when one of either kind is already waiting. The indexing thread takes
 * the head job only when the queue is not locked and Solr reports IDLE. Type 10 builds the index,
 * type 11 runs a delta import and can reset F4 or F21, type 12 purges and type 13 deletes an
 * agent. initialize must run first: until then InitialImport does nothing, and Lock/Unlock pause
 * draining without dropping jobs.
 */
package com.obvelor.lisa.pf;

import com.ca.ad.common.solr.LisaEmbeddedSolrServer;
import com.obvelor.lisa.remote.plumbing.INotificationListener;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.Notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PfPathJMSMessageListener implements INotificationListener {

	static Logger log = LoggerFactory.getLogger(PfPathJMSMessageListener.class);
	
    /**
     * Set once by initialize; while it is null, InitialImport returns without queuing anything.
     */
    private static PfPathJMSMessageListener instance = null;
    
    private Thread indexingThread = null;
    
    private static final long sleepingDuration = 5000;
    
    /**
     * Volatile so the indexing thread sees Lock and Unlock calls made from other threads on its
     * next pass.
     */
    private static volatile boolean queueLock = false; 

    /**
     * Only the first type 10 job processed triggers System.gc().
     */
    private static boolean firstImport = true;
    
    /**
     * Shared by caller threads, which only append in onNotificationReceived, and the indexing
     * thread, which alone removes. So the head read by get(0) is still the element that remove(0)
     * takes.
     */
    private volatile List<Notification> jobqueue = Collections.synchronizedList( new ArrayList<Notification>() );
	
	private PfPathJMSMessageListener () {
		
	}
	
	public static void Lock() {
		log.info("Locked job queue for Solr sync up...");
		queueLock = true;
	}
	
	public static void Unlock() {
		log.info("Unlocked job queue...");
		queueLock = false;
	}

	/**
	 * The loop never exits. It polls every 100 ms while the queue is empty, locked or Solr is not
	 * IDLE, and pauses 5000 ms after each job.
	 */
	private void startIndexingThread() {
		indexingThread = new Thread( new Runnable() {

			@Override
			public void run() {
				LisaEmbeddedSolrServer.State state = LisaEmbeddedSolrServer.State.UNKNOWN;
				
				Notification job = null;
				
				while ( true ) {
					
					if ( jobqueue.size() != 0 && queueLock == false ) {
					
						state = LisaEmbeddedSolrServer.getInstanceSolrServerPath().getIndexingState();
						
						// one job is taken per pass, and only while Solr is not indexing
						if ( state == LisaEmbeddedSolrServer.State.IDLE ) {
							job = jobqueue.get( 0 );
							jobqueue.remove( 0 );
							
							int jobType = job.getType();

							// Only the exact text "FULL" selects a full index; "" from
							// InitialImport, null or anything else runs a delta import.
							if ( jobType == 10 ) {
								log.info( "Solr: Create index");

								String shortDesc = job.getShort();

								if ( "FULL".equals( shortDesc ) ) {

									LisaEmbeddedSolrServer.getInstanceSolrServerPath().runFullIndex();

								} else {

									LisaEmbeddedSolrServer.getInstanceSolrServerPath().runDeltaIndex();
									
								}
								
								if ( firstImport ) {
									firstImport = false;
									System.gc();
								}
								
								try { Thread.sleep( sleepingDuration ); } catch ( Exception e ) { e.printStackTrace(); }
							} else if ( jobType == 11 ) {
								log.info( "Solr: Update index");

								LisaEmbeddedSolrServer.getInstanceSolrServerPath().runDeltaIndex();
								
								String shortDesc = job.getShort();
								if ( shortDesc != null && shortDesc.isEmpty() == false) {
									log.info("" + shortDesc);
								}
								
								String longDesc = job.getLong();
								// A reset needs a marker in the short text and a non-empty long
								// text, which is passed to setF4 or setF21 with the value "0".
								if ( shortDesc != null && (shortDesc.contains("F4=0") || shortDesc.contains("F21=0")) && longDesc != null && longDesc.isEmpty() == false) {
									
									// wait for the delta import to finish before updating the field
									while (LisaEmbeddedSolrServer.getInstanceSolrServerPath().getIndexingState() != LisaEmbeddedSolrServer.State.IDLE) {
										try { Thread.sleep(100); } catch (Exception e) {}
									}
									
									// If the short text holds both markers, only F4 is reset.
									if (shortDesc.contains("F4=0")) {
										log.info("Solr: Set F4=0");
										try { LisaEmbeddedSolrServer.getInstanceSolrServerPath().setF4(longDesc, "0"); } catch (Exception e) { log.error("Error in update: " + e.getMessage()); }
									} else if (shortDesc.contains("F21=0")) {
										log.info("Solr: Set F21=0");
										try { LisaEmbeddedSolrServer.getInstanceSolrServerPath().setF21(longDesc, "0"); } catch (Exception e) { log.error("Error in update: " + e.getMessage()); }									
									}
								}
								
								try { Thread.sleep( sleepingDuration ); } catch ( Exception e ) { e.printStackTrace(); }
								
							} else if ( jobType == 12 ) {
								
								// The payload is the keep time in days; a null payload skips the
								// purge but still waits 5000 ms.
								Long keepTimeInDays = (Long)job.getPayload();
								
								if ( keepTimeInDays != null ) {
									
									log.info("Solr: Purge index");

									LisaEmbeddedSolrServer.getInstanceSolrServerPath().purge(keepTimeInDays);
									
								}
								
								try { Thread.sleep( sleepingDuration ); } catch ( Exception e ) { e.printStackTrace(); }
							} else if ( jobType == 13 ) {
								log.info( "Solr: Purge index");

								String shortDesc = job.getShort();
								if ( shortDesc != null && shortDesc.isEmpty() == false) {
									log.info("" + shortDesc);
								}
								
								String longDesc = job.getLong();
								
								// The long text is passed through unchecked, even when null.
								LisaEmbeddedSolrServer.getInstanceSolrServerPath().deleteAgent(longDesc);
								
								try { Thread.sleep( sleepingDuration ); } catch ( Exception e ) { e.printStackTrace(); }
							}
							// Jumps straight to the next pass without the 100 ms wait. A job of
							// any other type has already been removed, so it is dropped.
							continue;
						}
						
						// BUSY and any other non-IDLE state both just wait 100 ms and retry,
						// leaving the job queued.
						if ( state == LisaEmbeddedSolrServer.State.BUSY ) {
							try { Thread.sleep( 100 ); } catch ( Exception e ) { e.printStackTrace(); }
							continue;
						}
						
						try { Thread.sleep( 100 ); } catch ( Exception e ) { e.printStackTrace(); }
						continue;
					}
					
					try { Thread.sleep( 100 ); } catch ( Exception e ) { e.printStackTrace(); }
				}
				
			}} );
		indexingThread.start();
	}
	
	public static void InitialImport( boolean isFull ) {
		if ( instance == null ) return;
		
		Notification n = null;
		if ( isFull == true ) {
			n = new Notification( 10, "FULL" );
		} else {
			n = new Notification( 10, "" );
		}
		instance.onNotificationReceived(n);	
	}
	
	/**
	 * Later calls are ignored, including calls with a different brokerUrl. The thread starts
	 * before the listener is registered, so it is running when the first notification arrives.
	 */
	public static void initialize( String brokerUrl ) {

		if ( instance == null ) {
			instance = new PfPathJMSMessageListener();
			instance.startIndexingThread();
			JMSConsoleClient.initSolrConnection( brokerUrl + "?daemon=true" );
			JMSConsoleClient.setSolrNotificationListener( instance );
		}
	}
	
	
	/**
	 * Linear scan of the list; returns true on the first job whose type equals flag.
	 */
	private boolean ContainsJob ( List<Notification> list, int flag ) {
		
		for ( Notification n : list ) {
			if ( n.getType() == flag ) {
				return true;
			}
		}	
		
		return false;
	}

	/**
	 * Synchronized so that the check and the add in each branch stay together across caller
	 * threads. Example: with [10] queued, an incoming plain 11 is dropped, because the queued
	 * delta or full run already covers it. Types 12 and 13 are always appended, and other types
	 * are ignored.
	 */
	@Override
	public synchronized void onNotificationReceived( Notification notification ) {
		
		if ( notification.getType() == 10 ) {
			
			// If there is FULL import or there is DELTA, do not add FULL
			if ( ContainsJob (jobqueue , 10) == false 
					&& ContainsJob (jobqueue , 11) == false) {
				jobqueue.add( notification );
			}
		} else if ( notification.getType() == 11 ) {
			
			// F4 and F21 resets bypass de-duplication; other updates are merged.
			// getShort() must be non-null here once getLong() is non-null and non-empty, or this
			// throws.
			if ( notification.getLong() != null && (notification.getShort().contains("F4=0") || notification.getShort().contains("F21=0")) && notification.getLong().isEmpty() == false) {
				
				jobqueue.add( notification );
				
			} else {
				// If there is FULL import or there is DELTA, do not add DELTA
				if ( ContainsJob (jobqueue , 10) == false 
						&& ContainsJob (jobqueue , 11) == false) {
					jobqueue.add( notification );
				}
			}
		} else if ( notification.getType() == 12 ) {
			jobqueue.add( notification);
		} else if ( notification.getType() == 13 ) {
			jobqueue.add( notification);
		}
	}
}
