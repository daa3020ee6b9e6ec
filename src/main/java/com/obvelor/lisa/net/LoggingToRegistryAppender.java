/*
 * Log4j appender that sends each formatted event to the test registry, tagged with this VM's
 * primary service name. Both are fetched lazily on append, so events logged before a registry
 * exists are dropped.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.test.Environment;

import java.rmi.RemoteException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * <p>LOG4J Appender that writes logs to the TestRegistry</p>
 * 
 */
public class LoggingToRegistryAppender extends AppenderSkeleton {

    /**
     * Volatile and looked up again on each append while null, since Environment may return no
     * registry when the appender is built.
     */
    private volatile TestRegistry tr = Environment.getTestRegistry();
    
    /**
     * Our primary name, looked up on the first append.
     */
    ServiceName primaryName;
    
	/* (non-Javadoc)
	 * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
	 */
	@Override
	protected void append(LoggingEvent loggingEvent) {
        // When the app id is 3, events are dropped before any registry lookup.
        if (Environment.getAppId() == 3) {
        	return;
        }
	    if (tr == null) {
	        tr = Environment.getTestRegistry();
	    }
		if (tr == null) {
			return;
		}
		// Can stay null until NetConstants has a primary name; it is cached once found.
		if (primaryName == null) {
			primaryName = NetConstants.getOurPrimaryName();
		}
		String formattedMessage = this.layout.format(loggingEvent);
		try {
			tr.logMessage(primaryName,formattedMessage);
		} catch (RemoteException e) {
			// Printed rather than logged, so a send failure is not fed back into this appender.
			e.printStackTrace();
		}

	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.Appender#close()
	 */
	public void close() {

	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.Appender#requiresLayout()
	 */
	public boolean requiresLayout() {
		return true;
	}

}
