package com.obvelor.lisa.utils;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * This is the class for converting a TestCase to Lisa 5+.
 *
 */
public class ConvertTestCaseToVersion5 {

    public static final String TRANSFORM_MESSAGE = ModuleCore.resources.get("autogen.utils.ConvertTestCaseToVersion5.str.0", new String[0]);
    public static final String PROP_ROOT_COMP_TRANSFORM_MSG = "  * Property Reader Companion is converted to a Step and is the first Step.\n";
    public static final String SIMPLE_WEB_FILTER_TRANSFORM_MSG = ModuleCore.resources.get("autogen.utils.ConvertTestCaseToVersion5.str.1", new String[0]);
    public static final String FILTER_LINK_CHECKER_TRANSFORM_MSG = ModuleCore.resources.get("autogen.utils.ConvertTestCaseToVersion5.str.2", new String[0]);
    public static final String TAIL_FILE_COMPANION_TRANSFORM_MSG = ModuleCore.resources.get("autogen.utils.ConvertTestCaseToVersion5.str.3", new String[0]);
    public static final String SIMPLE_REGEX_FILTER_TRANSFORM_MSG = ModuleCore.resources.get("autogen.utils.ConvertTestCaseToVersion5.str.4", new String[0]);
    public static final String RANDOMS_TO_DATASETS_TRANSFORM_MSG = ModuleCore.resources.get("autogen.utils.ConvertTestCaseToVersion5.str.5", new String[0]);
    public static final String RANDOMS_TO_DATASETS_TRANSFORM_WARNING = ModuleCore.resources.get("autogen.utils.ConvertTestCaseToVersion5.str.6", new String[0]);
    public static final String EMBEDDED_EXP_FAIL_TO_ABORT = ModuleCore.resources.get("autogen.utils.ConvertTestCaseToVersion5.str.7", new String[0]);

    /**
     * Converts the passed TestCase object to a version 5 XEL TestCase which can
     * be used by Lisa 5 or higher.
     *
     * @param tcDocObj The Document that represents the TestCase object.
     * @param projectRoot the root of the project to find relative paths.
     * @return A string with information on how the TestCase was changed.
     * Returns null if no changes are made to the TestCase object.
     */
    public static String transformTCToVersion5(Document tcDocObj, String projectRoot) {
        StringBuilder message= new StringBuilder(TRANSFORM_MESSAGE);
        // The property reader step is inserted first so its "next" points at the old first step;
        // the remaining transforms run in this order on one shared document and each re-queries
        // the tree, so later steps see earlier edits.
        transformPropRootCompanionToStep(tcDocObj, message);
        transformSimpleWebFilterToAssertion(tcDocObj, message);
        transformFilterLinkCheckerToAssertion(tcDocObj, message);
        transformSimpleRegExFilterToAssertion(tcDocObj, message);
        transformTailFileCompanionToAssertion(tcDocObj, message);
        transformRandomsToDatasets(tcDocObj, message);
        transformEmbeddedExceptionsFromFailToAbort(tcDocObj, message);
        transformSubprocessPath(tcDocObj, projectRoot, message);
        String returnString=message.toString();
        // Returns null only when no step appended anything, so callers can tell an untouched
        // TestCase from a converted one by comparing against null instead of parsing the text.
        return (returnString.equals(TRANSFORM_MESSAGE)) ? null : returnString;
    }
 
    /**
     * Converts a PropReaderCompanion to a PropReaderNode that becomes the first
     * child of the TestCase and points to the previously first node.
     *
     * @param tcDocObj The dom document represents the TestCase XML.
     * @param message A string holding the information between methods.
     */
    private static void transformPropRootCompanionToStep(Document tcDocObj, StringBuilder message) {
        Element domElement = tcDocObj.getDocumentElement();
        // Read before any step is inserted, so the new step links to the step that was first
        // before conversion; an empty string results when the TestCase has no Node children.
        String rootNodeName = getFirstNodeName(domElement);
        NodeList allCompanions = domElement.getElementsByTagName("Companion");
        for (int i = 0; i < allCompanions.getLength(); ++i) {
            Node companion = allCompanions.item(i);

            // Every Companion must carry a "type" attribute; a missing one makes getNamedItem
            // return null and this line throws a NullPointerException.
            if (companion.getAttributes().getNamedItem("type").getNodeValue().equals("com.obvelor.lisa.test.PropReaderCompanion")) {
                String newPropReaderStepName = "PropReaderStep";

                NodeList compChildren = companion.getChildNodes();

                // Create PropReaderNode and set type, next, and name attributes.
                Node propReaderStep = tcDocObj.createElement("Node");
                Node typeAttribute = tcDocObj.createAttribute("type");
                typeAttribute.setNodeValue("com.obvelor.lisa.test.PropReaderNode");
                propReaderStep.getAttributes().setNamedItem(typeAttribute);
                Node nextAttribute = tcDocObj.createAttribute("next");
                nextAttribute.setNodeValue(rootNodeName);
                propReaderStep.getAttributes().setNamedItem(nextAttribute);
                Node nameAttribute = tcDocObj.createAttribute("name");
                nameAttribute.setNodeValue(newPropReaderStepName);
                propReaderStep.getAttributes().setNamedItem(nameAttribute);

                // Copy all of the companion's children to the PropReaderNode.
                for (int j = 0; j < compChildren.getLength(); j++) {
                    propReaderStep.appendChild(compChildren.item(j).cloneNode(true));
                }

                // Remove PropReaderCompanion and add PropReaderNode as the
                // first child of the root element.
                domElement.removeChild(companion);
                // The live companion list has shrunk; revisit this index.
                i--;
                // Each PropReaderCompanion found is inserted at the front, so with two of them the
                // later one ends up first and both carry the same name and the same "next" value.
                domElement.insertBefore(propReaderStep, domElement.getChildNodes().item(0));

                message.append(PROP_ROOT_COMP_TRANSFORM_MSG);
            }
        }
    }

    /**
     * Returns the name of the first node of the XML TestCase. It uses the
     * XMLUtils' findChildElements method to find the first "Node" in the XML
     * file and returns its name.
     *
     * @param domElement The Element that represents the TestCase file's XML.
     * @return A String with the name of the first node.
     */
    private static String getFirstNodeName(Element domElement) {
        Element[] nodes = XMLUtils.findChildElements(domElement, "Node");
        // The "name" attribute of the first Node child, or an empty string when there are none,
        // for example {A, B} gives "A".
        return (nodes != null && nodes.length > 0) ? nodes[0].getAttribute("name") : "";
    }

    /**
     * Transforms a SimpleWebFilter into a SimpleWebAssertion.
     *
     * @param tcDocObj The Document that represent's the TestCase's XML
     * @param message A string holding the information between methods.
     */
    private static void transformSimpleWebFilterToAssertion(Document tcDocObj, StringBuilder message) {
        Element domElement = tcDocObj.getDocumentElement();
        NodeList allFilters = domElement.getElementsByTagName("Filter");
        // Counts converted filters so each assertion gets a distinct name ("SimpleWebAssertion 0",
        // "SimpleWebAssertion 1", ...) and the summary message is appended only once.
        int addedAssertNumber = 0;
        List<Node> filtersToRemove=new ArrayList<Node>();
        for (int i = 0; i < allFilters.getLength(); ++i) {
            Node filter = allFilters.item(i);

            if (filter.getAttributes().getNamedItem("type").getNodeValue().equals("com.obvelor.lisa.test.SimpleWebFilter")) {

                // Create SimpleWebAssertion and set type, assertTrue, and name
                // attributes.
                Node simpleWebAssertion = tcDocObj.createElement("CheckResult");
                Node typeAttribute = tcDocObj.createAttribute("type");
                typeAttribute.setNodeValue("com.obvelor.lisa.test.SimpleWebAssertion");
                simpleWebAssertion.getAttributes().setNamedItem(typeAttribute);
                Node assertTrueAttribute = tcDocObj.createAttribute("assertTrue");
                assertTrueAttribute.setNodeValue("true");
                simpleWebAssertion.getAttributes().setNamedItem(assertTrueAttribute);
                Node nameAttribute = tcDocObj.createAttribute("name");
                nameAttribute.setNodeValue("SimpleWebAssertion " + addedAssertNumber);
                simpleWebAssertion.getAttributes().setNamedItem(nameAttribute);

                // If there is an "onErrorNode" element, its text becomes the
                // value of the assertion's "<then>" element.
                Element onErrorNode = XMLUtils.findChildElement((Element) filter, "onErrorNode");

                if (onErrorNode != null) {
                    Node thenNode = tcDocObj.createElement("then");
                    thenNode.appendChild(tcDocObj.createTextNode(XMLUtils.getChildText(onErrorNode)));
                    simpleWebAssertion.appendChild(thenNode);
                }

                // Put the assertion into the XML and remove this filter later.
                filter.getParentNode().appendChild(simpleWebAssertion);
                addedAssertNumber++;
                if (addedAssertNumber == 1) {
                    message.append(SIMPLE_WEB_FILTER_TRANSFORM_MSG);
                }
                // Removal is deferred until after the loop so the live "Filter" list keeps its
                // indexes stable during iteration.
                filtersToRemove.add(filter);
            }
        }
        for (Node i : filtersToRemove) {
            i.getParentNode().removeChild(i);
        }
    }

    /**
     * Transforms a SimpleRegExFilter into a CheckResultRegEx assertion.
     *
     * @param tcDocObj The Document that represents the TestCase's XML
     * @param message A string holding the information between methods.
     * Information is added when a filter is converted.
     */
    private static void transformSimpleRegExFilterToAssertion(Document tcDocObj, StringBuilder message) {
        Element domElement = tcDocObj.getDocumentElement();
        NodeList allFilters = domElement.getElementsByTagName("Filter");
        int addedAssertNumber = 0;
        List<Node> filtersToRemove= new ArrayList<Node>();
        for (int i = 0; i < allFilters.getLength(); ++i) {
            Node filter = allFilters.item(i);

            if (filter.getAttributes().getNamedItem("type").getNodeValue().equals("com.obvelor.lisa.test.SimpleRegExFilter")) {

                // Create SimpleRegExAssertion and set type, assert, and name
                // attributes.
                Node simpleRegExAssertion = tcDocObj.createElement("CheckResult");
                Node typeAttribute = tcDocObj.createAttribute("type");
                typeAttribute.setNodeValue("com.obvelor.lisa.test.CheckResultRegEx");
                simpleRegExAssertion.getAttributes().setNamedItem(typeAttribute);
                Node assertTrueAttribute = tcDocObj.createAttribute("assertTrue");

                // Get the "match" element of the filter and use its text value
                // as the new assertion's assertTrue attribute value.
                Element match = XMLUtils.findChildElement((Element) filter, "match");
                assertTrueAttribute.setNodeValue(XMLUtils.getChildText(match));
                simpleRegExAssertion.getAttributes().setNamedItem(assertTrueAttribute);
                Node nameAttribute = tcDocObj.createAttribute("name");
                nameAttribute.setNodeValue("SimpleRegExAssertion " + addedAssertNumber);
                simpleRegExAssertion.getAttributes().setNamedItem(nameAttribute);

                // Set the "then" value to be the value of the filter's "next"
                // element.
                Element onErrorNode = XMLUtils.findChildElement((Element) filter, "next");

                if (onErrorNode != null) {
                    Node thenNode = tcDocObj.createElement("then");
                    thenNode.appendChild(tcDocObj.createTextNode(XMLUtils.getChildText(onErrorNode)));
                    simpleRegExAssertion.appendChild(thenNode);
                }

                // Set the "param" value to be the value of the filter's "regex"
                // element.
                Element regex = XMLUtils.findChildElement((Element) filter, "regex");

                if (regex != null) {
                    Node paramNode = tcDocObj.createElement("param");
                    paramNode.appendChild(tcDocObj.createTextNode(XMLUtils.getChildText(regex)));
                    simpleRegExAssertion.appendChild(paramNode);
                }

                // Put the assertion into the XML and remove this filter later.
                filter.getParentNode().appendChild(simpleRegExAssertion);
                addedAssertNumber++;
                if (addedAssertNumber == 1) {
                    message.append(SIMPLE_REGEX_FILTER_TRANSFORM_MSG);
                }
                filtersToRemove.add(filter);
            }
        }
        for (Node i : filtersToRemove) {
            i.getParentNode().removeChild(i);
        }
    }

    /**
     * Transforms a FilterLinkChecker into an AssertionLinkChecker.
     *
     * @param tcDocObj The Document that represent's the TestCase's XML
     * @param message A string holding the information between methods.
     */
    private static void transformFilterLinkCheckerToAssertion(Document tcDocObj, StringBuilder message) {
        Element domElement = tcDocObj.getDocumentElement();
        NodeList allFilters = domElement.getElementsByTagName("Filter");
        int addedAssertNumber = 0;
        List<Node> filtersToRemove= new ArrayList<Node>();
        for (int i = 0; i < allFilters.getLength(); ++i) {
            Node filter = allFilters.item(i);

            if (filter.getAttributes().getNamedItem("type").getNodeValue().equals("com.obvelor.lisa.web.FilterLinkChecker")) {
                NodeList filterChildren = filter.getChildNodes();

                // Create assertionLinkChecker and set type, assertTrue, name
                // attributes.
                Node assertionLinkChecker = tcDocObj.createElement("CheckResult");
                Node typeAttribute = tcDocObj.createAttribute("type");
                typeAttribute.setNodeValue("com.obvelor.lisa.web.AssertionLinkChecker");
                assertionLinkChecker.getAttributes().setNamedItem(typeAttribute);
                Node assertTrueAttribute = tcDocObj.createAttribute("assertTrue");
                assertTrueAttribute.setNodeValue("true");
                assertionLinkChecker.getAttributes().setNamedItem(assertTrueAttribute);
                Node nameAttribute = tcDocObj.createAttribute("name");
                // Unlike the other assertion names, this one has no space before the number,
                // giving for example "AssertionLinkChecker0".
                nameAttribute.setNodeValue("AssertionLinkChecker" + addedAssertNumber);
                assertionLinkChecker.getAttributes().setNamedItem(nameAttribute);

                // Append all of the FilterLinkChecker's children to
                // assertionLinkChecker's children.
                for (int j = 0; j < filterChildren.getLength(); ++j) {
                    Node filterChild = filterChildren.item(j);
                    assertionLinkChecker.appendChild(filterChild.cloneNode(true));
                }

                // Put the assertion into the XML and remove this filter later.
                filter.getParentNode().appendChild(assertionLinkChecker);
                addedAssertNumber++;
                if (addedAssertNumber == 1) {
                    message.append(FILTER_LINK_CHECKER_TRANSFORM_MSG);
                }
                filtersToRemove.add(filter);
            }
        }
        for (Node i : filtersToRemove) {
            i.getParentNode().removeChild(i);
        }
    }

    /**
     * Transforms either a DataProtocolDynamicParametersControlFilter or
     * a DataProtocolStandardControlFilter to be a DataProtocolFilter.
     *
     * @param tcDocObj The Document that represent's the TestCase's XML
     */
    public static void transformDataProtocolFilter(Document tcDocObj) {
        Element domElement = tcDocObj.getDocumentElement();
        NodeList allFilters = domElement.getElementsByTagName("Filter");
        for (int i = 0; i < allFilters.getLength(); ++i) {
            Node filter = allFilters.item(i);
            // Only the type attribute is rewritten in place; children are kept, and no message is
            // recorded. This is public and is not called by transformTCToVersion5.
            if (filter.getAttributes().getNamedItem("type").getNodeValue().equals("com.obvelor.lisa.vse.stateful.common.DataProtocolDynamicParametersControlFilter") || filter.getAttributes().getNamedItem("type").getNodeValue().equals("com.obvelor.lisa.vse.stateful.common.DataProtocolStandardControlFilter")) {
                filter.getAttributes().getNamedItem("type").setNodeValue("com.obvelor.lisa.vse.stateful.common.DataProtocolFilter");
            }
        }
    }

    /**
     * Transforms a TailFileCompanion into a TailFileAssertion.
     *
     * @param tcDocObj The Document that represent's the TestCase's XML
     * @param message A string holding the information between methods.
     */
    private static void transformTailFileCompanionToAssertion(Document tcDocObj, StringBuilder message) {
        Element domElement = tcDocObj.getDocumentElement();
        NodeList allCompanions = domElement.getElementsByTagName("Companion");

        for (int i = 0; i < allCompanions.getLength(); ++i) {
            Node companion = allCompanions.item(i);

            if (companion.getAttributes().getNamedItem("type").getNodeValue().equals("com.obvelor.lisa.utils.TailFileCompanion")) {

                NodeList compChildren = companion.getChildNodes();

                // Create assertionTailFile and set type, name, and assertTrue
                // attributes.
                Node assertionTailFile = tcDocObj.createElement("CheckResult");
                Node typeAttribute = tcDocObj.createAttribute("type");
                typeAttribute.setNodeValue("com.obvelor.lisa.utils.TailFileAssertion");
                assertionTailFile.getAttributes().setNamedItem(typeAttribute);
                Node assertTrueAttribute = tcDocObj.createAttribute("assertTrue");
                assertTrueAttribute.setNodeValue("true");
                assertionTailFile.getAttributes().setNamedItem(assertTrueAttribute);
                Node nameAttribute = tcDocObj.createAttribute("name");
                // Every converted TailFileCompanion gets the same name "TailFileAssertion"; there
                // is no counter here.
                nameAttribute.setNodeValue("TailFileAssertion");
                assertionTailFile.getAttributes().setNamedItem(nameAttribute);

                // Add all of the companion's children as the assertions
                // children.
                for (int j = 0; j < compChildren.getLength(); j++) {
                    assertionTailFile.appendChild(compChildren.item(j).cloneNode(true));
                }

                // Remove the TailFileCompanion and put TailFileAssertion at the
                // end of the testcase.
                domElement.removeChild(companion);
                // The live companion list has shrunk; revisit this index.
                i--;
                // Appended at the root's end so it follows all existing children.
                domElement.appendChild(assertionTailFile);

                message.append(TAIL_FILE_COMPANION_TRANSFORM_MSG);
            }
        }
    }

    /**
     * Transforms the RandomLists into DataSets. Also calls
     * changeRandChildOfStepsToDataset to make sure any old RandomList references
     * point to the new DS names.
     *
     * @param tcDocObj The Document that represent's the TestCase's XML
     * @param message A string holding the information between methods.
     */
    private static void transformRandomsToDatasets(Document tcDocObj, StringBuilder message) {
        Element domElement = tcDocObj.getDocumentElement();
        boolean randomConverted = false;
        List<Node> randomsToRemove = new ArrayList<Node>();
        NodeList allRandoms = domElement.getElementsByTagName("RandomList");

        for (int i = 0; i < allRandoms.getLength(); ++i) {
            Node random = allRandoms.item(i);
            String randName = XMLUtils.getAttributeOrChildText((Element) random, "name");
            Element[] valueElements = XMLUtils.findChildElements((Element) random, "value");

            // A RandomList with inline "value" children becomes a new DataSheet with one column
            // named after the list and one row per value; for example 3 values give 3 "tr" rows
            // and maxItemsToFetch="3".
            if (valueElements != null && valueElements.length > 0) {
                
                //Create DataSet, and set name, type, atend, local, maxitemstoFetch, and random.
                //Then  children of DataSet: table, under table we populate it with cols and tr.
                Node datasheet = tcDocObj.createElement("DataSet");
                Node typeAttribute = tcDocObj.createAttribute("type");
                typeAttribute.setNodeValue("com.obvelor.lisa.test.DataSheet");
                datasheet.getAttributes().setNamedItem(typeAttribute);
                Node nameAttribute = tcDocObj.createAttribute("name");
                nameAttribute.setNodeValue(randName);
                datasheet.getAttributes().setNamedItem(nameAttribute);
                Node atendAttribute = tcDocObj.createAttribute("atend");
                atendAttribute.setNodeValue("");
                datasheet.getAttributes().setNamedItem(atendAttribute);
                Node localAttribute = tcDocObj.createAttribute("local");
                localAttribute.setNodeValue("true");
                datasheet.getAttributes().setNamedItem(localAttribute);
                Node randomAttribute = tcDocObj.createAttribute("random");
                randomAttribute.setNodeValue("true");
                datasheet.getAttributes().setNamedItem(randomAttribute);
                Node maxItemsAttribute = tcDocObj.createAttribute("maxItemsToFetch");
                maxItemsAttribute.setNodeValue(Integer.toString(valueElements.length));
                datasheet.getAttributes().setNamedItem(maxItemsAttribute);
                Node table = tcDocObj.createElement("table");
                Node col = tcDocObj.createElement("col");
                col.appendChild(tcDocObj.createTextNode(randName));
                table.appendChild(col);
                for (int j = 0; j < valueElements.length; ++j) {
                    Node tr = tcDocObj.createElement("tr");
                    Node td = tcDocObj.createElement("td");
                    td.appendChild(tcDocObj.createTextNode(XMLUtils.getChildText(valueElements[j])));
                    tr.appendChild(td);
                    table.appendChild(tr);
                }
                datasheet.appendChild(table);

                // Step references are rewritten before the list itself is removed, so readrec
                // elements keep the RandomList's name, which is now the DataSet's name.
                changeRandChildOfStepsToDataset(tcDocObj, randName);
                // Removal is deferred to the end so the live "RandomList" list is not disturbed
                // mid-loop.
                randomsToRemove.add(random);
                domElement.appendChild(datasheet);
                if (!randomConverted) {
                    message.append(RANDOMS_TO_DATASETS_TRANSFORM_MSG);
                    randomConverted = true;
                }
            } // else it is a <ds> case.
            else {
                // Otherwise the list may point at an existing DataSet through "ds"; that DataSet
                // is marked random and takes maxItemsToFetch from the list's "maxItems".
                Element ds = XMLUtils.findChildElement((Element) random, "ds");

                if (ds != null) {
                    // Only DataSets that are direct children of the root are searched. If several
                    // match by name, each one is updated and the list is queued for removal once
                    // per match.
                    Element[] dataSets = XMLUtils.findChildElements(domElement, "DataSet");
                    for (int j = 0; j < dataSets.length; j++) {
                        Element dataset = dataSets[j];
                        // This throws a NullPointerException if a DataSet has neither a "name"
                        // attribute nor a "name" child text.
                        if (XMLUtils.getAttributeOrChildText(dataset, "name").equals(XMLUtils.getChildText(ds))) {
                            Node randomAttribute = tcDocObj.createAttribute("random");
                            randomAttribute.setNodeValue("true");
                            dataset.getAttributes().setNamedItem(randomAttribute);
                            Node maxItemsAttribute = tcDocObj.createAttribute("maxItemsToFetch");
                            maxItemsAttribute.setNodeValue(XMLUtils.findChildGetItsText((Element) random, "maxItems"));
                            dataset.getAttributes().setNamedItem(maxItemsAttribute);

                            randomsToRemove.add(random);
                            if (!randomConverted) {
                                message.append(RANDOMS_TO_DATASETS_TRANSFORM_MSG);
                                randomConverted = true;
                            }
                            changeRandChildOfStepsToDataset(tcDocObj, randName, XMLUtils.getAttributeOrChildText(dataset, "name"), message);
                        }
                    }
                }
            }
        }

        // After all of the RandomList Nodes are converted they are removed.
        for (Node i : randomsToRemove) {
            i.getParentNode().removeChild(i);
        }
    }

    /**
     * Simple method that goes through all Step nodes and turns every randlist
     * element referring to the random into a readrec element.
     *
     * @param tcDocObj The Document that represent's the TestCase's XML
     * @param randName The name of the random being transformed.
     */
    private static void changeRandChildOfStepsToDataset(Document tcDocObj, String randName) {
        NodeList childSteps = tcDocObj.getDocumentElement().getElementsByTagName("Node");

        for (int i = 0; i < childSteps.getLength(); i++) {
            Node step = childSteps.item(i);
            // Only direct randlist children of each step are checked. Matching is by exact text
            // equal to the list name.
            Element[] randElements = XMLUtils.findChildElements((Element) step, "randlist");
            if (randElements != null && randElements.length > 0) {
                for (int j = 0; j < randElements.length; j++) {
                    if (XMLUtils.getChildText(randElements[j]).equals(randName)) {
                        // Change the randlist into a readrec node.
                        Node readrec = tcDocObj.createElement("readrec");
                        readrec.appendChild(tcDocObj.createTextNode(randName));
                        // The randlist is swapped for a readrec appended at the end of the step,
                        // so its position among the step's children changes.
                        step.removeChild(randElements[j]);
                        step.appendChild(readrec);
                    }
                }
            }
        }
    }

    /**
     * Simple method that goes through all Step nodes, removes the readrec
     * elements of the dataset and turns every randlist element referring to
     * the random into a readrec element of the dataset.
     *
     * @param tcDocObj The Document that represent's the TestCase's XML
     * @param randName The name of the random being transformed.
     * @param dsName The name of the dataset that is now replacing the random.
     * @param message A string holding the information between methods.
     * Information is added when a readrec element is removed.
     */
    private static void changeRandChildOfStepsToDataset(Document tcDocObj, String randName, String dsName, StringBuilder message) {
        boolean warningAdded = false;
        NodeList childSteps = tcDocObj.getDocumentElement().getElementsByTagName("Node");

        for (int i = 0; i < childSteps.getLength(); i++) {
            Node step = childSteps.item(i);

            // Remove all of the old datasets if they existed.
            Element[] dsElements = XMLUtils.findChildElements((Element) step, "readrec");
            if (dsElements != null && dsElements.length > 0) {
                for (int j = 0; j < dsElements.length; j++) {
                    if (XMLUtils.getChildText(dsElements[j]).equals(dsName)) {
                        step.removeChild(dsElements[j]);
                        if (!warningAdded) {
                            message.append(RANDOMS_TO_DATASETS_TRANSFORM_WARNING);
                            warningAdded = true;
                        }
                    }
                }
            }

            Element[] randElements = XMLUtils.findChildElements((Element) step, "randlist");
            if (randElements != null && randElements.length > 0) {
                for (int j = 0; j < randElements.length; j++) {
                    if (XMLUtils.getChildText(randElements[j]).equals(randName)) {
                        // Change the randlist into a readrec node.
                        Node readrec = tcDocObj.createElement("readrec");
                        readrec.appendChild(tcDocObj.createTextNode(dsName));
                        step.removeChild(randElements[j]);
                        step.appendChild(readrec);
                    }
                }
            }
        }
    }

    /**
     * Transforms values of 'fail' that are used for the onException value where
     * the new value should be 'abort'. 
     *
     * @param tcDocObj The Document that represent's the TestCase's XML
     * @param message A string holding the information between methods.
     */
    private static void transformEmbeddedExceptionsFromFailToAbort(Document tcDocObj, StringBuilder message) {
        Element domElement = tcDocObj.getDocumentElement();
        boolean messageAdded = false;
        NodeList allSteps = domElement.getElementsByTagName("Node");
        // Tag spellings that can hold an on-exception target; both "onError" and "onerror" are
        // listed because element names are case-sensitive.
        String[] onExTags = {"onExNode", "onError", "onerror", "onFail", "onFailure", "exceptionNode", "toNode", "onSQLError", "onExceptionStep"};

        for (int i = 0; i < allSteps.getLength(); i++) {
            Node step = allSteps.item(i);
            for (int j = 0; j < onExTags.length; j++) {
                Element onException = XMLUtils.findChildElement((Element) step, onExTags[j]);
                // Only the exact text "fail" is changed, and only the first matching child of each
                // tag name in a step is checked.
                if (onException != null && XMLUtils.getChildText(onException).equals("fail")) {
                    XMLUtils.setChildText(onException, "abort");
                    if (!messageAdded) {
                        message.append(EMBEDDED_EXP_FAIL_TO_ABORT);
                        messageAdded = true;
                    }
                }
            }
        }
    }
    
    /**
     * Converts absolute paths to use relative path properties in Subprocess elements.
     * @param tcDocObj The Document that represents the TestCase's XML
     * @param projectRoot the root of the project to find relative paths.
     * @param message A string holding the information between methods.
     */
    private static void transformSubprocessPath(Document tcDocObj, String projectRoot, StringBuilder message) {

        NodeList childSteps = tcDocObj.getDocumentElement().getElementsByTagName("Subprocess");

        for (int i = 0; i < childSteps.getLength(); i++) {
            Node step = childSteps.item(i);
            String path=null;
            String transformedPath=null;
            try {
                path=step.getTextContent();
                transformedPath=ProjectManager.convertPathToPropertyString(path, projectRoot);
                // When the property-based path does not resolve to an existing file, the path is
                // searched for under the project root instead.
                if (!(new File(transformedPath)).exists()) {
                    transformedPath=ProjectManager.parsePathAndFindInProjectRoot(path, projectRoot);
                }
                step.setTextContent(transformedPath);
                
            } catch(DOMException | UnsupportedOperationException ex) {
                // The null checks show how far the conversion got before it failed, so the message
                // can name the original path and, if one was made, the converted path.
                if (path==null) {
                    message.append(ModuleCore.resources.get("autogen.utils.ConvertTestCaseToVersion5.str.8", new String[0]));
                } else if (transformedPath==null) {
                    message.append(ModuleCore.resources.get("autogen.utils.ConvertTestCaseToVersion5.str.9", new String[]{path}));
                } else {
                    message.append(ModuleCore.resources.get("autogen.utils.ConvertTestCaseToVersion5.str.10", new String[]{path, transformedPath}));
                }
            }
        }
    }
}
