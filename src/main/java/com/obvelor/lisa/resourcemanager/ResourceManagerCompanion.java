/*
 * Keeps a test case's resources in a ResourceManager and moves them to and from the test case XML,
 * with a focus on the jar of generated remote proxy classes. When a test case is read, initialize
 * turns each resourcemanager child element back into a ResourceManager through XStream; if the
 * editor is opening a test case, it also unpacks the stored jar into the generated-file directory.
 * When writing during a save or close, writeSubXML first compares that directory with the stored
 * jar and rebuilds the jar if they differ. It then writes the xmlVersion tag followed by the
 * serialized manager, which is the layout initialize expects. Both directions share the
 * resourceManager field and an XStream built the same way each time.
 */
package com.obvelor.lisa.resourcemanager;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseEditor.TestCaseEditorState;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.swing.server.utils.ServerUtils;
import com.obvelor.lisa.test.CompanionBase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Dircmp;
import com.obvelor.util.JarBreaker;
import com.obvelor.util.JarMaker;
import com.obvelor.util.XMLUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarInputStream;

import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>ResourceManagerCompanion</code> is a companion to store test case-specific resources, such as the jar of
 * generated remote proxy classes.
 */
@Companion(status = TestObjectStatus.ARCHIVED,
        nameKey = "autogen.resourcemanager.ResourceManagerCompanion.str.3",
        descriptionKey = "autogen.resourcemanager.ResourceManagerCompanion.str.3",
        moduleKey="com.obvelor.lisa.core.ModuleCore",
        category = {},
        controller="com.obvelor.lisa.editor.CompanionController",
        editor="com.obvelor.lisa.resourcemanager.ResourceManagerCompanionEditor")
public class ResourceManagerCompanion extends CompanionBase implements Serializable {

    // Serves two roles: it is the XStream alias for ResourceManager and the child element name
    // that initialize looks for, so changing it changes both the written XML and what can be read
    // back.
    @NonNls
	public static final String RESOURCE_MANAGER_ELEMENT_NAME = "resourcemanager";

    private static final Log logger = LogFactory.getLog("com.obvelor.lisa.resourcemanager.ResourceManagerCompanion");
    private static final long serialVersionUID = 7919753755143414045L;
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    @NonNls
	private static final String XML_VERSION_ELEMENT_NAME = "xmlVersion";
    // Used as the version when the incoming element has no xmlVersion, and as the starting value
    // of latestXMLVersion.
    private static final String DEFAULT_XML_VERSION = "1";

    // Key under which the proxy jar is stored in the ResourceManager; extraction, comparison and
    // rebuilding all look it up by this name.
    private static final String LISA_REMOTE_PROXY_JAR_RESOURCE_NAME = "lisa.remoteProxyJar";

    // Static and shared by every instance; migrateXML and the constructor both use it as the
    // target version.
    private static String latestXMLVersion = DEFAULT_XML_VERSION; // we start with this version

    private String xmlVersion;
    private ResourceManager resourceManager;

    // Always 1 in the shown code; only getVersion reads it.
    private int version = 1;

    /**
     * Constructor for ResourceManagerCompanion.
     */
    public ResourceManagerCompanion() {
        // Each new companion starts with an empty ResourceManager and the latest XML version, so
        // writeSubXML has something to serialize even if initialize is never called.
        super();
        setResourceManager(new ResourceManager());
        setXmlVersion(latestXMLVersion);
    }

    /**
     * @see com.obvelor.lisa.test.CompanionBase#initialize(Element)
     */
    public void initialize(Element testNodeElement)
            throws TestDefException {

        // The local variable hides the field. The field is set here first, and migrateXML then
        // sets it to latestXMLVersion.
        String xmlVersion = ServerUtils.parseXMLVersion(testNodeElement, XML_VERSION_ELEMENT_NAME, DEFAULT_XML_VERSION);
        setXmlVersion(xmlVersion);

        // Lookup set of the child element names to deserialize; it currently holds only the
        // resourcemanager name.
        Set testActionElementNameSet = new HashSet(Arrays.asList(new String[] { RESOURCE_MANAGER_ELEMENT_NAME }));

        NodeList nodeList = testNodeElement.getChildNodes();
        // One XStream is built per call and reused for every matching child.
        XStream xStream = initializeXStream();

        Node node;
        Element element;
        ResourceManager resourceManager;
        // Only element nodes are checked, so text and whitespace children are skipped. If several
        // resourcemanager elements occur, each replaces the previous manager, and the last one is
        // kept.
        for (int i=0; i<nodeList.getLength(); i++) {
            node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                element = (Element) node;

                if (testActionElementNameSet.contains(element.getNodeName())) {

                    String elementXML = null;
                    try {
                        // Any failure while serializing or migrating the element is logged and
                        // rethrown as a TestDefException that carries the localized message.
                        elementXML = migrateXML(element, xmlVersion);
                    } catch (Exception e) {
                        String s = ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanion.str.2");
                        logger.error(s, e);
                        throw new TestDefException(s, e);
                    }

                    // The XML is resolved through the alias and the permissions set in
                    // initializeXStream, so only the allowed types can be created here.
                    resourceManager = (ResourceManager) xStream.fromXML(elementXML);
                    setResourceManager(resourceManager);

                    // Proxy classes are unpacked to disk only when the editor is opening a test
                    // case; other load paths just keep the jar bytes in memory.
                    if (TestCaseEditor.getCurrentState() == TestCaseEditorState.OPEN_TEST_CASE) {
                        extractRemoteProxyJar();
                    }
                }
            }
        }
    }

    /**
     * This extracts the remote proxy jar contents from the resource manager to the remote proxy autogen directory.
     *
     * @throws ResourceException
     */
    private void extractRemoteProxyJar() throws ResourceException {
        // If no jar resource exists, this method does nothing.
        if (resourceManager.existsResource(LISA_REMOTE_PROXY_JAR_RESOURCE_NAME)) {
            try {
                Resource jarResource = resourceManager.getResource(LISA_REMOTE_PROXY_JAR_RESOURCE_NAME);
                byte[] jarBytes = jarResource.getValue();
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(jarBytes);
                JarInputStream jarInputStream = new JarInputStream(byteArrayInputStream);
                String baseDirName = RemoteObjectInvocationHandler.getGeneratedFileParentDirPath();
                long startTime = System.currentTimeMillis();
                // The entries are written under the generated-file parent directory, and
                // writeSubXML later compares that same directory against the stored jar.
                JarBreaker.extractEntries(jarInputStream, baseDirName);
                logger.debug("Extracted remote proxy jar resource to hotDeploy directory, elapsed time=" + (System.currentTimeMillis() - startTime) + " millis");
            } catch (IOException e) {
                // An IOException is logged but not rethrown, so loading continues without the
                // extracted classes.
                logger.error("An unexpected exception occurred extracting the remote proxy classes.", e);
            }
        }
    }

    /**
     * Migrates the XML.
     *
     * @param element the element
     * @param fromXMLVersion the xml version of the element
     * @return the XML of the element
     * @throws TestDefException
     */
    public String migrateXML(Element element, String fromXMLVersion)
            throws TestDefException, TransformerException {
        String elementXML;
        try {
            // The element is turned into a string before any version handling, and that string is
            // what initialize passes to XStream.
            elementXML = XMLUtils.toXML(element);
        } catch (IOException ioe) {
            throw new TestDefException(ModuleCore.resources.get("autogen.remoteproxy.common.RemoteConstructor.str.11"), ioe);
        }

        String currentXMLVersion = fromXMLVersion;
        // The loop ends as soon as currentXMLVersion matches latestXMLVersion. For example, "1"
        // with latest "1" returns the element text unchanged.
        while (!currentXMLVersion.equals(latestXMLVersion)) {
            // no migration steps exist yet, so any version is treated as the latest one
            currentXMLVersion = latestXMLVersion;
        }

        // After migration the companion always reports the latest version, so the next save writes
        // that version.
        setXmlVersion(latestXMLVersion);
        return elementXML;
    }

    /**
     * @see com.obvelor.lisa.test.CompanionBase#testStarting(com.obvelor.lisa.test.TestExec)
     */
    public void testStarting(TestExec testExec) throws TestRunException {
        // do nothing
    }

    /**
     * @see com.obvelor.lisa.test.CompanionBase#testEnded(com.obvelor.lisa.test.TestExec)
     */
    public void testEnded(TestExec testExec) throws TestRunException {
        // do nothing
    }

    /**
     * @see com.obvelor.lisa.test.CompanionBase#getTypeName()
     */
    public String getTypeName() throws Exception {
        // Uses the same resource key as the annotation's nameKey.
        return ModuleCore.resources.get("autogen.resourcemanager.ResourceManagerCompanion.str.3");
    }

    /** @return the xml version for this object */
    public String getXmlVersion() {
        return xmlVersion;
    }

    /** @param xmlVersion the xml version for this object */
    public void setXmlVersion(String xmlVersion) {
        this.xmlVersion = xmlVersion;
    }

    /** @return the resource manager for the test case */
    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** @param resourceManager the <code>ResourceManager</code> for the test case */
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    // Writes this companion's XML body. The version tag comes first, then the serialized
    // ResourceManager, matching the order that initialize reads back.
    public void writeSubXML(PrintWriter printWriter) {
        // update remote proxy jar in the resource manager file when the test case is saving or closing
        TestCaseEditorState currentState = TestCaseEditor.getCurrentState();
        // The jar is synchronized only during save or close, and only when a manager is present;
        // in every other state the stored bytes are written as they are.
        if ((currentState == TestCaseEditorState.SAVE_TEST_CASE || currentState == TestCaseEditorState.CLOSE_TEST_CASE)
            && resourceManager != null) {

            // determine if the remote proxy jar resource in the resource manager will require replacement
            boolean updateJarResource = false;
            String baseDirName = RemoteObjectInvocationHandler.getGeneratedFileParentDirPath();
            File baseDir = new File(baseDirName);
            // If the generated directory is missing, updateJarResource stays false and the
            // existing jar resource is kept unchanged.
            if (baseDir.exists()) {
                try {
                    if (resourceManager.existsResource(LISA_REMOTE_PROXY_JAR_RESOURCE_NAME)) {
                        // only build the jar when it is changed
                        long startTime = System.currentTimeMillis();
                        Resource jarResource = resourceManager.getResource(LISA_REMOTE_PROXY_JAR_RESOURCE_NAME);
                        byte[] jarBytes = jarResource.getValue();
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(jarBytes);
                        JarInputStream jarInputStream = new JarInputStream(byteArrayInputStream);
                        // Dircmp compares the stored jar's entries with the files in the
                        // directory; any difference triggers a rebuild.
                        if (!Dircmp.equals(jarInputStream, baseDir)) {
                            updateJarResource = true;
                        }
                        logger.debug("Compared remote proxy resource jar to classes in hotDeploy directory, elapsed time=" + (System.currentTimeMillis() - startTime) + " millis");
                    } else {
                        // when the resource manager doesn't have the remote proxy jar resource, then update it
                        updateJarResource = true;
                    }
                } catch (IOException e) {
                    // Comparison errors are logged, and the method still writes the XML without
                    // rebuilding.
                    logger.error("An unexpected exception occurred.", e);
                } catch (ResourceException e) {
                    logger.error("An unexpected exception occurred.", e);
                }
            } else {
                logger.debug("Remote proxy autogen directory doesn't exist, directory=" + baseDirName);
            }

            logger.debug("Remote proxy resource jar requires updating=" + updateJarResource);
            if (updateJarResource) {
                // Trailing separators are removed before the directory is scanned; for example,
                // "gen//" becomes "gen".
                while (baseDirName.endsWith(File.separator)) {
                    baseDirName = baseDirName.substring(0, baseDirName.length() - 1);
                }

                try {
                    long startTime = System.currentTimeMillis();
                    // The new jar holds both .class and .java files found under the directory,
                    // combined into one list.
                    List classFiles = JarMaker.getAllFiles(Arrays.asList(new String[] { baseDirName }), ".*\\.class");

                    List javaFiles = JarMaker.getAllFiles(Arrays.asList(new String[] { baseDirName }), ".*\\.java");
                    classFiles.addAll(javaFiles);

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream);
                    JarMaker.jar(classFiles, bufferedOutputStream);
                    // The buffer is closed before toByteArray so that its contents reach the byte
                    // array.
                    bufferedOutputStream.close();
                    // The old entry is removed before the new one is added, so the jar is replaced
                    // under the same key with the .jar content type.
                    resourceManager.removeResource(LISA_REMOTE_PROXY_JAR_RESOURCE_NAME);
                    resourceManager.addResource(LISA_REMOTE_PROXY_JAR_RESOURCE_NAME, ResourceManager.getContentType(".jar"), byteArrayOutputStream.toByteArray());
                    logger.debug("Updated remote proxy jar resource in resource manager companion, elapsed time=" + (System.currentTimeMillis() - startTime) + " millis");
                } catch (IOException e) {
                    // A failed rebuild is logged, and the manager may then still hold the previous
                    // jar, or none if removal had already happened.
                    logger.error("An unexpected exception occurred.", e);
                } catch (ResourceException e) {
                    logger.error("An unexpected exception occurred.", e);
                }
            }
        }

        XMLUtils.streamTagAndChild(printWriter, XML_VERSION_ELEMENT_NAME, getXmlVersion());

        XStream xStream = initializeXStream();

        // With a null manager only the version tag is written, so initialize later finds no
        // resourcemanager element to load.
        if (resourceManager != null) {
            String xml = xStream.toXML(resourceManager);
            printWriter.write(xml);
            printWriter.write(LINE_SEPARATOR);
        }
    }

    /**
     * This method initializes the xStream instance for the XStream serializer.
     *
     * @return a configured XStream object.
     */
    private static XStream initializeXStream() {
        // Relative XPath references let XStream write repeated objects in the graph as references
        // instead of copies.
        XStream xStream = new XStream();
        xStream.setMode(XStream.XPATH_RELATIVE_REFERENCES);
        xStream.alias(RESOURCE_MANAGER_ELEMENT_NAME, ResourceManager.class);
        // Permissions start with no types allowed, then add null, primitives, arrays, String,
        // Date, all Collection and Map types, and every class in the resourcemanager package and
        // its subpackages.
        xStream.addPermission(NoTypePermission.NONE);
        xStream.addPermission(NullPermission.NULL);
        xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStream.addPermission(ArrayTypePermission.ARRAYS);
        xStream.allowTypes(new Class[] { String.class, Date.class });
        xStream.allowTypeHierarchy(Collection.class);
        xStream.allowTypeHierarchy(Map.class);
        xStream.allowTypesByWildcard(new String[] { "com.obvelor.lisa.resourcemanager.**" });
        return xStream;
    }

    public int getVersion() {
        return version;
    }
}
