package com.obvelor.lisa.net;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.ConcurrentReferenceHashMap;
import com.obvelor.util.ExceptionUtils;
import com.obvelor.util.StrUtil;

import java.lang.ref.SoftReference;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * handles requests from remote clients on the server side. Its main loop is to pick up a request, possibly wait for a
 * permit from a semaphore, and then asynchronously dispatch the request to an executor service
 *
 */
public class ServerRequestHandler implements Runnable {

    private static final Log                                      LOG                     = LogFactory
            .getLog(ServerRequestHandler.class.getName());

    // the number of requests processed at the same time on the server
    protected static final int                                    THREADS                 = StrUtil.safeIntValue(
                                                                                                  System.getProperty("lisa.net.threads"),
                                                                                                  20);

    // the semaphore that guards the threads. We use the semaphore so we can stop trying to receive
    // new messages while we're waiting on a server call to finish
    private static final java.util.concurrent.Semaphore   threadSem               = new java.util.concurrent.Semaphore(
                                                                                                                       THREADS);

    /**
     * Guards the updates that touch several target maps, so registration and removal each appear
     * as one step to one another. Lookups read the concurrent maps without taking it.
     */
    private static final Lock                             targetMapsLock          = new ReentrantLock();
    /**
     * Defaults to true. When off, a registered target is held only by its soft reference and the
     * weak colocated entry, so the collector may clear it and later requests for it get a
     * RemoteException from locateTarget.
     */
    private static final boolean                          keepHardRefsToServers   = StrUtil.safeBooleanValue(
                                                                                      System.getProperty("lisa.net.hardRefs"),
                                                                                      true);

    /**
     * Holds the dispatch handlers. startRemoteServer adds exactly one.
     */
    private static final List<ServerRequestHandler>       instances               = new ArrayList<ServerRequestHandler>(
                                                                                                                       20);
    private static final AtomicInteger                    count                   = new AtomicInteger();

    // registered targets, held by soft references
    private static Map<String, SoftReference<LisaServerObject>>        softTargets             = new java.util.concurrent.ConcurrentHashMap<String, java.lang.ref.SoftReference<LisaServerObject>>();

    // targets scheduled for removal, still reachable by late requests. Only added to in removeTarget()
    private static Map<String, SoftReference<LisaServerObject>>        dyingTargets            = new java.util.concurrent.ConcurrentHashMap<String, java.lang.ref.SoftReference<LisaServerObject>>();

    /**
     * Strong references that keep targets alive while keepHardRefsToServers is on. An entry stays
     * until removeTargetNow, so during the removal delay locateTarget still finds the target here
     * first.
     */
    private static Map<String, LisaServerObject>                       hardTargets             = new java.util.concurrent.ConcurrentHashMap<String, LisaServerObject>();

    // colocated targets. Used to reverse lookup 'this' when called from a colocated service. Held in
    // weak refs so we don't have refs hanging around that don't get cleaned up.
    private static Map<String, LisaServerObject>                       colocated               = new ConcurrentReferenceHashMap(
                                                                                                                                1024,
                                                                                                                                com.obvelor.util.ConcurrentReferenceHashMap.ReferenceType.WEAK,
                                                                                                                                com.obvelor.util.ConcurrentReferenceHashMap.ReferenceType.WEAK);

    // broker connection shared by the handlers
    private static QueueConnection                                     connection;

    // executor that received requests are processed on
    private static ExecutorService                                     executor                = Executors
                                                                                                       .newCachedThreadPool(new ThreadFactory() {
                                                                                                           public Thread newThread(
                                                                                                                   final Runnable r) {
                                                                                                               // Each pooled thread runs its worker wrapped so that
                                                                                                               // closeReplySession runs when the thread itself
                                                                                                               // ends, e.g. when the cached pool retires it after
                                                                                                               // idling, closing that thread's reply session.
                                                                                                               Thread th = Executors
                                                                                                                       .defaultThreadFactory()
                                                                                                                       .newThread(
                                                                                                                               new Runnable() {
                                                                                                                                   public void run() {
                                                                                                                                       try {
                                                                                                                                           r.run();
                                                                                                                                       }
                                                                                                                                       finally {
                                                                                                                                           closeReplySession();
                                                                                                                                       }
                                                                                                                                   }
                                                                                                                               });
                                                                                                               // Names run ServerRequestResponder 1, 2, 3 and so on
                                                                                                               // across the whole process; count is never reset.
                                                                                                               th.setName("ServerRequestResponder "
                                                                                                                       + count.incrementAndGet());
                                                                                                               return th;
                                                                                                           }

                                                                                                       });

    // scheduled executor service for reaping
    private static ScheduledExecutorService                            reaper                  = Executors
                                                                                                       .newScheduledThreadPool(1);

    /**
     * Initialized from the static connection when the instance is built, so a handler may only be
     * constructed after startRemoteServer has assigned connection. serverThreadFactory is called
     * only from there, after that assignment.
     */
    private QueueSession                                               session                 = connection
                                                                                                       .createQueueSession(
                                                                                                               false,
                                                                                                               QueueSession.AUTO_ACKNOWLEDGE);

    // receiver that we get messages from, remote clients put work here
    private QueueReceiver                                              receiver;

    /**
     * Registers obj under its service name. A name already in softTargets is rejected with
     * RemoteException before any map is changed. The first object registered in the process also
     * sets the primary name.
     */
    public static void registerTarget(LisaServerObject obj) throws RemoteException {
        if (!NetConstants.isPrimaryNameSet()) {
            NetConstants.setOurPrimaryName(obj.getServiceName());
        }
        // Connects and starts the dispatcher on first use. Later calls return at once because
        // connection is already set.
        startRemoteServer();

        ServiceName sn = obj.getServiceName();
        String serviceRegistrationName = sn.getName();

        targetMapsLock.lock();
        try {
            // if it is already contained in the map, something is really wrong
            if (softTargets.containsKey(serviceRegistrationName)) {
                throw new RemoteException(
                        ModuleCore.resources
                                .get("autogen.net.ServerRequestHandler.str.1", new Object[] { sn }));
            }
            // add to the targets to service client requests
            softTargets.put(serviceRegistrationName, new SoftReference<LisaServerObject>(obj));
            // While this strong reference exists, the weak colocated entry added below cannot be
            // cleared.
            if (keepHardRefsToServers) {
                hardTargets.put(serviceRegistrationName, obj);
            }
            // add it to the colocated list, so we can service local colocated callbacks
            colocated.put(serviceRegistrationName, obj);
        }
        finally {
            targetMapsLock.unlock();
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("Registered service of class " + obj.getClass().getName() + " named " + sn);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(knownTargets());
        }
    }

    /**
     * convenience access to the current request user. Only valid during processing of a request
     */
    public static User getCurrentRequestUser() {
        return LisaSecurityManager.getCurrentUser();
    }

    /**
     * Snapshot of the live targets. Entries whose soft reference was cleared are skipped, so the
     * list can be shorter than softTargets.
     */
    static List<LisaServerObject> getTargets() {
        List<LisaServerObject> list = new ArrayList<LisaServerObject>();
        for (SoftReference<LisaServerObject> ref : softTargets.values()) {
            LisaServerObject lso = ref.get();
            if (lso != null) {
                list.add(lso);
            }
        }

        return list;
    }

    /**
     * Local lookup: colocated first, then softTargets, never the dying targets. The name
     * brokerServices always yields null, as does a name whose soft reference was cleared.
     */
    static LisaServerObject lookupServerObject(ServiceName sn) {
        LisaServerObject lso = null;
        if (!sn.getName().equals("brokerServices")) {
            lso = colocated.get(sn.getName());
            if (lso != null) {
                return lso;
            }
            SoftReference<LisaServerObject> softReference = softTargets.get(sn.getName());
            if (softReference != null) {
                return softReference.get();
            }
        }
        return null;
    }

    /**
     * unregister a target (when it is being shutdown). The final removal is deferred by
     * Transporter.IDLE_TIME_MILLIS so that late requests can still reach the target.
     */
    public static void removeTarget(LisaServerObject target) throws RemoteException {
        removeTarget(target, false);
    }

    /**
     * unregister a target, right away if doItNow is set, otherwise after Transporter.IDLE_TIME_MILLIS.
     */
    public static void removeTarget(LisaServerObject target, boolean doItNow) throws RemoteException {
        // Without a service name there is no key in the maps, so the call does nothing.
        final ServiceName serviceName = target.getServiceName();
        if (serviceName == null) {
            return;
        }
        String serviceRegistrationName = serviceName.getName();

        if (LOG.isInfoEnabled()) {
            LOG.info("Scheduling removal of " + serviceName);
        }

        targetMapsLock.lock();
        try {
            // The target leaves softTargets at once, so a new registration under the same name may
            // follow immediately. It moves to dyingTargets only while its referent is still alive;
            // a cleared reference is simply dropped.
            SoftReference<LisaServerObject> lsoRef = softTargets.remove(serviceRegistrationName);
            // put the target in the dying targets list for a little while, since there can easily be
            // odd-ball late requests coming in
            if (lsoRef != null && lsoRef.get() != null) {
                dyingTargets.put(serviceRegistrationName, lsoRef);
            }
        }
        finally {
            targetMapsLock.unlock();
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("telltale stack trace, not an error. Removing " + serviceName + " "
                    + ExceptionUtils.exceptionToString(new Exception()));
        }

        // With doItNow the remaining entries go on this thread. Otherwise the single reaper thread
        // removes them after Transporter.IDLE_TIME_MILLIS.
        if (doItNow) {
            removeTargetNow(serviceName);
        }
        else {
            // schedule the removal to occur a little later
            reaper.schedule(new Runnable() {
                public void run() {
                    removeTargetNow(serviceName);
                }
            }, Transporter.IDLE_TIME_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Final removal step. If the name was registered again meanwhile, the colocated and hard
     * entries belong to the new target and are kept. The dying entry is dropped in either case.
     */
    private static void removeTargetNow(ServiceName serviceName) {
        String registrationName = serviceName.getName();

        SoftReference<LisaServerObject> removed = null;

        targetMapsLock.lock();
        try {
            // a target registered again under this name keeps its entries
            if (!softTargets.containsKey(registrationName)) {
                colocated.remove(registrationName);
                if (keepHardRefsToServers) {
                    hardTargets.remove(registrationName);
                }
            }
            // drop the target from the dying targets list
            removed = dyingTargets.remove(registrationName);
        }
        finally {
            targetMapsLock.unlock();
        }
        if (removed != null && LOG.isInfoEnabled()) {
            LOG.info("removed " + serviceName);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("After removal: " + knownTargets());
        }
    }

    /**
     * connect to the broker and kick off the message processing thread, unless that is already done.
     */
    private synchronized static void startRemoteServer() throws RemoteException {
        startRemoteServer(null);
    }

    private synchronized static void startRemoteServer(JMSConnectionFactory cf) throws RemoteException {
        // Idempotent. Synchronized so that concurrent first registrations connect only once.
        if (connection != null) {
            return;
        }
        try {
            // cf, when given, is used instead of the factory from NetConstants. connection must be
            // assigned before the handler below is built, because its session field reads it.
            connection = cf != null ? cf.getBrokerServerQueueConnection() : NetConstants.getConnectionFactory()
                    .getBrokerServerQueueConnection();

            // spawn a server dispatch thread
            instances.add(serverThreadFactory(1));

            // bring up broker services
            BrokerServices.init();
        }
        catch (JMSException jex) {
            // On failure the partly made connection is closed, with errors on close ignored, and
            // connection is reset to null so a later registration retries from the start.
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception ex) {
            }
            connection = null;
            throw new RemoteException(ModuleCore.resources.get(
                    "autogen.net.ServerRequestHandler.str.2", new String[] { jex.getMessage() }), jex);
        }
    }

    /**
     * The dispatcher is a daemon thread, so it does not keep the JVM running. i is used only in
     * the thread name.
     */
    private static ServerRequestHandler serverThreadFactory(int i) throws JMSException, RemoteException {
        ServerRequestHandler srh = new ServerRequestHandler();
        Thread t = new Thread(srh);
        t.setDaemon(true);
        t.setName("ServerRequestHandler-" + i);
        t.start();
        return srh;
    }

    // one reply session per responder thread
    private static ThreadLocal<QueueSession> queueSessionForReplyThread = new ThreadLocal<QueueSession>() {
                                                                            @Override
                                                                            protected synchronized QueueSession initialValue() {
                                                                                try {
                                                                                    return connection
                                                                                            .createQueueSession(
                                                                                                    false,
                                                                                                    QueueSession.AUTO_ACKNOWLEDGE);
                                                                                }
                                                                                catch (JMSException e) {
                                                                                    throw new RuntimeException(e);
                                                                                }
                                                                            }
                                                                        };

    // close the reply session of the current responder thread when the thread ends
    private static void closeReplySession() {
        // Errors on close are ignored. remove() always clears this thread's entry, even when close
        // fails.
        try {
            queueSessionForReplyThread.get().close();
        }
        catch (Exception e) {
        }
        finally {
            queueSessionForReplyThread.remove();
        }
    }

    //
    // listen on the request queue
    //
    public ServerRequestHandler() throws JMSException, RemoteException {
        // All handlers consume the same RMI.request queue, so the broker hands each request to
        // only one of them.
        Queue requestQueue = session.createQueue("RMI.request");
        receiver = session.createReceiver(requestQueue);
    }

    // the dispatch loop. After each received message we wait for a semaphore permit before
    // handing it to the executor, so at most THREADS requests are processed at once and we
    // don't pick up the next message until a slot is free.
    //
    public void run() {
        // The message is received before a permit is taken. With all THREADS slots busy, one
        // received message therefore waits in this thread. Any error other than
        // IllegalStateException is logged, and the loop starts over with a new receive.
        while (true) {// main loop
            try {
                while (true) {// inner loop - processing messages
                    LOG.trace("Waiting for message...");
                    // Blocks with no timeout until a message arrives or the consumer is closed.
                    final Message msg = receiver.receive();
                    if (LOG.isTraceEnabled()) {
                        LOG.trace(traceMessage(msg));
                    }

                    final String jmsMessageID = msg.getJMSMessageID();

                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Got request message, acquiring sem " + jmsMessageID + " "
                                + threadSem.availablePermits());
                    }

                    // wait for a free slot
                    threadSem.acquire();

                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Submitting server request " + jmsMessageID);
                    }
                    // The permit is released in the task's finally, so every submitted request
                    // gives back its slot whether processing succeeds, fails or throws.
                    executor.submit(new Runnable() {
                        public void run() {
                            try {
                                processRMIMessage(msg);
                            }
                            catch (Throwable th) {
                                LOG.error("Could not process message?", th);
                            }
                            finally {
                                threadSem.release();
                                if (LOG.isTraceEnabled()) {
                                    LOG.trace("released semaphore mid " + jmsMessageID);
                                }
                            }
                        }
                    });

                }// inner loop

            }
            catch (javax.jms.IllegalStateException e) {
                // the consumer is closed (the connection went at shutdown): it never receives again
                return;
            }
            catch (Throwable e) {
                LOG.error("Could not fetch a message from QUEUE: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Builds a trace dump: the message, its properties sorted by name through the TreeMap, and the
     * body of text or object messages. Every property is read as a string.
     */
    private String traceMessage(Message msg) throws JMSException, javax.jms.JMSException {
        StringBuilder sb = new StringBuilder();

        sb.append(ModuleCore.resources.get("autogen.net.ServerRequestHandler.str.4", new Object[] { msg }));

        Enumeration<String> e = msg.getPropertyNames();
        Map<String, String> props = new java.util.TreeMap<String, String>();
        while (e.hasMoreElements()) {
            String p = e.nextElement();
            props.put(p, msg.getStringProperty(p));
        }
        sb.append(ModuleCore.resources.get("autogen.net.ServerRequestHandler.str.5", new Object[] { props }));

        if (msg instanceof TextMessage) {
            sb.append(ModuleCore.resources.get("autogen.net.ServerRequestHandler.str.6",
                    new String[] { ((TextMessage) msg).getText() }));
        }
        else if (msg instanceof ObjectMessage) {
            sb.append(ModuleCore.resources.get("autogen.net.ServerRequestHandler.str.6",
                    new Object[] { ((ObjectMessage) msg).getObject() }));
        }
        return sb.toString();
    }

    // process the message. Send back the return value or the error, unless the call is async
    // or no reply destination was given.
    //
    private void processRMIMessage(Message message) {
        RemoteExecBase code = null;
        // mid starts as placeholder text so the error log has a value when decoding fails before
        // the message ID is read.
        String mid = ModuleCore.resources.get("autogen.history.HistoryWriteSupport.str.0", new String[] {});
        try {
            // setup the security token, so this sub-thread can pick it up
            String securityToken = message.getStringProperty("iTKO_UST");
            // Set for each message and cleared in finally, because executor threads are reused for
            // other users' requests.
            LisaSecurityManager.setCurrentSecurityToken(securityToken);

            // decode the command object
            code = (RemoteExecBase) MessageHandler.getObjectFromMessage(message);
            mid = message.getJMSMessageID();
            String cid = message.getJMSCorrelationID();
            if (LOG.isTraceEnabled()) {
                LOG.trace("process RMI message: Request mid: " + mid + " cid:" + cid + "]: " + code.getCode());
            }
            LisaServerObject target = locateTarget(message, code);

            if (LOG.isTraceEnabled()) {
                LOG.trace("Invoking for mid " + mid + "  code " + code.getCode() + " target " + target);
            }
            // execute the command on the target
            try {
                code.execute(target);
            }
            catch (Throwable th) {
                LOG.error("Failed invoking target for mid " + mid, th);
                // Logged here with the mid, then rethrown so the outer handler sends the error
                // back to the client.
                throw th;
            }

            if (LOG.isTraceEnabled()) {
                LOG.trace("Invoked OK, mid " + mid);
            }

            // On success, replies go out only for synchronous calls whose message names a reply
            // destination. Async calls get nothing.
            if (!code.isAsync()) {
                // the client _requested_ a reply
                if (message.getJMSReplyTo() != null) {
                    if (LOG.isTraceEnabled()) {
                        String tos = (code.getReturn() == null) ? "null" : code.getReturn().toString();
                        LOG.trace("Response to " + "[" + cid + "]: " + tos);
                    }
                    sendMessage(code, mid, message, code.getReturn());
                }
            }
        }
        catch (Throwable ex) {
            // either we had a problem sending the message, or we had a problem on the way in
            LOG.error("Caught throwable sending message for mid "
                    + mid
                    + " code: "
                    + ((code == null) ? ModuleCore.resources.get(
                            "autogen.net.MessageHandler.str.2", new String[] {}) : code.getCode()) + " message "
                    + ex.getMessage(), ex);
            try {
                LOG.error("Message " + traceMessage(message));
            }
            catch (Exception e) {
                LOG.error("Error decoding message, this is really hosed!", e);
            }

            // An error reply is sent unless the call is known to be async. With code null the
            // async flag is unknown, so a reply is attempted. A RemoteException is sent as is;
            // anything else is wrapped in one with the cause attached.
            if (code == null || !code.isAsync()) {
                try {
                    RemoteException ret;
                    if (ex instanceof RemoteException) {
                        ret = (RemoteException) ex;
                    }
                    else {
                        // alright, package up the exception as an exception that can be thrown to the client
                        ret = new RemoteException(
                                ModuleCore.resources.get("autogen.net.ServerRequestHandler.str.7",
                                        new String[] { ex.getMessage() }), ex);

                    }
                    // send the exception back to the client
                    sendMessage(code, "", message, ret);
                }
                catch (Exception exx) {
                    LOG.error("Could not deliver error message: " + exx.getMessage(), exx);
                }
            }
            else {
                LOG.error("Could not process message: " + ex.getMessage(), ex);
            }
        }
        finally {
            // clean up the token, so the thread doesn't accidentally maintain access to the original user
            LisaSecurityManager.setCurrentSecurityToken(null);
        }
    }

    /**
     * Lookup order is hardTargets, softTargets, then dyingTargets for targets inside the removal
     * delay. A miss in all three logs the sender and client stack when present, then throws
     * RemoteException, which processRMIMessage sends back to the client.
     */
    private LisaServerObject locateTarget(Message message, RemoteExecBase code) throws JMSException, RemoteException {
        // find the target for the request
        String serviceRegistrationName = code.getTarget().getName();
        
        LisaServerObject target = null;
        if (keepHardRefsToServers) {
            target = hardTargets.get(serviceRegistrationName);
            if (target != null) {
                return target;
            }
        }
        SoftReference<LisaServerObject> targetRef = softTargets.get(serviceRegistrationName);
        target = targetRef == null ?null:targetRef.get();
                
        // not among the live targets, it may be in the middle of being removed
        if (target == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Couldn't find '" + serviceRegistrationName + "' on first attempt, checking dying targets"
                        + knownTargets());
            }
            // check the dying targets bucket
            targetRef = dyingTargets.get(serviceRegistrationName);
            target =  targetRef == null ?null:targetRef.get();
            
            // if it is still missing, we have some kind of problem, LOG that it 
            // isn't found
            if (target == null) {
                String warningMsg = ModuleCore.resources.get(
                        "autogen.net.ServerRequestHandler.str.8", new Object[] { code.getTarget(),
                                code.getCode(), knownTargets() });
                LOG.warn(warningMsg);
                String sender = message.getStringProperty("iTKO_Sender");
                if (sender != null) {
                    LOG.warn("Sender: " + sender);
                }
                String clientSideStack = message.getStringProperty("ClientSideStack");
                if (clientSideStack != null) {
                    LOG.info("Client side stack: " + clientSideStack);
                }
                throw new RemoteException(warningMsg, null);
            }
        }
        return target;
    }

    // send a reply
    private void sendMessage(RemoteExecBase rob, String mid, Message request, Object o) throws RuntimeException,
            JMSException, RemoteException {
        // The producer has no fixed destination; each request's reply-to queue is given at send
        // time.
        MessageProducer producer =  queueSessionForReplyThread.get().createProducer(null);
        // Replies expire after MESSAGE_EXPIRY_MS only when EXPIRE_MESSAGES is set. Otherwise they
        // never expire.
        if (NetConstants.EXPIRE_MESSAGES) {
            producer.setTimeToLive(NetConstants.MESSAGE_EXPIRY_MS);
        }

        Message response;
        try {
            // With rob null, i.e. the request could not be decoded, the DEFAULT format is used.
            response = MessageHandler.makeObjectMessage(rob == null ? RemoteExecBase.MessageFormat.DEFAULT : rob
                    .getMessageFormat(), queueSessionForReplyThread.get(), o);
        }
        catch (RemoteException e) {
            LOG.error("Could not makeObjectMessage of class " + o.getClass().getName() + " stringValue:" + o, e);
            throw e;
        }
        catch (RuntimeException e) {
            LOG.error("Could not makeObjectMessage of class " + o.getClass().getName() + " stringValue:" + o, e);
            throw e;
        }
        // send to the request's reply-to destination
        try {
            // copy the client side stack trace into the reply
            String clientSideStack = request.getStringProperty("ClientSideStack");
            if (clientSideStack != null) {
                response.setStringProperty("ClientSideStack", clientSideStack);
            }
            // The client matches the reply to its call through this correlation ID and the copied
            // iTKO_ReceiverId.
            response.setJMSCorrelationID(request.getJMSCorrelationID());
            response.setStringProperty("iTKO_ReceiverId",
                    request.getStringProperty("iTKO_ReceiverId"));
            // non-persistent delivery
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            if (LOG.isTraceEnabled()) {
                LOG.trace("About to reply to mid " + mid + " cid " + request.getJMSCorrelationID());
            }
            // Sent non-persistent, so a reply is lost if the broker stops before delivering it.
            producer.send(request.getJMSReplyTo(), response);
            if (LOG.isTraceEnabled()) {
                LOG.trace("Replied to mid " + mid + " cid " + request.getJMSCorrelationID());
            }
        }
        finally {
            // Closed in finally so a failed send does not leave producers open on the long-lived
            // reply session.
            if (producer != null) {
                producer.close();
            }
        }
    }

    /**
     * Keys of all four target maps, used only in log messages.
     */
    private static String knownTargets() {
        return ModuleCore.resources.get("autogen.net.ServerRequestHandler.str.9", new Object[] { softTargets.keySet(),
                dyingTargets.keySet(), hardTargets.keySet(), colocated.keySet() });
    }
}
