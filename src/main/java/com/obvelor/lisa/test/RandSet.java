package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * can contain a list of random values, or an event list for the random,
 * or a dataset.
 *
 */
public class RandSet implements Serializable {
    /**
     * handle to logger
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.test.RandSet");

    /**
     * Shared by every instance and incremented without a lock, so two instances built at once on
     * different threads can get the same default name.
     */
    private static int     counter = 0;
    @NonNls
    private String         name = "RAND" + (++counter) + "";
    private boolean        staticValues = true;
    /**
     * Holds Strings when staticValues is true and record Maps when it is false; the getters cast
     * to one or the other on that flag.
     */
    private List<Object>       values = new ArrayList<Object>(32);
    /**
     * Set once the first DS read has run, so a DS that yields no records is not asked again.
     */
    private boolean        readDSYet;
    private String         dsName;
    /**
     * Upper bound on records pulled from the DS; loops of zero or fewer read nothing.
     */
    private int            maxItems = 100;

    /**
     * One generator shared by all instances, seeded from the clock when the class loads.
     */
    private static Random ran = new Random( System.currentTimeMillis() );

    private static final long serialVersionUID = -3022825225747210462L;

    private static final String DS_TAG = "ds";
    private static final String MAXITEMS_TAG = "maxItems";

    /**
     * get the unique tag of this randomizer
     * @return unique tag
     */
    public String getName() {
        return name;
    }

    /**
     * set unique tag
     * @param nm tag to set
     */
    public void setName(String nm) {
        this.name = nm;
    }

    /**
     * true if random comes from static values
     * @return true - came from lisa tc ; false - from ds
     */
    public boolean isStaticValues() {
        return staticValues;
    }

    /**
     * set if this is a static value list, or a ds-based random
     * @param staticValues true if it is list from tc xml; false if from ds
     */
    public void setStaticValues(boolean staticValues) {
        this.staticValues = staticValues;
    }

    /**
     * get the data set used when randomizer uses data from a dataset.
     * Null if staticValues==true
     * @return name of data set. null when uses static values
     */
    public String getDSName() {
        return dsName;
    }

    /**
     * set the data set records are pulled from when randomizing
     * @param dsName name of data set. null for using static values
     */
    public void setDSName(String dsName) {
        this.dsName = dsName;
    }

    /**
     * get number of items to read from the ds.
     * After this has been read, the dataset wont be contacted again
     * @return max number of items to pull from ds
     */
    public int getDSMaxItems() {
        return maxItems;
    }

    /**
     * set the maximum items to read from the ds.
     * After this has been read, the dataset wont be contacted again
     * @param maxItems max items to read from ds
     */
    public void setDSMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    /**
     * get values from static list.  These values from XML file.
     * @return list of values.
     */
    public List<Object> getStaticValues() {
        return values;
    }

    /**
     * builds a list of random values from a single string, seperated by commas
     * @param vstr the comma delimited string
     * @param values list to pile values into
     */
    private static void addRandValues(String vstr, List<Object> values) {
        // Empty tokens are dropped, so "a,,b" gives two values, and spaces around commas stay part
        // of the value.
        StringTokenizer st = new StringTokenizer(vstr, ",", false);
        while (st.hasMoreElements()) {
            values.add(st.nextElement());
        }
    }

    /**
     * set the values to randomize on
     * @param v new values
     */
    private void setValues(List<Object> v) {
        // Clears and refills the existing list rather than replacing it, so a list handed out by
        // getStaticValues sees the new contents.
        values.clear();
        values.addAll(v);
    }

    /**
     * get a random value or a random record from the ds
     * @param ts current test run state
     * @return the randomized value
     * @throws TestRunException if the data set cannot be found or read
     */
    public synchronized String getRandom(TestExec ts) throws TestRunException {
        // Synchronized so the lazy DS read and the appends to values happen once per instance even
        // under concurrent callers.
        if (staticValues) {
            return getStaticRandom();
        }
        return getDSRandom(ts);
    }

    private String getStaticRandom() {
        // An empty list yields "" rather than an exception.
        if (values.size() == 0) {
            cat.info("test.rand.novalues");
            return "";
        }
        // nextInt(Integer.MAX_VALUE) is never negative, so the remainder is a valid index, e.g. 17
        // % 5 = 2.
        int c = ran.nextInt(Integer.MAX_VALUE) % values.size();
        return (String) values.get(c);
    }

    private String getDSRandom(TestExec ts) throws TestRunException {
        if (!readDSYet) {
            cat.debug("reading ds for random");
            readDataSet(ts);
        }
        // Marked read even when readDataSet stops early, so a partial or empty read is final; a
        // thrown exception skips this line and the next call tries again.
        readDSYet = true;

        // if still nothing...
        if (values.size() == 0) {
            cat.info("test.rand.novalues");
            return "";
        }

        int c = ran.nextInt(Integer.MAX_VALUE) % values.size();
        // In DS mode each entry is a record Map; its keys and values are pushed into the test
        // state.
        Map<?,?> m = (Map) values.get(c);
        ts.setStateValues(m, true);
        // Returns the chosen index as text, not a field value, e.g. "2".
        return String.valueOf(c);
    }

    private void readDataSet(TestExec ts) throws TestRunException {
        try {
            DataSet ds = DataSetManager.findDataSet(ts, dsName);

            // if still null; there was a problem somewhere...
            if (ds == null) {
                // Thrown inside the try, so the catch below rewraps it as a read problem with this
                // exception as cause.
                throw new TestRunException(ModuleLegacy.resources.get("test.rand.dsnotfound"), null);
            }

            // Stops at maxItems or at the first null record, whichever comes first; each record is
            // fetched with the current test state.
            for (int i = 0; i < maxItems; i++) {
                Map<?,?> m = ds.getRecord(ts.getAllSerializableState());
                if (m == null) {
                    return;
                }
                values.add(m);
            }
        } catch (Exception ex) {
            throw new TestRunException(ModuleLegacy.resources.get("test.rand.dsreadprob"), ex);
        }
    }

    /**
     * get the list of values inside a random, random node.  These are syntax
     * like "a,b,c,d,z"
     * @param node parent node containing 0 or many random values
     * @return list of random values
     */
    public static Vector<String> getNodeRandoms(Element node) {
        Vector<String> results = new Vector<String>();

        results.addAll(XMLUtils.readAllSubElementText(node,
                "randlist"));

        return results;
    }

    /**
     * get a map of all random sets in the element
     * @param node parent containing the random sets
     * @return table of name-to-rand set mappings
     * @throws TestDefException if problem reading the random sets
     */
    public static Hashtable<String, RandSet> loadRandSets(Element node) throws TestDefException {
        try {
            NodeList nl = node.getElementsByTagName("RandomList");

            Hashtable<String, RandSet> ht = new Hashtable<String, RandSet>();

            Element e;
            // Loop ends on the first null item, which happens once i reaches the list length.
            for (int i = 0; ; i++) {
                e = (Element) nl.item(i);

                if (e == null) {
                    break;
                }

                // A later RandomList with the same name replaces an earlier one; the search covers
                // all descendants, not only direct children.
                ht.put(e.getAttribute("name"), RandSet.loadRandSet(e));
            }

            return ht;
        } catch (Exception ex) {
            throw new TestDefException(null, ModuleLegacy.resources.get("test.rand.badread"), ex);
        }
    }

    /**
     * read in the parts to a rand record set.
     * @param randNode node to read
     * @return rand set loaded
     * @throws TestDefException if there was a problem reading it
     */
    public static RandSet loadRandSet(Element randNode) throws TestDefException {
        String name = randNode.getAttribute("name");
        try {
            RandSet r = new RandSet();
            r.name = name;
            // getAttribute returns "" rather than null for a missing attribute, so this only
            // returns null if the DOM does so.
            if (r.name == null) {
                return null;
            }

            // look for a ds...
            // if it exists, then this is a DS based random.  Otherwise, it is
            // a list of random and/or event values...
            String ds = XMLUtils.findChildGetItsText(randNode, DS_TAG);
            // The presence of a ds child decides the mode; any ds text, even empty, makes it DS
            // based.
            r.staticValues = ds == null;

            if (r.staticValues) {
                List<Object> vals = new ArrayList<Object>();

                String v = XMLUtils.getChildText(
                        XMLUtils.findChildElement(randNode, "values"));
                if ((v != null) && (v.length() != 0)) {
                    // Comma-separated values come first, then each separate value child is
                    // appended after them.
                    addRandValues(v, vals);
                }

                vals.addAll(XMLUtils.readChildStrings(randNode, "value"));

                r.setValues(vals);
            } else {
                //it is a list of values from a ds
                r.dsName = ds;
                // A missing or non-numeric maxItems throws NumberFormatException, reported as a
                // read error for this set.
                r.maxItems = Integer.parseInt(XMLUtils.findChildGetItsText(randNode, MAXITEMS_TAG));
            }

            return r;
        } catch (Exception ex) {
            throw new TestDefException(name, ModuleLegacy.resources.get("test.rand.badread"), ex);
        }
    }

    /**
     * write this random to the xml stream
     * @param ps stream to write to
     */
    public void writeXML(PrintWriter ps) {
        ps.println("    <RandomList name=\"" + XMLUtils.encodeString(name) + "\" >");

        if (staticValues) {
            // In DS mode only the DS name and maxItems are written; records read at run time are
            // not saved.
            XMLUtils.streamListOfStrings(ps, values, "value");
        } else {
            XMLUtils.streamTagAndChild(ps, RandSet.DS_TAG, dsName);
            XMLUtils.streamTagAndChild(ps, RandSet.MAXITEMS_TAG,
                    String.valueOf(maxItems));
        }

        ps.println("    </RandomList>");
        ps.println();
    }
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return name + " " + values.toString();
    }
}
