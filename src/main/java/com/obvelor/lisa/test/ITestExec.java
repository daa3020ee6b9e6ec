package com.obvelor.lisa.test;

import java.util.Map;

/**
 * Interface to TestExec.
 */
public interface ITestExec {

    /**
     * Raise an event.
     *
     * @param eventTypeCode
     * @param type - classifier
     * @param event - the description
     * @param th - the throwable
     */
    void raiseEvent(int eventTypeCode, String type, String event, Throwable th);

    /**
     * Raise an event.
     *
     * @param eventTypeCode
     * @param type - classifier
     * @param event - the description
     */
    void raiseEvent(int eventTypeCode, String type, String event);

    /**
     * Raise an event.
     *
     * @param eventTypeCode
     * @param type - classifier
     * @param event - the description
     * @param parse - true to parse for properties
     */
    void raiseEvent(int eventTypeCode, String type, String event, boolean parse);
    
    /**
     * Raise an event.
     *
     * @param eventTypeCode
     * @param type - classifier
     * @param event - the description
     * @param asError
     * @param parseProps
     */
    void raiseEvent(int eventTypeCode, String type, String event,
            boolean asError, boolean parseProps);
    
    /**
     * Response time of the most recently run node.
     */
    long getLastNodeResponseTime();

    String getCurrentNodeName();

    /**
     * When true, steps are expected to skip their real work.
     */
    boolean isShootBlanks();
    
    /**
     * Get the next node to process.
     * 
     * @return the name of the next node
     */
    String getNextNode();
    
    /**
     * set the response from running the node
     * @param pResponse
     */
    void setLastResponse(Object pResponse);
    
    /**
     * get the response from running the node
     * @param pNodeName
     * @return the response object
     */
    Object getNodeResponse(String pNodeName);

    /**
     * Get the response from the last node run.
     * 
     * @return the response object
     */
    Object getLastResponse();

    /**
     * get the value of a named state item as a boolean
     * @param pName
     * @return the boolean value
     */
    boolean getStateBoolean(String pName, boolean pDefault);
    
    /**
     * get the value of a named state item as an int
     * @param pName
     * @return the int value
     */
    int getStateInt(String pName, int pDefault);


    /**
     * get the value of a named state item as a String
     * @param pName
     * @return the String value
     */
    String getStateString(String pName, String pDefault);

    /**
     * set the specified item to having an encrypted value
     * @param pName
     * @param pValue
     * @param pKey
     */
    void setEncryptedStateValue(String pName, String pValue, String pKey);

    /**
     * Reads a state value and decrypts it with pKey, returning pDefault when the value is absent.
     */
    String getEncryptedStateString(String pName, String pDefault, String pKey);

    /**
     * get the value of a named state item as an object
     * @param pName
     * @return the object value
     */
    Object getStateObject(String pName);

    /**
     * Stores an object under name.
     */
    void setStateObject(String name, Object value);

    Object getStateValue(String name);

    /**
     * set the value of a named state item as an object
     * @param pName
     * @param pValue
     */
    void setStateValue(String pName, Object pValue);

    /**
     * set the value of a named state item as an object
     * @param pName
     * @param pValue
     * @param pShare
     */
    void setStateValue(String pName, Object pValue, boolean pShare);

    /**
     * Removes the named state entry.
     */
    void removeState(String name);

    /**
     * Copies every entry of pMap into state. When pClear is true, existing state is cleared first.
     */
    void setStateValues(Map pMap, boolean pClear);

    /**
     * Same as above, and pShare says whether the new values are shared.
     */
    void setStateValues(Map pMap, boolean pClear, boolean pShare);

    Map getAllState();

    /**
     * Returns value with its property references replaced from the current state.
     */
    String parseInState(String value);

    /**
     * Replaces property references in place within the given StringBuilder.
     */
    void parseInState(StringBuilder sb);

    void parseInState(StringBuffer sb);

    Object exececuteExpression(String pExpr);

    /**
     * Names of the state properties.
     */
    String[] getStateProps();

    public void setNextNode(String node);

    public void log(String pLogMsg);

    public void log(String pMsg, String pEnd);

}
