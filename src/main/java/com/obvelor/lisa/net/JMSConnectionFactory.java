package com.obvelor.lisa.net;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TopicConnection;

import java.rmi.RemoteException;

/**
 * Provides local, remote and broker server connections to the JMS system and checks the state of JMS resources.
 */
public interface JMSConnectionFactory {

    /**
     * Returns the string name for the protocol that is used by remote JMS Connections in an RMI or JNDI based connection.
     * @return a key to be used to present a InitialContext for JMS communication creation or null if the implementation can only
     *         support JMSServerInfo.
     */
    public String getRemoteProtocol();

    /**
     * Gets a local connection to the JMS system which can provide a Topic or Queue instance. Some JMS implementations do not support
     * this and instead return resources from the JNDI connection only.
     * @return a TopicConnection or null if this is not supported
     * @throws JMSException if JMS cannot be started for some reason
     */
    public TopicConnection getLocalTopicConnection() throws JMSException;

    /**
     * Gets a local connection to the JMS system which can provide a Topic instance from a remote sites JMS instance. Some JMS
     * implementations do not support this and instead return resources from the JNDI connection only.
     * @param remoteAddress the address which desires remote access to the JMS connection factory, could be used to select which
     *            single connection to return if multiple sub-server instances of JMS are running separate connection factories.
     * @return a TopicConnection defined by the remote system or null if this is not supported
     * @throws JMSException if JMS cannot be started for some reason
     */
    public TopicConnection getRemoteTopicConnection(String remoteAddress) throws JMSException;

    /**
     * Gets a local connection to the JMS system which can provide a Queue instance. Some JMS implementations do not support this
     * and instead return resources from the JNDI connection only.
     * @return a QueueConnection or null if this is not supported
     * @throws JMSException if JMS cannot be started for some reason
     */
    public QueueConnection getLocalQueueConnection() throws JMSException;

    /**
     * Gets a local connection to the JMS system which can provide a Queue instance from a remote sites JMS instance. Some JMS
     * implementations do not support this and instead return resources from the JNDI connection only.
     * @param remoteAddress the address which desires remote access to the JMS connection factory, could be used to select which
     *            single connection to return if multiple sub-server instances of JMS are running separate connection factories.
     * @return a QueueConnection or null if this is not supported
     * @throws JMSException if JMS cannot be started for some reason
     */
    public QueueConnection getRemoteQueueConnection(String remoteAddress) throws JMSException;

    /**
     * Gets the Queue Connection from the Broker server.
     * @return
     *         TheQueueConnection
     * @throws RemoteException
     *             if the connection cannot be obtained
     */
    public QueueConnection getBrokerServerQueueConnection() throws RemoteException;

    /**
     * Gets the TopicConnection from the Broker server.
     * @return
     *         The Topic Connection.
     * @throws RemoteException
     *             if the connection cannot be obtained
     */
    public TopicConnection getBrokerServerTopicConnection() throws RemoteException;

    /**
     * Does the JMS Provider determine if the MessageProducer is valid?
     * @param producer the producer instance
     * @return true if the establishment of the MP is still valid (i.e., connection hasn't bounced, etc.)
     */
    public boolean isInValidState(MessageProducer producer);

    /**
     * Does the JMS Provider determine if the MessageConsumer is valid?
     * @param consumer the consumer instance
     * @return true if the establishment of the MC is still valid (i.e., connection hasn't bounced, etc.)
     */
    public boolean isInValidState(MessageConsumer consumer);

    /**
     * Does the JMS Provider determine if the Session is valid?
     * @param sess the session
     * @return true if the establishment of the Session is still valid (i.e., connection hasn't bounced, etc.)
     */
    public boolean isInValidState(Session sess);

    /**
     * Does the JMS Provider determine if the Queue is valid?
     * @param q the queue
     * @return true if the establishment of the Queue is still valid (i.e., connection hasn't bounced, etc.)
     */
    public boolean isInValidState(Queue q);

}
