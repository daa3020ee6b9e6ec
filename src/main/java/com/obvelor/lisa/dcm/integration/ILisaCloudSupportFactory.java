package com.obvelor.lisa.dcm.integration;

import com.obvelor.lisa.coordinator.LabException;

/**
 * Builds the cloud support for one provider and names the prefix under which the broker registers
 * it.
 */
public interface ILisaCloudSupportFactory {

    /**
     * gets concrete implementation class base on configuration
     * 
     * @throws LabException
     */
    public ILisaCloudSupport getCloudSupportInstance() throws LabException;

    /**
     * This key is the factory's registry key, and server names starting with it count as being in
     * a lab.
     */
    public String getPrefixKey();

}
