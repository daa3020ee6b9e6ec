package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.stats.TestRunInfo;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.testing.StagedSuite;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * Used as a Quartz Job to execute CVS monitors.
 */
public final class CVSMonitorRunner implements StatefulJob {

	private static final Log log = LogFactory.getLog( CVSMonitorRunner.class.getName() );
	
	private static final String MONITOR_KEY = "lisa.cvs.monitor";
	private static final String MONITOR_INFO_KEY = "lisa.cvs.monitor.info";
	
	/**
	 * Binds monitor information to the given job detail.
	 * @param jobDetail the Quartz job detail object
	 * @param monitor the monitor instance to bind
	 */
	static final void bind( JobDetail jobDetail, CVSMonitor monitor ) {
		bind( jobDetail, monitor, monitor.getMonitorInfo() );
	}
	
	/**
	 * Binds monitor information to the given job detail.
	 * @param jobDetail the Quartz job detail object
	 * @param monitor the monitor instance to bind
	 * @param mInfo the monitor info object to bind
	 */
	static final void bind( JobDetail jobDetail, CVSMonitor monitor, CVSMonitorInfo mInfo ) {
		// Both entries must be bound; execute() reads the info object without a null check.
		jobDetail.getJobDataMap().put( MONITOR_KEY, monitor );
		jobDetail.getJobDataMap().put( MONITOR_INFO_KEY, mInfo );
	}
	
	/**
	 * Returns the monitor bound to the job of the given context.
	 * 
	 * @see CVSMonitor
	 * @param ctx the job execution context
	 * @return the CVSMonitor instance bound to the job
	 */
	static final CVSMonitor getMonitor( JobExecutionContext ctx ) {
		return getMonitor( ctx.getJobDetail() );
	}
	
	static final CVSMonitor getMonitor( JobDetail jobDetail ) {
		return (CVSMonitor)jobDetail.getJobDataMap().get( MONITOR_KEY );
	}
	
	static final CVSMonitorInfo getMonitorInfo( JobExecutionContext ctx ) {
		return (CVSMonitorInfo)ctx.getJobDetail().getJobDataMap().get( MONITOR_INFO_KEY );
	}
	
	static final CVSMonitorInfo getMonitorInfo( JobDetail jobDetail ) {
		return (CVSMonitorInfo)jobDetail.getJobDataMap().get( MONITOR_INFO_KEY );
	}
	
	/**
	 * Executes the CVS monitor. Errors are reported to the schedule
	 * manager.
	 * 
	 * @param ctx the job execution context
	 */
	public final void execute( JobExecutionContext ctx ) throws JobExecutionException {
		// As a StatefulJob, runs of the same job do not overlap, so mInfo has one coordinator
		// attached at a time.
		final CVSMonitor monitor = getMonitor( ctx );
		final CVSMonitorInfo mInfo = getMonitorInfo( ctx );

		switch ( mInfo.getType() ) {
		case TEST_MONITOR:
			executeTest( monitor, mInfo );
			break;
		case SUITE_MONITOR:
			executeSuite( monitor, mInfo );
			break;
		default:
			// Unknown types are only logged; no ScheduleEvent is sent, so the schedule manager
			// never sees that run.
			log.error( ModuleLegacy.resources.get( "ltrj.badType", new String[0] ) + " " + mInfo.getType() );
			break;
		}
	}
	
	private final void executeTest( CVSMonitor monitor, CVSMonitorInfo mInfo ) {
		try {
			ModelArchive mar = monitor.getModelArchive();
			ModelArchiveInfo info = mar.getMARInfo();

			String csName = info.getDeploymentParameter( "CoordinatorServerName" );
			CoordinatorServer cs = Environment.getTestRegistry().getCoordinatorServer( csName, info );
			
			// Thrown inside the try, so it goes through raiseExecutionProblem like any other
			// failure rather than reaching Quartz.
			if ( cs == null )
				throw new JobExecutionException( ModuleCore.resources.get( "autogen.coordinator.CVSMonitorRunner.str.0",
						new String[0] ) );

			TestCoordinator coord = cs.startTestCoordinator();
			coord.stageModelArchive( mar );
			// Attached after staging, so isRunning() turns true only once the archive is staged on
			// the coordinator.
			mInfo.setCoordinator( coord );			

			TestRunner.runThisTest( coord, 10, System.out );
			
			evaluateExecution( coord, mInfo );

		} catch ( Throwable e ) {
			raiseExecutionProblem( mInfo, e );
		} finally {
			// Always detached, even after a failure, so the monitor never stays shown as running.
			mInfo.setCoordinator( null );
		}
	}
	
	private final void executeSuite( CVSMonitor monitor, CVSMonitorInfo mInfo ) {
		try {
			StagedSuite suite = new StagedSuite();
			// Attached before the suite runs, so the monitor reports running for the whole native
			// run.
			mInfo.setCoordinator( suite );
			suite.setMonitorArchive( monitor.getModelArchive() );
			suite.runNative();
			
			evaluateExecution( suite, mInfo );
			
		} catch ( Throwable e ) {
			raiseExecutionProblem( mInfo, e );
		} finally {
			mInfo.setCoordinator( null );
		}
	}
	
	private void evaluateExecution( Coordinator coord, CVSMonitorInfo config ) {
		ScheduleManager sm = getScheduleManager();
		if ( sm != null ) {
			try {
				// get results and evaluate them
				String id	= coord.getUniqueId();	
				String failed	= coord.makeMessageFromErrorEvents();
				TestRunInfo tri = (TestRunInfo)coord.getTestStats().clone();
				// event action: 4 = failed, 3 = passed
				int evt		= coord.hasTestErrorFired() ? 4 : 3;
		
				ScheduleEvent event = new ScheduleEvent( id, evt, config, failed );
				sm.sendEvent( event );
				sm.checkAndEmail( config, event );
				
			} catch ( Throwable t ) {
				log.error( "Error in evaluateExecution().", t );
				
				Exception e2 = new TestRunException(
						ModuleCore.resources.get( "autogen.coordinator.CVSMonitorRunner.str.1", new String[0] ), t );
				ScheduleEvent event = new ScheduleEvent(
						null, 4, config, e2.getMessage() );
				sm.sendEvent( event );
				sm.checkAndEmail( config, event );
			}
		}
	}
	
	private void raiseExecutionProblem( CVSMonitorInfo config, Throwable e ) {
		ScheduleManager sm = getScheduleManager();
		if ( sm != null ) {
			String s = LisaException.exceptionToString(
					ModuleCore.resources.get( "autogen.coordinator.CVSMonitorRunner.str.2", new String[0] ),
					config.getName(),
					ModuleLegacy.resources.get( "ltrj.badExecTest", new String[0] ) + " " + e.getMessage(), e );
			// Execution problems are sent as action 2 and, unlike evaluateExecution, trigger no
			// checkAndEmail; the error is logged even without a schedule manager.
			sm.sendEvent( new ScheduleEvent( null, 2, config, s ) );
		}
		log.error( "There was a problem executing the " + config.getServiceName() + "/"
				+ config.getName() + " CVS monitor.", e );
	}
	
	private static final TestRegistry getTestRegistry() {
		return ScheduleManager.registry;
	}
	
	private static final ScheduleManager getScheduleManager() {
		return ScheduleManager.instance;
	}
	
}
