/*
 * Holds one event term: an event id, an optional short-description fragment and a failure message
 * inherited from MonitorTerm. hit() tests a TestEvent against the term. readEventTerms and
 * writeEventTerms move lists of terms to and from XML using the same child tag names, and
 * convertStepTerms turns older step entries into pairs of event terms.
 */
package com.obvelor.lisa.testing;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * I represent one event term
 */
public class EventTerm extends MonitorTerm {

    @NonNls
    public static final String EVENT = "event";
    @NonNls
    public static final String SHORT_DESC = "shortDesc";

    private static Log logger = LogFactory.getLog("com.obvelor.lisa.testing.EventTerm");

    /**
     * static node name
     */
    @NonNls
    private static final String NODE = "node";

    /**
     * Numeric event id that hit() compares against the event's id and that is written out as a
     * number.
     */
    private int evId;

    private String shortDesc;

    /**
     * ctor
     */
    public EventTerm(String shortDesc, int evtId, String failMsg) {
        super(failMsg);
        this.evId = evtId;
        this.shortDesc = shortDesc;
    }

    /**
     * makes an event term given the string id of the event
     */
    public EventTerm(String sDesc, String idStr, String message) throws TestDefException {
        // Accepts the id either as a number or as an event name, and fails with TestDefException
        // if it is neither.
        super(message);
        shortDesc = sDesc;
        try {
            // A numeric string such as "12" is used directly; anything else goes to the name
            // lookup below.
            this.evId = Integer.parseInt(idStr);
        } catch (NumberFormatException nfe) {
            this.evId = TestEvent.getIDFromName(idStr);
            // A lookup result of -1 means no event has that name; the error is logged and wrapped
            // so the definition load fails.
            if (this.evId == -1) {
                String msg = ModuleCore.resources.get("autogen.testing.EventTerm.str.1", new String[] {
                    idStr
                });
                IllegalArgumentException iae = new IllegalArgumentException(msg);
                logger.error(msg, iae);
                throw new TestDefException(msg, iae);
            }
        }
    }

    public String getShortDesc() {
        return shortDesc;
    }

    /**
     * @param shortDesc
     *            The shortDesc to set.
     */
    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    /**
     * Gets the evId.
     * 
     * @return Returns a int
     */
    public int getEventId() {
        return evId;
    }

    /**
     * Sets the evId.
     * 
     * @param evId
     *            The evId to set
     */
    public void setEventId(int evId) {
        this.evId = evId;
    }

    /**
     * 
     * @return true on a hit
     */
    public boolean hit(TestEvent e) {

        // The event ids must match first; the short description is checked only after that.
        if (e.getEventId() != evId)
            return false; // Events do not match

        // Short descriptions do not match
        if ((shortDesc != null) && (shortDesc.length() > 0)) {
            // A non-empty short description must occur within the event's short description:
            // "login" matches "user login ok". An event with a null short description still counts
            // as a hit.
            String evSD = e.getShortDesc();
            // below: if test event has non-null short desc && that short desc
            // doesn't contain the above snippet
            if ((evSD != null) && (evSD.indexOf(shortDesc) == -1))
                return false;
        }
        return true;
    }

    /**
     * read in a list of event terms
     */
    static public void readEventTerms(final Element root, final String childClass, final List<EventTerm> into) throws TestDefException {
        // Each child element named childClass yields one term, built from its shortDesc, event and
        // fail child texts.
        List<Element> listOfEvtNodes = XMLUtils.getChildNodeList(root, childClass);
        Iterator<Element> it = listOfEvtNodes.iterator();

        while (it.hasNext()) {
            Element evNode = it.next();
            String sDesc = XMLUtils.findChildGetItsText(evNode, SHORT_DESC);
            String eStr = XMLUtils.findChildGetItsText(evNode, EVENT);
            String mStr = XMLUtils.findChildGetItsText(evNode, "fail");
            // An unknown event name throws here and stops the read, so any terms already added
            // remain in the target list.
            EventTerm et = new EventTerm(sDesc, eStr, mStr);
            into.add(et);
        }
    }

    /**
     * Convert old XML file to new format. Create 2 event terms each with 
     * same message from old step term.
     */
    static public void convertStepTerms(final Element root, final String childRoot, final List<EventTerm> into) throws TestDefException {
        // Each old step node becomes two terms, with event ids 15 and 50, both using the node name
        // as the short description and sharing the step's fail message.
        List<Element> listOfStepNodes = XMLUtils.getChildNodeList(root, childRoot);
        Iterator<Element> it = listOfStepNodes.iterator();
        while (it.hasNext()) {
            Element stepNode = it.next();
            String nodeName = XMLUtils.findChildGetItsText(stepNode, NODE);
            String mStr = XMLUtils.findChildGetItsText(stepNode, "fail");
            EventTerm et = new EventTerm(nodeName, 15, mStr);
            into.add(et);
            EventTerm et2 = new EventTerm(nodeName, 50, mStr);
            into.add(et2);
        }
    }

    /**
     * Writes the same shortDesc, event and fail tags that readEventTerms reads; the id is written
     * as a number, so reading it back takes the parseInt path.
     */
    static public void writeEventTerms(final PrintWriter out, final String childClass, final List<EventTerm> from) {
        Iterator<EventTerm> it = from.iterator();
        while (it.hasNext()) {
            EventTerm terms = it.next();
            XMLUtils.streamOpenTag(out, childClass);
            XMLUtils.streamTagAndChild(out, SHORT_DESC, terms.shortDesc);
            XMLUtils.streamTagAndChild(out, EVENT, String.valueOf(terms.evId));
            XMLUtils.streamTagAndChild(out, "fail", terms.getFailMessage());
            XMLUtils.streamCloseTag(out, childClass);
        }
    }

	@NonNls
	public String toString() {
		// The event is shown by name, and the short description is added only when it is not
		// empty.
		StringBuilder sb=new StringBuilder("Event Term: event = ['");
		sb.append(TestEvent.getNameFromID(evId)).append('\'');
		if (!StrUtil.isEmpty(shortDesc)) {
			sb.append(", '").append(shortDesc).append('\'');
		}
		sb.append("] Fail message: ").append(getFailMessage());
		return sb.toString();
	}
}
