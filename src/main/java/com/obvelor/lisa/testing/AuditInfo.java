package com.obvelor.lisa.testing;

import com.obvelor.lisa.DocTypes;
import com.obvelor.lisa.LisaDocInfo;
import com.obvelor.lisa.LisaDocument;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.utils.Meta;
import com.obvelor.lisa.utils.MetaUtils;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A test audit document.
 */
public class AuditInfo extends LisaDocInfo {
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.testing.AuditorInfo");

    @NonNls
    public static final String AUDIT_FILE_EXTENSION = ".aud";
    public static String[] defaultAuditDocs;

    /**
     * Export Tag
     */
    public static final String NAME_TAG = "Name";

    // Constants used in the XML serialization
    @NonNls
    public final static String AUDIT_NODE = "TestAudit";

    @NonNls
    public final static String MUST_SEE = "MustSeeEvent";

    @NonNls
    public final static String MUST_NOT_SEE = "MustNotSeeEvent";

    @NonNls
    private final static String MUST_EXEC = "MustExecute";

    @NonNls
    private final static String MUST_NOT_EXEC = "MustNotExecute";

    /**
     * Metadata of this audit.
     */
    private Meta meta = null;

    /**
     * User defined name
     */
    private String name;

    /**
     * A list of {@link EventTerm} that must be seen.
     */
    private List<EventTerm> mustSeeEvents;

    /**
     * A list of {@link EventTerm} that must not be seen.
     */
    private List<EventTerm> mustNotSeeEvents;

    /**
     * The run-for term of this audit, or null. See {@link RunForTerm}
     */
    private RunForTerm mtRunFor = null;

    /**
     * Default audit docs are the audit files in the defaults directory, or else the keys of the lisa.auditdoc.builtins system property.
     */
    static {
        // Directory files with the audit extension take precedence; the system property is
        // consulted only when the directory yields none, either because it is empty or because
        // listFiles returned null.
        File dir = Environment.getDefaultsDir();
        File auditDocs[] = dir.listFiles(new SimpleFileFilter(new String[] { AUDIT_FILE_EXTENSION }, ModuleCore.resources.get("autogen.testing.AuditInfo.str.0")));
        if (auditDocs != null && auditDocs.length > 0) {
            defaultAuditDocs = new String[auditDocs.length];
            for (int ii = 0; ii < auditDocs.length; ii++) {
                // Paths are stored in property form rather than as raw absolute paths, so entries
                // keep whatever portability ProjectManager gives them.
                defaultAuditDocs[ii] = ProjectManager.convertPathToPropertyString(auditDocs[ii].getAbsolutePath(), (String) null);
            }
        }
        else {
            // When the property is unset this still builds a ParameterList, so defaultAuditDocs
            // ends up as whatever getKeyArray returns for that input.
            ParameterList list = new ParameterList(System.getProperty("lisa.auditdoc.builtins"));
            defaultAuditDocs = list.getKeyArray();
        }
    }

    /**
     * Creates the AuditInfo.
     */
    public AuditInfo() {
        // Starting with an empty name and empty lists means the getters never return null for
        // these fields, even before any XML is read.
        this.name = "";
        this.mustSeeEvents = new ArrayList<EventTerm>();
        this.mustNotSeeEvents = new ArrayList<EventTerm>();
    }

    public AuditInfo(final Document auditDoc) throws TestDefException {
        // Delegating to the no-arg constructor first is required, because readXMLDoc appends into
        // the two term lists and would fail on null lists.
        this();
        if (!DocTypes.isValidAuditDoc(auditDoc)) {
            throw new TestDefException(DocTypes.getWrongTypeMsg(auditDoc, DocTypes.AUDITDOCTYPE), null);
        }
        try {
            readXMLDoc(auditDoc);
        }
        catch (Exception e) {
            // Any parse failure is wrapped in a TestDefException, so callers see one checked
            // exception type whether the document is mistyped or malformed.
            throw new TestDefException(ModuleLegacy.resources.get("testing.ai.badload"), e);
        }
    }

    public AuditInfo(LisaDocument lisaDoc) throws TestDefException {
        this();
        // Source info is added to the launch state before validation, so it is present even when
        // the document is then rejected.
        lisaDoc.addSourceInfoToLaunchState(getLaunchState());
        if (!DocTypes.isValidAuditDoc(lisaDoc.getDoc())) {
            throw new TestDefException(DocTypes.getWrongTypeMsg(lisaDoc.getDoc(), DocTypes.AUDITDOCTYPE), null);
        }
        try {
            readXMLDoc(lisaDoc.getDoc());
        }
        catch (Exception e) {
            throw new TestDefException(ModuleLegacy.resources.get("testing.ai.badload"), e);
        }
        String s = XMLUtils.findChildGetItsText(lisaDoc.getDoc().getDocumentElement(), "IsInProject");
        // Only a literal true (case-insensitive) marks the audit as part of a project; a missing,
        // empty or other value leaves the project root unset.
        if (s != null && Boolean.parseBoolean(s)) {
            setProjectRoot(lisaDoc.getProjectRoot());
            addProjectConfigPropsToLaunchState(lisaDoc.getProjectRoot());
        }
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * @param name
     *        The name to set.
     */
    public void setName(String name) {
        // Null and empty names are both normalised to "", which keeps writeXML from ever emitting
        // a null name.
        this.name = StrUtil.isEmpty(name) ? "" : name;
    }

    /**
     * @return Returns the meta.
     */
    public Meta getMeta() {
        return this.meta;
    }

    /**
     * @param meta
     *        The meta to set.
     */
    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    /**
     * Gets the event id filter for this {@link AuditInfo}
     * 
     * @return the filter for event ids to the get only keywords specified
     * @see TestEvent#makeFilterGetOnly
     */
    public int[] getEventIdFilter() {
        return TestEvent.makeFilterGetOnly(this.getAllReferencedEventIds());
    }

    /**
     * Returns the list of MustSeeEvent Terms
     * 
     * @return the must see events term list
     */
    public List<EventTerm> getMustSeeEventTerms() {
        return this.mustSeeEvents;
    }

    /**
     * Returns the list of MustNotSeeEvent Terms
     * 
     * @return the must not see events term list
     */
    public List<EventTerm> getMustNotSeeEventTerms() {
        return this.mustNotSeeEvents;
    }

    /**
     * Returns the run for term
     * 
     * @return the run for term
     */
    public RunForTerm getRunForTerm() {
        return this.mtRunFor;
    }

    /**
     * Sets the run for term
     * 
     * @param runFor
     *        a new run for term
     */
    public void setRunForTerm(RunForTerm runFor) {
        this.mtRunFor = runFor;
    }

    /**
     * Gets all the referenced event ids for this audit document
     * 
     * @return a sorted list of all referenced event ids
     */
    public int[] getAllReferencedEventIds() {
        List<Integer> ids = new ArrayList<Integer>();
        // Ids are collected from both lists, so an event that appears under must-see and
        // must-not-see is still reported once.
        gatherEventIds(this.mustSeeEvents, ids);
        gatherEventIds(this.mustNotSeeEvents, ids);
        // Sorting here gives the result its documented order; for example, terms with ids 7, 3, 7
        // yield [3, 7].
        Collections.sort(ids);
        int[] rets = new int[ids.size()];
        for (int loop = 0; loop < ids.size(); loop++) {
            rets[loop] = ids.get(loop).intValue();
        }
        return rets;
    }

    /**
     * Gathers event term ids for a particular event
     * 
     * @param list
     *        a list of event terms
     * @param ids
     *        the list to add ids to
     */
    private void gatherEventIds(List<EventTerm> list, List<Integer> ids) {
        Iterator<EventTerm> iter = list.iterator();
        while (iter.hasNext()) {
            EventTerm term = iter.next();
            Integer id = new Integer(term.getEventId());
            // The linear contains check gives quadratic cost in the number of terms, which stays
            // acceptable only while term lists are small.
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
    }

    /**
     * Read the XML Doc into this audit
     * 
     * @param doc
     *        a XML DOM Document
     * @throws Exception
     *         a wrapped exception
     */
    private void readXMLDoc(Document doc) throws Exception {
        Element parent = doc.getDocumentElement();
        this.meta = MetaUtils.getInstance().readMetaTag(parent);

        // This overwrites the "" default, so a document without a Name child can leave the name
        // null, unlike setName.
        this.name = XMLUtils.findChildGetItsText(parent, NAME_TAG);

        EventTerm.readEventTerms(parent, MUST_SEE, this.mustSeeEvents);

        EventTerm.readEventTerms(parent, MUST_NOT_SEE, this.mustNotSeeEvents);

        // step terms are converted into event terms on the matching side
        EventTerm.convertStepTerms(parent, MUST_EXEC, this.mustSeeEvents);
        EventTerm.convertStepTerms(parent, MUST_NOT_EXEC, this.mustNotSeeEvents);

        this.mtRunFor = RunForTerm.readRunForTerm(parent);

        if (cat.isDebugEnabled()) {
            cat.debug(this.mustSeeEvents.toString());
            cat.debug(this.mustNotSeeEvents.toString());
            if (this.mtRunFor == null) {
                cat.debug("mtRunFor is null");
            }
            else {
                cat.debug(this.mtRunFor.toString());
            }
        }

    }

    /**
     * write in XML format
     * 
     * @param pw
     *        the writer to write into
     */
    public void writeXML(PrintWriter pw) {
        XMLUtils.streamXMLHeader(pw);

        XMLUtils.streamOpenTag(pw, AUDIT_NODE);

        MetaUtils.getInstance().writeMetaTag(pw, this.meta);
        XMLUtils.streamTagAndChild(pw, NAME_TAG, this.name);
        if (getProjectRoot() != null) {
            // IsInProject is written only when a project root is set, which matches the
            // constructor, since it reads the flag only to restore that root.
            XMLUtils.streamTagAndChild(pw, "IsInProject", Boolean.toString(true));
        }
        // Step terms are never written back separately; once converted on read, they are saved as
        // ordinary event terms.
        EventTerm.writeEventTerms(pw, MUST_SEE, this.mustSeeEvents);
        EventTerm.writeEventTerms(pw, MUST_NOT_SEE, this.mustNotSeeEvents);

        if (this.mtRunFor != null) {
            this.mtRunFor.writeRunForTerm(pw);
        }

        XMLUtils.streamCloseTag(pw, AUDIT_NODE);
    }

    // not a file path just the audit name
    /**
     * Gets the audit's path
     * 
     * @param adoc
     *        the audit document name
     * @return the audit document's path
     */
    public static String getDefaultAuditDocPath(String adoc) {
        // The argument is a bare audit name; the extension is appended here, so passing "x.aud"
        // would look for "x.aud.aud".
        File f = new File(Environment.getDefaultsDir(), adoc + AUDIT_FILE_EXTENSION);
        return f.getAbsolutePath();
    }
}
