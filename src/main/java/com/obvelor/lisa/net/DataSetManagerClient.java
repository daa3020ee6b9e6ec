/*
 * Client-side proxy for the data set manager that belongs to a coordinator, forwarding calls
 * through invokeMethod. Its service name is built from the owning coordinator's service name and
 * unique id.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.DataSetManager;
import com.obvelor.lisa.test.IDataSetManager;
import com.obvelor.lisa.test.TestRunException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public class DataSetManagerClient extends ClientBase implements IDataSetManager {

    public DataSetManagerClient(CoordinatorClient coord) throws RemoteException {
        // For a coordinator whose unique id is "abc", the manager's name is the child "DS_abc"
        // under the coordinator's service name; getUniqueId may ask the server if the id is not
        // yet known.
        ServiceName sn = coord.getServiceName().makeServiceNameFromParent("DS_" + coord.getUniqueId());
        setServiceName(sn);
    }

    public String getName() throws RemoteException {
        return (String) invokeMethod("getName");
    }
    
    /**
     * Process a list of datasets.
     */
    public DataSetManager.ProcessDatasetsDTO processDataSets(List<DataSet> dsList, Map<Serializable, Serializable> testState) throws RemoteException, TestRunException {
        // Both arguments are cast to Serializable, so a non-serializable list or map fails with
        // ClassCastException before any call is made.
        return (DataSetManager.ProcessDatasetsDTO)invokeMethod("processDataSets", new String[] { List.class.getName(), Map.class.getName() }, new Serializable[] {
                (Serializable) dsList, (Serializable) testState });
    }

}
