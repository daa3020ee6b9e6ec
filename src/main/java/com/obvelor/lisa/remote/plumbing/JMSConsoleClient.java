/*
 * Connects the console to the broker once, subscribes to the notification topic, and passes each
 * ObjectMessage carrying a Notification to the listener set at that moment. The connection and the
 * listener are static and shared by every caller. Messages that arrive while no listener is set
 * are dropped.
 */
package com.obvelor.lisa.remote.plumbing;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The console's connection to the broker: it receives the notifications published on
 * JMSConnectionConstants.NOTIFICATION_TOPIC and hands them to the listener set.
 */
public final class JMSConsoleClient {

    private static final Log log = LogFactory.getLog(JMSConsoleClient.class);

    private static Connection connection;
    private static volatile INotificationListener solrListener;

    private JMSConsoleClient() {
    }

    /**
     * Connects to the broker and subscribes to the notification topic. Failures are logged; the
     * console then simply gets no notifications.
     *
     * @param brokerUrl the broker URL
     */
    public static synchronized void initSolrConnection(String brokerUrl) {
        // Only a successful connect stores the connection, so after a failure a later call tries
        // again.
        if (connection != null) {
            return;
        }
        try {
            ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl);
            factory.setTrustAllPackages(false);
            // ObjectMessage.getObject in dispatch only deserializes classes from these packages;
            // any other class surfaces there as a JMSException and is logged.
            factory.setTrustedPackages(java.util.Arrays.asList("com.obvelor.lisa.remote.plumbing", "java.lang", "java.util"));
            Connection c = factory.createConnection();
            Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = session.createTopic(JMSConnectionConstants.NOTIFICATION_TOPIC);
            MessageConsumer consumer = session.createConsumer(topic);
            consumer.setMessageListener(new MessageListener() {
                public void onMessage(Message message) {
                    dispatch(message);
                }
            });
            // Delivery starts only after the message listener is attached, so no message can
            // arrive before dispatch is in place.
            c.start();
            connection = c;
            log.info("Console connected to broker " + brokerUrl);
        } catch (JMSException e) {
            log.error("Couldn't connect the console to broker " + brokerUrl, e);
        }
    }

    /**
     * @param listener receives the notifications from now on
     */
    public static void setSolrNotificationListener(INotificationListener listener) {
        solrListener = listener;
    }

    private static void dispatch(Message message) {
        // Reading the volatile field once keeps the null check and the call on the same listener
        // if another thread replaces it meanwhile.
        INotificationListener listener = solrListener;
        if (listener == null || !(message instanceof ObjectMessage)) {
            return;
        }
        try {
            Object o = ((ObjectMessage) message).getObject();
            // Objects of any other type are ignored without a log entry.
            if (o instanceof Notification) {
                listener.onNotificationReceived((Notification) o);
            }
        } catch (JMSException e) {
            log.warn("Unreadable notification message", e);
        }
    }
}
