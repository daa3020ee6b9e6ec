/*
 * Client-side proxy for a data set held on a server. Each supported call is forwarded through
 * invokeMethod by method name, with the declared parameter type names and the serializable
 * arguments, to the server object identified by this client's service name. Setup from XML or
 * parameters and XML output only work on a local data set, so those methods throw
 * IllegalStateException instead of forwarding. Calls that can fail during a run (getRecord,
 * validateData) pass the server's result through throwTestRunException before returning it.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.GUID;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;

import org.w3c.dom.Element;

public class DataSetClient extends ClientBase implements DataSet {

    private static final long serialVersionUID = 1L;

    public DataSetClient() {
        // A fresh GUID gives each new client its own service name, so two instances never share a
        // name.
        String guid = GUID.newGUID();
        setServiceName(new ServiceName(guid));
    }
    
    /**
     * Can't call this on a remote data set.
     * @throws TestDefException 
     * @throws RemoteException 
     * 
     */
    public void baseInit(Element dataset) throws RemoteException, TestDefException {
        throw new IllegalStateException("Call to baseInit() on a remote DatSet");
    }

    /**
     * Can't call this on a remote data set.
     * @param tcProps
     */
    public void initialize(Element dataset, Map<String,?> tcProps) throws RemoteException, TestDefException {
        throw new IllegalStateException("Call to initialize() on a remote DatSet");
    }

    /**
     * Like the XML-based initialize, this overload is not forwarded and always throws
     * IllegalStateException.
     */
    public void initialize(ParameterList params, TestExec ts) throws RemoteException, TestDefException {
        throw new IllegalStateException("Call to initialize() on a remote DatSet");
    }

    @SuppressWarnings("unchecked")
    public Map<String,?> getRecord(Map<Serializable,Serializable> testState) throws RemoteException, TestRunException {
        // The parameter type is sent as Map's class name so the server can match the declared
        // signature; the cast to Serializable fails with ClassCastException if the caller's map
        // implementation is not serializable.
        Object result = invokeMethod("getRecord", new String[] { Map.class.getName() }, new Serializable[] { (Serializable) testState });
        // Checking the result comes before the cast, so a failure result is handled there rather
        // than being cast to a Map.
        throwTestRunException(result);
        return (Map<String,?>)result;
    }

    /**
     * Get a readable name.
     */
    public String getName() throws RemoteException {
        return (String) invokeMethod("getName");
    }
    
    /**
     * set the name of the data set.
     */
    public void setName(String name) throws RemoteException {
        invokeMethod("setName", new String[] { String.class.getName() }, new Serializable[] { name });
    }

    public String getAtend() throws RemoteException {
        return (String) invokeMethod("getAtend");
    }

    public void setAtend(String atend) throws RemoteException {
        invokeMethod("setAtend", new String[] { String.class.getName() }, new Serializable[] { atend });
    }

    public void destroy() throws RemoteException {
        invokeMethod("destroy");
    }

    public boolean isLocal() throws RemoteException {
        // The Boolean result is auto-unboxed, so a null reply would throw NullPointerException.
        return (Boolean) invokeMethod("isLocal");
    }

    public ParameterList getParameters() throws RemoteException {
        return ((ParameterList) invokeMethod("getParameters"));
    }

    public void reset() throws RemoteException {
        invokeMethod("reset");
    }

    public void cancelProcessing() throws RemoteException {
        // Unlike the other forwarded calls here, cancellation goes through invokeMethodAsync.
        invokeMethodAsync("cancelProcessing");
    }
    
    public boolean isCanceled() throws RemoteException {
        return (Boolean) invokeMethod("isCanceled");
    }
    
    public void validateData(Map<Serializable,Serializable> testState) throws RemoteException, TestRunException {
        Object result = invokeMethod("validateData", new String[] { Map.class.getName() }, new Serializable[] { (Serializable) testState });
        throwTestRunException(result);
    }

    public void writeXML(PrintWriter pw) throws RemoteException {
        throw new IllegalStateException("Call to writeXML() on a remote DatSet");
    }
    
    public String getType() throws RemoteException {
        return (String)invokeMethod("getType");
    }
    /**
     * This is the only forwarded method here declared to throw Exception rather than
     * RemoteException.
     */
    public String getTypeName() throws Exception {
        return (String)invokeMethod("getTypeName");
    }
}
