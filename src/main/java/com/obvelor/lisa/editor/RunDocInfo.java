package com.obvelor.lisa.editor;

import com.obvelor.lisa.coordinator.CoordinatorImpl;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Opens and wraps a RunDoc and provides the most basic checks for a valid
 * rundoc.
 */

public class RunDocInfo
{
    /** Log object for this class. */
    protected static Log cat = LogFactory.getLog( "com.obvelor.lisa.editor.RunDocInfo" );

    // content of the rundoc
    private String      file;
    /**
     * Holds the full raw text of the rundoc. It becomes the empty string when the default rundoc
     * fails to load in the no-argument constructor.
     */
    private String      runDoc;
    /**
     * A Lisa property can override the default; otherwise the built-in resource is used. The value
     * is read once, when the class loads.
     */
    private static final String      DEF_RUNDOC = Environment.lisaProps.getProperty("rundoc.default","com.obvelor.lisa.resources.defaultrun.xml");
    
    // error strings in gui strings
    public static String NORUNNODE           = ModuleLegacy.resources.get("editor.rundoci.norunnode", new String[0]);
    public static String NONAME              = ModuleLegacy.resources.get("editor.rundoci.noname", new String[0]);
    public static String NOLENGTH            = ModuleLegacy.resources.get("editor.rundoci.nolength", new String[0]);
    public static String NOTHINK             = ModuleLegacy.resources.get("editor.rundoci.nothink", new String[0]);
    public static String NOSIMS              = ModuleLegacy.resources.get("editor.rundoci.nosims", new String[0]);
    public static String SIMPROB             = ModuleLegacy.resources.get("editor.rundoci.simprob", new String[0]);
    public static String EVENTPROB           = ModuleLegacy.resources.get("editor.rundoci.eventprob", new String[0]);
    public static String UNKNOWNERROR        = ModuleLegacy.resources.get("editor.rundoci.unknownerror", new String[0]);
    public static String BADXMLERROR         = ModuleLegacy.resources.get("editor.rundoci.xmlerror", new String[0]);

    /**
     * Creates a run doc loaded from the default run doc; on failure the
     * run doc is left empty.
     */
    public RunDocInfo(){
        try {
            // The isDebugEnabled check avoids building the message string when debug logging is
            // off.
            if( cat.isDebugEnabled() ){cat.debug("Going to load defaultrun.xml: "+DEF_RUNDOC );
            }
                
            loadRunDoc( StreamHelp.fileOpener( DEF_RUNDOC ));
        } catch (Exception ex) {
            if( cat.isDebugEnabled() ){cat.debug( "Unable to load default run doc", ex );}
            runDoc="";
        }
    }

    /**
     * Constructor from a stream.
     * 
     * @param filestream
     *            the stream of the rundoc to load
     * 
     * @exception FileNotFoundException
     *                hopefully self explanatory
     * @exception IOException
     *                ditto
     */
    public RunDocInfo(InputStream filestream) throws FileNotFoundException, IOException
    {
        loadRunDoc(filestream);
    }
    
    /**
     * Loads from a Stream,
     * 
     * @param filestream
     *            the stream of the rundoc to load
     * 
     * @exception FileNotFoundException
     *                hopefully self explanatory
     * @exception IOException
     *                ditto
     */
    public void loadRunDoc(InputStream filestream) throws IOException, FileNotFoundException
    {
        runDoc = StreamHelp.readFileIntoString(filestream);
        // The return value is thrown away. Because getRunName swallows parse errors, this call
        // does not reject malformed XML.
        getRunName();
    }

    /**
     * Gets wholly loaded rundoc as a String object.
     * 
     * @return the full, literal text of the loaded rundoc
     */
    public String getRunDoc()
    {
        return runDoc;
    }

    /**
     * Sets the RunDoc content.
     * @param runDoc the rundoc content
     */
    public void setRunDoc(String runDoc)
    {
        this.runDoc = runDoc;
    }

    /**
     * Gets filename of the RunDoc.
     * @return the filename of the rundoc
     */
    public String getFile()
    {
        return file;
    }
    
    /**
     * Sets filename of the RunDoc.
     * @param file the filename of the rundoc
     */
    public void setFile(String file)
    {
         this.file=file;
    }
    
    /**
     * Saves whole loaded rundoc back out to a file.
     * 
     * @exception FileNotFoundException
     *                self explanatory
     * @exception IOException
     *                ditto
     */
    public void save() throws FileNotFoundException, IOException
    {
        StreamHelp.writeFileOfString(file, runDoc);
    }

    /**
     * Parse and returns the real run doc name.
     * 
     * @return The run doc name
     */
    public String getRunName()
    {
        // Falls back to the localized "unnamed" text when the XML does not parse or the root has
        // no name attribute.
        String name = ModuleLegacy.resources.get("unnamedrun", new String[0]);

        try {
            // turn the raw info into an XML DOM doc
            Document doc = XMLUtils.openXMLDoc(runDoc);

            // get the root element
            Element docRoot = doc.getDocumentElement();

            // check the name
            String nm = docRoot.getAttribute("name");

            if (nm != null && nm.length() != 0)
                name = nm;
        } catch (FileNotFoundException ffe) {
        } catch (IOException fe) {
        } catch (SAXException e) {
        }

        return name;
    }

    /**
     * Weak validity test Checks for Run doc a) Exists b) Has Simulators c) Name
     * c) Valid Time d) Ability to think is set
     * 
     * @param filestream
     *            An InputStream of the rundoc to check
     * @return String containing html error message if invalid, null if valid
     */
    public static String validateRunDoc(InputStream filestream)
    {
        // Stops at the first problem and returns its message. A null result means every check
        // passed.
        try {
            // turn the raw info into an XML DOM doc
            Document doc = XMLUtils.openXMLDoc(filestream);

            // get the root element
            Element docRoot = doc.getDocumentElement();

            //make sure it's a rundoc
            if (!docRoot.getNodeName().equalsIgnoreCase(CoordinatorImpl.RUNDOCTAGNAME))
            { return NORUNNODE; }

            // check the name
            String name = docRoot.getAttribute("name");

            if (name == null || name.length() == 0)
                return NONAME;

            // make sure we have some time, then check the valdiity of the time
            // setting
            String attr = docRoot.getAttribute("cycles");
            // An attribute that is missing or empty counts as 0. The run needs at least one of
            // cycles or runfor to be non-zero. For example, cycles="0" with runfor="" gives
            // NOLENGTH, while a value that is not a number also gives NOLENGTH.
            int cycles = 0, runFor = 0;
            try {
                if (attr != null && attr.length() > 0)
                    cycles = Integer.parseInt(attr);
                attr = docRoot.getAttribute("runfor");
                if (attr != null && attr.length() > 0)
                    runFor = Integer.parseInt(attr);
                if (cycles == 0 && runFor == 0)
                    return NOLENGTH;
            } catch (Exception e) {
                return NOLENGTH;
            }

            // check the think state
            try {
                attr = docRoot.getAttribute("think");
                // Used only to check that the think value converts; the result is ignored.
                TestExec.convertStateBoolean(attr, true);
            } catch (Exception e) {
                return NOTHINK;
            }

            // check the simulators
            // each of the outer simulators should have a valid name and
            // instances setting
            NodeList nodes = docRoot.getElementsByTagName("Simulator");
            if (nodes.getLength() == 0)
                return NOSIMS;

            for (int i = 0;; i++) {
                Node node = nodes.item(i);

                if (node == null)
                    break;

                if (node.getNodeType() != Node.ELEMENT_NODE)
                    continue;

                Element sim = (Element) node;
                String simName = sim.getAttribute("name");
                String instances = sim.getAttribute("instances");

                if (simName == null || simName.length() == 0)
                    return SIMPROB;

                try {
                    Integer.parseInt(instances);
                } catch (Exception e) {
                    return SIMPROB;
                }
            }

            // Check the eventconsumers
            // just see if they are there and have types

            nodes = docRoot.getElementsByTagName("EventConsumer");

            for (int i = 0;; i++) {
                // The cast is fine because getElementsByTagName returns only elements. The loop
                // ends on the null that item() gives past the end.
                Element consumer = (Element) nodes.item(i);

                if (consumer == null)
                    break;

                String consumerType = consumer.getAttribute("type");
                consumer.getAttribute("filter");

                if (consumerType == null || consumerType.length() == 0)
                    return EVENTPROB;
            }

            return null;
        } catch (SAXException xmlex) {
            // The error strings are appended to a resource string and closed with </html>, which
            // means that resource is expected to open the HTML.
            return "" + BADXMLERROR + "" + xmlex.toString() + "</html>";
        } catch (Exception e) {
            return "" + UNKNOWNERROR + "" + e.toString() + "</html>";
        }
    }
}
