package com.obvelor.lisa.test;

import com.obvelor.util.ParameterList;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Encapsulates a data set.
 */
public interface DataSet extends NamedType
{
    // xml info

    /** name */
    String NAME = "name";
    /** type */
    String TYPE = "type";
    /** at end */
    String ATEND = "atend";
    /** local */
    String LOCAL = "local";
    /** random */
    String RANDOM = "random";

    /** max items to fetch */
    String DS_MAX_ITEMS = "maxItemsToFetch";
    /** the sample data for an api driver */
    String SAMPLE_PROPS = "sample";
    /** last record read position */
    String READAREC = "readrec";

    /** the tag */
    String DATASETTAG = "DataSet";
    
    /** get the atend indicator */
    String getAtend() throws RemoteException;
    
    /** set the at end indicator */
    void setAtend(String atend) throws RemoteException;

    /** return whether the dataset is local or not */
    boolean isLocal() throws RemoteException;

    /**
     * Base initialization from the dataset xml element.
     */
    void baseInit(Element e) throws RemoteException, TestDefException;

    /**
     * Initialization from xml
     * @param e the element in the xml of the dataset
     * @param tcProps the context of key value pairs from the engine
     */
    void initialize(Element e, Map<String,?> tcProps) throws RemoteException, TestDefException;

    /**
     * Initialization from parsed data
     */
    void initialize(ParameterList pl, TestExec vp) throws RemoteException, TestDefException;

    /**
     * Validate the data in a data-set.
     * @param testState the state containing variables
     */
    void validateData(Map<Serializable,Serializable> testState) throws RemoteException, TestRunException;

    /**
     * Return the next row state
     * @return {name_RowNum : 1, variable1: "value1", variable2: "value2", etc.} or null if EOF
     * @throws com.obvelor.lisa.test.TestRunException as who
     * @throws RemoteException as who
     */
    Map<String,?> getRecord(Map<Serializable,Serializable> testState) throws RemoteException, TestRunException;

    /**
     * Also used as the key prefix for the per-row "<name>_RowNum" value that implementations add.
     */
    String getName() throws RemoteException;

    void setName(String name)  throws RemoteException;

    /**
     * Releases any open resources such as file readers; DataFile wraps a RemoteException from its
     * superclass in a RuntimeException.
     */
    void destroy() throws RemoteException;

    ParameterList getParameters() throws RemoteException;

    /**
     * Writes the data set's definition in the XML form read back by baseInit and
     * initialize(Element, Map).
     */
    void writeXML(PrintWriter pw) throws RemoteException;

    /**
     * Reset the dataset.
     *
     * @throws java.rmi.RemoteException as who
     */
    void reset() throws RemoteException;

    /**
     * Cancel an in-progress request.
     *
     * @throws java.rmi.RemoteException as who
     */
    void cancelProcessing() throws RemoteException;

    /**
     * Indicate whether processing was cancelled
     *
     * @return true if processing was cancelled
     * @throws RemoteException as who
     */
    boolean isCanceled() throws RemoteException;
    
    
    /**
     * Return the type of this data set.
     *
     * @return the type
     * @throws RemoteException RMI goes boom
     */
    String getType() throws RemoteException;
}
