package com.obvelor.lisa.dcm.integration;

import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.Lab;
import com.obvelor.lisa.coordinator.LabException;
import com.obvelor.lisa.coordinator.LabKey;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * One cloud provider's lab operations; callers check the supports methods before launching,
 * expanding or killing labs.
 */
public interface ILisaCloudSupport {

    /**
     * @param uniqueId id of the staging environment
     * @param dcmLabName name of the lab to which to add sims
     * @param appSimulator id of the simulator
     * @param simsToMake number of sims to make
     * @param capPerSim capacity of each sim
     * @param lab template of the lab where sims are going to be added
     * @param coordinatorServerName name of the coordinator server
     * @return LabKey to which to connect to add sims
     * @throws LabException
     */
    public LabKey expandLab(String uniqueId, String dcmLabName, int appSimulator, int simsToMake,
            int capPerSim, Lab lab, String coordinatorServerName) throws LabException;

    /**
     * @param csName name of coordinator server
     * @param newLabName name of the new lab
     * @return List of servers to run the fullfit at
     * @throws LabException
     */
    public List<CoordinatorServer> launchFullTestStagingLab(String csName,
            String newLabName) throws LabException;

    /**
     * returns true if lab id is in environmental properties i.e is a lab in a lab
     */
    public boolean isMyLabUnderDCM();

    /**
     * brings down all labs supporting given coordinator server after lisa has taken down the coordinator to which all
     * the labs are assigned
     * 
     * @param fqLabName name of the lab
     * @param stgUniqueId unique id of the staging environment
     * @throws LabException
     */
    public void bringDownMyLabs(String fqLabName, String stgUniqueId) throws LabException;

    /**
     * Tells whether launchLab can be called on this provider.
     */
    public boolean supportsLaunchingLab();

    /**
     * Tells whether expandLab can be called on this provider.
     */
    public boolean supportsExpandingLab();

    /**
     * @param labKey
     * @throws LabException
     */
    public void killLab(LabKey labKey) throws LabException, RemoteException;

    /**
     * Tells whether killLab can be called on this provider.
     */
    public boolean supportsKillingLab();

    /**
     * @param memberRoleFilter role used to filter the labs
     */
    public Collection<Lab> getLabs(String memberRoleFilter) throws LabException;

    /**
     * @param lab
     * @param newLabName name of the new lab
     * @param startingUp
     */
    public Lab launchLab(Lab lab, String newLabName, Semaphore startingUp) throws LabException;

    /**
     * @param labKey
     */
    public Lab getLabTemplate(LabKey labKey) throws LabException;
}
