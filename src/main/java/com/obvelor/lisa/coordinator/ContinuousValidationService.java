package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.model.mar.ModelArchive;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Public interface for the continuous validation service (CVS) service of a
 * CoordinatorServer. This service allows monitoring of model archives. Model
 * archive monitoring involves running an actual model archive in order to
 * verify its current behavior. The target is hardcoded to be "cvs".
 * 
 */
public interface ContinuousValidationService {

	/**
	 * Public target name for this bean
	 */
	@NonNls
	String TARGET_NAME = "cvs";

	/**
	 * Get the list of service names in CVS.
	 * 
	 * @return A list of service names.
	 * @throws RemoteException
	 *             if thrown during remote procedure call, or if any other
	 *             exception occurs
	 */
	String[] getAllServiceNames() throws RemoteException;

	/**
	 * Get a list of ScheduleEvent instances.
	 * 
	 * @param serviceName
	 *            - the name of the service.
	 * @return A list of ScheduleEvent instances.
	 * @throws RemoteException
	 *             if thrown during remote procedure call, or if any other
	 *             exception occurs
	 */
	List<ScheduleEvent> getEvents(String serviceName) throws RemoteException;

	/**
	 * Get all monitors in the CVS system. This includes all monitors from all
	 * service names.
	 * 
	 * @return A map of service names to lists of monitors.
	 * @throws RemoteException
	 *             if thrown during remote procedure call, or if any other
	 *             exception occurs
	 */
	Map<String, List<CVSMonitorInfo>> getAllMonitors() throws RemoteException;

	/**
	 * Get all the monitors in a given service.
	 * 
	 * @param serviceName
	 *            - the name of the service
	 * @return A list of monitors.
	 * @throws RemoteException
	 *             if thrown during remote procedure call, or if any other
	 *             exception occurs
	 */
	List<CVSMonitorInfo> getMonitors(String serviceName) throws RemoteException;

	/**
	 * Deploys a monitor archive into a service. If the service does not exist
	 * it will be created. If the monitor archive already exists on the server,
	 * then it will be replaced with the new one. The monitor must have a type,
	 * and a serviceName so that it knows where to deploy.
	 * 
	 * @param marInfo
	 *            - The ModelArchive for the monitor.
	 * @throws IllegalArgumentException
	 *             - if monitor type or serviceName was not specified
	 * @throws RemoteException
	 *             if thrown during remote procedure call, or if any other
	 *             exception occurs
	 */
	void deployMonitor(ModelArchive marInfo)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Redeploys a monitor archive into a service. This method is meant to be
	 * used when you want to change a monitor. Redeployment for a monitor that
	 * does not exist has no effect.
	 * 
	 * @param marInfo
	 *            - The ModelArchive for the monitor.
	 * @throws IllegalArgumentException
	 *             - if monitor type or serviceName was not specified
	 * @throws RemoteException
	 *             if thrown during remote procedure call, or if any other
	 *             exception occurs
	 */
	void redeployMonitor(ModelArchive marInfo)
			throws IllegalArgumentException, RemoteException;

	/**
	 * Gets the monitor information for the monitor under the Service Name,
	 * monitorName.
	 * 
	 * @param serviceName
	 *            - Name of the service under which the monitor exists.
	 * @param monitorName
	 *            - Name of the monitor to retrieve.
	 * @return CVSMonitorInfo instance, null if monitor is not found.
	 * @throws RemoteException
	 *             if thrown during remote procedure call, or if any other
	 *             exception occurs
	 */
	CVSMonitorInfo getMonitorInfo(String serviceName,
			String monitorName) throws RemoteException;

	/**
	 * Pause the execution of a monitor. When a monitor is paused, its execution
	 * will be suspended until it is reactivated. The monitor will not be run
	 * until the monitor is resumed.
	 * 
	 * @param serviceName
	 *            - The name of the service that the monitor is in.
	 * @param monitorName
	 *            - The name of the monitor.
	 * @throws ScheduleException
	 *             - if monitor does not exist or other ScheduleException
	 * @throws RemoteException
	 *             if thrown during remote procedure call, or if any other
	 *             exception occurs
	 * @return true if the monitor has been paused successfully, false if the
	 *         monitor does not exist or could not be paused.
	 */
	boolean pauseMonitor(String serviceName, String monitorName)
			throws ScheduleException, RemoteException;

	/**
	 * Resumes execution of a monitor. When a monitor is resumed, its execution
	 * will be enabled.
	 * 
	 * @param serviceName
	 *            - The name of the service that the monitor is in.
	 * @param monitorName
	 *            - The name of the monitor.
	 * @throws ScheduleException
	 *             - if monitor does not exist or other ScheduleException
	 * @throws RemoteException
	 *             if thrown during remote procedure call, or if any other
	 *             exception occurs
	 * @return true if the monitor has been resumed successfully, false if the
	 *         monitor does not exist or could not be resumed.
	 */
	boolean resumeMonitor(String serviceName,
			String monitorName) throws ScheduleException, RemoteException;

	/**
	 * Runs a monitor now. This method will run the monitor immediately,
	 * irrespective of the scheduling parameters.
	 * 
	 * @param serviceName
	 *            - The name of the service that the monitor is in.
	 * @param monitorName
	 *            - The name of the monitor.
	 * @throws ScheduleException
	 *             - if monitor does not exist or other ScheduleException
	 * @throws RemoteException
	 *             if thrown during remote procedure call, or if any other
	 *             exception occurs
	 * @return true if the monitor has been scheduled successfully, false if the
	 *         monitor does not exist or could not be scheduled.
	 */
	boolean runMonitorNow(String serviceName,
			String monitorName) throws ScheduleException, RemoteException;

	/**
	 * Deletes a monitor from the service.
	 * 
	 * @param serviceName
	 *            - The name of the service that the monitor is in.
	 * @param monitorName
	 *            - The name of the monitor.
	 * @throws ScheduleException
	 *             - if monitor does not exist or other ScheduleException
	 * @throws RemoteException
	 *             if thrown during remote procedure call, or if any other
	 *             exception occurs
	 * @return true if the monitor has been deleted successfully, false if there
	 *         was a scheduler exception.
	 */
	boolean deleteMonitor(String serviceName,
			String monitorName) throws ScheduleException, RemoteException;

	/**
	 * Get a list of ScheduleEvent instances for a monitor.
	 * 
	 * @param serviceName
	 *            - The name of the service that the monitor is in.
	 * @param monitorName
	 *            - The name of the monitor.
	 * @return A list of ScheduleEvent instances.
	 * @throws RemoteException
	 *             if thrown during remote procedure call, or if any other
	 *             exception occurs
	 */
	List<ScheduleEvent> getMonitorEvents(String serviceName,
			String monitorName) throws RemoteException;

	/**
	 * Get a map helper that contains a list of status codes to String map
	 * 
	 * @return A map of status codes to strings.
	 * @throws RemoteException
	 *             if thrown during remote procedure call, or if any other
	 *             exception occurs
	 */
	Map<String, Map<String, String>> getActionMessageMap() throws RemoteException;

	/**
	 * Get a list of running monitors and archives.
	 * 
	 * @return A list of ScheduleRunningEvent instances.
	 * @throws RemoteException
	 *             if thrown during remote procedure call, or if any other
	 *             exception occurs
	 */
	List<ScheduleRunningEvent> getRunningEvents() throws RemoteException;

}
