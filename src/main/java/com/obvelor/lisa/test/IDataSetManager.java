/*
 * Contract for processing a list of data sets against a state map, returning a result object and
 * possibly failing remotely.
 */
package com.obvelor.lisa.test;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public abstract interface IDataSetManager extends Serializable
{
  public abstract DataSetManager.ProcessDatasetsDTO processDataSets(List<DataSet> paramList, Map<Serializable, Serializable> paramMap)
    throws RemoteException, TestRunException;
}
