package com.obvelor.lisa.resultset.html;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.HttpWebHelper;
import com.obvelor.lisa.resultset.ResultSetCacheBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This creates a result set cache using simple DOM search queries.
 */
public class TRResultSetCache extends ResultSetCacheBase {

    /**
     * HttpWebHelper instance.
     */
    private static final HttpWebHelper HTTP_WEB_HELPER = ModuleUtils
            .getModuleHelper(HttpWebHelper.class);
	
    /**
     * The queries.
     */
    private ArrayList queries = null;

    /**
     * The document.
     */
    private Document doc = null;

    /**
     * The tag counters.
     */
    private HashMap tagCounters = new HashMap();

    /**
     * The attr counters.
     */
    private HashMap attrCounters = new HashMap();

    /**
     * The table query.
     */
    private String tableQ;

    /**
     * The table.
     */
    private Element table = null;

    /**
     * Whether the columns have been set.
     */
    private boolean ColumnsSet = false;

    /**
     * The needed column count.
     */
    private int neededColCount;

    /**
     *  How many rows were ignored.
     */
    private int ignored = 0;

    /**
     * Constructor.
     *
     * @param tableQ TABLE Q to get and process
     * @param spec  specQueries to process for later retrieval
     * @param doc  the doc that is the html
     */
    public TRResultSetCache(final String tableQ, final ArrayList spec, final Document doc) {
        this.queries = spec;
        this.doc = doc;
        this.tableQ = tableQ;

        if (this.queries == null) {
            this.queries = new ArrayList();
        }

        getTableForResults(tableQ);

        // The expected column count equals the number of specs; a row is kept only when every spec
        // produced a value.
        neededColCount = getNeededColCount(this.queries);
        load();
    }

    /**
     * Processes every TR of the table into a row.
     */
    private void load() {
        // get the trs;
        final NodeList allRows = table.getElementsByTagName("tr"); // NOI18N
        Node tr = null;
        ArrayList row = null;

        // loop over each row.
        for (int i = 0; i < allRows.getLength(); i++) {
            tr = allRows.item(i);

            // Counters restart per row so column names like TD1, TD2 repeat identically for each
            // row.
            tagCounters.clear(); // reset the loop for the counters.
            attrCounters.clear(); // reset the loop for attr counters.

            row = new ArrayList();
            processTRAndAdd(queries, row, (Element) tr);
        }

        dirty();
    }

    /**
     * Processes the TR for Spec Queries.
     *
     * @param specQs The spec queries.
     * @param row The row instance.
     * @param tr The table row.
     */
    private void processTRAndAdd(final ArrayList specQs, final ArrayList row, final Element tr) {
        if (specQs == null) {
            return;
        }

        // Columns are rebuilt from each row until the first complete one; after that, headers stay
        // fixed.
        if (!ColumnsSet) {
            columns.clear();
        }

        final Iterator i = specQs.iterator();
        SpecQHolder spec = null;

        while (i.hasNext()) {
            spec = (SpecQHolder) i.next();

            processSpecForRow(tr, spec, row);
        }

        // Rows missing any value, such as header rows without the wanted attribute, are counted as
        // ignored and skipped.
        if (row.size() == neededColCount) {
            ColumnsSet = true;
            rows.add(row);
        } else {
            ignored++;

            if (log.isDebugEnabled()) {
                log.debug("TRResultSetCache >> Rows did not match column needs :: ignoring it.  Sor far: "
                        + ignored + " ignored"); // NOI18N
            }
        }

        dirty();
    }

    /**
     * Processes the specified element.
     *
     * @param from The TR element to search in.
     * @param spec The spec holder.
     * @param row The row instance.
     */
    private void processSpecForRow(final Element from, final SpecQHolder spec, final ArrayList row) {
        boolean inTRAttr = false;
        if (from == null) {
            log.error("TRResultSetCache >> Did not get a root Element."); // NOI18N

            return;
        }

        Element el;
        // A tag spec containing "TR[0]" targets the row element itself instead of a descendant.
        if (spec.tagSpec.toUpperCase().indexOf("TR[0]") > -1) { // NOI18N
            el = from;
            inTRAttr = true;
        } else {
            el = HTTP_WEB_HELPER.executeDOMSearchEngineSearch(from, spec.tagSpec);
        }

        if (el == null) {
            // For text specs, a failed search is retried without the last dotted segment, so
            // "TD[1].B[0]" falls back to "TD[1]".
            if (spec.type == 2) {
                // chop off the last . for tag name on a TXT get
                int lastDot = spec.tagSpec.lastIndexOf('.');
                if (lastDot >= 0) {
                    String theTDTH = spec.tagSpec.substring(0, lastDot);
                    el = HTTP_WEB_HELPER.executeDOMSearchEngineSearch(from, theTDTH);
                    log.info(ModuleLegacy.resources.get("rset.findvgetvfilter.fuzzyget"));
                }
            }

            if (el == null) {
                if (log.isDebugEnabled()) {
                    log.debug("TRResultSetCache >> DOM Search did not return an element."); // NOI18N
                    log.debug("TRResultSetCache >> DOM SEARCH: " + spec); // NOI18N
                }

                return;
            }
        }

        final String tag = el.getTagName();

        String attrName = null;
        String value = null;

        // Counted before the attribute check, so a skipped attribute still advances the tag
        // number.
        final int tagCount = getNextTagCount(tag);

        if (spec.type == 1) { // we must be attr
            final Attr attr = el.getAttributeNode(spec.attrName);

            if (attr == null) {
                if (log.isDebugEnabled()) {
                    log.debug("TRResultSetCache >> Attr was null: " + spec.attrName); // NOI18N
                }

                return;
            }

            attrName = attr.getName();
            value = attr.getValue();

            if (!ColumnsSet) {
                final int attrCount = getNextAttrCount(attrName);
                // Column name combines tag, its occurrence in the row, attribute and its
                // occurrence, for example "A1-HREF1".
                columns.add(tag + tagCount + "-" // NOI18N
                        + attrName.toUpperCase() + attrCount);
            }

            row.add(value);
        } else {
            value = TRResultSetCacheUtils.fuzzyGetTextFor(el);

            if (!ColumnsSet) {
                // Text columns are named like "TD2-TXT-VALUE".
                columns.add("" + tag + "" + tagCount + "-TXT-VALUE"); // NOI18N
            }

            row.add(value);
        }

        dirty();
    }

    /**
     * Gets the table.
     *
     * @param tableQ The table query.
     */
    private void getTableForResults(String tableQ) {
        final Element docel = doc.getDocumentElement();
        table = HTTP_WEB_HELPER.executeDOMSearchEngineSearch(docel, tableQ);
    }

    /**
     * Counts the occurrences of a tag within the current TR.
     *
     * @param tag The tag name
     * @return int
     */
    private int getNextTagCount(final String tag) {
        // Returns 1 on first sight of a tag in the current row and increments after that.
        Integer i = (Integer) tagCounters.get(tag);

        if (i == null) {
            i = new Integer(0);
        } else {
            tagCounters.remove(tag);
        }

        final int next = i.intValue() + 1;

        tagCounters.put(tag, new Integer(next));

        return next;
    }

    /**
     * Attr counting for uniqueness.
     *
     * @param attr The attribute.
     * @return int
     */
    private int getNextAttrCount(final String attr) {
        Integer i = (Integer) attrCounters.get(attr);

        if (i == null) {
            i = new Integer(0);
        } else {
            attrCounters.remove(attr);
        }

        final int next = i.intValue() + 1;

        attrCounters.put(attr, new Integer(next));

        return next;
    }

    /**
     * Gets the total number of needed columnar data.
     *
     * @param queries The queries.
     * @return int
     */
    private int getNeededColCount(final ArrayList queries) {
        // Equivalent to queries.size(); every holder counts, whatever its type.
        int count = 0;
        if ((queries == null) || (queries.size() < 1)){
            return count;
        }

        //Iterator of the specql holder
        final Iterator i = queries.iterator();
        SpecQHolder sqh = null;
        while (i.hasNext()) {
            sqh = (SpecQHolder) i.next();

            count++;
        }

        return count;
    }
}
