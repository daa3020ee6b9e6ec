package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.internal.api.ACLHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * <P>Audit information for a MAR, to be included in all MARs.
 * Provides information about the user who created the MAR, the host where
 * it was created, and some timestamp to indicate the time of creation.
 * </P>
 */
public final class ModelArchiveAuditInfo implements Serializable {
    private static final ACLHelper ACL_HELPER = ModuleUtils.getModuleHelper(ACLHelper.class);
    private static final Log log = LogFactory.getLog(ModelArchiveAuditInfo.class.getName());
    private static final long serialVersionUID = -9034254132193216056L;

    @NonNls private static final String MAR_AUDIT_INFO = "MAR_AUDIT_INFO";
    @NonNls private static final String CREATION_DATE = "LISA_MAR_CREATE_DATE";
    @NonNls private static final String HOST_NAME = "LISA_HOST_NAME";
    @NonNls private static final String SOURCE_PROJECT_ROOT = "LISA_SOURCE_PROJ_ROOT";
    @NonNls private static final String SUITE_PROJECT_ROOT = "LISA_SUITE_PROJ_ROOT";
    @NonNls private static final String USER_DATA = "LISA_USER_INFO";
    @NonNls private static final String USER_DATA_ENC = "LISA_USER_INFO_ENC";
    @NonNls static final String ENTRY_NAME = ".maraudit";

    /** timestamp format for use in messages */
    private static final ThreadLocal<SimpleDateFormat> TS_FMT = new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected synchronized  SimpleDateFormat initialValue() {
                // The pattern is read from resources, so the stored date text depends on that
                // resource.
                return new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleCore.resources.get("autogen.model.mar.ModelArchiveAuditInfo.str.6")));
            }
        };

    private String  hostName        = null;
    private String  createDate      = null;
    private String  sourceProjectRoot = null;
    private String  suiteProjectRoot = null;
    private User    author        = null; // may be null

    /**
     * Construct! (taken from our source project instance)
     */
    ModelArchiveAuditInfo(String projectRoot, User auth) {
        this.hostName   = OSUtils.getHostName();

        // The format comes from a thread-local because SimpleDateFormat instances are not safe to
        // share between threads.
        createDate = TS_FMT.get().format(new Date());

        this.sourceProjectRoot = projectRoot;
        this.author    = auth;
    }
    /**
     * Construct! (taken from an element)
     */
    public ModelArchiveAuditInfo(InputStream xmlStream) throws IOException, SAXException {
        Document doc = XMLUtils.openXMLDoc(xmlStream, false);
        Element root = doc.getDocumentElement();

        // Element names must match those written by writeXML for a saved record to read back.
        createDate       = XMLUtils.findChildGetItsText(root, CREATION_DATE);
        hostName         = XMLUtils.findChildGetItsText(root, HOST_NAME);
        sourceProjectRoot  = XMLUtils.findChildGetItsText(root, SOURCE_PROJECT_ROOT);
        String userData = XMLUtils.findEncryptedChildGetItsText(root, USER_DATA_ENC, USER_DATA);

        // Bad user data is only logged, so the record still loads with no author.
        if (userData != null) {
            try {
                Document userXML = XMLUtils.openXMLDocFromStrBuffer(userData, false);
                this.author = ACL_HELPER.getUserFromXML(userXML.getDocumentElement());
            } catch (Exception e) {
                // log a message and do the best we can
                log.warn("Error getting user information from the mar file", e);
            }
        }
    }

    /** build the info object from where it is specifically stored in the
     * archive
     */
    public ModelArchiveAuditInfo(File f, String suiteProjRoot) throws IOException, SAXException {
        // Reads a stored audit entry and then records the suite project root, which the stream
        // constructor does not read.
        this(new FileInputStream(f));

        this.suiteProjectRoot = suiteProjRoot;
    }

    /** returns the user who is identified as the creator of the mar     */
    public User getUser()                   { return this.author;               }
    /** returns the host name where the mar was created     */
    public String getHost()                   { return this.hostName;             }
    /** returns a string of when this mar was created     */
    public String getTime()                   { return this.createDate;           }
    /** returns the absolute path of the source (creating project)       */
    public String getSourceProjectRoot()    { return this.sourceProjectRoot;    }
    /** returns the suite project root    */
    public String getSuiteProjectRoot()     { return this.suiteProjectRoot;     }

    /** writes this audit information as an XML document */
    public void writeXML(PrintWriter writer) {
        XMLUtils.streamXMLHeader(writer);
        writer.println("");
        XMLUtils.streamOpenTag(writer, MAR_AUDIT_INFO);
        XMLUtils.streamTagAndChild(writer, CREATION_DATE, this.createDate);
        XMLUtils.streamTagAndChild(writer, HOST_NAME, this.hostName);
        // Null roots and a null author are left out, so readers must allow for them being absent.
        if(sourceProjectRoot!=null) {
            XMLUtils.streamTagAndChild(writer, SOURCE_PROJECT_ROOT, this.sourceProjectRoot);
        }
        if(this.suiteProjectRoot != null) {
            XMLUtils.streamTagAndChild(writer, SUITE_PROJECT_ROOT, this.suiteProjectRoot);
        }
        if (this.author != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            try {
                this.author.writeXML(pw);
                pw.flush();
                pw.close();
                String userData = sw.toString();
                XMLUtils.streamTagAndEncryptedChild(writer, USER_DATA_ENC, USER_DATA, userData);
            } catch (Exception e) {
                // we were unable to write out or encrypt the user data
                log.warn("Couldn't create the user data, or encrypt it, and add it to the MAR audit info. ", e);
            }
        }
        XMLUtils.streamCloseTag(writer, MAR_AUDIT_INFO);
        writer.flush();
    } // end-of-writeXML()

    /**
     * Adds best effort information to the launch state info.
     * @param launchState the launch state to add our internal data to.
     */
    public void addToLaunchState(Map<String, Object> launchState) {
        // Host and date are always put in, even when null; the optional fields follow the same
        // rules as writeXML.
        launchState.put(HOST_NAME,            this.hostName);
        launchState.put(CREATION_DATE,        this.createDate);
        if(sourceProjectRoot!=null) {
            launchState.put(SOURCE_PROJECT_ROOT,  this.sourceProjectRoot);
        }
        if(this.suiteProjectRoot != null) {
            launchState.put(SUITE_PROJECT_ROOT, this.suiteProjectRoot);
        }
        if(this.author       != null) {
            launchState.put(USER_DATA,            this.author);
        }
    }

    public String toString() {
        String msg = "ModelArchiveAuditInfo [" +
                "hostName=" + hostName +
                ", createDate=" + createDate +
                ", sourceProjectRoot=" + sourceProjectRoot +
                ", suiteProjectRoot=" + suiteProjectRoot +
                ", user=" + (this.author == null ? "null" : this.author.getUniqueId()) +
                "]"; //$NON-NLS-1$
        return msg;
    }
}//end-of-class ModelArchiveAuditInfo
