/*
 * Holds one test case element as XML, tagged with its Type and the ID of the test case it came
 * from, so it can be passed through data transfer. The XML and the type are required at
 * construction. The dataFromTestStep flag starts false and can only be changed afterwards through
 * its setter.
 */
package com.obvelor.lisa.gui.datatransfer;

import java.io.Serializable;

/**
 * Transfer object carrying the XML of a test case element together with its type.
 *
 */
public class TestCaseXMLTransferData implements Serializable, Cloneable
{

    private static final long serialVersionUID = -4412845950432102782L;

    public enum Type {
        DATA_SET, RANDOM, TEST_STEP, COMPANION, FILTER, ASSERTION, CONFIGURATION
    }

    private String xml;
    private Type type;
    private String testCaseID;
    private boolean dataFromTestStep;

    /**
     * A null xml or type fails at once with a NullPointerException named after that argument.
     * testCaseID may be null.
     */
    public TestCaseXMLTransferData( final Type type, final String xml, final String testCaseID )
    {
        if ( xml == null )
        {
            throw new NullPointerException( "xml" );
        }
        else
        {
            this.xml = xml;
        }

        if ( type == null )
        {
            throw new NullPointerException( "type" );
        }
        else
        {
            this.type = type;
        }

        this.testCaseID = testCaseID;
    }

    public String getXML()
    {
        return xml;
    }

    public Type getType()
    {
        return type;
    }

    public String getTestCaseID()
    {
        return testCaseID;
    }

    public boolean isDataFromTestStep()
    {
        return dataFromTestStep;
    }

    /**
     * This flag is not a constructor argument, so whoever builds the object must set it separately
     * when it applies.
     */
    public void setDataFromTestStep( final boolean dataFromTestStep )
    {
        this.dataFromTestStep = dataFromTestStep;
    }

    @Override
    public String toString()
    {
        // A missing testCaseID prints as null inside the quotes, because StringBuilder appends a
        // null reference as the text null.
        return (new StringBuilder()).append( "TestCaseXMLTransferData{" ).append( "xml='" ).append( xml ).append( '\'' ).append( ", type=" ).append(
                type ).append( ", testCaseID='" ).append( testCaseID ).append( '\'' ).append( ", dataFromTestStep=" ).append( dataFromTestStep ).append(
                '}' ).toString();
    }
}
