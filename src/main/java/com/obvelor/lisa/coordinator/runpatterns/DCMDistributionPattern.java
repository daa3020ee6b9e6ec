package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.Lab;
import com.obvelor.lisa.coordinator.LabException;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dcm.integration.LisaCloudBroker;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.simulator.SimulatorInfo;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.w3c.dom.Element;

/**
 * Distribution pattern that balances instances and periodically adds Simulators from a DCM lab
 * when the planned load exceeds the available capacity.
 */
public class DCMDistributionPattern extends BalanceInstancesDistribution implements Serializable, PulseCallback {
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved"; //$NON-NLS-1$

	private static final String TYPE_NAME = ModuleCore.resources.get("autogen.coordinator.runpatterns.DCMDistributionPattern.str.0"); //$NON-NLS-1$
	public static final String CHECKPOINT_TAG = "Checkpoint"; //$NON-NLS-1$
	public static final String DCM_USER_TAG   = "DCMName";   //$NON-NLS-1$
	public static final String DCM_PWD_TAG    = "DCMPwd";    //$NON-NLS-1$
	public static final String DCM_LAB_TAG    = "DCMLab";    //$NON-NLS-1$
	public static final String MAX_SIMS_TAG   = "Max";       //$NON-NLS-1$
	/**
	 * Not read or written anywhere in this class.
	 */
	private static int labsRequested = 0;

	/** number of seconds between checkpoints, usually 300 (5 minutes) */
	private int checkpointSecs;
	/** the Lab name we will get sims from */
	private String dcmLabName;
	/** our safety check to make sure we don't run too many Sims for this job */
	private int totalSimsForTestRun;
	/** in one cycle we will only expand by maxExpandPerLoadChange */
	private static final int maxExpandPerLoadChange =
		StrUtil.safeIntValue(System.getProperty("lisa.dcm.maxExpandPerLoadChange"), 30);

	/** while we are running - make sure no one else does work here */
	private Semaphore sem;
	
	/**
	 * The copy gets no semaphore so it does not share the original's lock; a fresh one is created
	 * lazily on first use.
	 */
	public DistributionPattern clone() throws CloneNotSupportedException {
		DCMDistributionPattern dp = (DCMDistributionPattern) super.clone();
		dp.sem = null;
		return dp;
	}

	public String getTypeName() throws Exception {
		return TYPE_NAME;
	}

	/**
	 * (re)calculate the distributionPlan whenever the capacity
	 * for locked Simulators changes
	 */
	@Override
	protected SimulatorInfo[] subGetDistributionPlan( int instances ) {
		// start checkpointing load
		Pulse.addOneTimer( checkpointSecs, this );
		return super.subGetDistributionPlan( instances );
	}

	/** 
	 * check to see whether we need to add more SimServers to this challenge 
	 * will only fire at specific intervals
	 * check that the labSim Capacity is equal or exceeds the planned load
	 */
	public void pulse() {
		// When the coordinator has stopped, no new timer is scheduled, which ends the checkpoint
		// cycle.
		if( notRunning() ) {
			return;
		}
		evaluateAndGrow();
		// schedule the next checkpoint
		Pulse.addOneTimer( checkpointSecs, this );
	}

	/** are we still running (coordinator status 2) */
	private boolean notRunning() {
		try {
			// Any failure to read the status counts as not running, so the timer chain stops
			// instead of looping on errors.
			return getCoordinator().getStatus() != Coordinator.STATUS_RUNNING;
		}
		catch( Exception re ) {
			return true;
		}
	}

	/** 
	 * allow only 1 thread running the expand operation at a time  
	 */
	private Semaphore getSemaphoreForThis() {
		// Lazy, unsynchronized creation; the field is also nulled on clone.
		if( sem == null ) {
			sem = new Semaphore( 1, true );
		}
		return sem;
	}

	/**
	 * find out if more Sims need to go into action
	 */
	private void evaluateAndGrow() {
		try {
			if( !LisaCloudBroker.isCloudEnabled() ) {
				throw new LabException( ModuleCore.resources.get("autogen.coordinator.runpatterns.DCMDistributionPattern.str.1")); //$NON-NLS-1$
			}
			final String cUID = getCoordinator().getUniqueId();

			// A non-blocking acquire: an overlapping checkpoint is dropped, not queued. The permit
			// is released only in the worker's finally, so if the thread fails to start, the
			// permit is never returned.
			if( !getSemaphoreForThis().tryAcquire() ) {
				return; // if someone else is already growing - skip this one
			}
			Thread t = new Thread( new Runnable() {
				public void run() {
					try {
						List<SimulatorServer> sims = getSimServers();
						int sofar = getAllRunningInstances() ;
						cat.debug( "there are " + String.valueOf(sofar) + " vUsers running so far." ); //$NON-NLS-1$ //$NON-NLS-2$
						// Target load is the larger of what is running now and the planned steady
						// state, so it never drops below current load.
						int ss = Math.max( sofar, getSteadyStatePlanned() );
						int left2stage = Math.max( 0 , ss - sofar );
						cat.debug( "there are:" + String.valueOf(left2stage) + " vUsers to still run" ); //$NON-NLS-1$ //$NON-NLS-2$
						if( left2stage < 1 ) {
							cat.debug( "nothing left, bailing." ); //$NON-NLS-1$
							return;
						}
						int capPerSim = figureAvailableCapacityPerSim( sims );

						// Assumes every Simulator has the capacity of the smallest one. For
						// example, capPerSim 50 with 3 sims and 120 running gives capleft 30.
						int capleft = (capPerSim * sims.size()) - sofar;
						cat.debug( "the current simulators can handle: " + String.valueOf(capleft) + " more vUsers" ); //$NON-NLS-1$ //$NON-NLS-2$
						if( capleft >= left2stage ) {
							return;			//we are good - all load is covered
						}
						// if not, figure out how many Sims we need:
						double sims_d = (ss * 1.0) / ( capPerSim * 1.0);
						// Always adds one to the truncated quotient, so exact multiples get one
						// extra: 150/50 gives 4. A capPerSim of 0 makes this Integer.MAX_VALUE,
						// which the caps below then limit.
						int totalSims = (int)sims_d + 1;

						cat.debug( "we will need a total of " + totalSims + " simulators. we are already running: " + sims.size() + " sims" );  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
						
						// never exceed maxSims for this test - if we did - have to tell someone 
						if( (totalSimsForTestRun > 0) && (totalSims > totalSimsForTestRun) ) {
							cat.warn( "The sample suggests we should run " + totalSims + " Simulators to satisfy the needed load but our max is " + totalSimsForTestRun );
							totalSims = totalSimsForTestRun;
						}						
						int simsToMake = Math.max( 0, totalSims - sims.size() ); //subtract off the ones we already have running
						cat.info( "we will start: " + String.valueOf(simsToMake) + " simulators." ); //$NON-NLS-1$ //$NON-NLS-2$
						// A per-checkpoint ceiling on new Simulators, set by the system property
						// lisa.dcm.maxExpandPerLoadChange (default 30).
						if( maxExpandPerLoadChange < simsToMake ) {
							cat.warn( "The sample suggests we should run " + totalSims + " Simulators but our max server increase per load change is " + maxExpandPerLoadChange );
							simsToMake = maxExpandPerLoadChange;
						}
						if( simsToMake == 0 ) {
						    cat.warn("Since simsToMake is 0, We're bailing out. No need to grow.");
						    return;
						}
				        String uniqueId = getCoordinator().getUniqueId();

				        String csName = getCoordinator().getCoordinatorServer().getServiceName().getName() + '-'
				        + getCoordinator().getCoordinatorServer().getServiceName().getHost();
				        Lab lab = Environment.getTestRegistry().getLab(getCoordinator().getCoordinatorServer().getLabName());
				        cat.info("About to launch more simulators and add to stageId:" + uniqueId + ".  Sims will be added to the lab: "
				                 + lab.getFullyQualifiedName() + " using provider " + lab.getProviderPrefix());
						// Requests simsToMake Simulators, each sized to capPerSim, for this stage
						// and lab.
						Environment.getTestRegistry().expandLab( uniqueId, dcmLabName, 1, simsToMake, capPerSim, lab, csName );

					}
					catch( RemoteException re ) {
						cat.error( "Coordinator unreachable trying to expand Simulators: "+ re.getMessage(), re );
					}
					catch( Exception e ) {
						cat.error( "Could not deploy additional Simulators: " + e.getMessage(), e );
					}
					finally {
						// Always released, including on the early returns above, so later
						// checkpoints can grow again.
						getSemaphoreForThis().release();
					}
				}
			} );

			t.setName( ModuleCore.resources.get("autogen.coordinator.runpatterns.DCMDistributionPattern.str.2",TYPE_NAME,cUID) ); //$NON-NLS-1$ //$NON-NLS-2$
			t.setDaemon( true );
			t.start();
		}
		catch( Throwable tw ) {
			cat.error( "Could not checkpoint on ["+TYPE_NAME+"] due to : "  + tw.getMessage(), tw); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * get the SimulatorServers for simulators associated with the CoordinatorServer for this TestCoordinator
	 * AND which user has permission to see
	 */
	private List<SimulatorServer> getSimServers() throws RemoteException {
		// Same authorization filtering as the balanced plan, so capacity decisions consider only
		// permitted Simulators.
		TestRegistry tr = Environment.getTestRegistry();
		List<SimulatorServer> allSims = new ArrayList<SimulatorServer>( tr.getSimulators( this.getCoordinator().getCoordinatorServer().getLabName() ).values() );
		List<IResource> simResources = null;
		try {
			TestCoordinator tc = (TestCoordinator) getCoordinator();
			Configuration config = tc.getTestCase().getRealTimeConfig();
			if (config == null) {
				config = tc.getTestCase().getDefaultConfig();
			}
			simResources = LisaSecurityManager.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_SIMULATOR, config);
		} catch (Exception e) {
			// Non-remote failures are wrapped, so callers handle a single exception type.
			if (e instanceof RemoteException) {
				throw (RemoteException)e;
			}
			throw new RemoteException("Couldn't get available resources", e);
		}
		List<SimulatorServer> sims = new ArrayList<SimulatorServer>();
		for (SimulatorServer sim : allSims) {
			if (LisaSecurityManager.isResourceAuthorized(sim.getServiceName().getName(), sim.getLabName(), simResources)) {
				sims.add(sim);
			}
		}
		return sims;
	}

	/**
	 * calculates all Instances of all Simulators for this Coordinator
	 */
	private int getAllRunningInstances() throws RemoteException {
		int count = 0;
		TestCoordinator tc = (TestCoordinator) this.getCoordinator();
		for (Object o: tc.getSimulators().values()) {
			Simulator s = (Simulator)o;
			count += s.getNumInstances();
		}
		cat.debug("The number of all Running Instances is: " + String.valueOf(count)); //$NON-NLS-1$
		return count;
	}

	/** figures out this jobs steady state level */
	private int getSteadyStatePlanned() throws RemoteException {
		TestCoordinator tc = (TestCoordinator) this.getCoordinator();
		LoadPattern lp = tc.getRunInfo().getLoadPattern();
		cat.debug("planned steady state: " + String.valueOf(lp.getSteadStateInstances())); //$NON-NLS-1$
		return lp.getSteadStateInstances();
	}

	/** based on the number of currently running Sims - pick one that is least loaded */
	private int figureAvailableCapacityPerSim( List<SimulatorServer> sims ) throws RemoteException {
		SimulatorServer lowest = null;
		int lowestCap = Integer.MAX_VALUE;
		for( SimulatorServer ss : sims ) {
			cat.debug( "getting available capacity for Simulator: " + ss.getName() ); //$NON-NLS-1$
			int thisCap = ss.getAvailableCapacity();
			cat.debug( "capacity for Simulator: " + ss.getName() + " is: " + String.valueOf(thisCap)); //$NON-NLS-1$ //$NON-NLS-2$
			if( thisCap < lowestCap ) {
				lowest = ss;
				lowestCap = thisCap;
			}
		}
		// this is going to show what available capacity is on lowest TOTAL Capacity Simulator
		int cap = lowestCap + getInstanceCount( lowest );

		cat.debug( "capacity calc'd per simulator is: " + String.valueOf(cap)); //$NON-NLS-1$
		return cap;
	}
	
	/**
	 * Return the number of instances that the given Simulator is running.
	 * 
	 * @return this Simulators number of Instances
	 */
	private int getInstanceCount(SimulatorServer ss) throws RemoteException {
		int count = 0;
		for (Simulator s: ss.getSimulators()) {
			count +=  s.getNumInstances();
		}
		return count;
	}

	protected void initialize( Element distEl ) {
		super.initialize( distEl );
		// Defaults are 300 seconds between checkpoints and a cap of 10 Simulators when the tags
		// are missing or unparsable.
		checkpointSecs = StrUtil.safeIntValue( XMLUtils.findChildGetItsText( distEl, CHECKPOINT_TAG ), 300 );
		dcmLabName = XMLUtils.findChildGetItsText( distEl, DCM_LAB_TAG );
		totalSimsForTestRun = StrUtil.safeIntValue( XMLUtils.findChildGetItsText( distEl, MAX_SIMS_TAG ), 10 );
	}

	/**
	 * Writes the same three tags that initialize reads, so saved documents round-trip.
	 */
	protected void writeSubXML( PrintWriter pw ) {
		super.writeSubXML( pw );
		XMLUtils.streamTagAndChild( pw, CHECKPOINT_TAG, String.valueOf( checkpointSecs ) );
		XMLUtils.streamTagAndChild( pw, DCM_LAB_TAG ,   dcmLabName );
		XMLUtils.streamTagAndChild( pw, MAX_SIMS_TAG,   String.valueOf( totalSimsForTestRun ) );
	}

	public int getCheckpointSecs() {
		return checkpointSecs;
	}

	public void setCheckpointSecs( int checkpointSecs ) {
		this.checkpointSecs = checkpointSecs;
	}

	public String getDcmLabName() {
		return dcmLabName;
	}

	public void setDcmLabName( String dcmLabName ) {
		this.dcmLabName = dcmLabName;
	}

	public int getTotalSimsForTestRun() {
		return totalSimsForTestRun;
	}

	public void setTotalSimsForTestRun( int totalSimsForTestRun ) {
		this.totalSimsForTestRun = totalSimsForTestRun;
	}
}
