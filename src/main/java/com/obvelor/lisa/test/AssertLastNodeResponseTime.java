package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@com.obvelor.lisa.annotations.Assertion(nameKey = "com.obvelor.lisa.test.AssertLastNodeResponseTime.name",
        descriptionKey = "com.obvelor.lisa.test.AssertLastNodeResponseTime.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = { "other",
                     "xml" },
        editor = "com.obvelor.lisa.editor.DefaultAssertEditor",
        controller = "com.obvelor.lisa.editor.DefaultAssertController")
public class AssertLastNodeResponseTime
    extends CheckResult {
	
    // static logger
    private static Log log = LogFactory.getLog("com.obvelor.lisa.test.AssertLastNodeResponseTime");
    @NonNls
	public static final String LOWTRESH = "lowthresh";
    @NonNls
	public static final String HIGHTHRESH = "highthresh";
    public static final String LOWTRESH_DESC = ModuleLegacy.resources.get("test.asslnr.lowthresh.desc");
    public static final String HIGHTHRESH_DESC = ModuleLegacy.resources.get("test.asslnr.highthresh.desc");
    
    /**
	 * the minimum response time that results in success. 0 for any responsetime
	 * success
	 */
	String lowThresh = "0";

	/**
	 * the maximum response time that results in success. -1 for any response
	 * time success
	 */
	String highThresh = "-1";

	public AssertLastNodeResponseTime() {
		super();
	}

	/**
	 * get the localized type name
	 * 
	 * @return java.lang.String
	 */
	public String getTypeName() {
		return ModuleLegacy.resources.get("test.asslnr.typeNameMsg");
	}

	/**
	 * sets the low threshold
	 * 
	 * @param param
	 *            java.lang.String
	 */
	public void setLowThresh(String param) {
		this.lowThresh = param;
	}

	/**
	 * get the low threshold
	 * 
	 * @return java.lang.String
	 */
	public String getLowThresh() {
		return this.lowThresh;
	}

	/**
	 * sets the high threshold
	 * 
	 * @param param
	 *            java.lang.String
	 */
	public void setHighThresh(String param) {
		this.highThresh = param;
	}

	/**
	 * get the high threshold
	 * 
	 * @return java.lang.String
	 */
	public String getHighThresh() {
		return this.highThresh;
	}

	/**
	 * get the customized property string to display
	 * 
	 * @return com.obvelor.util.ParameterList
	 */
	public com.obvelor.util.ParameterList getCustomParameters() {
		com.obvelor.util.ParameterList pl = new com.obvelor.util.ParameterList();
		pl.addParameter(new com.obvelor.util.Parameter(LOWTRESH_DESC, LOWTRESH,
				lowThresh, String.class));
		pl.addParameter(new com.obvelor.util.Parameter(HIGHTHRESH_DESC,
				HIGHTHRESH, highThresh, String.class));
		return pl;
	}

	/**
	 * evaluate result
	 * 
	 * @param oresult
	 *            java.lang.Object
	 * @param ts
	 *            com.obvelor.lisa.test.TestExec
	 * @return boolean
	 */
	protected boolean evaluate(TestExec ts,
			Object oresult) {
		// Read before the try so the finally block can report it whatever happens.
		long rspt = ts.getLastNodeResponseTime();
		String expectedVal = null;
		try {
			String slow = ts.parseInState(lowThresh);
			String shi = ts.parseInState(highThresh);
			// Thresholds are parsed after property substitution; a non-numeric value throws here
			// and fails through the catch.
			long low = Long.parseLong(slow);
			long hi = Long.parseLong(shi);
			expectedVal = ModuleCore.resources.get(
					"autogen.test.AssertLastNodeResponseTime.str.5", new Object[]{
					Long.valueOf(low), Long.valueOf(hi) });
			// it is invalid to get last node response time if we depend on
			// last node having metrics and it doesn't, unless it's global
			if ((rspt <= 0) && !isGlobalAssertion()) {
				setFailDetail(ModuleCore.resources
						.get("autogen.test.AssertLastNodeResponseTime.str.2"));
				return false;
			}

			// The bounds are inclusive: with low 100 and hi 500, both 100 and 500 pass while 501
			// fails.
			if (hi > -1) {
				if (low > rspt) {
					setFailDetail(ModuleCore.resources.get(
							"autogen.test.AssertLastNodeResponseTime.str.3", new Object[]{
									Long.valueOf(rspt), slow }));
					return false;
				} else if (hi < rspt) {
					setFailDetail(ModuleCore.resources.get(
							"autogen.test.AssertLastNodeResponseTime.str.4", new Object[]{
									Long.valueOf(rspt), shi }));
					return false;
				} else {
					return true;
				}
			} else {
				// With a negative high bound there is no upper limit, but the time must be
				// strictly above low, so with low 100 a time of 100 fails.
				if (low < rspt) {
					return true;
				} else {
					setFailDetail(ModuleCore.resources.get(
							"autogen.test.AssertLastNodeResponseTime.str.3", new Object[]{
									Long.valueOf(rspt), slow }));
					return false;
				}
			}
		} catch (Throwable tw) {
			setFailDetail(new StringBuffer(ModuleLegacy.resources.get(
					"test.asslnr.failing")).append(tw.toString()).toString());
			log.error(ModuleLegacy.resources.get("test.asslnr.failing"), tw);
			return false;
		}
		finally {
			// expectedVal is still null here when parsing failed.
			setValueDetail(String.valueOf(rspt), expectedVal);
		}
	}

	/**
	 * standard initialize
	 * 
	 * @param rNode
	 *            root node
	 * @throws TestDefException
	 *             on error
	 */
	public void initialize(org.w3c.dom.Element rNode)
			throws TestDefException {
		lowThresh = com.obvelor.util.XMLUtils.getChildText(com.obvelor.util.XMLUtils
				.findChildElement(rNode, LOWTRESH));
		highThresh = com.obvelor.util.XMLUtils
				.getChildText(com.obvelor.util.XMLUtils.findChildElement(rNode,
						HIGHTHRESH));
		// Both thresholds are required, and a definition without either one is rejected.
		if (lowThresh == null)
			throw new TestDefException(rNode.getAttribute("name"), ModuleLegacy.resources
					.get("test.asslnr.musthavelow"), null);
		if (highThresh == null)
			throw new TestDefException(rNode.getAttribute("name"), ModuleLegacy.resources
					.get("test.asslnr.musthavehigh"), null);
	}
	
	public boolean supportsDynamicResponseToAssertion() {
    	return false;
    }
	
	public boolean isScopeGlobal() {
        return true;
    }
}
