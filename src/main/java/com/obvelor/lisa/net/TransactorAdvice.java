package com.obvelor.lisa.net;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.advice.TimeAdvice;

import java.util.Enumeration;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Time advice for the transactor; each one-minute observation is raised with broker statistics
 * appended, and the advice is neither auto-fixable nor shown to the user.
 */
public class TransactorAdvice extends TimeAdvice {

	private static final Log LOGGER = LogFactory.getLog(TransactorAdvice.class.getName());

	/** Longest wait for the broker statistics reply: one observation period (one minute). */
	private static final long STATS_REPLY_TIMEOUT_MS = 60000L;

	public TransactorAdvice() {
		super("Transactor");
		setCanAutoFix(false);
		setUserVisible(false);
	}

	/* (non-Javadoc)
	 * @see com.obvelor.util.advice.TimeAdvice#oneMinuteObservation(float)
	 */
	@Override
	public void oneMinuteObservation(float percent) {
		// If the broker query fails, amqStats returns null and the message ends in the text
		// "null".
		raise(makeMsg(percent) 
				+ " "+amqStats());
	}
	
	/* (non-Javadoc)
	 * @see com.obvelor.util.advice.TimeAdvice#getRecommendation()
	 */
	@Override
	public String getRecommendation() {
		return ModuleCore.resources.get("autogen.net.TransactorAdvice.str.0");
	}

	private String makeMsg(float percent) {
		return String.format(ModuleCore.resources.get("autogen.net.TransactorAdvice.str.1"), percent);
	}
	
	
	private String amqStats() {
			
		// Asks the broker for its statistics by sending an empty message to the broker statistics
		// queue with a temporary queue as reply-to, then reads the single map reply.
		ActiveMQFactory factory = new ActiveMQFactory();
	    try {
	        QueueConnection conn = factory.getLocalQueueConnection();
	        Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);

	    	TemporaryQueue queue = session.createTemporaryQueue();
	    	
	        MessageConsumer consumer = session.createConsumer(queue);
	        
	        Queue query = session.createQueue("ActiveMQ.Statistics.Broker");
	        MessageProducer producer = session.createProducer(query);
	        Message msg = session.createMessage();
	        msg.setJMSReplyTo(queue);
	        producer.send(msg);
	        
	        // Waits at most one observation period for the broker reply; if the statistics plugin
	        // never answers, the method gives up and returns null.
	        MapMessage reply = (MapMessage) consumer.receive(STATS_REPLY_TIMEOUT_MS);
	        if (reply == null) {
	        	LOGGER.error("No reply to AMQ stats query");
	        	producer.close();
	        	consumer.close();
	        	session.close();
	        	return null;
	        }
	        // A TreeMap gives a stable, name-sorted output, so successive reports can be compared
	        // line by line.
	        TreeMap<String, String> tm = new TreeMap<String, String>();
	        
	        // build a table of attribute/value
	        Enumeration<?> e = reply.getMapNames();
	        while(e.hasMoreElements()) {
	        	String name = e.nextElement().toString();
	        	Object value = reply.getObject(name);
	        	
	        	// the broker id is left out of the stats
	        	if ("brokerId".equals(name)) {
					continue;
				}
	        	
	        	tm.put(name, value == null ? null : value.toString());
	        }
	        
	        // A JMSException skips the closing, leaving the session open, and the method returns
	        // null.
	        producer.close();
	        consumer.close();
	        session.close();
	        
	        return tm.toString();
	    }
	    
	    catch(JMSException e) {
	    	LOGGER.error("Error getting AMQ stats", e);
	    }
	    
	    return null;

	 }
	

}
