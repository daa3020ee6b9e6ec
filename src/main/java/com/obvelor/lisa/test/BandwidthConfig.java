/*
 * Picks a bandwidth for a test run at random, weighted per entry, and stores it as a
 * bytes-per-second state value when the test starts. The Bandwidth child elements of the element
 * kept by initialize are reread on each getBands call. That call repeats each entry as many times
 * as its weight, so a uniform random index gives a weighted choice. getCustomParams folds that
 * expanded list back to one row per entry, and writeSubXML writes such rows out as Bandwidth
 * elements.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
    Implements a companion type class for configuring a test
    for a desired bandwidth.  Treats Bandwidth entries as an
    int, and sets the number of bytes per second that the
    HTTP connector will attempt to constrain commlinks to.
*/
@Companion(
		nameKey="com.obvelor.lisa.test.BandwidthConfig.name",
		descriptionKey="com.obvelor.lisa.test.BandwidthConfig.description",
		moduleKey="com.obvelor.lisa.core.ModuleCore",
		category="knowncomps",
		controller="com.obvelor.lisa.editor.CompanionController",
		editor="com.obvelor.lisa.editor.BandwidthEditor") //$NON-NLS-1$
public class BandwidthConfig extends CompanionBase implements Serializable {
	private static Log cat = LogFactory.getLog(BandwidthConfig.class);
	public static final String BAND_TAG = "Bandwidth";
	
	/** bytes per second */
	@NonNls
	public static final String BYTES_ATTRIB = "bytesPerSec";
	
	@NonNls
	public static final String WEIGHT_ATTRIB = "weight";

	/**
	 * Shared by all instances and seeded from the clock, so picks vary from run to run.
	 */
	private static Random rand = new Random(System.currentTimeMillis());

	/** index of bytesPerSec in a band entry */
	public static final int BYTES_PER_SEC = 0;

	/** index of weight in a band entry */
	public static final int WEIGHT = 1;

	public String getTypeName () {
		return ModuleLegacy.resources.get("test.bandconf.typeNameMsg"); //$NON-NLS-1$
	}

	public void initialize (Element bandEl) throws TestDefException {
		this.bandEl = bandEl;
	}

	public void testStarting (TestExec ts) throws TestRunException {
		// Any Throwable is wrapped in TestRunException, including the divide by zero in getBand
		// when no band is configured and a bytesPerSec that is not an integer.
		try {
			
			String[] bandEntry = getBand();
			if (cat.isDebugEnabled()) cat.debug("Using bandwidth " + bandEntry[BYTES_PER_SEC]); //$NON-NLS-1$
			ts.setStateValue("lisa.http.simBandwidth.bytesPerSec", new Integer(bandEntry[BYTES_PER_SEC]), false); //$NON-NLS-1$
			setLongMsg(true, ModuleCore.resources.get("autogen.test.property.set.str.0", "lisa.http.simBandwidth.bytesPerSec", new Integer(bandEntry[BYTES_PER_SEC]))); //$NON-NLS-1$

		} catch (Throwable tw) {
			throw new TestRunException(ModuleLegacy.resources.get("test.bandconf.ex"), tw); //$NON-NLS-1$
		}
	}

	public void testEnded (TestExec ts) throws TestRunException {
		// no-op
	}

	private Element bandEl;

	public String[] getBand () {
		List<String[]> bands = getBands();
		// The remainder lies between -(size-1) and size-1, so its absolute value is a valid index;
		// e.g. size 5 and nextInt -7 give -2, index 2. A band repeated three times by getBands is
		// three times as likely as one listed once.
		int index = Math.abs(rand.nextInt() % bands.size());
		return bands.get(index);
	}

	/**
	 * built on demand
	 * 
	 * @return List of String[] with 0 pos bytesPerSec, 1 pos weight
	 */
	public List<String[]> getBands () {
		ArrayList<String[]> bands = new ArrayList<String[]>(20);
		if (bandEl != null) {
			NodeList nl = bandEl.getElementsByTagName(BAND_TAG);
			// Ends only when item returns null past the end; i still advances after a caught
			// error, so a bad element is skipped rather than stopping the loop.
			for (int i = 0;; i++) {
				try {
					Node n = nl.item(i);
					if (n == null) {
						break;
					}
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						Element e = (Element) n;
						String[] band = new String[2];
						band[BYTES_PER_SEC] = e.getAttribute(BYTES_ATTRIB);
						band[WEIGHT] = e.getAttribute(WEIGHT_ATTRIB);
						// A weight that is not an integer throws here before anything is added, so
						// that entry is left out; zero or negative weights add nothing. Otherwise
						// the same array is added weight times, e.g. weight 3 gives three
						// references.
						int count = Integer.parseInt(band[WEIGHT]);
						for (int c = 0; c < count; c++) {
							bands.add(band);
						}
					}
				} catch (Exception ex) {
					cat.error(ModuleLegacy.resources.get("test.bandconf.badread", new String[] {BAND_TAG})); //$NON-NLS-1$
				}
			}
		}
		if (cat.isDebugEnabled()) cat.debug("Bandwidth list has " + bands.size() + " entries."); //$NON-NLS-1$ //$NON-NLS-2$
		return bands;
	}

	@SuppressWarnings("unchecked")
	public void writeSubXML (PrintWriter pw) {
		if (cat.isDebugEnabled()) cat.debug("writeSubXML(pw) - enter"); //$NON-NLS-1$
		// Reads the params kept by CompanionBase, not this class's getCustomParams override, and
		// writes them only if they are a List of rows.
		Object params = super.getCustomParams();
		if (cat.isDebugEnabled()) cat.debug("writeSubXML(pw) - params:" + params); //$NON-NLS-1$
		if (params != null && params instanceof List) {
			writeSubXML(pw, (List<List<String>>) params);
		}
	}
	
	public static void writeSubXML(PrintWriter ps, List<List<String>> v) {
		String spaces = "        ";
		for(Iterator<?> e = v.iterator(); e.hasNext();) {
			List<?> row = (List<?>)e.next();
			Object[] band = row.toArray();
			String weight = (String) band[WEIGHT];
			// Rows with an empty weight are not written, so they drop out of the saved XML.
			if (weight.length()==0 || weight.equals("")) { //$NON-NLS-1$
				continue;
			}
			ps.print(spaces);
			ps.print("<");
			ps.print(BAND_TAG);
			ps.print(" ");
			ps.print(BYTES_ATTRIB);
			ps.print("=\"");
			ps.print(band[BYTES_PER_SEC]);
			ps.print("\" ");
			ps.print(WEIGHT_ATTRIB);
			ps.print("=\"");
			ps.print(band[WEIGHT]);
			ps.println("\" />");
		}
		ps.flush();
	}
	
	public Object getCustomParams () {
		try {
			// Any failure while reading or folding the bands is logged and yields an empty list,
			// so callers always get a List.
			return getConvertedBands();
		} catch (Throwable tw) {
			cat.error(ModuleLegacy.resources.get("editor.bandwed.badmigrate"), tw); //$NON-NLS-1$
			return new ArrayList<List<String>>();
		}
	}
	
	public List<List<String>> getConvertedBands(){			
		return convert(getBands());
	}
	
	private List<List<String>> convert(List<String[]> bands) {
		List<List<String>> v = new ArrayList<List<String>>();
		for(Iterator<String[]> i = bands.iterator(); i.hasNext();) {
			String[] band = i.next();
			List<String> row = new ArrayList<String>();
			for (int rowi = 0; rowi < band.length; rowi++) {
				row.add(band[rowi]);
			}
			v.add(row);
			// getBands put each band's copies next to each other, so after keeping the first copy
			// the next weight-1 entries are skipped; e.g. [A, A, B] with A of weight 2 gives rows
			// A and B.
			int weight = Integer.parseInt(band[WEIGHT]);
			for(int skip = 1; skip < weight; skip++) {
				i.next();
			}
		}
		return v;
	}


	private static final long serialVersionUID = 7667881406105372233L;
}
