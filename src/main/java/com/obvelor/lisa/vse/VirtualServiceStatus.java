package com.obvelor.lisa.vse;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.VirtualService;
import com.obvelor.lisa.model.mar.ModelArchiveAuditInfo;
import com.obvelor.util.ParameterList;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Place to store the current VSE status, used to ship them around the system
 */
public final class VirtualServiceStatus implements Serializable {
   @NonNls
   public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";
   
   /**
    * Every field below is a value copy taken once in the constructor, so a status never tracks
    * later changes to the service; build a new one to refresh.
    */
   private String _name;
   private String _groupTag;
   private ModelArchiveAuditInfo _auditInfo;
   private String _modelName;
   private String _configName;
   private String _locator;
   private String _driverClassName;
   private String _resource;
   private boolean _autoRestartEnabled;
   private boolean _learnedSomething;
   private int _concurrentCapacity;
   private boolean _loadable;
   private int _thinkScale;

   private int _statusCode;
   private String _notRunnableReason;
   private long _startTime;
   private long _stopTime;
   private String _upTime;
   private long _transactionCount;
   private int _errorCount;
   private ExecutionMode _executionMode;
   private long _currentTransactionsPerSecond;
   private long _peakTransactionsPerSecond;
   private ParameterList _extras;
   /**
    * Serial Version ID
    */
   private static final long serialVersionUID = 6481358668844739209L;
   
   /**
    * C'tor
    * @param name the virtual service name
    * @param vs the virtual service handle to get info
    * @throws RemoteException thrown on an issue
    */
   public VirtualServiceStatus(String name, VirtualService vs) throws RemoteException {
      // Each call on the handle may throw RemoteException; a failure on any of them before the
      // mode lookup aborts the whole construction.
      _name = name;
      _groupTag = vs.getGroupTag();
      _auditInfo = vs.getAuditInfo();
      _modelName = vs.getModelName();
      _configName = vs.getConfigurationName();
      // The locator is read through the service's coordinator, so the handle must return a
      // non-null coordinator or construction fails.
      _locator = vs.getCoordinator().getLocator();
      _driverClassName = vs.getDriverClassName();
      _resource = vs.getResourceName();
      _autoRestartEnabled = vs.isAutoRestartEnabled();
      _learnedSomething = vs.isLearnedSomething();
      _concurrentCapacity = vs.getConcurrentCapacity();
      // This flag comes from the local feature matrix, not from the service handle, so it reflects
      // the process that builds the status.
      _loadable = FeatureMatrix.canVseDoLoad();
      _thinkScale = vs.getThinkTimeScaleFactor();
      _statusCode = vs.getStatus();
      _notRunnableReason = vs.getNotRunnableReason();
      _startTime = vs.getStartTime();
      _stopTime = vs.getStopTime();
      // Uptime is kept as the string the service formats, so receivers show it as given and cannot
      // compute with it.
      _upTime = vs.getUpTimeAsString();
      _transactionCount = vs.getTransactionCount();
      _peakTransactionsPerSecond = vs.getPeakTransactionsPerSecond();
      _currentTransactionsPerSecond = vs.getCurrentTransactionsPerSecond();
      _errorCount = vs.getErrorCount();
      _extras = vs.getExtraInfo();
      // Any Throwable from the mode lookup is swallowed and the mode falls back to EFFICIENT, so a
      // status is still built when that single call fails.
      try {
         _executionMode = vs.getExecutionMode();
      } catch (Throwable t) {
         _executionMode = ExecutionMode.EFFICIENT;
      }
   }
   
   /**
    * @return the name
    */
   public String getName() {
      return _name;
   }
   /**
    * @return the groupTag
    */
   public String getGroupTag() {
      return _groupTag;
   }
   /**
    * @return the auditInfo
    */
   public ModelArchiveAuditInfo getAuditInfo() {
      return _auditInfo;
   }
   /**
    * @return the modelName
    */
   public String getModelName() {
      return _modelName;
   }
   /**
    * @return the configName
    */
   public String getConfigurationName() {
      return _configName;
   }
   /**
    * @return the locator
    */
   public String getLocator() {
      return _locator;
   }
   /**
    * @return the driverClassName
    */
   public String getDriverClassName() {
      return _driverClassName;
   }
   /**
    * @return the resource
    */
   public String getResource() {
      return _resource;
   }
   /**
    * @return the autoRestartEnabled
    */
   public boolean isAutoRestartEnabled() {
      return _autoRestartEnabled;
   }
   /**
    * @return the learnedSomething
    */
   public boolean isLearnedSomething() {
      return _learnedSomething;
   }
   /**
    * @return the concurrentCapacity
    */
   public int getConcurrentCapacity() {
      return _concurrentCapacity;
   }
   /**
    * @return the loadable
    */
   public boolean canDoLoad() {
      return _loadable;
   }
   /**
    * @return the thinkScale
    */
   public int getThinkTimeScale() {
      return _thinkScale;
   }
   /**
    * @return the statusCode
    */
   public int getStatusCode() {
      return _statusCode;
   }
   /**
    * @return the notRunnableReason
    */
   public String getNotRunnableReason() {
      return _notRunnableReason;
   }
   /**
    * @return the startTime
    */
   public long getStartTime() {
      return _startTime;
   }
   /**
    * @return the stopTime
    */
   public long getStopTime() {
      return _stopTime;
   }
   /**
    * @return the upTime
    */
   public String getUpTime() {
      return _upTime;
   }
   /**
    * @return the transactionCount
    */
   public long getTransactionCount() {
      return _transactionCount;
   }
   /**
    * @return the currentTransactionsPerSecond
    */
   public long getCurrentTransactionsPerSecond() {
      return _currentTransactionsPerSecond;
   }
   /**
    * @return peak TPS
    */
   public long getPeakTransactionsPerSecond() {
      return _peakTransactionsPerSecond;
   }
   /**
    * @return the fault count
    */
   public int getErrorCount() {
      return _errorCount;
   }
   /**
    * @return the executionMode
    */
   public ExecutionMode getExecutionMode() {
      return _executionMode;
   }
   /**
    * @return extra info
    */
   public ParameterList getExtras() {
      return _extras;
   }   
}
