/*
 * Client proxy for a CoordinatorBridge at a given service name. pushStatusInfo waits for and
 * returns the reply; every other push goes out through invokeMethodAsync, so its remote result and
 * failures are not seen here. Metric statuses and metric data are copied before they are handed to
 * the async call.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.CoordinatorBridge;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.stats.MetricData;
import com.obvelor.lisa.stats.MetricStatusInfo;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class CoordinatorBridgeClient extends ClientBase implements CoordinatorBridge {
  private static final long serialVersionUID = 1L;
  
  public CoordinatorBridgeClient(ServiceName name) {
    // The service name must be set here, since every inherited call uses it.
    setServiceName(name);
  }

  @Override
  public CoordinatorBridgeClient getClient() {
    // The proxy acts as its own client.
    return this;
  }

  /**
   * Sent async, so a colocated receiver runs it on a pool thread and a failure there is only
   * logged.
   */
  @Override
  public void setStaticInfo(String locator, TestCase model, RunInfo runInfo, String runName, ModelArchive archive)
      throws RemoteException {
    // dont need to return
    invokeMethodAsync("setStaticInfo", //
        new String[]{
            String.class.getName(), //
            TestCase.class.getName(), //
            RunInfo.class.getName(), //
            String.class.getName(), //
            ModelArchive.class.getName()
        }, //
        new Serializable[]{
            locator, model, runInfo, runName, archive
        });
  }

  @Override
  public List<String> pushStatusInfo(int status, long startTime, long estimatedEndTime,
      long actualTestTime) throws RemoteException {
    // Primitives are boxed to match the declared primitive type names; the cast to a List of
    // strings is unchecked.
    return (List<String>) invokeMethod("pushStatusInfo", //
        new String[]{
            int.class.getName(), //
            long.class.getName(), //
            long.class.getName(), //
            long.class.getName()
        }, //
        new Serializable[]{
            new Integer(status), //
            new Long(startTime), //
            new Long(estimatedEndTime), //
            new Long(actualTestTime)
        });
  }

  @Override
  public void pushBasicMCInfo(int intervalSize, int sampleRate, boolean paused)
      throws RemoteException {
    // The boolean is sent as the shared Boolean constants.
    invokeMethodAsync("pushBasicMCInfo", //
        new String[]{
            int.class.getName(), //
            int.class.getName(), //
            boolean.class.getName()
        }, //
        new Serializable[]{
            new Integer(intervalSize), //
            new Integer(sampleRate), //
            paused ? Boolean.TRUE : Boolean.FALSE
        });
  }

  @Override
  public void pushMetricStatuses(ArrayList<MetricStatusInfo> statuses) throws RemoteException {
    // Each status is rebuilt with its copy constructor, so the async call, which may run later on
    // another thread, gets objects made at send time rather than the caller's list.
    ArrayList<MetricStatusInfo> copy = new ArrayList<MetricStatusInfo>();
    for (MetricStatusInfo msi : statuses) {
      copy.add(new MetricStatusInfo(msi));
    }
    invokeMethodAsync("pushMetricStatuses", //
        new String[]{
          ArrayList.class.getName()
        }, //
        new Serializable[]{
          copy
        });
  }

  @Override
  public void pushMetricData(MetricData metricData) throws RemoteException {
    // Copied for the same reason as the metric statuses.
    MetricData copy = new MetricData(metricData);
    invokeMethodAsync("pushMetricData", //
        new String[]{
          MetricData.class.getName()
        }, //
        new Serializable[]{
          copy
        });
  }

  @Override
  public void forwardEvent(TestEvent event) throws RemoteException {
    // Unlike the metric pushes, the event is passed on without a copy.
    invokeMethodAsync("forwardEvent", //
        new String[]{
          TestEvent.class.getName()
        }, //
        new Serializable[]{
          event
        });
  }
}
