/*
 * Builds a monitor's schedule and run settings from a model archive's deployment parameters. It
 * turns them into a Quartz trigger and copies the scheduler's view of that trigger back into its
 * own fields. createTrigger and updateTriggerInformation use the same trigger name, built from the
 * service name and the monitor name. runOnlyOnce and coordinator are transient, so they do not
 * survive serialization.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.CronInfo;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

/**
 * This class holds the parameters for a continuous model monitor.
 */
public final class CVSMonitorInfo implements Serializable {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Vendor. All rights reserved";
	
	private static final long serialVersionUID = 2251443119031439931L;

	private String name;
	private ModelArchiveInfoType type;
	private String serviceName;
	private CronInfo cronInfo;
	private int priority;
	private String notificationEMail;
	private String coordinatorServerName;
	private String[] documents;
	private String notes;
	
	private Date previousRun;
	private Date nextRun;
	private boolean active;
	private boolean running;
	private transient boolean runOnlyOnce;
	private transient Coordinator coordinator;
	
	
	CVSMonitorInfo( ModelArchiveInfo marInfo ) {
		this( marInfo, false );
	}
	
	/**
	 * With runOnlyOnce the name gets a "-now" suffix, so service S and monitor M yield the trigger
	 * name "S.M-now.trigger" rather than "S.M.trigger".
	 */
	CVSMonitorInfo( ModelArchiveInfo marInfo, boolean runOnlyOnce ) {
		String cronInfo		= marInfo.getDeploymentParameter( "CRONInfo" );
		String priority		= marInfo.getDeploymentParameter( "Priority" );
		this.name			= marInfo.getName();
		this.type			= marInfo.getType();
		this.serviceName	= marInfo.getDeploymentParameter( "ServiceName" );
		this.cronInfo		= new CronInfo( cronInfo );
		// A missing or empty Priority means 5; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException out of the constructor.
		this.priority		= ( StrUtil.isEmpty( priority ) ? 5 : Integer.parseInt( priority ) );
		this.notificationEMail	= marInfo.getDeploymentParameter( "NotifyEMail" );
		this.coordinatorServerName	= marInfo.getDeploymentParameter( "CoordinatorServerName" );
		this.notes	= marInfo.getNotes();
		
		running = false;
		
		// Test monitors keep three documents and suite monitors keep two; any other type leaves
		// documents null, so getDocuments returns null.
		switch ( type ) {
		case TEST_MONITOR:
			documents = new String[] {
					marInfo.getDeploymentParameter( "PrimaryAsset" ),
					marInfo.getDeploymentParameter( "Configuration" ),
					marInfo.getDeploymentParameter( "StagingDocument" )
			};
			break;
		case SUITE_MONITOR:
			documents = new String[] {
					marInfo.getDeploymentParameter( "PrimaryAsset" ),
					marInfo.getDeploymentParameter( "Configuration" )
			};
			break;
		default:
			break;
		}
		
		this.runOnlyOnce = runOnlyOnce;
		if ( runOnlyOnce )
			name = name + "-now";
		
		// An empty ServiceName becomes DEFAULT here, and getTriggerName and isUs then see that
		// value.
		if ( StrUtil.isEmpty( serviceName ) )
			serviceName = "DEFAULT";
	}

	public final String getName()							{ return name; }
	public ModelArchiveInfoType getType()					{ return type; }
	public final String getServiceName()					{ return serviceName; }
	public final CronInfo getCronInfo()						{ return cronInfo; }
	public final int getPriority()							{ return priority; }
	public final String getNotificationEMail()				{ return notificationEMail; }
	public final String getCoordinatorServerName()			{ return coordinatorServerName; }
	public final String[] getDocuments()					{ return documents; }
	public final String getNotes()							{ return notes; }
	public final Date getPreviousRun()						{ return previousRun; }
	public final Date getNextRun()							{ return nextRun; }
	public final boolean isActive()							{ return active; }
	final void setActive( boolean isActive )				{ active = isActive; }
	public final boolean isRunning()						{ return running; }
	
	/**
	 * While the trigger exists, its fire times are copied and active means it is not paused. Once
	 * the trigger is gone, a recorded nextRun moves to previousRun and the monitor goes inactive;
	 * if nextRun is already null, nothing changes.
	 */
	void updateTriggerInformation( Scheduler scheduler ) throws SchedulerException {
		Trigger t = scheduler.getTrigger( getTriggerName(), Scheduler.DEFAULT_GROUP );
		if ( t != null ) {
			int s = scheduler.getTriggerState( t.getName(), Scheduler.DEFAULT_GROUP );
			previousRun = t.getPreviousFireTime();
			nextRun = t.getNextFireTime();
			active = ( s != Trigger.STATE_PAUSED );
			
		} else if ( nextRun != null ) {
			previousRun = nextRun;
			nextRun = null;
			active = false;
		}
	}
	
	Coordinator getCoordinator()		{ return coordinator; }
	void setCoordinator( Coordinator c ) {
		coordinator = c;
		// running follows the coordinator, so passing null clears both.
		running = ( c != null );
	}
	
	Trigger createTrigger() throws ParseException {
		// A run-once trigger has no repeat and uses the service name as its group. It returns
		// before priority, start and stop are applied.
		if ( runOnlyOnce )
			return new SimpleTrigger( getTriggerName(), getServiceName() );

		Trigger trigger = null;
		// frequency 1: repeat every N minutes
		if ( cronInfo.getFrequency() == 1 ) {
			// The job is named by the monitor name within the service-name group. The interval is
			// the minutes converted to milliseconds, computed in long, so 15 minutes gives 900000.
			trigger = new SimpleTrigger( getTriggerName(),
					Scheduler.DEFAULT_GROUP, getName(), getServiceName(),
					cronInfo.getStartTime(), cronInfo.getStopTime(),
					SimpleTrigger.REPEAT_INDEFINITELY, cronInfo.getMinutes() * 60000L );
		} else {
			// Other frequencies use CronInfo's cron expression; an invalid expression makes the
			// constructor throw ParseException.
			trigger = new CronTrigger( getTriggerName(),
					Scheduler.DEFAULT_GROUP, getName(), getServiceName(),
					cronInfo.toCron() );
		}
		
		trigger.setPriority( priority );
		// A null start or stop leaves that bound at the trigger's own value.
		if ( cronInfo.getStartTime() != null )
			trigger.setStartTime( cronInfo.getStartTime() );
		if ( cronInfo.getStopTime() != null )
			trigger.setEndTime( cronInfo.getStopTime() );

		return trigger;
	}
	
	private String getTriggerName() {
		return "" + getServiceName() + "." + getName() + ".trigger"; 
	}
	
	boolean isUs( String sn, String mn ) {
		return mn.equals( getName() ) && sn.equals( getServiceName() );
	}
	
}
