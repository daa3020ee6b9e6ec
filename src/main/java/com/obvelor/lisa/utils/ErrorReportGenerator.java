package com.obvelor.lisa.utils;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.TestAdmin;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.FileHelper;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This utility class is responsible for rendering an error report as html for a given <code>com.obvelor.lisa.test.TestEvent</code> afflicting a lisa test. <p>
 * Two different type of report can be generated for the given <code>TestEvent</code>. <p> First, detailed error report which provide information about the
 * entire test and also showing the failure analysis summary. Second, sub error report which is rendered using the long description for the given
 * <code>TestEvent</code>.
 */

public class ErrorReportGenerator {

    /** Utility class logger. */
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.utils.ErrorReportGeneratorUtil");

    /** Coordinator instance where this error message originated. */
    private Coordinator coord = null;

    /** Reference of the lisa test execution that causes the error. */
    private String uid = null;

    /** The style sheet file path that will be used for rendering error report views. */
    private String xslPath = null;

    /** The error message that needs to be rendered as an error report. */
    private String errorMsg;

    /**
     * Cache of generated report file paths, keyed by the CycleUniqueId read from the message
     * (possibly null). A key that is already present makes generateReportFile reuse the old file
     * and rewrite its content.
     */
    private Map<String, String> errorEventReportMap = new HashMap<String, String>();

    /**
     * Create an instance of this utility class with <code>null</code> coordinator instance and <code>null</code> unique id. XSL style sheet file path
     * must be provided with this constructor. <p>
     * <p>
     * This constructor is suitable when you want to render an error message XML into html error report using a style sheet.
     * 
     * @param xslFilePath
     *            the xsl stylesheet file path that will be used for rendering error report views.
     */
    public ErrorReportGenerator(String xslFilePath) {
        this(null, null, xslFilePath);

    }

    /**
     * Create an instance of this utility class with null xsl stylesheet file and unique id.
     * 
     * @param coordinator
     *            the coordinator instance where this error message originated.
     */
    public ErrorReportGenerator(Coordinator coordinator) {
        this(coordinator, null, null);
    }

    /**
     * Create an instance of this utility class with the given coordinator instance and uniqueid equals to null.
     * 
     * @param coordinator
     *            the coordinator instance where this error message originated.
     * @param xslFilePath
     *            the xsl stylesheet file path that will be used for rendering error report views.
     */
    public ErrorReportGenerator(Coordinator coordinator, String xslFilePath) {
        this(coordinator, null, xslFilePath);
    }

    /**
     * Create an instance of this utility class with all the required parameters.
     * 
     * @param coordinator
     *            the coordinator instance where this error message originated.
     * @param uniqueId
     *            the reference of the lisa test execution that causes the error.
     * @param xslFilePath
     *            the xsl stylesheet file path that will be used for rendering error report views.
     */
    public ErrorReportGenerator(Coordinator coordinator, String uniqueId, String xslFilePath) {
        this.coord = coordinator;

        try {
            // The coordinator's own id is used only when no id is passed. If that remote call
            // fails, uid stays null and getReport then needs errorMsg to produce anything.
            this.uid = uniqueId == null && this.coord != null ? this.coord.getUniqueId() : uniqueId;
        } catch (RemoteException e) {
            cat.warn("Bad call to CS ", e);
        }

        this.xslPath = xslFilePath;
        // The map is a fresh, empty field at this point, so this clear has no effect on a new
        // instance.
        errorEventReportMap.clear();
    }

    /**
     * Create an instance of this utility class with all the required parameters.
     * 
     * @param errorMessage
     *            the raw error message as xml.
     * @param xslFilePath
     *            the xsl stylesheet file path that will be used for rendering error report views.
     */
    public ErrorReportGenerator(String errorMessage, String xslFilePath) {
        this.errorMsg = errorMessage;
        this.xslPath = xslFilePath;
        errorEventReportMap.clear();
    }

    /**
     * Set a new instance of the <code>Coordinator</code>.
     * 
     * @param coordinator
     *            the new instance of coordinator.
     */
    public void setCoordinator(Coordinator coordinator) {
        this.coord = coordinator;
    }

    /**
     * Set new unique id value.
     * 
     * @param uniqueId
     *            the new unique id.
     */
    public void setUniqueId(String uniqueId) {
        this.uid = uniqueId;
    }

    /**
     * Set the XSL stylesheet file path that will be used for rendering error report views.
     * 
     * @param xslFilePath
     *            the xsl stylesheet file path.
     */
    public void setXSLFilePath(String xslFilePath) {
        this.xslPath = xslFilePath;
    }

    /**
     * Set the given error message.
     * 
     * @param errorMsg
     *            the error message as xml.
     */
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * @return the error message.
     */
    public String getErrorMessage() {
        return errorMsg;
    }

    /**
     * @return the coordinator instance where this error message originated.
     */
    public Coordinator getCoordinator() {
        return this.coord;
    }

    /**
     * @return the reference of the lisa test execution that causes the error.
     */
    public String getUniqueId() {
        return this.uid;
    }

    /**
     * @return the xsl stylesheet file paths that will be used for rendering error report views.
     */
    public String getXSLFilePath(String xslFilePath) {
        return this.xslPath;
    }

    /**
     * Returns the error report path always regenerating it. It also sets points the coordinator and uniqueID to one provided as parameter values below.
     * You should use this method with caution. It is provided for client applications that do not set the coordinator and uniqueID during instantiation.
     * 
     * @param coordinator
     *            The coordinator where the test error occurred.
     * @param uniqueId
     *            The uniqueID of the test transaction containing the error.
     * @return The report path.
     */
    public String getReport(Coordinator coordinator, String uniqueId) {
        this.coord = coordinator;
        this.uid = uniqueId;
        return getReport();
    }

    /**
     * Returns the error report path always regenerating it. It also sets points the uniqueID to one provided as parameter values below. You should use
     * this method with caution. It is provided for client applications that do not set the coordinator and uniqueID during instantiation.
     * 
     * @param uniqueId
     *            The uniqueID of the test transaction containing the error.
     * @return The report path.
     */
    public String getReport(String uniqueId) {
        this.uid = uniqueId;
        return getReport();
    }

    /**
     * Returns the error report path always regenerating it.
     * 
     * @return The report path.
     */
    public String getReport() {
        // The order of checks decides the source. A missing stylesheet fails first, then
        // coordinator plus uid wins over errorMsg, and errorMsg is used only when either of those
        // is null.
        if (this.xslPath == null) {
            cat.error("We do not have xslPath required to generate report. No nulls allowed for xslPath. ");
            return null;
        } else if (coord != null && uid != null) {

            // Returns null when the coordinator has no matching error event, or when more than one
            // event exists and none matches uid.
            TestEvent selectedEvent = getSelectedEvent();
            if (selectedEvent == null) {
                return null;
            }

            return getReport(selectedEvent);
        } else if (this.errorMsg != null) {

            return getReportForMessage(this.errorMsg);

        } else {
            cat.error("We do not have all the attributes to generate report. No nulls allowed for coordinator, uniqueID, or xslFilePath. coordinator = "
                    + coord + ", uniqueID = " + uid + ", xslFilePath = " + xslPath);
            return null;
        }

    }

    /**
     * Turns each numeric "id" element, in any namespace, into its event name before running XSLT.
     * If the XML fails to parse, or an id is not an integer, the loop stops and the unmodified msg
     * is transformed instead.
     */
    private StringWriter generateReport(String msg) {
        try {
            Document msgElement = XMLUtils.openXMLDocFromStrBuffer(msg, false);
            NodeList nodes = msgElement.getElementsByTagNameNS("*", "id");

            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);

                if (node.getTextContent() != null) {
                    String eventIDString = node.getTextContent();
                    // Throws NumberFormatException on non-numeric text. That lands in the catch
                    // below, which discards the ids already converted.
                    int eventId = Integer.parseInt(eventIDString);
                    String eventName = TestEvent.getNameFromID(eventId);
                    node.setTextContent(eventName);
                }

            }

            // Only after every id converts is msg replaced, by the pretty-printed edited document.
            msg = XMLUtils.xmlPrettyFormatter(msgElement);
        } catch (Exception ex) {
            cat.error("Unable to load XML", ex);
        }

        return transformXML(msg);
    }

    /**
     * Returns the error report path for the given test event, always regenerating it.
     * 
     * @param selectedEvent
     *            The test event to return the error report for.
     * @return The report path.
     */
    public String getReport(TestEvent selectedEvent) {
        // Throws NullPointerException if selectedEvent is null; getReport() guards against that
        // before calling here.
        String msg = selectedEvent.getLongDesc();
        return getReportForMessage(msg);
    }

    /**
     * Returns the error report path for the given msg, always regenerating it.
     * 
     * @param msg
     *            The raw xml message to generate a error report for.
     * @return The report path.
     */
    private String getReportForMessage(String msg) {
        String uniqueId = null;
        try {
            Document msgElement = XMLUtils.openXMLDocFromStrBuffer(msg, false);

            // This id becomes the cache key, so messages with the same CycleUniqueId share one
            // report file, rewritten with the latest content. A parse failure leaves it null, and
            // all such messages then share one cache entry.
            uniqueId = XMLUtils.findChildGetItsText(msgElement.getDocumentElement(), "CycleUniqueId");
        } catch (Exception ex) {
            cat.error("Unable to load XML", ex);
        }

        StringWriter stringWriter = generateReport(msg);
        return generateReportFile(uniqueId, stringWriter);
    }

    /**
     * Write the error html to the given reportOutputPath from the given event.
     * 
     * @param selectedEvent
     *            The error event
     * @param reportOutputPath
     *            The path of the report
     */
    public void writeReport(HistoryEvent selectedEvent, String reportOutputPath) {

        String msg = selectedEvent.getLongDesc();

        StringWriter stringWriter = generateReport(msg);

        FileHelper.writeStringToFileSystem(stringWriter.toString(), reportOutputPath);

    }

    /**
     * Write the error report html to the given reportOutputPath from the given cycle history events.
     * 
     * @param testEndedEvent
     *            the test ended event.
     * @param nodeHistoryEvent
     *            the node event.
     * @param cycleHistoryEvent
     *            the history events that will be used for generating report.
     * @param reportOutputPath
     *            the path where the report will be written.
     */
    public void writeReport(HistoryEvent testEndedEvent, HistoryEvent nodeHistoryEvent, List<HistoryEvent> cycleHistoryEvent, String reportOutputPath) {
        // The testEndedEvent and nodeHistoryEvent arguments are not used; only the cycle events
        // feed the report.
        String aggregate = concatHistoryEvents(cycleHistoryEvent);

        StringWriter stringWriter = generateReport(aggregate);

        FileHelper.writeStringToFileSystem(stringWriter.toString(), reportOutputPath);
    }

    /**
     * Concatenate the history objects of all the given events inside a LisaTestResults root element and return the string result.
     * 
     * @param cycleHistoryEvents
     *            the events of which the history objects need to be concatenated.
     * @return the one string result concatenated from all the given events.
     */
    public String concatHistoryEvents(List<HistoryEvent> cycleHistoryEvents) {

        StringBuffer buffer = new StringBuffer();
        // Events are concatenated raw under one root, so each history object's toString must be
        // well-formed XML without its own declaration. An empty list gives
        // "<LisaTestResults></LisaTestResults>".
        buffer.append("<?xml version=\"1.0\" ?>" + "<LisaTestResults>");
        for (HistoryEvent event : cycleHistoryEvents) {
            buffer.append(event.getHistoryObject().toString());
        }
        buffer.append("</LisaTestResults>");

        return buffer.toString();
    }

    /**
     * Write the error report html to the given htmlReportPath from the given test results document.
     * 
     * @param lisaTestResultsDoc
     *            The test results document
     * @param htmlReportPath
     *            The path of the report
     */
    public void writeReport(org.jdom.Document lisaTestResultsDoc, String htmlReportPath) {
        XMLOutputter output = new XMLOutputter();
        output.setFormat(Format.getPrettyFormat());
        String docString = output.outputString(lisaTestResultsDoc);

        StringWriter stringWriter = generateReport(docString);
        FileHelper.writeStringToFileSystem(stringWriter.toString(), htmlReportPath);

    }

    /**
     * Return the cycle test error message event objects.
     * 
     * @return the specified test error message event objects.
     */
    @SuppressWarnings("unchecked")
    protected List<TestEvent> getErrorEvents() {

        List<TestEvent> errors = null;

        try {
            // Fetch error messages from coordinators
            errors = this.coord.getErrorEvents();
        } catch (Exception ex) {
            cat.error("Couldn't collect test error message.", ex);
        }
        return errors;
    }

    /**
     * Return the specified test error messages for this test.
     * 
     * @return the specified error message text.
     */
    protected TestEvent getSelectedEvent() {
        List<TestEvent> errorEvents = getErrorEvents();
        if (errorEvents != null) {
            for (Object object : errorEvents) {
                TestEvent te = (TestEvent) object;
                // The event's short description is compared with uid, ignoring case and
                // surrounding whitespace. Throws NullPointerException if uid or a short
                // description is null.
                if (te.getShortDesc().trim().equalsIgnoreCase(this.uid.trim())) {
                    return te;
                }
            }

        }
        // Fallback: a single error event is taken as the selected one even when its description
        // does not match uid.
        if (errorEvents != null && errorEvents.size() == 1)
            return errorEvents.get(0);
        else
            return null;
    }

    /**
     * Read the xml string and return the corresponding xsl html result.
     * 
     * @param msg
     *            the xml string.
     */
    private StringWriter transformXML(String msg) {

        StreamSource xsl = getStreamSource();
        Transformer transformer = null;
        try {
            transformer = TransformerFactory.newInstance().newTransformer(xsl);
            // getImageBaseURL throws if the registry, host or port property is missing. That is
            // caught below and leaves the transformer set but without this parameter.
            transformer.setParameter("imageBaseUrl", getImageBaseURL());
        } catch (Throwable t) {
            cat.error("An unexpected exception occurred during XML migration.", t);
        }

        // Only stylesheet compilation failure is fatal; transform failures below just return
        // whatever output was written, possibly empty.
        if (transformer == null) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.utils.ErrorReportGenerator.str.3"));
        }

        // Setup input for XSLT transformation
        StringReader stringReader = new StringReader(msg);
        StreamSource in = new StreamSource(stringReader);

        StringWriter stringWriter = new StringWriter();
        StreamResult out = new StreamResult(stringWriter);

        try {
            transformer.transform(in, out);
        } catch (Throwable t) {
            cat.error("An unexpected exception occurred during XML transform.", t);
        }
        return stringWriter;
    }

    /**
     * Gets the URL for the images. Used by the XSL file.
     * 
     * @return The URL to the root images folder.
     * @throws RemoteException
     */
    private String getImageBaseURL() throws RemoteException {
        // Get the host
        TestRegistry tr = TestAdmin.getTestRegistry();

        // Every property read is trimmed, so a missing "lisa.webserver.port", with no default
        // given, is a NullPointerException here rather than an omitted port.
        String host = tr.getServiceName().getHost().trim();
        String preFix = Environment.getProperty("lisa.portal.url.prefix", "http://").trim();
        String port = Environment.getProperty("lisa.webserver.port").trim();

        StringBuilder buffer = new StringBuilder(64);
        buffer.append(preFix);
        buffer.append(host);

        if (!com.obvelor.util.StrUtil.isEmpty(port)) {
            buffer.append(":");
            buffer.append(port);
        }

        String ctx = Environment.getProperty("lisa.portal.static.image.context", "/img").trim();

        String curUrl = buffer.toString();
        if (curUrl.endsWith("/") && ctx.startsWith("/")) {
            ctx = ctx.substring(1);
        } else if (!curUrl.endsWith("/") && !ctx.startsWith("/")) {
            buffer.append("/");
        }

        buffer.append(ctx);
        return buffer.toString().trim();
    }

    /**
     * Get the stream source from the given xslPath. The xslPath has to be on the classpath.
     * 
     * @return an instance of stream source for the given xslPath.
     */
    private StreamSource getStreamSource() {
        // xslPath is resolved as a classpath resource, not a file path. If it is not found, the
        // stream is null and compiling the stylesheet fails.
        return new StreamSource(ErrorReportGenerator.class.getClassLoader().getResourceAsStream(xslPath));
    }

    /**
     * The report is generated to a temp directory. This closure checks to see if we already have a report file. If so, it rewrites the existing
     * file with the new report and returns it. If not, it places the report in a new temp file and returns with that file.
     * 
     * @param eventID
     *            String ID of the event in the error window for which we need to generate an error report.
     * @param stringWriter
     *            stringWriter containing the string buffer.
     * @return the path of the error report.
     */
    @SuppressWarnings("unchecked")
    private String generateReportFile(String eventID, StringWriter stringWriter) {

        File oFile = null;

        if (errorEventReportMap.containsKey(eventID)) {
            oFile = new File(errorEventReportMap.get(eventID));
            try {
                FileOutputStream fos = new FileOutputStream(oFile);
                fos.write(stringWriter.toString().getBytes());
                fos.flush();
                fos.close();
            } catch (Exception ex) {
                cat.error("An unexpected exception while rendering report html.", ex);
                return null;
            }
        } else {
            File dir = Environment.getReportsDir();

            // If not then it will write the HTML report
            try {
                // Each report gets a unique temp name in the reports directory and is deleted when
                // the JVM exits. Paths in the map are therefore invalid after a restart.
                oFile = File.createTempFile("error_report", ".html", dir);
                oFile.deleteOnExit();
                FileOutputStream fos = new FileOutputStream(oFile);
                // Written in the platform default charset.
                fos.write(stringWriter.toString().getBytes());
                fos.flush();
                fos.close();
                errorEventReportMap.put(eventID, oFile.getPath());
            } catch (Exception ex) {
                cat.error("An unexpected exception while rendering report html.", ex);
                // On a write failure nothing is cached, so the next call retries.
                return null;
            }
        }
        return oFile.getPath();
    }

    /**
     * Get the path to the generated html error report for the given event id.
     * 
     * @param eventID
     *            String ID of the event in the error window for which we need to generate an error report.
     * @return the path of the error report.
     */
    public String getReportPath(String eventID) {
        // Returns null for ids never generated. The keys are CycleUniqueId values, not event ids.
        return errorEventReportMap.get(eventID);
    }

}
