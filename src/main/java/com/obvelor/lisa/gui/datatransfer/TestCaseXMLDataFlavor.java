/*
 * Defines the single shared data flavor whose representation class is an array of
 * TestCaseXMLTransferData. It is built once, in a static initializer.
 */
package com.obvelor.lisa.gui.datatransfer;

import java.awt.datatransfer.DataFlavor;

import org.apache.log4j.Logger;

/**
 * A data flavor for transferring {@link TestCaseXMLTransferData}s.
 */
public class TestCaseXMLDataFlavor extends DataFlavor
{
    private static Logger logger = Logger.getLogger(TestCaseXMLDataFlavor.class);

    public static final TestCaseXMLDataFlavor DATA_FLAVOR;
    static {
        // The flavor is built into a temporary because a static final field must be assigned
        // exactly once. On ClassNotFoundException the error is logged and DATA_FLAVOR stays null.
        TestCaseXMLDataFlavor tmp = null;
        try {
            tmp = new TestCaseXMLDataFlavor();
        } catch (ClassNotFoundException e) {
            logger.error("Class not found: TestCaseXMLTransferData", e);
        }
        DATA_FLAVOR = tmp;
    }

    public TestCaseXMLDataFlavor() throws ClassNotFoundException
    {
        super( TestCaseXMLTransferData[].class, "TestCaseXMLTransferData Array" );
    }
}
