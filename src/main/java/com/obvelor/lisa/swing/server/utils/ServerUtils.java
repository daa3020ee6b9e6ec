/*
 * Static helpers for test nodes. One checks a node name against an array of names already in use.
 * The other searches a test node element's direct children for a version element and falls back to
 * a default when none is found.
 */
package com.obvelor.lisa.swing.server.utils;

import com.obvelor.util.XMLUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils {
    
    private static final Log logger = LogFactory.getLog("com.obvelor.lisa.swing.server.utils.ServerUtils");
    
    /**
     * Check that the node name is not among the given test node names.
     */
    public static boolean isUniqueNodeName(String nodeName, String[] testNodeNames) {
        if (testNodeNames != null) {
            // The contains check uses equals, so a null nodeName matches a null entry; for
            // example, "a" against {"a","b"} gives false.
            List testNodeNamesList = Arrays.asList(testNodeNames);
            return !testNodeNamesList.contains(nodeName);
        } else {
            return true;
        }
    }
    
    
    /**
     * Parse xml version from test node xml and if it was not specified use default version.
     */
    public static String parseXMLVersion(Element testNodeElement, String xmlVersionElementName, String defaultXmlVersion) {
        NodeList nodeList = testNodeElement.getChildNodes(); 
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            // Only direct children are checked, text and comment nodes are skipped, and the first
            // match wins.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;

                // A null element name never matches, so the default is returned.
                if (xmlVersionElementName != null && xmlVersionElementName.equals(element.getNodeName())) {
                    return XMLUtils.getChildText(element);
                }
            }
        }
        
        logger.debug("Couldn't determine serialization version, defaulting to " + defaultXmlVersion + ".");
        return defaultXmlVersion;
    }
    

    private ServerUtils() {
    }

}
