/*
 * Wraps an array of test case XML transfer objects so AWT and Swing data transfer can carry them.
 * It offers exactly one flavor, the shared TestCaseXMLDataFlavor instance. A request for that
 * flavor returns the stored array, and a request for any other flavor raises
 * UnsupportedFlavorException.
 */
package com.obvelor.lisa.gui.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Transferable holding an array of test case XML transfer data.
 * 
 */
public class TestCaseTreeTransferable implements Transferable
{
    /**
     * A fixed one-element list that both flavor queries read from. Adding a flavor here also needs
     * a matching branch in getTransferData.
     */
    private static final List<DataFlavor> supportedDataFlavors = Arrays.asList(new DataFlavor[] { TestCaseXMLDataFlavor.DATA_FLAVOR });
    private TestCaseXMLTransferData[] transferDataArray;

    public TestCaseTreeTransferable( final TestCaseXMLTransferData[] transferDataArray )
    {
        this.transferDataArray = transferDataArray;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        return supportedDataFlavors.toArray( new DataFlavor[] {} );
    }

    @Override
    public boolean isDataFlavorSupported( final DataFlavor flavor )
    {
        return supportedDataFlavors.contains( flavor );
    }

    @Override
    public Object getTransferData( final DataFlavor flavor ) throws UnsupportedFlavorException, IOException
    {
        if ( TestCaseXMLDataFlavor.DATA_FLAVOR.equals( flavor ) )
        {
            return getXMLTransferData();
        }
        else
        {
            throw new UnsupportedFlavorException( flavor );
        }
    }

    /**
     * Returns the array reference given to the constructor, so changes to its elements are seen by
     * every holder of this transferable.
     */
    public TestCaseXMLTransferData[] getXMLTransferData()
    {
        return transferDataArray;
    }

    @Override
    public String toString()
    {
        return "TestCaseTreeTransferable{'transferDataArray={0}}";
    }
}
