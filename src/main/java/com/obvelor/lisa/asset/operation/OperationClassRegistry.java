/*
 * Registry of operation classes. It lists class entries for a context through a filter and maps an
 * operation back to its entry. It also converts operations to and from XML elements, and builds
 * portable operations from test nodes or VSE body carriers. The reads that take an outcome name
 * are generic in the result type.
 */
package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.PortableOperation;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * (global) interface allowing access to the registry of classes, and providing
 * methods to get to the serial model of the operations.
 */
public interface OperationClassRegistry {

    List<OperationClassEntry> listOperations(AssetContext context,
            OperationClassEntryFilter filter);

    OperationClassEntry getEntryForOperation(Operation<?> operation);

    /**
     * This is the only read that declares checked exceptions: a SAXException for bad XML and a
     * ClassNotFoundException for an operation class that cannot be found.
     */
    Operation<?> readOperationFromXml(AssetContext assetContext, Element node)
            throws SAXException, ClassNotFoundException;

    <C> Operation<? extends C> readOperationFromXml(AssetContext assetContext,
            Element node, String succesfulOutcome);

    void writeOperationToXml(AssetContext assetContext, PrintWriter pw,
            Operation<?> curOp);

    <C> PortableOperation<? extends C> readOperationFromNode(
            AssetContext assetContext, TestNode node, TestExec exec,
            String successfulOutcome);

    <C> PortableOperation<? extends C> readOperationFromVseCarrier(
            AssetContext assetContext, IBodyCarrier bodyInfo,
            TestExec exec, String successfulOutcome);

}
