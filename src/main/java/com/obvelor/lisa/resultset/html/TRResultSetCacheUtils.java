/*
 * Turns nodes picked in a DOM tree view of an HTML response into a table-row result-set filter on
 * the current test step. genFilterFromTreeSelections requires every selection to sit under one
 * <tr>, found with the parent-walk helpers getParentTR, getParentTDorTH and getParentTable. It
 * builds one search spec per selection relative to that row, plus one spec from the document root
 * to the enclosing table. buildSpecQStringFrom joins the per-selection specs, and generateFilter
 * packs them with the table spec and a user-supplied property key into a FilterController. The new
 * filter is added to the step and then run once against the step's stored response, so test state
 * reflects it at once.
 */
package com.obvelor.lisa.resultset.html;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.HttpWebHelper;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.xmltree.DOMTree;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TRResultSetCacheUtils {
    /**
     * Looked up once when the class loads and shared by every method here that builds a DOM search
     * spec.
     */
    private static final HttpWebHelper HTTP_WEB_HELPER = ModuleUtils.getModuleHelper(HttpWebHelper.class);

    protected static Log log = LogFactory.getLog("com.obvelor.lisa.resultset.html.TRResultSetCacheUtils");

    /**
     * Type tag stored in SpecQHolder.type when a selection is an attribute node.
     */
    public static final int SPECQ_ATTRIBUTE_TYPE = 1;

    public static final int SPECQ_TEXT_TYPE = 2;

    /**
     * Needs a test case and node on the panel and at least one tree selection, otherwise it
     * returns, with or without an info message. A NullPointerException while building is reported
     * as an out-of-scope selection and any other exception as a filter error dialog, so nothing
     * propagates to the caller.
     */
    public static void genFilterFromTreeSelections(Component owner, String title,
            ViewResultMasterPanel mp, Document doc, DOMTree tree) {
        try {
            String spec = null;
            ArrayList<SpecQHolder> queries = new ArrayList<SpecQHolder>();

            // traverse the html document top down and look for the start of the
            // table
            String tmpSpec = null; // temp holder for building up spec
            // Set only from the first selection, as a spec from the document root to that
            // selection's nearest enclosing <table>.
            String tableSpec = null; // for now, it comes here
            Element root = doc.getDocumentElement();

            // if there are selections, we attempt to build a filter for each
            // node and
            // put it on the test case...
            // the bottom part of the spec can be the attribute name or the
            // actual text element

            // first, we need to build an enclosure if necessary, then add the
            // spec
            // if we are selecting text data or require attribute specification.
            Element baseTR = null; // the relevant <tr> for evaluation
            Element currTD = null; // pointer to current <td> as needed, between
            // tr and selected object

            TestCaseInfo tc = mp.getTc();
            TestNodeInfo node = mp.getNode();
            // Without both a test case and a node there is no step to attach a filter to, so
            // nothing is done and no message is shown.
            if (tc == null || node == null) {
                return;
            }

            // analyze selections from the tree...
            TreePath[] selections = tree.getSelectionPaths();
            // A null result is treated as no selection; an empty array would instead skip the
            // loop, leaving tableSpec and the joined spec string null.
            if (selections == null) {
                LisaGuiPanel.infoMsg(owner, title,
                        ModuleLegacy.resources.get("gui.trrsccfilter.mustselectsomething"));
                return;
            }
            TreePath sel = null;
            Node selNode;
            Object o = null;
            boolean valid = true;
            // Each selection yields one SpecQHolder, added in selection order, and that order
            // carries into the joined spec string.
            for (int i = 0; i < selections.length; i++) {
                SpecQHolder specQHolder = new SpecQHolder();
                sel = selections[i];
                selNode = tree.getNode(sel.getLastPathComponent());
                // validate that this is part of the same <tr> by looking up to
                // parent(s)
                valid = true;
                // for the first path, we gather the base reference and tableQ
                if (baseTR == null) {
                    // The first selection fixes the reference row; if it has no <tr> ancestor,
                    // baseTR stays null and the next selection is again handled as the first.
                    baseTR = getParentTR(selNode);
                    tableSpec = HTTP_WEB_HELPER.buildDOMSearchSpec(root, getParentTable(selNode), true);
                } else {
                    // Rows are compared by object identity, so a selection in any other row, even
                    // one with identical markup, aborts the whole run before any filter is
                    // created.
                    valid = validateSelectionOnTR(baseTR, selNode);
                }

                if (!valid) {
                    LisaGuiPanel.infoMsg(
                            owner,
                            title,
                            ModuleLegacy.resources.get("gui.trrsccfilter.mustbeinsametr"));

                    return;
                }

                // so now, we have the <tr> and the other selection, so build up
                // the tag spec.
                // grab the td/th of the selection if it's there...
                tmpSpec = null;
                // getParentTDorTH gives null when the selection is itself a td, th or tr, or has
                // no cell below its row, and the spec is then built straight from the row.
                currTD = getParentTDorTH(selNode);
                if (currTD != null) {
                    spec = HTTP_WEB_HELPER.buildDOMSearchSpec(baseTR, currTD, true);
                    tmpSpec = HTTP_WEB_HELPER.buildDOMSearchSpec(currTD, selNode, true);
                    if (!StrUtil.isEmpty(tmpSpec)) {
                        // The row-to-cell and cell-to-node specs are joined with a dot; an empty
                        // cell-to-node part is left off rather than leaving a trailing dot.
                        spec += "." + tmpSpec;
                    }
                } else {
                    spec = HTTP_WEB_HELPER.buildDOMSearchSpec(baseTR, selNode, true);
                }
                specQHolder.tagSpec = spec;

                // An attribute cannot be addressed as a tag, so the path is rebuilt to the
                // attribute's owning element and the attribute name is kept separately in the
                // holder.
                if (selNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                    // we need to look back to the parent element and reset the
                    // tag spec
                    // then add the attribute name to the specQ to be produced.
                    Node tag = XMLUtils.getParentElementOf(selNode);
                    currTD = getParentTDorTH(tag);
                    if (currTD != null) {
                        spec = HTTP_WEB_HELPER.buildDOMSearchSpec(baseTR, currTD, true);
                        tmpSpec = HTTP_WEB_HELPER.buildDOMSearchSpec(currTD, tag, true);
                        if (!StrUtil.isEmpty(tmpSpec)) {
                            spec += "." + tmpSpec;
                        }
                    } else {
                        spec = HTTP_WEB_HELPER.buildDOMSearchSpec(baseTR, tag, true);
                    }
                    specQHolder.tagSpec = spec;
                    specQHolder.attrName = selNode.getNodeName();
                    specQHolder.type = SPECQ_ATTRIBUTE_TYPE;
                }
                queries.add(specQHolder);
            } // end of for


            // Cancelling the dialog gives null and abandons the filter without touching the step;
            // the entered text is the property key under which the new result-set cache is stored.
            String prop = JOptionPane.showInputDialog(ModuleLegacy.resources
                    .get("gui.trrsccfilter.getpropkey"));
            //save...
            if (prop == null) { return; }

            FilterController fi = generateFilter(tableSpec, prop, queries);
            if (fi == null) { return; }
            // Binds the controller to this test case and node before it joins the node's filter
            // list.
            fi.setEditorTarget(mp.getTc(), node);
            // add filter to node
            node.filters.add(fi);
            log.info(ModuleLegacy.resources.get("gui.trrsccfilter.addedtotc",
                    new String[] { fi.getTypeName() }));
            node.evMgr.pushEvent(ModuleCore.resources.get("autogen.editor.URLTransEditor.str.9"));
            // refresh the editor page
            if (TestCaseEditor.getShowingInstance() != null) {
                TestCaseEditor.getShowingInstance().getModelEditor().refresh();
            }

            try {
                // Runs the new filter once right away: the step's stored response is set as the
                // test exec's last response so postFilter works on the same page the selections
                // came from. Any failure here, including a failed cast, is only logged at debug
                // level and the filter stays on the step.
                FilterTRResultSetCacheGenerator filter = (FilterTRResultSetCacheGenerator)FilterBaseImpl
                        .makeFilter(fi.getType(), null);
                filter.initialize(fi.getParameters());

                // update test case object w changes needed for filter handling
                // (needed to force
                // refreshing the memory...
                mp.getTc().getTestExec().setLastResponse(mp.getNode().getRet());
                filter.postFilter(mp.getTc().getTestExec());

                String logStr1 = "Executed {0} Filter and test state should reflect that.";
                log.info(MessageFormat.format(logStr1, fi.getTypeName()));
                String logStr2 = "New ResultSetCache object at Property Key: {0}";
                log.info(MessageFormat.format(logStr2, prop));

            } catch (Exception eee) {
                log.debug("We failed to construct and fire a TRResultSetCacheFilter at creation time. ", eee);
            }

        } catch (NullPointerException ex) {
            // likely out of scope
            LisaGuiPanel.infoMsg(owner, title,
                    ModuleLegacy.resources.get("gui.trrsccfilter.outofscopeselection"));
        } catch (Exception ex) {
            LisaGuiPanel.errorMsg(
                    owner,
                    title,
                    ModuleLegacy.resources
                            .get("gui.viewhtmlres.filterprobMsg"),
                    ex);
        }
    }

    /**
     * Joins each holder's toString with '|', so three holders give "a|b|c" with no trailing
     * delimiter. A null or empty list gives null. Entries are cast to SpecQHolder, so the list
     * must hold only those; the 33 characters per entry only presizes the buffer.
     */
    public static String buildSpecQStringFrom( ArrayList queries ) {
        if ( queries == null || queries.size() < 1 ) {
            return null;
        }
        StringBuffer sb = new StringBuffer( queries.size() * 33 );
        Iterator i = null;
        SpecQHolder spec = null;
        String delim = "|";
        i = queries.iterator();
        while ( i.hasNext() ) {
            spec = (SpecQHolder)i.next();
            sb.append( spec );
            if ( i.hasNext() ) {
                sb.append(delim);
            }
            if(log.isDebugEnabled()) log.debug( "Added spec: " + spec );
        }
        if(log.isDebugEnabled()) log.debug( "FULL specQ: " + sb.toString() );
        return sb.toString();
    }

    /**
     * Packs the three parameters the generator filter reads: the property key, typed as a property
     * parameter, the table spec and the joined spec string. The controller refers to the generator
     * by its class name.
     */
    public static FilterController generateFilter( String table, String propertyKey, ArrayList spec ) {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(FilterTRResultSetCacheGenerator.PROPKEY_PARAM_DESC,
                FilterTRResultSetCacheGenerator.PROPKEY_PARAM, propertyKey,
                TestExec.PROPERTY_PARAM_TYPE));
        pl.addParameter(new Parameter(FilterTRResultSetCacheGenerator.TABLEQ_PARAM_DESC,
                FilterTRResultSetCacheGenerator.TABLEQ_PARAM, table));
        pl.addParameter(new Parameter(FilterTRResultSetCacheGenerator.SPECQ_PARAM_DESC,
                FilterTRResultSetCacheGenerator.SPECQ_PARAM, buildSpecQStringFrom(spec)));
        if(log.isDebugEnabled()) log.debug("Param string = " + pl.toString());
        return new FilterController(FilterTRResultSetCacheGenerator.class.getName(), pl);
    }

    /**
     * True only when n's nearest <tr> ancestor is the very same element as currTR; a null argument
     * or a node with no row ancestor gives false.
     */
    public static boolean validateSelectionOnTR( Element currTR, Node n ) {
        if ( currTR == null || n == null ) {
            return false;
        }
        Element tr = getParentTR(n);
        if ( tr != null ) {
            if ( tr == currTR ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks upward from the parent, never testing n itself, and matches the tag
     * case-insensitively, so for a <tr> node it returns an outer <tr> if there is one, else null
     * once the top is reached.
     */
    public static Element getParentTR( Node n ) {
        Element tr = null;
        Element tmp = XMLUtils.getParentElementOf(n);
        String tagName = null;
        while ( tr == null ) {
            if ( tmp == null ) {
                break;
            }
            tagName = tmp.getTagName();
            if ( tagName.equalsIgnoreCase("tr") ) {
                tr = tmp;
                break;
            }
            tmp = XMLUtils.getParentElementOf(tmp);
        }
        return tr;
    }

    /**
     * Returns null for a tr, td or th node itself and stops at the first tr met going up, so only
     * a cell inside the node's own row counts. Example: for the text in <tr><td><b>x</b></td></tr>
     * the walk starts at b and returns the td; for the td itself the result is null.
     */
    public static Element getParentTDorTH( Node n ) {
        if(n == null) {
            return null;
        }
        if(n.getNodeName().equalsIgnoreCase("tr")) {
            return null;
        }
        if(n.getNodeName().equalsIgnoreCase("td") || n.getNodeName().equalsIgnoreCase("th")) {
            return null;
        }
        Element td = null;
        Element tmp = XMLUtils.getParentElementOf(n);
        String tagName = null;
        while ( td == null ) {
            if ( tmp == null ) {
                break;
            }
            tagName = tmp.getTagName();
            if ( tagName.equalsIgnoreCase("td") || tagName.equalsIgnoreCase("th") ) {
                td = tmp;
                break;
            }
            if(tagName.equalsIgnoreCase("tr")) return null;
            tmp = XMLUtils.getParentElementOf(tmp);
        }
        return td;
    }

    /**
     * Same upward walk as getParentTR, but looking for the nearest enclosing <table>, or null if
     * none.
     */
    public static Element getParentTable( Node n ) {
        Element table = null;
        Element tmp = XMLUtils.getParentElementOf(n);
        String tagName = null;
        while ( table == null ) {
            if ( tmp == null ) {
                break;
            }
            tagName = tmp.getTagName();
            if ( tagName.equalsIgnoreCase("table") ) {
                table = tmp;
                break;
            }
            tmp = XMLUtils.getParentElementOf(tmp);
        }
        return table;
    }

    /**
     * Returns e's own child text when it is non-empty; otherwise it scans the descendant elements
     * in document order and returns the first non-empty child text. If none has text, the last
     * value read is returned, which may be empty.
     */
    public static String fuzzyGetTextFor( Element e ) {
        String out = XMLUtils.getChildText(e);
        if ( StrUtil.isEmpty(out) ) {
            Node n = null;
            NodeList tags = e.getElementsByTagName("*");
            for ( int i = 0; i < tags.getLength(); i++ ) {
                n = tags.item(i);
                if ( n != null && n instanceof Element ) {
                    out = XMLUtils.getChildText((Element)n);
                }
                if ( !StrUtil.isEmpty(out) ) {
                    return out;
                }
            }
            return out;
        }
        return out;
    }
}
